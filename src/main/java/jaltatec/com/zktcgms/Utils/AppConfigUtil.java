package jaltatec.com.zktcgms.Utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Iterator;
import java.util.List;

import jaltatec.com.zktcgms.bluetooth.BluetoothLeService;
import jaltatec.com.zktcgms.db.DatabaseHelper;
import jaltatec.com.zktcgms.entities.MedicineBase;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.interfaces.IEntity;
import jaltatec.com.zktcgms.entities.libre.LibreRecord;

/**
 * Global app state: context, Gson, database helper, current user, login and device flags.
 * Persistent settings live in the SharedPreferences "zion_config".
 */
public final class AppConfigUtil {
    public static final String PREFS = "zion_config";
    private static final String KEY_PRE_USER_ID = "pre_user_id";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_SERVER_URL = "server_url";

    private static Context sContext;
    private static Gson sGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private static DatabaseHelper sDbHelper;
    private static UserProfile USERPROFILE;
    private static String sPreUserId;
    private static boolean sIsDeviceLinked;
    private static LibreRecord sOGMRecord;

    private AppConfigUtil() {
    }

    /** Called once from ZionApplication.onCreate; resets the in-memory state (tests start several apps). */
    public static synchronized void init(Application app) {
        sContext = app.getApplicationContext();
        sGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        if (sDbHelper != null) {
            try {
                sDbHelper.close();
            } catch (Exception ignored) {
            }
        }
        sDbHelper = null;
        USERPROFILE = null;
        sPreUserId = null;
        sIsDeviceLinked = false;
        sOGMRecord = null;
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Gson getGson() {
        return sGson;
    }

    public static void log_d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static synchronized DatabaseHelper getDatabaseHelper(Context ctx) {
        if (sDbHelper == null) {
            sDbHelper = new DatabaseHelper(ctx.getApplicationContext());
        }
        return sDbHelper;
    }

    // ---- current user and login state ----

    /**
     * The current user. After a restart (nothing in memory but still logged in) it is loaded from
     * the database by {@link #getPreUserId()}; never null while logged in.
     */
    public static UserProfile getUSERPROFILE() {
        if (USERPROFILE == null && sContext != null && getIsLogedIn()) {
            String id = getPreUserId();
            try {
                if (!TextUtils.isEmpty(id)) {
                    USERPROFILE = getDatabaseHelper(sContext).getUserProfileStringDao().queryForId(id);
                }
            } catch (Exception e) {
                log_d("wy", "getUSERPROFILE() load failed: " + e);
            }
            if (USERPROFILE == null) USERPROFILE = new UserProfile(id);
        }
        rememberUserId();
        return USERPROFILE;
    }

    /** Sets the current user and marks the app logged in; the user id is kept as the previous user. */
    public static void setUSERPROFILE(UserProfile profile) {
        USERPROFILE = profile;
        if (profile != null && sContext != null) {
            prefs().edit().putBoolean(KEY_LOGGED_IN, true).apply();
        }
        rememberUserId();
    }

    /** The login flow sets the user id after setUSERPROFILE, so the id is stored once it appears. */
    private static void rememberUserId() {
        if (USERPROFILE == null || sContext == null) return;
        String id = USERPROFILE.getUser_id();
        if (id != null && !id.equals(sPreUserId)) {
            sPreUserId = id;
            prefs().edit().putString(KEY_PRE_USER_ID, id).apply();
        }
    }

    public static String getPreUserId() {
        if (sContext == null) return null;
        return prefs().getString(KEY_PRE_USER_ID, null);
    }

    public static boolean getIsLogedIn() {
        return sContext != null && prefs().getBoolean(KEY_LOGGED_IN, false);
    }

    /** Clears only the logged-in flag; the profile stays in memory so the logout request can read its token. */
    public static void setLogOutStatus() {
        if (sContext != null) prefs().edit().putBoolean(KEY_LOGGED_IN, false).apply();
    }

    // ---- app and server ----

    public static String getVersion() {
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }

    public static boolean getIsReleaseServer() {
        return false;
    }

    /** Base URL set by the user or a test run, or null when unset. */
    public static String getServerUrl() {
        if (sContext == null) return null;
        return prefs().getString(KEY_SERVER_URL, null);
    }

    public static void setServerUrl(Context ctx, String url) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SERVER_URL, TextUtils.isEmpty(url) ? null : url).apply();
    }

    // ---- devices ----

    public static void startBlueToothService(Context ctx) {
        try {
            ctx.startService(new Intent(ctx, BluetoothLeService.class));
        } catch (Exception e) {   // background start not allowed (API 26+)
            log_d("wy", "startBlueToothService failed: " + e);
        }
    }

    public static BluetoothLeService getBlueToothService() {
        return BluetoothLeService.getInstance();
    }

    public static boolean getIsDeviceLinked() {
        return sIsDeviceLinked;
    }

    public static void setIsDeviceLinked(boolean linked) {
        sIsDeviceLinked = linked;
    }

    public static LibreRecord getOGMRecord() {
        return sOGMRecord;
    }

    public static void setOGMRecord(LibreRecord record) {
        sOGMRecord = record;
    }

    // ---- list helpers ----

    /** Index of the entry with the same medicant id (the same name when either id is missing); -1 if absent. */
    public static <T extends MedicineBase> int indexInMBList(List<T> list, MedicineBase mb) {
        if (list == null || mb == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            MedicineBase m = list.get(i);
            if (m == null) continue;
            if (mb.getMedicant_id() != null && m.getMedicant_id() != null) {
                if (mb.getMedicant_id().equals(m.getMedicant_id())) return i;
            } else if (TextUtils.equals(m.getMedicant_name(), mb.getMedicant_name())) {
                return i;
            }
        }
        return -1;
    }

    /** Removes every entry with the same duid as the given one. */
    public static <T extends IEntity> void removeFromIEntityList(List<T> list, T entity) {
        if (list == null || entity == null) return;
        String duid = entity.getEntityDuid();
        for (Iterator<T> it = list.iterator(); it.hasNext(); ) {
            T e = it.next();
            if (e == entity || (e != null && duid != null && duid.equals(e.getEntityDuid()))) it.remove();
        }
    }

    /** Replaces the entry with the same duid, putting the entity first. */
    public static <T extends IEntity> void insertIntoEntityList(List<T> list, T entity) {
        if (list == null || entity == null) return;
        removeFromIEntityList(list, entity);
        list.add(0, entity);
    }
}
