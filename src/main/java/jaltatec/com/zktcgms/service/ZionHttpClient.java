/*
 * Builds Retrofit service proxies for the app's back ends: the main API, the device gateway, the
 * WeChat OAuth host and the report host. Each host is either chosen by the release flag or fixed,
 * then passed through baseUrl so a configured server can take its place. Every getter builds a
 * fresh Retrofit, so settings changed at runtime apply to the next service obtained. A static
 * callback field relays WeChat login results to one registered listener.
 */
package jaltatec.com.zktcgms.service;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireUserInfoDown;
import jaltatec.com.zktcgms.service.callback.onWXResultReceived;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ZionHttpClient  {
    private static final String URL_BASE_RELEASE = "https://wks.service-one.example";
    private static final String URL_BASE_TEST = "https://wks.service-two.example";

    private static final String DEVICE_URL_BASE_TEST = "https://gate.service-one.example:8081";
    private static final String DEVICE_URL_BASE_RELEASE = "https://gate.service-two.example:8081";



    public static int REQUIRE_AUTHCODE = 600;
    public static int VERIFY_AUTHCODE = 601;
    public static int REGISTER = 60;
    public static int LOGIN = 61;
    public static int GET_USER_INFO = 64;
    public static int UPDATE_USER_INFO = 63;
    public static int WEIXIN_LOGIN = 68;
    public static int WEIXIN_BIND = 69;

    private static final String REPORT_URL_BASE = "https://reports.service-one.example";

    // Callbacks run on the main thread, as Retrofit does on a device.
    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            // A new Handler bound to the main Looper is created for each callback.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    // The app's server setting (AppConfigUtil.getServerUrl()), when set, replaces the scheme, host
    // and port of every base URL; the path stays.
    static String baseUrl(String url) {
        // For example, with a configured server on port 9000 and the WeChat base, the result keeps
        // the server's scheme, host and port 9000 and takes the path /sns/; a root base keeps the
        // path /. HttpUrl.get throws IllegalArgumentException if the setting is not a valid http
        // or https URL.
        String server = AppConfigUtil.getServerUrl();
        if (server == null || server.isEmpty()) {
            return url;
        }
        // The rebuilt URL keeps the trailing slash on its path, which Retrofit.Builder.baseUrl
        // requires.
        return HttpUrl.get(server).newBuilder().encodedPath(HttpUrl.get(url).encodedPath()).build().toString();
    }

    public static String getReportBaseUrl() {
        return baseUrl(REPORT_URL_BASE);
    }

    private Retrofit getRetrofit() {
        // This format controls how Gson writes and parses Date fields for every service built on
        // this Retrofit.
        GsonConverterFactory factory = GsonConverterFactory.create(new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss").create());

        // The test host is the default; the release flag is read again on each call.
        String base_url = URL_BASE_TEST;
        if(AppConfigUtil.getIsReleaseServer()) {
            base_url = URL_BASE_RELEASE;
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl(base_url))
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(factory)
                .build();
    }
    public LoginService getLoginService() {
        return getRetrofit().create(LoginService.class);
    }

    public CGMService getCGMService() {
        return getRetrofit().create(CGMService.class);
    }

    public SportService getSportService() {
        return getRetrofit().create(SportService.class);
    }

    public MealService getMealService() {
        return getRetrofit().create(MealService.class);
    }

    public MedicineService getMedicineService() {
        return getRetrofit().create(MedicineService.class);
    }

    public BloodPressureService getBloodPressureService() {
        return getRetrofit().create(BloodPressureService.class);
    }

    public ExamineService getExamineService() {
        return getRetrofit().create(ExamineService.class);
    }

    /**
     * Same setup as getRetrofit, but for the device gateway hosts; only EquipmentService is built
     * on it.
     */
    private Retrofit getEquipmentRetrofit() {
        GsonConverterFactory factory = GsonConverterFactory.create(new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss").create());

        String base_url = DEVICE_URL_BASE_TEST;
        if(AppConfigUtil.getIsReleaseServer()) {
            base_url = DEVICE_URL_BASE_RELEASE;
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl(base_url))
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(factory)
                .build();
    }
    public EquipmentService getEquipmentService() {
        return getEquipmentRetrofit().create(EquipmentService.class);
    }


    //============关于微信
    private Retrofit getWXRetrofit() {

        // No date format is set here, so Gson's default Date handling applies to WeChat replies.
        GsonConverterFactory factory = GsonConverterFactory.create(new GsonBuilder()
                .create());

        // The trailing slash lets the relative path in WXLoginService resolve under /sns/.
        String base_url = "https://api.weixin.qq.com/sns/";

        return new Retrofit.Builder()
                .baseUrl(baseUrl(base_url))
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(factory)
                .build();
    }
    public WXLoginService getWXLoginService() {
        return getWXRetrofit().create(WXLoginService.class);
    }

    /**
     * Only one listener is held at a time: registering replaces the previous one, and
     * unregistering clears it.
     */
    public static onWXResultReceived mWxCallback;

    public static void registerWXCallback(onWXResultReceived callback) {
        mWxCallback = callback;
    }
    public static void unregisterWXCallback() {
        mWxCallback = null;
    }
    //接收access_token
    public static void notifyAccessTokenReceived(boolean isOk, RequireAccessTokenDown requireAccessTokenDown) {
        // With no listener registered, the result is dropped, not queued; the other notify methods
        // behave the same way.
        if(mWxCallback != null) {
            mWxCallback.onAccessTokenReceived(isOk, requireAccessTokenDown);
        }
    }

    //接收userInfo
    public static void notifyUserInfoReceived(boolean isOk, RequireUserInfoDown requireUserInfoDown) {
        if(mWxCallback != null) {
            mWxCallback.onUserInfoReceived(isOk, requireUserInfoDown);
        }
    }

    public static void notifySendToWXResultReceived(boolean isOk) {
        if(mWxCallback != null) {
            mWxCallback.onSendToWXResultReceived(isOk);
        }
    }

    //上传日志文件
    private Retrofit getLogRetrofit() {
        GsonConverterFactory factory = GsonConverterFactory.create(new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss").create());

        // Calls on the report host get 60-second connect, read and write timeouts instead of the
        // 10-second OkHttp defaults that the other Retrofits use.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl(REPORT_URL_BASE))
                .callbackExecutor(MAIN_THREAD)
                .client(okHttpClient)
                .addConverterFactory(factory)
                .build();
    }

    /**
     * Log upload, the Libre endpoints and GoalService all share this report-host Retrofit.
     */
    public UploadLogService uploadFile() {
        return getLogRetrofit().create(UploadLogService.class);
    }

    public UploadLibreService uploadLibre() {
        return getLogRetrofit().create(UploadLibreService.class);
    }

    public GoalService getGoalService() {
        return getLogRetrofit().create(GoalService.class);
    }
}
