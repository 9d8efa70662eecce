/*
 * Lists the exams stored on the current user profile, and rebuilds the list in every onResume so
 * that changes made in ExamineActivity show on return. The exams are copied into mExamines,
 * sorted, then mapped to two-line rows of date and groups. A row tap passes the matching exam to
 * ExamineActivity as JSON, and the add button opens it with no data. Taps use mExamines as their
 * index source, so its order must match the adapter rows.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.Examine;

/** The user's exams, newest first; a row opens it in ExamineActivity, "添加" starts a new one. */
public class ExamineListActivity extends ZionActivity {
    /**
     * Sorted copy of the profile's exams, with positions matching the list rows.
     */
    private final List<Examine> mExamines = new ArrayList<>();
    private ListView mListView;
    private TextView mHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examine_list);
        ((TextView) findViewById(R.id.title_text)).setText("检查记录");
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
                startActivity(new Intent(ExamineListActivity.this, ExamineActivity.class));
            }
        });
        mHintView = findViewById(R.id.list_hint);
        mListView = findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the exam as JSON made by the app's Gson, looked up by the tapped
                // position.
                startActivity(new Intent(ExamineListActivity.this, ExamineActivity.class)
                        .putExtra(ExamineActivity.PASSING_DATA, AppConfigUtil.getGson().toJson(mExamines.get(position))));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume because the profile's list may have changed while another screen
        // was open.
        mExamines.clear();
        List<Examine> examines = AppConfigUtil.getUSERPROFILE().getExamines();
        // A null list from the profile shows as empty.
        if (examines != null) mExamines.addAll(examines);
        Collections.sort(mExamines, new Comparator<Examine>() {
            @Override
            public int compare(Examine a, Examine b) {
                // Exams without a done date go last, and two undated exams compare equal. Example:
                // days 1, 3 and none sort as 3, 1, none.
                if (a.getDone_date() == null || b.getDone_date() == null) {
                    return a.getDone_date() == null ? (b.getDone_date() == null ? 0 : 1) : -1;
                }
                // Comparing b to a gives descending order, newest first.
                return b.getDone_date().compareTo(a.getDone_date());
            }
        });
        List<Map<String, String>> rows = new ArrayList<>();
        for (Examine e : mExamines) {
            Map<String, String> row = new HashMap<>();
            row.put("date", e.getDone_date_display());
            row.put("groups", e.getGroupsDisplay());
            rows.add(row);
        }
        // A new adapter is built each time. The keys "date" and "groups" fill text1 and text2 of
        // the built-in two-line row.
        mListView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"date", "groups"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // The hint is visible only when there are no exams.
        mHintView.setText("暂无检查记录，点击右上角添加");
        mHintView.setVisibility(mExamines.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
