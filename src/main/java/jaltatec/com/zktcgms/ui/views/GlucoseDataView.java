package jaltatec.com.zktcgms.ui.views;

import java.util.List;

/** Glucose data list screen. */
public interface GlucoseDataView {
    void setTitle(String title);

    /** Readings and records of the user, newest first. */
    void showDataList(List<Object> items);
}
