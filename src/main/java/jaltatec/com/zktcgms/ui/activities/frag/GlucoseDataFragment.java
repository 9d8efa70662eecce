/*
 * Lists the user's mixed records and readings supplied by a presenter, and lets the user open one
 * or add a new one. The presenter is created in onCreateView and asked for data on every resume
 * and each time the fragment is shown again. It calls back showDataList, which replaces mItems,
 * the list the adapter reads. Each row shows a time from GlucoseDataListPresenterImpl.timeOf plus
 * a kind label and a summary chosen by the item's class. Tapping a sport, meal, examine or
 * medicine record opens its editor with the record as JSON, and the add buttons open the same
 * editors empty.
 */
package jaltatec.com.zktcgms.ui.activities.frag;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.entities.Examine;
import jaltatec.com.zktcgms.entities.Meal;
import jaltatec.com.zktcgms.entities.MealItem;
import jaltatec.com.zktcgms.entities.MediRecord;
import jaltatec.com.zktcgms.entities.Medicine;
import jaltatec.com.zktcgms.entities.Sport;
import jaltatec.com.zktcgms.entities.device.AverageGlucose;
import jaltatec.com.zktcgms.presenters.GlucoseDataListPresenterImpl;
import jaltatec.com.zktcgms.ui.activities.ExamineActivity;
import jaltatec.com.zktcgms.ui.activities.MealActivity;
import jaltatec.com.zktcgms.ui.activities.MedicineActivity;
import jaltatec.com.zktcgms.ui.activities.SportActivity;
import jaltatec.com.zktcgms.ui.views.GlucoseDataView;

/** Data tab: the user's readings and records, newest first, and buttons to add records. */
public class GlucoseDataFragment extends Fragment implements GlucoseDataView, View.OnClickListener {

    TextView mTitleView;
    ListView mListView;
    TextView mEmptyView;
    /**
     * Owned here and read by the adapter; it changes only in showDataList, which then notifies the
     * adapter.
     */
    final List<Object> mItems = new ArrayList<>();
    private GlucoseDataListPresenterImpl presenter;
    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one; otherwise it inflates a new one.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_glucose_data, parent, false);
            Object o = mItems.get(position);
            // A null time leaves the time text empty.
            Date time = GlucoseDataListPresenterImpl.timeOf(o);
            ((TextView) row.findViewById(R.id.item_time)).setText(time == null ? ""
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(time));
            ((TextView) row.findViewById(R.id.item_kind)).setText(kindOf(o));
            ((TextView) row.findViewById(R.id.item_summary)).setText(summaryOf(o));
            return row;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_glucose_data, container, false);
        mTitleView = view.findViewById(R.id.data_title);
        mListView = view.findViewById(R.id.data_list);
        mEmptyView = view.findViewById(R.id.data_empty);
        // The list shows the empty view whenever the adapter has no items.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                open(mItems.get(position));
            }
        });
        // All five add buttons go to onClick below, which switches on the view id.
        int[] adds = {R.id.data_add_sport, R.id.data_add_meal, R.id.data_add_medicine, R.id.data_add_insulin, R.id.data_add_examine};
        for (int id : adds) view.findViewById(id).setOnClickListener(this);
        // The presenter is created only here, which is why onHiddenChanged checks it for null.
        presenter = new GlucoseDataListPresenterImpl(this);
        presenter.init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.setDataList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment that is shown again gets no onResume call, so the list is reloaded here; the
        // presenter exists only after onCreateView.
        if (!hidden && presenter != null) presenter.setDataList();
    }

    @Override
    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    @Override
    public void showDataList(List<Object> items) {
        // Copies the items into mItems, so later changes to the caller's list do not reach the
        // adapter until the next call.
        mItems.clear();
        mItems.addAll(items);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.data_add_sport:
                startActivity(new Intent(getContext(), SportActivity.class));
                break;
            case R.id.data_add_meal:
                startActivity(new Intent(getContext(), MealActivity.class));
                break;
            case R.id.data_add_medicine:
                // Medicine and insulin share one screen and are told apart by the TYPE extra.
                startActivity(new Intent(getContext(), MedicineActivity.class).putExtra(MedicineActivity.TYPE, MedicineActivity.TYPE_RECORD_MEDICINE));
                break;
            case R.id.data_add_insulin:
                startActivity(new Intent(getContext(), MedicineActivity.class).putExtra(MedicineActivity.TYPE, MedicineActivity.TYPE_RECORD_INSULIN));
                break;
            case R.id.data_add_examine:
                startActivity(new Intent(getContext(), ExamineActivity.class));
                break;
        }
    }

    void open(Object o) {
        Intent intent;
        // Readings (AverageGlucose) and any other type fall through to return and open nothing.
        if (o instanceof Sport) intent = new Intent(getContext(), SportActivity.class);
        else if (o instanceof Meal) intent = new Intent(getContext(), MealActivity.class);
        else if (o instanceof Examine) intent = new Intent(getContext(), ExamineActivity.class);
        else if (o instanceof MediRecord)
            intent = new Intent(getContext(), MedicineActivity.class).putExtra(MedicineActivity.TYPE, medicineType((MediRecord) o));
        else return;
        // Every opened record travels as Gson JSON under PASSING_DATA.
        startActivity(intent.putExtra("PASSING_DATA", AppConfigUtil.getGson().toJson(o)));
    }

    /** The items' common medicant_type (1 medicine, 2 insulin, 3 other), else -1 (mixed or none). */
    static int medicineType(MediRecord r) {
        // Null means no type has been seen yet.
        Integer type = null;
        if (r.getItems() != null) {
            for (Medicine m : r.getItems()) {
                // A type that differs from the one before it ends the scan as mixed, so types 1
                // then 2 give mixed. A null type on a first item is not compared: null then 2
                // gives 2, while 2 then null gives mixed.
                if (type != null && !type.equals(m.getMedicant_type())) return MedicineActivity.TYPE_RECORD_MIX;
                type = m.getMedicant_type();
            }
        }
        // A null list, an empty list or all-null types end with type null and give mixed; a shared
        // type outside the medicine-to-other constant range also gives mixed, so that range must
        // cover every valid type.
        return type != null && type >= MedicineActivity.TYPE_RECORD_MEDICINE && type <= MedicineActivity.TYPE_RECORD_OTHER
                ? type : MedicineActivity.TYPE_RECORD_MIX;
    }

    static String kindOf(Object o) {
        if (o instanceof Sport) return "运动";
        if (o instanceof Meal) return "饮食";
        if (o instanceof Examine) return "检查";
        if (o instanceof AverageGlucose) return "血糖";
        // Insulin-only records get their own label; mixed records count as medicine.
        if (o instanceof MediRecord) return medicineType((MediRecord) o) == MedicineActivity.TYPE_RECORD_INSULIN ? "胰岛素" : "用药";
        return "";
    }

    static String summaryOf(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Sport) {
            sb.append(nz(((Sport) o).getLong_time_display()));
        } else if (o instanceof Meal && ((Meal) o).getMeal_items() != null) {
            // The separator is added only once the builder holds text; for example rice then egg
            // gives rice、egg, but a first item with a null name makes the next name start without
            // a separator.
            for (MealItem item : ((Meal) o).getMeal_items()) sb.append(sb.length() > 0 ? "、" : "").append(nz(item.getFood_name()));
        } else if (o instanceof MediRecord && ((MediRecord) o).getItems() != null) {
            for (Medicine m : ((MediRecord) o).getItems()) {
                sb.append(sb.length() > 0 ? "、" : "").append(nz(m.getMedicant_name()));
                // Amount and unit follow the name after a space, so amount 5 with unit mg gives
                // "name 5mg"; a null amount drops both.
                if (m.getTaking_amount() != null) sb.append(" ").append(m.getTaking_amount()).append(nz(m.getTaking_unit()));
            }
        } else if (o instanceof Examine) {
            sb.append(nz(((Examine) o).getGroupsDisplay()));
        } else if (o instanceof AverageGlucose) {
            sb.append(String.format(Locale.US, "%.1f mmol/L", ((AverageGlucose) o).getGlucoseValue()));
        }
        return sb.toString();
    }

    /**
     * Keeps null strings out of the row text.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
