package jaltatec.com.zktcgms.presenters;

import jaltatec.com.zktcgms.ui.views.GlucoseDataView;

/**
 * Keeps the view passed in; init only sets the screen title on it.
 */
public class GlucoseDataListPresenterImpl implements  GlucoseDataListPresenter{
    GlucoseDataView view;
    public GlucoseDataListPresenterImpl(GlucoseDataView view){
        this.view=view;
    }

    @Override
    public void init() {
        view.setTitle("数据");
    }

    @Override
    public void setDataList() {

    }
}
