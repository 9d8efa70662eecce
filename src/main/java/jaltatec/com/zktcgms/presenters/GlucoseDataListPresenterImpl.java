/*
 * Gathers the stored user's sports, meals, medicine records and exams, plus the glucose averages
 * saved locally for that user, into one mixed list. It sorts that list newest first and hands it
 * to the view. timeOf maps each entity type to its own time field, and millis turns that into a
 * number the comparator can order. An entry type without a branch in timeOf gets time zero and
 * sorts last.
 */
package jaltatec.com.zktcgms.presenters;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.entities.Examine;
import jaltatec.com.zktcgms.entities.Meal;
import jaltatec.com.zktcgms.entities.MediRecord;
import jaltatec.com.zktcgms.entities.Sport;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.device.AverageGlucose;
import jaltatec.com.zktcgms.ui.views.GlucoseDataView;

public class GlucoseDataListPresenterImpl implements  GlucoseDataListPresenter{
    GlucoseDataView view;
    public GlucoseDataListPresenterImpl(GlucoseDataView view){
        this.view=view;
    }

    @Override
    public void init() {
        view.setTitle("数据");
    }

    /** Hands the view the user's readings, sports, meals, medicine records and exams, newest first. */
    @Override
    public void setDataList() {
        List<Object> items = new ArrayList<>();
        // With no stored profile nothing is added, and the view still receives an empty list.
        UserProfile user = AppConfigUtil.getUSERPROFILE();
        if (user != null) {
            if (user.getSports() != null) items.addAll(user.getSports());
            if (user.getMeals() != null) items.addAll(user.getMeals());
            if (user.getMediRecords() != null) items.addAll(user.getMediRecords());
            if (user.getExamines() != null) items.addAll(user.getExamines());
            try {
                // Readings come from the local database, filtered on the user_id column; on a SQL
                // failure the error is only logged and the list keeps the entries added above.
                items.addAll(AppConfigUtil.getDatabaseHelper(AppConfigUtil.getApplicationContext())
                        .getDao(AverageGlucose.class).queryForEq("user_id", user.getUser_id()));
            } catch (SQLException e) {
                AppConfigUtil.log_d("wy", "setDataList readings " + e);
            }
        }
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                // The arguments are swapped so later times come first: for entries at 1000 and
                // 2000 ms this compares 2000 with 1000, which puts the 2000 entry ahead.
                return Long.compare(millis(b), millis(a));
            }
        });
        view.showDataList(items);
    }

    private static long millis(Object o) {
        Date d = timeOf(o);
        // A null time, or an entry timeOf does not know, counts as 0, so it ends up at the bottom
        // of the newest-first list.
        return d == null ? 0 : d.getTime();
    }

    /** The time an entry of the data list is sorted and shown by. */
    public static Date timeOf(Object o) {
        if (o instanceof Sport) return ((Sport) o).getStart_time();
        if (o instanceof Meal) return ((Meal) o).getMeal_time();
        if (o instanceof MediRecord) return ((MediRecord) o).getTaking_time();
        if (o instanceof Examine) return ((Examine) o).getDone_date();
        if (o instanceof AverageGlucose) return ((AverageGlucose) o).getCollectTime();
        return null;
    }
}
