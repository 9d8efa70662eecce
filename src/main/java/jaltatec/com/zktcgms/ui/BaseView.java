package jaltatec.com.zktcgms.ui;

/** MVP view bound to presenter type T. */
public interface BaseView<T> {
    void setPresenter(T presenter);
}
