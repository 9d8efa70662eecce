package jaltatec.com.zktcgms.ui;

/** MVP presenter: start() loads the view's initial data. */
public interface BasePresenter {
    void start();
}
