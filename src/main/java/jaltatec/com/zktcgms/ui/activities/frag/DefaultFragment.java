/*
 * Shows the signed-in user's newest glucose reading, its trend against the reading before it, the
 * transmitter battery, the bound device and the user's targets, and draws the last day's readings
 * in a local chart page. refresh() reads AverageGlucose rows and the MoniteringRecord from the
 * local database. It runs on resume, when the fragment is shown again, and on every broadcast the
 * receiver catches while the fragment is started. The battery icon depends only on the static
 * sVoltage, which the receiver updates from voltage broadcasts. Chart data is kept in mChartJson
 * and pushed into the WebView by drawChart, which waits until the page has finished loading;
 * targets come from the server through showTargets on each resume.
 */
package jaltatec.com.zktcgms.ui.activities.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.DateTimeUtil;
import jaltatec.com.zktcgms.Utils.StringDisplayUtil;
import jaltatec.com.zktcgms.entities.device.AverageGlucose;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;
import jaltatec.com.zktcgms.entities.httpEntities.GoalListEntity;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.activities.ZionDeviceScanActivity;
import jaltatec.com.zktcgms.ui.activities.deviceDetail.DeviceDetailActivity;
import jaltatec.com.zktcgms.ui.activities.glucoseCriteria.GlucoseCriteriaActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Home tab: latest glucose with time, trend and battery, device state, the user's glucose targets, and the last 24 hours as a chart. */
public class DefaultFragment extends Fragment {
    /**
     * Action and extra names must match the ones the sender uses; onStart also listens for four
     * other actions under the same prefix.
     */
    static final String ACTION_NEW_VOLTAGE = "com.example.bluetooth.le.ACTION_NEW_VOLTAGE";
    static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    ImageView mBatteryStatusView;
    TextView mLatestGlucoseLabelView;
    TextView mLatestGlucoseTimeView;
    TextView mLatestGlucoseView;
    TextView mLatestGlucoseMeterView;
    ImageView mGlucoseTrendView;
    WebView mWebView;
    TextView mDeviceBriefView;
    TextView mDeviceConnectView;
    View mRefGlucoseAreaView;
    TextView mRefGlucoseLabelView;

    /** Last transmitter voltage in volts from the BLE service's AC reply; 0 until one arrives. */
    static double sVoltage;
    /**
     * Created in onCreateView and unbound in onDestroyView; refresh and the goal callback test
     * view fields for null, so they do nothing once the view is gone.
     */
    private DefaultFragment_ViewBinding mBinding;
    /**
     * True only between the chart page finishing loading and the view being destroyed; drawChart
     * does nothing while it is false.
     */
    private boolean mPageLoaded;
    /**
     * JSON array of points built from each reading's collect time in millis and its glucose value;
     * it is kept so onPageFinished can draw data computed before the page was ready, and it starts
     * as an empty array.
     */
    String mChartJson = "[]";

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] b = intent.getByteArrayExtra(EXTRA_DATA);   // [0x04, cnt hi, cnt lo, mV hi, mV lo]
            // Short or missing payloads, and other actions, leave the stored voltage unchanged.
            if (ACTION_NEW_VOLTAGE.equals(intent.getAction()) && b != null && b.length >= 5) {
                // Bytes 3 and 4 form a big-endian unsigned millivolt count, and masking with 0xff
                // stops sign extension; for example 0x0B then 0xB8 gives 3000 mV, stored as 3.0 V.
                sVoltage = (((b[3] & 0xff) << 8) | (b[4] & 0xff)) / 1000.0;
            }
            // Every action in the filter triggers a full refresh, not only voltage updates, so new
            // glucose and connection changes show at once.
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default, container, false);
        // Must run before the lines below, which use the bound view fields.
        mBinding = new DefaultFragment_ViewBinding(this, view);
        mLatestGlucoseLabelView.setText("最新血糖");
        mLatestGlucoseMeterView.setText("mmol/L");
        mRefGlucoseLabelView.setText("参考范围 3.9-10.0 mmol/L");
        mRefGlucoseAreaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), GlucoseCriteriaActivity.class));
            }
        });
        // JavaScript is needed because drawChart hands data to the page through a javascript: URL.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Marking the page loaded and drawing here covers data that refresh produced
                // before loading finished.
                mPageLoaded = true;
                drawChart();
            }
        });
        mWebView.loadUrl("file:///android_asset/chart.html");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered while started and removed in onStop; the pairing matters because
        // unregistering a receiver that is not registered throws.
        IntentFilter filter = new IntentFilter(ACTION_NEW_VOLTAGE);
        filter.addAction("com.example.bluetooth.le.ACTION_NEW_GLUCOSE");
        filter.addAction("com.example.bluetooth.le.ACTION_CONNECT_COMPLETED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_STOP_MONITOR");
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh reads local data only, while showTargets makes a network call on every resume.
        refresh();
        showTargets();
    }

    /** The user's glucose targets as GlucoseCriteriaActivity reads them; the fixed range stays when none are set or the call fails. */
    private void showTargets() {
        // baseParams reads the profile without a null check, so the request is skipped when nobody
        // is signed in.
        if (AppConfigUtil.getUSERPROFILE() == null) return;
        new ZionHttpClient().getGoalService().queryGoal(GlucoseCriteriaActivity.baseParams()).enqueue(new Callback<GoalListEntity>() {
            @Override
            public void onResponse(Call<GoalListEntity> call, Response<GoalListEntity> response) {
                GoalListEntity body = response.body();
                // The response may arrive after the view is gone, so a null label ends the
                // callback; with no goals, the fixed range set in onCreateView stays.
                if (mRefGlucoseLabelView == null || body == null || body.getContent() == null || body.getContent().isEmpty()) return;
                // Only the first goal in the list is shown.
                GoalListEntity.Goal g = body.getContent().get(0);
                mRefGlucoseLabelView.setText("参考范围 空腹 " + StringDisplayUtil.preciseWithDotZero(g.fasting_low) + "-" + StringDisplayUtil.preciseWithDotZero(g.fasting_high)
                        + " 餐后 " + StringDisplayUtil.preciseWithDotZero(g.after_meal_low) + "-" + StringDisplayUtil.preciseWithDotZero(g.after_meal_high) + " mmol/L");
            }

            @Override
            public void onFailure(Call<GoalListEntity> call, Throwable t) {
                AppConfigUtil.log_d("wy", "DefaultFragment goal query failed " + t);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not call onResume, so data is refreshed here; targets are
        // not reloaded on this path.
        if (!hidden) refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBinding.unbind();
        // A new view loads the page again, so drawing must wait for that page's own
        // onPageFinished.
        mPageLoaded = false;
    }

    void refresh() {
        // There is nothing to draw into once the view is unbound, and no user id to query with
        // when nobody is signed in.
        if (mLatestGlucoseView == null || AppConfigUtil.getUSERPROFILE() == null) return;
        String userId = AppConfigUtil.getUSERPROFILE().getUser_id();
        List<AverageGlucose> latest = new ArrayList<>();
        List<AverageGlucose> day = new ArrayList<>();
        try {
            Dao<AverageGlucose, String> dao = AppConfigUtil.getDatabaseHelper(getContext()).getDao(AverageGlucose.class);
            QueryBuilder<AverageGlucose, String> qb = dao.queryBuilder();
            // Takes the newest two readings: the first is shown and the second gives the trend.
            qb.orderBy("collectTime", false).limit(2L).where().eq("user_id", userId);
            latest = qb.query();
            qb = dao.queryBuilder();
            // Oldest first, starting 24 h back (24*3600*1000 = 86,400,000 ms), so the chart points
            // run forward in time.
            qb.orderBy("collectTime", true).where().eq("user_id", userId)
                    .and().ge("collectTime", new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
            day = qb.query();
        } catch (SQLException e) {
            AppConfigUtil.log_d("wy", "DefaultFragment query failed " + e);
        }
        if (latest.isEmpty()) {
            mLatestGlucoseView.setText("暂无数据");
            mLatestGlucoseTimeView.setText("");
            mGlucoseTrendView.setVisibility(View.INVISIBLE);
        } else {
            AverageGlucose last = latest.get(0);
            mLatestGlucoseView.setText(String.format(Locale.US, "%.1f", last.getGlucoseValue()));
            mLatestGlucoseTimeView.setText(new SimpleDateFormat("HH:mm", Locale.US).format(last.getCollectTime()));
            // With one reading there is nothing to compare, so the trend is hidden.
            if (latest.size() < 2) {
                mGlucoseTrendView.setVisibility(View.INVISIBLE);
            } else {
                // A change of more than 0.1 mmol/L either way picks up or down, and anything
                // within that band is flat; for example 6.5 after 6.3 gives 0.2 and the up arrow.
                double diff = last.getGlucoseValue() - latest.get(1).getGlucoseValue();
                mGlucoseTrendView.setImageResource(diff > 0.1 ? R.mipmap.trend_up : diff < -0.1 ? R.mipmap.trend_down : R.mipmap.trend_flat);
                mGlucoseTrendView.setVisibility(View.VISIBLE);
            }
        }
        showBattery();
        showDevice(userId);

        List<HCData> points = new ArrayList<>();
        for (AverageGlucose g : day) points.add(new HCData(g.getCollectTime().getTime(), g.getGlucoseValue()));
        // drawChart pushes this string now if the page is ready; otherwise onPageFinished does it
        // later.
        mChartJson = AppConfigUtil.getGson().toJson(points);
        drawChart();
    }

    private void drawChart() {
        // The JSON array is inlined as the argument of the page's setData function.
        if (mPageLoaded && mWebView != null) mWebView.loadUrl("javascript:setData(" + mChartJson + ")");
    }

    private void showBattery() {
        double v = sVoltage;
        // Zero means no voltage reply has arrived since the process started, so the icon is
        // hidden.
        if (v <= 0) {
            mBatteryStatusView.setVisibility(View.INVISIBLE);
            return;
        }
        // At or above 2.9 V is full, 2.7 up to 2.9 is half, and below 2.7 is low; for example 2.8
        // V shows half.
        mBatteryStatusView.setImageResource(v >= 2.9 ? R.mipmap.battery_full : v >= 2.7 ? R.mipmap.battery_half : R.mipmap.battery_low);
        mBatteryStatusView.setVisibility(View.VISIBLE);
    }

    private void showDevice(String userId) {
        MoniteringRecord record = null;
        try {
            QueryBuilder<MoniteringRecord, String> builder = AppConfigUtil.getDatabaseHelper(getContext()).getMoniteringRecordStringDao().queryBuilder();
            // Among the user's records with status 1, the one with the earliest bindingTime is
            // taken.
            builder.where().eq("status", 1).and().eq("user_id", userId);
            builder.orderBy("bindingTime", true);
            record = builder.queryForFirst();
        } catch (SQLException e) {
            AppConfigUtil.log_d("wy", "DefaultFragment record query failed " + e);
        }
        // Both text views share one listener, so the target is fixed on each refresh: the detail
        // screen with the record as JSON, or the scan screen when nothing is bound.
        final Intent target;
        if (record != null) {
            mDeviceBriefView.setText(record.getEmmitName() + "\n监测自" + DateTimeUtil.getyyyyMMddHHmm(record.getBindingTime().getTime()));
            // Connection text comes from the shared flag in AppConfigUtil, not from this
            // fragment's broadcasts.
            mDeviceConnectView.setText(AppConfigUtil.getIsDeviceLinked() ? "已连接" : "未连接");
            target = new Intent(getContext(), DeviceDetailActivity.class)
                    .putExtra(DeviceDetailActivity.MORNITERING_RECORD, AppConfigUtil.getGson().toJson(record));
        } else {
            mDeviceBriefView.setText("动态设备");
            mDeviceConnectView.setText("连接");
            target = new Intent(getContext(), ZionDeviceScanActivity.class);
        }
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(target);
            }
        };
        mDeviceBriefView.setOnClickListener(open);
        mDeviceConnectView.setOnClickListener(open);
    }
}
