/*
 * Loads the current user's monitoring records once, when the screen is created, and shows them in
 * a vertical list. The activity owns mRecords and hands that same list to OgmListAdapter, so
 * loadRecords refills it in place and then notifies the adapter instead of replacing the adapter's
 * data. One hint view reports the loading, empty and failure states, and it is hidden when records
 * are shown.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.libre.LibreRecord;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.activities.adapter.OgmListAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The user's monitoring records; each row opens or downloads its report (OgmListAdapter). */
public class OgmListActivity extends ZionActivity {
    /**
     * The adapter reads this list directly, so change it only in place and on the main thread,
     * where Retrofit delivers its callbacks on Android.
     */
    private final List<LibreRecord> mRecords = new ArrayList<>();
    private OgmListAdapter mAdapter;
    private TextView mHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ogm_list);
        ((TextView) findViewById(R.id.title_text)).setText("监测记录");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mHintView = findViewById(R.id.list_hint);
        RecyclerView list = findViewById(R.id.ogm_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets mRecords itself, so later clear and add calls change what it shows once
        // notifyDataSetChanged runs.
        mAdapter = new OgmListAdapter(this, mRecords);
        list.setAdapter(mAdapter);
        // Records are fetched only here, so the list is loaded once per activity instance and
        // coming back to the screen does not refresh it.
        loadRecords();
    }

    private void loadRecords() {
        showHint("正在加载……");
        Map<String, String> map = new HashMap<>();
        map.put("userId", AppConfigUtil.getUSERPROFILE().getUser_id());
        // pid is a fresh random UUID for each request; the other parameters come from the stored
        // profile and app config.
        map.put("pid", UUID.randomUUID().toString());
        map.put("token", AppConfigUtil.getUSERPROFILE().getToken());
        map.put("version", AppConfigUtil.getVersion());
        map.put("device", "android");
        new ZionHttpClient().uploadLibre().queryAllOgm(map).enqueue(new Callback<List<LibreRecord>>() {
            @Override
            public void onResponse(Call<List<LibreRecord>> call, Response<List<LibreRecord>> response) {
                // The reply can arrive after the user has left, so views of a finishing activity
                // are not touched.
                if (isFinishing()) return;
                mRecords.clear();
                if (response.isSuccessful() && response.body() != null) {
                    for (LibreRecord r : response.body()) {
                        if (r.getStartTime() != null) mRecords.add(r);   // the adapter needs a start time
                    }
                    // A null hint hides the view. For example, with 3 records of which 1 has no
                    // start time, 2 rows show and the hint is hidden; if none of the 3 has one,
                    // the empty hint shows.
                    showHint(mRecords.isEmpty() ? "暂无监测记录" : null);
                } else {
                    // mRecords was already cleared above, so a failed or bodiless response also
                    // empties the list that was shown before.
                    showHint("加载失败");
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<LibreRecord>> call, Throwable t) {
                // Unlike onResponse, this path leaves mRecords and the adapter untouched.
                AppConfigUtil.log_d("wy", "queryAllOgm failed: " + t.getMessage());
                if (!isFinishing()) showHint("网络错误，加载失败");
            }
        });
    }

    /**
     * Any non-null text shows the view, even an empty one; only null hides it.
     */
    private void showHint(String hint) {
        mHintView.setText(hint);
        mHintView.setVisibility(hint == null ? View.GONE : View.VISIBLE);
    }
}
