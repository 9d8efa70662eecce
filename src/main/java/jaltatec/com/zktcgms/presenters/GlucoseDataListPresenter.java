/*
 * Presenter contract: init prepares the view, setDataList fills its list.
 */
package jaltatec.com.zktcgms.presenters;

public interface GlucoseDataListPresenter {
    void init();
    void setDataList();
}
