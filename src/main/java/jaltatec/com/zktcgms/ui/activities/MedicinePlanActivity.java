/*
 * Lists the user's medicine plans from the current profile's plan map, one row per time key, with
 * each plan's name, amount and unit joined on the second line. The list is rebuilt in onResume, so
 * changes made in MedicineActivity show up on return. mPlans runs parallel to the adapter rows,
 * and tapping a row sends that row's plans as JSON to MedicineActivity. The title action opens the
 * same screen with no plan data.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.StringDisplayUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.MedicalPlan;

/** The user's medicine plans, one row per taking time; opens MedicineActivity (type 0) to edit or add. */
public class MedicinePlanActivity extends ZionActivity {
    /**
     * Entry i holds the plans of list row i; it is filled in the same loop as the rows, so skipped
     * keys leave no gap in either.
     */
    private final List<List<MedicalPlan>> mPlans = new ArrayList<>();
    private ListView mListView;
    private TextView mHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_plan);
        ((TextView) findViewById(R.id.title_text)).setText("用药计划");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView addView = findViewById(R.id.title_right);
        addView.setText("添加");
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MedicinePlanActivity.this, MedicineActivity.class)
                        .putExtra(MedicineActivity.TYPE, MedicineActivity.TYPE_MEDICINE_PLAN));
            }
        });
        mHintView = findViewById(R.id.list_hint);
        mListView = findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mPlans directly because rows and mPlans are built in the same
                // order.
                startActivity(new Intent(MedicinePlanActivity.this, MedicineActivity.class)
                        .putExtra(MedicineActivity.TYPE, MedicineActivity.TYPE_MEDICINE_PLAN)
                        .putExtra(MedicineActivity.PASSING_DATA, AppConfigUtil.getGson().toJson(mPlans.get(position))));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first, since onResume runs on every return and would otherwise append
        // duplicates.
        mPlans.clear();
        List<Map<String, String>> rows = new ArrayList<>();
        // The profile must be non-null here; a null map just gives an empty list with the hint
        // shown.
        Map<String, TreeMap<String, MedicalPlan>> planMap = AppConfigUtil.getUSERPROFILE().getMedicalPlanMap();
        if (planMap != null) {
            // Copying into a TreeMap orders rows by string comparison of the keys, so "08:00"
            // comes before "12:30" but "8:00" comes after it.
            for (Map.Entry<String, TreeMap<String, MedicalPlan>> e : new TreeMap<>(planMap).entrySet()) {
                // A time with no plans gets neither a row nor an mPlans entry, which keeps the two
                // lists aligned.
                if (e.getValue() == null || e.getValue().isEmpty()) continue;
                StringBuilder names = new StringBuilder();
                for (MedicalPlan p : e.getValue().values()) {
                    // Plans are separated by a full-width comma, and the unit follows the amount
                    // with no space, giving "nameA amountAunitA，nameB amountB" when B has no unit.
                    if (names.length() > 0) names.append("，");
                    names.append(p.getMedicant_name()).append(" ").append(StringDisplayUtil.precise(p.getTaking_amount()));
                    if (p.getTaking_unit() != null) names.append(p.getTaking_unit());
                }
                Map<String, String> row = new HashMap<>();
                row.put("time", e.getKey());
                row.put("names", names.toString());
                rows.add(row);
                // Copies the inner map's values, so a row's plans keep the inner map's key order.
                mPlans.add(new ArrayList<>(e.getValue().values()));
            }
        }
        // A new adapter is set on each resume, built from the rows just computed.
        mListView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"time", "names"}, new int[]{android.R.id.text1, android.R.id.text2}));
        mHintView.setText("暂无用药计划，点击右上角添加");
        // The hint appears only when there are no rows.
        mHintView.setVisibility(mPlans.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
