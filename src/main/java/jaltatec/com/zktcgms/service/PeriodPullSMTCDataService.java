/*
 * Runs Bluetooth data pulls from the monitoring device on the IntentService worker thread, one
 * intent at a time, through the Bluetooth service that AppConfigUtil holds statically. Intents
 * with no action come from the service's own alarm and poll the device. The two static starters
 * add an action plus a count or a range, so the service asks the device for a specific stretch of
 * readings. Each non-null intent re-arms the alarm on Android 6.0 and later, which keeps the
 * polling going; on older versions nothing here re-arms it.
 */
package jaltatec.com.zktcgms.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.List;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.bluetooth.entities.RequestBean;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PeriodPullSMTCDataService extends IntentService {

    /**
     * The action tells the handler which pull to run. The alarm intent carries no action at all,
     * which is how periodic runs are told apart.
     */
    private static final String ACTION_PULL_DATA = "jaltatec.com.zktcgms.service.action.PULL_DATA";
    private static final String ACTION_PULL_DATA_WITH_RROM= "jaltatec.com.zktcgms.service.action.PULL_DATA_WITH_RROM";

    private static final String ALL_COUNT = "ALL_COUNT";
    private static final String FROM_INDEX = "FROM_INDEX";

    public PeriodPullSMTCDataService() {
        super("PeriodPullSMTCDataService");
    }

    /**
     * Starts this service to pull the missing data up to the given count. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionPullData(Context context, int allCount) {
        Intent intent = new Intent(context, PeriodPullSMTCDataService.class);
        intent.setAction(ACTION_PULL_DATA);
        intent.putExtra(ALL_COUNT, allCount);

        context.startService(intent);
    }

    public static void startActionPullData(Context context, int from, int to) {
        Intent intent = new Intent(context, PeriodPullSMTCDataService.class);
        intent.setAction(ACTION_PULL_DATA_WITH_RROM);
        // The upper bound is stored under the same ALL_COUNT key that the count-only action uses.
        intent.putExtra(ALL_COUNT, to);
        intent.putExtra(FROM_INDEX, from);

        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips both the work and the re-arming, so the periodic chain stops until
        // something starts the service again.
        if (intent != null) {
            // Schedule the next run of this service in 6 minutes, also while the device is idle
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                Intent startIntent = new Intent(this, PeriodPullSMTCDataService.class);
                // Request code 100 with FLAG_CANCEL_CURRENT replaces any earlier pending intent,
                // so repeated runs leave a single alarm, not a growing set. This intent has no
                // action, so the alarm lands in the periodic branch below.
                PendingIntent pi = PendingIntent.getService(this, 100, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 360000, pi);
            }


            final String action = intent.getAction();
            if(action == null ) { //周期性拉取血糖数据服务
                AppConfigUtil.log_d("wy", "PeriodPullSMTCDataService.onHandleIntent() intent != null, action == null");
                // If the Bluetooth service is not running, it is only started. No request goes out
                // this round, and the next alarm tries again.
                if(AppConfigUtil.getBlueToothService() != null) {
                    AppConfigUtil.log_d("wy", "PeriodPullSMTCDataService.onHandleIntent() intent != null, action == null, AppConfigUtil.getBlueToothService() != null");
                    if(AppConfigUtil.getIsDeviceLinked()) {
                        AppConfigUtil.log_d("wy", "PeriodPullSMTCDataService.onHandleIntent() intent != null, action == null, AppConfigUtil.getBlueToothService() != null, AppConfigUtil.getIsDeviceLinked() == true");
                        AppConfigUtil.getBlueToothService().sendRequest(RequestBean.AC);
                    }
                    else {
                        AppConfigUtil.log_d("wy", "PeriodPullSMTCDataService.onHandleIntent() intent != null, action == null, AppConfigUtil.getBlueToothService() != null, AppConfigUtil.getIsDeviceLinked() != true");
                        // When the device is not linked, nothing is sent; instead the user
                        // profile's current monitoring record, if there is one, is handed to the
                        // Bluetooth service.
                        MoniteringRecord currentMorteringRecord = AppConfigUtil.getUSERPROFILE().getCurrentMorteringRecord();
                        if(currentMorteringRecord != null) {
                            AppConfigUtil.getBlueToothService().setmMoniteringRecord(currentMorteringRecord);
                        }
                    }
                }
                else {
                    AppConfigUtil.log_d("wy", "PeriodPullSMTCDataService.onHandleIntent() intent != null, action == null, AppConfigUtil.getBlueToothService() == null");
                    AppConfigUtil.startBlueToothService(this);
                }
            }
            else {
                if (ACTION_PULL_DATA.equals(action)) {
                    // A missing extra yields -1, which the handlers' positive checks turn into no
                    // request.
                    final int allCount = intent.getIntExtra(ALL_COUNT, -1);
                    handleActionPullData(allCount);
                } else if (ACTION_PULL_DATA_WITH_RROM.equals(action)) {
                    final int allCount = intent.getIntExtra(ALL_COUNT, -1);
                    final int fromIndex = intent.getIntExtra(FROM_INDEX, -1);
                    handleActionPullData(fromIndex, allCount);
                }
            }
        }
        else {
            AppConfigUtil.log_d("wy", "PeriodPullSMTCDataService.onHandleIntent() intent == null");
        }
    }

    /**
     * Requests the first missing range of the monitoring record from the device.
     */
    private void handleActionPullData(int allCount) {
        // Zero or negative counts, including the -1 default, do nothing.
        if(allCount > 0) {
                try {
                    if ((AppConfigUtil.getBlueToothService() != null) && (AppConfigUtil.getBlueToothService().getmMoniteringRecord() != null)) {
                        // getMissingAGRange returns the gaps for allCount readings as Integer
                        // pairs. Only the first gap is requested per intent, so any others wait
                        // for later runs.
                        List<Integer[]> ndfis = AppConfigUtil.getBlueToothService().getmMoniteringRecord().getMissingAGRange(allCount);
                        AppConfigUtil.log_d("wy", "PeriodIntentService = ndfis = " + new Gson().toJson(ndfis));
                        if (ndfis.size() > 0) {
                            Integer[] range = ndfis.get(0);
                            AppConfigUtil.getBlueToothService().sendRequest(RequestBean.getNDFI(range[0], range[1]));
                        }
                    }
                } catch (SQLException e) {
                    // A database error while finding the gaps is printed, and the request is
                    // skipped.
                    e.printStackTrace();
                }
        }
    }

    private void handleActionPullData(int fromIndex, int toIndex) {
        // Both bounds must be positive, and to must be above from. For from 10 and to 25, getNDFI
        // receives 15 and then 10: the difference first, the start second.
        if(toIndex > 0 && fromIndex > 0 && toIndex > fromIndex) {
            AppConfigUtil.getBlueToothService().sendRequest(RequestBean.getNDFI(toIndex - fromIndex,fromIndex));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppConfigUtil.log_d("wy", "PeriodPullSMTCDataService.onDestroy()结束");
    }

}
