/*
 * Reads glucose readings from a USB-attached meter and uploads a chosen span of them as part of a
 * monitoring record. onCreate checks login, then pullOgmRecord fetches any ongoing record, and
 * nextAction connects the device. After a delay, getData reads the serial, auto and manual
 * readings on a worker thread into mDataList, and dealWithAllDataForStartEndTime sets mStart and
 * mEnd from them. Upload runs through myHandler messages: confirmation, then filtering and saving
 * the readings on another thread, then sending the record and the readings. The ongoing record
 * kept in AppConfigUtil drives the record id, the default times and which fields the screen shows.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.EBMessage;
import jaltatec.com.zktcgms.entities.device.AverageGlucose;
import jaltatec.com.zktcgms.entities.libre.LibreRecord;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.widgets.UiHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import testjni.fsl.UsbHelper;

/**
 * Holds the readings, the chosen span and the connection state, which are shared across the
 * network callbacks, worker threads and handler messages of one visit to the screen.
 */
public class GetLibreDataActivity extends ZionActivity {
    /**
     * Created anew on each connect attempt in nextAction; the worker thread in getData and
     * onBackPressed use whichever instance is current.
     */
    UsbHelper mUsbHelper;

    private String mSN;
    /**
     * Cached by getmMoniteringRecordId and null until it is first asked for.
     */
    private String mMoniteringRecordId = null;

    /**
     * Filled by the worker thread in getAutoData and getManualData, sorted newest first, then cut
     * down to the span in place by removeDataOutOfTimeRange.
     */
    private List<AverageGlucose> mDataList = new LinkedList<AverageGlucose>();
    /**
     * Span bounds. Both start as the construction time and are replaced by
     * dealWithAllDataForStartEndTime, setWidgetsValue or the pickers.
     */
    private Date mStart = new Date();
    private Date mEnd = new Date();
    /**
     * Formats the times on screen and the time strings sent to the server, in 24-hour form with
     * seconds.
     */
    private SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ProgressDialog mProgressDialog = null;

    /**
     * True only after a full read ends in getManualData; getData clears it, so upload waits for
     * each new read.
     */
    private boolean mIsOkToUpload = false;
    /**
     * Taken from the IS_COME_FROM_HOME extra; onBackPressed uses it to choose between finishing
     * and opening the home screen.
     */
    private boolean mIsFromHome = false;
    /**
     * Set by each UsbHelper setup in nextAction: false when it throws, true when it succeeds.
     */
    private boolean mIsDeviceConnected = true;
    /**
     * Set when the span is computed with no ongoing record; it makes uploadMornitoringRecord send
     * the fields that open a new record.
     */
    private boolean mIsNewOgm = false;

    /**
     * Intent extra key read in onCreate.
     */
    public static String IS_COME_FROM_HOME = "IS_COME_FROM_HOME";

    @BindView(R.id.message)
    TextView mMessageView;
    @BindView(R.id.start_time_label)
    TextView mStartTimeLabelView;
    @BindView(R.id.end_time_label)
    TextView mEndTimeLabelView;
    @BindView(R.id.start_time)
    TextView mStartTimeView;
    @BindView(R.id.start_time_area)
    View mStartTimeArea;
    @BindView(R.id.start_time_divider)
    View mStartTimeDivider;
    @BindView(R.id.end_time)
    TextView mEndTimeView;
    @BindView(R.id.end_time_area)
    View mEndTimeArea;
    @BindView(R.id.end_time_divider)
    View mEndTimeDivider;
    @BindView(R.id.upload)
    Button mUploadView;
    @BindView(R.id.stop)
    Button mStopView;

    /**
     * Values for msg.what in myHandler; each one has a matching text key in onReceiveEBMessage
     * that triggers the same steps.
     */
    public static final int AgreeToUpload = 1;//同意上传
    public static final int RemoveComplete = 2;//范围外数据移除完成
    public static final int CommunicateWithDeviceCompleted = 3;//从设备获取数据完成

    /**
     * Created while the activity is built on the main thread, so worker threads post here to touch
     * views.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AgreeToUpload:
                    // First upload step: show the dialog and filter off the main thread; the
                    // filter posts RemoveComplete when it is done.
                    showProcess(true, "上传数据");
                    removeDataOutOfTimeRange(mDataList, mStart, mEnd);
                    break;

                case RemoveComplete:
                    // Record first, then readings; both are only started here, and the screen is
                    // left right away.
                    uploadMornitoringRecord();
                    uploadData();
                    showProcess(false, "上传数据");
                    onBackPressed();
                    break;
                case CommunicateWithDeviceCompleted:
                    // Read finished: re-enable reconnect and show the span the worker thread
                    // computed.
                    showProcess(false, "读取雅培数据");
                    mReconnectView.setEnabled(true);
                    mReconnectView.setTextColor(ContextCompat.getColor(GetLibreDataActivity.this, R.color.btn_blue));
                    mStartTimeView.setText(mSDF.format(mStart));
                    mEndTimeView.setText(mSDF.format(mEnd));
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @BindView(R.id.home_title)
    TextView mTitleView;
    @BindView(R.id.title_left)
    View mCancelView;
    @BindView(R.id.home_title_right_text)
    TextView mReconnectView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_libre_data);
        ButterKnife.bind(this);

        // Defaults to false when the extra is absent.
        mIsFromHome = getIntent().getBooleanExtra(IS_COME_FROM_HOME, false);

        // Runs before the login check, so the title bar and listeners are set even when the screen
        // redirects.
        initWidgets();

        // Without a login, the task is replaced by the login screen and no device work starts.
        if (!AppConfigUtil.getIsLogedIn()) {
            Intent intent = new Intent(GetLibreDataActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        // Reconnect stays disabled until a read finishes or connecting fails, so it cannot be
        // clicked during a record pull.
        mReconnectView.setEnabled(false);
        mReconnectView.setTextColor(ContextCompat.getColor(GetLibreDataActivity.this, R.color.text_grey));
        pullOgmRecord();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscriber is registered only between onStart and onStop; onReceiveEBMessage gets no
        // events outside that window.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fetches the user's ongoing record and stores only the first entry of a non-empty list. On
     * failure or an empty list the stored record is left as it was, and nextAction follows in
     * every case.
     */
    private void pullOgmRecord() {
        Map<String, String> map = new HashMap<>();
        map.put("token", AppConfigUtil.getUSERPROFILE().getToken());
        map.put("userId", AppConfigUtil.getUSERPROFILE().getUser_id());
        new ZionHttpClient().uploadLibre().queryOngoingOgm(map).enqueue(new Callback<List<LibreRecord>>() {
            @Override
            public void onResponse(Call<List<LibreRecord>> call, Response<List<LibreRecord>> response) {
                if (response.isSuccessful() && response.body().size() > 0) {
                    AppConfigUtil.setOGMRecord(response.body().get(0));
                }
                nextAction();
            }

            @Override
            public void onFailure(Call<List<LibreRecord>> call, Throwable t) {
                nextAction();
            }
        });
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Reconnect takes the same path as onCreate: record pull, then device connect.
                case R.id.home_title_right_text:
                    mReconnectView.setEnabled(false);
                    mReconnectView.setTextColor(ContextCompat.getColor(GetLibreDataActivity.this, R.color.text_grey));
                    pullOgmRecord();
                    break;
                case R.id.title_left:
                    onBackPressed();
                    break;
                case R.id.start_time_area:
                    setStartTime();
                    break;

                case R.id.end_time_area:
                    setEndTime();
                    break;

                case R.id.upload:
                    attemptToUpload();
                    break;
                case R.id.stop:
                    tryToStopRecord();
                    break;
            }
        }
    };

    /**
     * Closes the previous helper only if it had connected, then tries a fresh connection. The
     * result picks the screen layout and whether a read starts.
     */
    private void nextAction() {
        try {
            if (mUsbHelper != null && mIsDeviceConnected) {
                mUsbHelper.deviceExit();
            }
        } catch (Exception e) {
        }

        try {
            // Handle and device name feed initialize. Catching Throwable rather than Exception
            // also covers Errors thrown by the helper.
            mUsbHelper = new UsbHelper(GetLibreDataActivity.this);
            int mfd = mUsbHelper.getDeviceHandle();
            String usbfs = mUsbHelper.getDeviceName();
            mUsbHelper.initialize(mfd, usbfs);
            mIsDeviceConnected = true;
        } catch (Throwable t) {
            mIsDeviceConnected = false;
            Toast.makeText(GetLibreDataActivity.this, "该手机不支持连接设备，或者没有连接设备", Toast.LENGTH_SHORT).show();
        }

        // The layout depends on mIsDeviceConnected, so this must run after the attempt above.
        setWidgetsValue();

        if (!mIsDeviceConnected) {
            mReconnectView.setEnabled(true);
            mReconnectView.setTextColor(ContextCompat.getColor(GetLibreDataActivity.this, R.color.btn_blue));
        } else {
            showProcess(true, "读取雅培数据");
            // Reading starts two seconds after connecting, and the progress dialog stays up in the
            // meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getData();
                }
            }, 2000);
        }
    }

    /**
     * Serial number, auto and manual reads run in this order on a worker thread. Only then does
     * the main thread get CommunicateWithDeviceCompleted to refresh the time fields. A new read
     * replaces the previous one's readings, and upload waits for it.
     */
    private void getData() {
        // Runs on the main thread before the worker starts, so the old readings are gone before
        // new ones arrive.
        mDataList.clear();
        mIsOkToUpload = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                getDeviceSN();
                getAutoData();
                getManualData();

                Message message = new Message();
                message.what = CommunicateWithDeviceCompleted;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Releases the device before leaving; exceptions on exit are ignored.
        if (mUsbHelper != null && mIsDeviceConnected) {
            try {
                mUsbHelper.deviceExit();
            } catch (Exception e) {
            }
        }

        // Opened from home: just finish. Otherwise the task is cleared and the home screen is
        // started fresh. super.onBackPressed is called in neither case.
        if (mIsFromHome) finish();
        else {
            Intent intent = new Intent(GetLibreDataActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * A single dialog is reused. It is dismissed when done, so its window goes with the screen,
     * and shown again with a new title.
     */
    private void showProcess(boolean isShow, String title) {
        if (isShow) {
            if (mProgressDialog == null) {
                // The first call creates and shows the dialog; later calls reuse it.
                mProgressDialog = ProgressDialog.show(GetLibreDataActivity.this, title, title + "……");
            } else {
                mProgressDialog.setTitle(title);
                mProgressDialog.setMessage(title + "……");
                mProgressDialog.show();
            }
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Every clickable view shares mOnClickListener, which dispatches on the view id.
     */
    private void initWidgets() {
        mCancelView.setVisibility(View.VISIBLE);
        mTitleView.setText("获取雅培数据");
        mReconnectView.setVisibility(View.VISIBLE);
        mReconnectView.setText("重新连接");
        mReconnectView.setOnClickListener(mOnClickListener);
        mCancelView.setOnClickListener(mOnClickListener);
        mStartTimeArea.setOnClickListener(mOnClickListener);
        mEndTimeArea.setOnClickListener(mOnClickListener);
        mUploadView.setOnClickListener(mOnClickListener);
        mStopView.setOnClickListener(mOnClickListener);
    }

    /**
     * Without a device, an ongoing record shows its uploaded span read-only, with the stop button
     * and no upload. Without a record, the time fields are hidden. With a device, the editable
     * time fields and the upload come back, and the start defaults to the record's last data time.
     */
    private void setWidgetsValue() {
        if (!mIsDeviceConnected) {
            LibreRecord ongoingRecord = AppConfigUtil.getOGMRecord();
            if (ongoingRecord != null) {
                mUploadView.setVisibility(View.GONE);
                mStopView.setVisibility(View.VISIBLE);
                mStartTimeLabelView.setText("已上传数据开始时间");
                mEndTimeLabelView.setText("已上传数据截止时间");
                // Listeners are removed so the read-only span cannot open a picker; the device
                // branch puts them back.
                mStartTimeArea.setOnClickListener(null);
                mEndTimeArea.setOnClickListener(null);
                mStartTimeView.setText(mSDF.format(ongoingRecord.getStartTime()));
                Date latestDataTime = ongoingRecord.getLatestDataTime();
                if (latestDataTime == null) {
                    // A record with no data yet shows the current time as its end.
                    latestDataTime = new Date();
                }
                mEndTimeView.setText(mSDF.format(latestDataTime));
            } else {
                mStartTimeArea.setVisibility(View.GONE);
                mStartTimeDivider.setVisibility(View.GONE);
                mEndTimeArea.setVisibility(View.GONE);
                mEndTimeDivider.setVisibility(View.GONE);
                mMessageView.setVisibility(View.VISIBLE);
                mUploadView.setVisibility(View.GONE);
                mMessageView.setText("当前没有正在进行的纪录");
            }
        } else {
            mStartTimeArea.setVisibility(View.VISIBLE);
            mStartTimeDivider.setVisibility(View.VISIBLE);
            mEndTimeArea.setVisibility(View.VISIBLE);
            mEndTimeDivider.setVisibility(View.VISIBLE);
            mUploadView.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.GONE);
            mStopView.setVisibility(View.GONE);
            mStartTimeLabelView.setText("开始时间");
            mEndTimeLabelView.setText("截止时间");
            mStartTimeArea.setOnClickListener(mOnClickListener);
            mEndTimeArea.setOnClickListener(mOnClickListener);
            if (AppConfigUtil.getOGMRecord() != null) {
                // The start continues from where the record's data ended; the worker may replace
                // it after reading.
                mStart = AppConfigUtil.getOGMRecord().getLatestDataTime() != null ? AppConfigUtil.getOGMRecord().getLatestDataTime() : new Date();
                mStartTimeView.setText(mSDF.format(mStart));
            }
        }
    }

    private void setStartTime() {
        // The picker opens at the current start, and its first result is epoch milliseconds as
        // text.
        UiHelper.showDateTimePickerLikeIos(this, mStartTimeArea, mStart.getTime(), new UiHelper.DialogCallback() {
            @Override
            public void onDialogDone(Object[] result) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.parseLong(result[0].toString()));
                mStart = c.getTime();
                mStartTimeView.setText(mSDF.format(mStart));
            }
        });
    }

    private void setEndTime() {
        // Same as setStartTime, but seeded from and writing to the end time.
        UiHelper.showDateTimePickerLikeIos(this, mEndTimeArea, mEnd.getTime(), new UiHelper.DialogCallback() {
            @Override
            public void onDialogDone(Object[] result) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.parseLong(result[0].toString()));
                mEnd = c.getTime();
                mEndTimeView.setText(mSDF.format(mEnd));
            }
        });
    }

    private void attemptToUpload() {
        // Blocks until the worker has finished getManualData, which sets the flag after the span
        // is computed.
        if (!mIsOkToUpload) {
            Toast.makeText(GetLibreDataActivity.this, "数据还没有准备完毕，请稍等", Toast.LENGTH_SHORT).show();
        } else {
            UiHelper.showYesNoChooseDialog(GetLibreDataActivity.this, "确认上传？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Hands off to myHandler so the upload follows the same message path as the
                    // other steps.
                    Message message = new Message();
                    message.what = AgreeToUpload;
                    myHandler.sendMessage(message);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEBMessage(EBMessage message) {
        if (message.getKey().equalsIgnoreCase("agree to upload")) {
            showProcess(true, "上传数据");
            removeDataOutOfTimeRange(mDataList, mStart, mEnd);
        } else if (message.getKey().equalsIgnoreCase("RemoveComplete")) {
            uploadMornitoringRecord();
            uploadData();
            showProcess(false, "上传数据");
            onBackPressed();
        } else if (message.getKey().equalsIgnoreCase("CommunicateWithDeviceCompleted")) {
            showProcess(false, "读取雅培数据");
            mReconnectView.setEnabled(true);
            mReconnectView.setTextColor(ContextCompat.getColor(GetLibreDataActivity.this, R.color.btn_blue));
            mStartTimeView.setText(mSDF.format(mStart));
            mEndTimeView.setText(mSDF.format(mEnd));
        }
    }

    /**
     * Asks before ending the ongoing record; only the positive button calls stopRecord.
     */
    private void tryToStopRecord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认结束该次监测！")
                .setPositiveButton("结束", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopRecord();
                    }
                })
                .setNegativeButton("不结束", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * Ends the record by sending its id with now as the to time. On success with no error in the
     * body, the stored ongoing record is cleared, so the next visit starts a new one. Every
     * outcome leaves the screen.
     */
    private void stopRecord() {
        Map<String, String> map = new HashMap<>();
        map.put("userId", AppConfigUtil.getUSERPROFILE().getUser_id());
        map.put("token", AppConfigUtil.getUSERPROFILE().getToken());
        map.put("cgm_type_id", "e2ed2861-57a7-3221-8451-508a2dfc3aa4");
        // With no stored record, this is the random id kept for this visit.
        map.put("recordId", getmMoniteringRecordId());
        map.put("to", mSDF.format(new Date()));
        new ZionHttpClient().uploadLibre().upload(map).enqueue(new Callback<LibreRecord>() {
            @Override
            public void onResponse(Call<LibreRecord> call, Response<LibreRecord> response) {
                if (response.isSuccessful()) {
                    LibreRecord r = response.body();
                    if (r.error == null) {
                        Toast.makeText(GetLibreDataActivity.this, "上传成功", Toast.LENGTH_LONG).show();
                        AppConfigUtil.setOGMRecord(null);
                    } else {
                        Toast.makeText(GetLibreDataActivity.this, "上传失败，请稍后再试：" + r.error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(GetLibreDataActivity.this, "上传失败，请稍后再试", Toast.LENGTH_LONG).show();
                }
                onBackPressed();
            }

            @Override
            public void onFailure(Call<LibreRecord> call, Throwable t) {
                Toast.makeText(GetLibreDataActivity.this, "上传失败，请稍后再试", Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        });
    }

    /**
     * On failure mSN keeps its earlier value, null on a first read, and that value is later sent
     * as deviceSN.
     */
    private void getDeviceSN() {
        try {
            mSN = mUsbHelper.getDeviceSn();
        } catch (Throwable t) {
        }
    }

    /**
     * A new record sends the device serial and the span start as from; an existing one only moves
     * its latestDataTime to mEnd. Both use the same record id, and the result is only reported as
     * a toast.
     */
    private void uploadMornitoringRecord() {
        Map<String, String> map = new HashMap<>();
        if (mIsNewOgm) {
            map.put("token", AppConfigUtil.getUSERPROFILE().getToken());
            map.put("recordId", getmMoniteringRecordId());
            map.put("cgm_type_id", "e2ed2861-57a7-3221-8451-508a2dfc3aa4");
            map.put("deviceSN", mSN);
            map.put("userId", AppConfigUtil.getUSERPROFILE().getUser_id());
            map.put("from", mSDF.format(mStart));
            map.put("latestDataTime", mSDF.format(mEnd));
        } else {
            map.put("userId", AppConfigUtil.getUSERPROFILE().getUser_id());
            map.put("token", AppConfigUtil.getUSERPROFILE().getToken());
            map.put("cgm_type_id", "e2ed2861-57a7-3221-8451-508a2dfc3aa4");
            map.put("recordId", getmMoniteringRecordId());
            map.put("latestDataTime", mSDF.format(mEnd));
        }
        new ZionHttpClient().uploadLibre().upload(map).enqueue(new Callback<LibreRecord>() {
            @Override
            public void onResponse(Call<LibreRecord> call, Response<LibreRecord> response) {
                if (response.isSuccessful()) {
                    LibreRecord r = response.body();
                    if (r.error == null) {
                        Toast.makeText(GetLibreDataActivity.this, "上传成功", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GetLibreDataActivity.this, "上传失败，请稍后再试：" + r.error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(GetLibreDataActivity.this, "上传失败，请稍后再试", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LibreRecord> call, Throwable t) {
                Toast.makeText(GetLibreDataActivity.this, "上传失败，请稍后再试", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The stored ongoing record's id always wins. Otherwise one random UUID is made and kept, so
     * all readings and uploads of this visit share it.
     */
    private String getmMoniteringRecordId() {
        if (AppConfigUtil.getOGMRecord() != null) {
            mMoniteringRecordId = AppConfigUtil.getOGMRecord().getRecordId();
        } else {
            if (mMoniteringRecordId == null) {
                mMoniteringRecordId = UUID.randomUUID().toString();
            }
        }
        return mMoniteringRecordId;
    }

    /**
     * Runs on the worker thread. Each line is comma-separated: field 0 is the index, fields 2 to 6
     * are month, day, two-digit year, hour and minute, and field 13 is the raw value. Lines with a
     * raw value of zero or less are skipped. Any exception drops the whole batch, because the
     * readings join mDataList only at the end.
     */
    private void getAutoData() {
        try {
            List<String> result = null;
            int exit = -99;
            // The starting capacity of 9600 doubles on each retry: 9600, 19200, 38400.
            int len = 96 * 100;
            // -99 means the buffer was too small; retry with a larger one
            while (exit == -99) {
                result = new ArrayList<String>(len);
                exit = mUsbHelper.getAutoData(result, len);
                if (exit == -99) {
                    len *= 2;
                }
            }
            List<AverageGlucose> offDeviceList = new LinkedList<AverageGlucose>();
            for (String str : result) {
                String[] a = str.split(",");
                int rawValue = Integer.parseInt(a[13]);
                if (rawValue <= 0) {
                    continue;
                }
                Calendar calendar = Calendar.getInstance();
                // The year field gets 2000 added, and the month field loses one for Calendar's
                // 0-based months, so month 3 becomes index 2. Seconds and milliseconds keep the
                // values from Calendar.getInstance.
                calendar.set(Integer.parseInt(a[4]) + 2000, Integer.parseInt(a[2]) - 1, Integer.parseInt(a[3]), Integer.parseInt(a[5]), Integer.parseInt(a[6]));
                AverageGlucose averageGlucose = new AverageGlucose();
                averageGlucose.setUser_id(AppConfigUtil.getUSERPROFILE().getUser_id());
                averageGlucose.setDataIndex(Integer.parseInt(a[0]));
                averageGlucose.setCollectTime(calendar.getTimeInMillis());
                // The raw value is divided by 18.0; for example, 90 gives 5.0.
                averageGlucose.setGlucoseValue(rawValue / 18.0);
                averageGlucose.setElectricValue(0);
                averageGlucose.setMoniteringRecordId(getmMoniteringRecordId());
                averageGlucose.setDuid(AverageGlucose.formDuid(averageGlucose.getMoniteringRecordId(), averageGlucose.getDataIndex()));
                averageGlucose.setIsSend(false);

                offDeviceList.add(averageGlucose);
            }

            mDataList.addAll(offDeviceList);
        } catch (Exception e) {
        }
    }

    /**
     * Parses the same way as getAutoData, but the raw value is field 12. Unlike getAutoData, it
     * also finishes the read: after the catch it sorts everything newest first, computes the span
     * and allows upload, even when no readings came.
     */
    private void getManualData() {
        try {
            List<String> result = null;
            int exit = -99;
            int len = 96 * 100;
            // -99 means the buffer was too small; retry with a larger one
            while (exit == -99) {
                result = new ArrayList<String>(len);
                exit = mUsbHelper.getManualData(result, len);
                if (exit == -99) {
                    len *= 2;
                }
            }
            List<AverageGlucose> offDeviceList = new LinkedList<AverageGlucose>();
            for (String str : result) {
                String[] a = str.split(",");
                int rawValue = Integer.parseInt(a[12]);
                if (rawValue <= 0) {
                    continue;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.set(Integer.parseInt(a[4]) + 2000, Integer.parseInt(a[2]) - 1, Integer.parseInt(a[3]), Integer.parseInt(a[5]), Integer.parseInt(a[6]));
                AverageGlucose averageGlucose = new AverageGlucose();
                averageGlucose.setUser_id(AppConfigUtil.getUSERPROFILE().getUser_id());
                averageGlucose.setDataIndex(Integer.parseInt(a[0]));
                averageGlucose.setCollectTime(calendar.getTimeInMillis());
                averageGlucose.setGlucoseValue(rawValue / 18.0);
                averageGlucose.setElectricValue(0);
                averageGlucose.setMoniteringRecordId(getmMoniteringRecordId());
                averageGlucose.setDuid(AverageGlucose.formDuid(averageGlucose.getMoniteringRecordId(), averageGlucose.getDataIndex()));
                averageGlucose.setIsSend(false);

                offDeviceList.add(averageGlucose);
            }

            mDataList.addAll(offDeviceList);
        } catch (Exception e) {
        }

        Collections.sort(mDataList, new Comparator<AverageGlucose>() {
            public int compare(final AverageGlucose o1, final AverageGlucose o2) {
                // The negated comparison sorts newest first, which dealWithAllDataForStartEndTime
                // relies on.
                return -(o1.getCollectTime().compareTo(o2.getCollectTime()));
            }
        });

        dealWithAllDataForStartEndTime();

        mIsOkToUpload = true;
    }

    /**
     * Picks the span from the sorted readings. Without an ongoing record, the span runs from the
     * start of the newest unbroken run to the newest reading, and the record is marked new. With
     * one, it starts at the record's latest data time and ends at the newest reading, or at the
     * start itself when nothing is newer.
     */
    private void dealWithAllDataForStartEndTime() {
        int len = mDataList.size();
        if (len > 0) {
            Date gap = null;
            Date iter;

            Date latest = mDataList.get(0).getCollectTime();
            iter = mDataList.get(0).getCollectTime();

            // newest first: stop at the first gap of a day or more
            for (int i = 0; i < mDataList.size(); i++) {
                AverageGlucose v = mDataList.get(i);
                // Each step compares a reading with the one before it. For example, with 10:00 and
                // 09:00 today and 08:00 two days ago, the 49-hour step stops the loop with gap at
                // 09:00, so the span is 09:00 to 10:00.
                long diff = iter.getTime() - v.getCollectTime().getTime();
                if (diff >= (1000 * 60 * 60 * 24)) {
                    gap = iter;
                    break;
                }
                iter = mDataList.get(i).getCollectTime();
            }

            if (gap == null) {
                // With no day-long gap, the oldest reading becomes the start.
                gap = mDataList.get(mDataList.size() - 1).getCollectTime();
            }

            if (AppConfigUtil.getOGMRecord() == null) {
                mIsNewOgm = true;
                mStart = gap;
                mEnd = latest;
            } else {
                mStart = AppConfigUtil.getOGMRecord().getLatestDataTime() != null ? AppConfigUtil.getOGMRecord().getLatestDataTime() : new Date();
                if (latest.getTime() > mStart.getTime()) {
                    mEnd = latest;
                } else {
                    // When nothing is newer than the record, the span collapses to a single
                    // instant.
                    mEnd = mStart;
                }
            }
        } else {
            // No readings: a new record gets a zero-length span at now, and an existing one spans
            // from its latest data time to now.
            if (AppConfigUtil.getOGMRecord() == null) {
                mStart = new Date();
                mEnd = mStart;
                mIsNewOgm = true;
            } else {
                mStart = AppConfigUtil.getOGMRecord().getLatestDataTime() != null ? AppConfigUtil.getOGMRecord().getLatestDataTime() : new Date();
                mEnd = new Date();
            }
        }
    }

    /**
     * On another thread, saves each reading between start and end, both ends included, and removes
     * the rest from the list itself, so mDataList then holds only the saved span. It posts
     * RemoveComplete when finished.
     */
    private void removeDataOutOfTimeRange(final List<AverageGlucose> ags, final Date start, final Date end) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < ags.size(); i++) {
                    if (ags.get(i).getCollectTime().compareTo(start) >= 0 && ags.get(i).getCollectTime().compareTo(end) <= 0) {
                        ags.get(i).saveToDb();
                    } else {
                        ags.remove(i);
                        // Step back so the element that moved into slot i is not skipped.
                        i--;
                    }
                }

                Message message = new Message();
                message.what = RemoveComplete;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Sending the saved readings is left to AverageGlucose.
     */
    private void uploadData() {
        AverageGlucose.uploadAGFromAPI();
    }
}
