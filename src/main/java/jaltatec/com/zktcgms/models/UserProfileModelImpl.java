/*
 * Implements the account operations behind login, registration and user info. It reads the last
 * signed-in profile from the local database, checks input locally, and sends login,
 * verification-code, code-check and registration requests through Retrofit. Each network method
 * builds a request entity with a fresh UUID, an action constant and the app version, then enqueues
 * it. It reports the outcome later to the single OnMessageListener as a ZionError: ZION_SUCCESS
 * plus an offset for each outcome, or ZION_OTHER for transport errors. A successful login replaces
 * the shared profile held by AppConfigUtil and saves it.
 */
package jaltatec.com.zktcgms.models;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.IOException;
import java.sql.SQLException;
import java.util.UUID;
import java.util.regex.Pattern;

import jaltatec.com.zktcgms.Listeners.OnMessageListener;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.Constants;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.LoginHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.LoginHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RegisterHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RegisterHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RequireVCodeHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RequireVCodeHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.VerifyVCodeHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.ZionError;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireUserInfoDown;
import jaltatec.com.zktcgms.service.ZionHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileModelImpl implements LoginModel, RegisterModel, UserInfoModel {

    /**
     * Receives every asynchronous result; only the one-argument constructor sets it, so the
     * network methods need that constructor.
     */
    private OnMessageListener messageListener;

    public UserProfileModelImpl() {
    }

    public UserProfileModelImpl(OnMessageListener listener) {
        messageListener = listener;
    }

    @Override
    public String getPreUsername() {
        try {
            String preUId = AppConfigUtil.getPreUserId();

            if (!TextUtils.isEmpty(preUId)) {
                UserProfile profile = AppConfigUtil.getDatabaseHelper(AppConfigUtil.getApplicationContext())
                        .getUserProfileStringDao().queryForId(preUId);
                if (profile != null) {
                    return profile.getMobileNumber();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public UserProfile getPreUserProfile() {
        AppConfigUtil.log_d("_wy", "getPreUserProfile() AppConfigUtil.getPreUserId() = " + AppConfigUtil.getPreUserId());
        try {
            String preUId = AppConfigUtil.getPreUserId();

            if (!TextUtils.isEmpty(preUId)) {
                UserProfile profile = AppConfigUtil.getDatabaseHelper(AppConfigUtil.getApplicationContext())
                        .getUserProfileStringDao().queryForId(preUId);
                if (profile != null) {
                    return profile;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void login(UserProfile profile) {
        // Reports a timeout if no response arrives within 10 seconds
        CountDownTimer timer = new CountDownTimer(10000, 5000) {
            // Ticks every 5000 ms do nothing; only the final callback matters. CountDownTimer runs
            // on the calling thread's Looper, so login must be called from a thread that has one.
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Both Retrofit callbacks cancel the timer first, so this fires only when neither
                // arrives within 10000 ms.
                messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_OTHER, "登录超时"));
            }
        }.start();

        // Request carries a fresh UUID, the LOGIN action, the app version, a null fourth field,
        // then the username, password and a fixed string argument.
        LoginHttpExchangeUpEntity loginEntity = new LoginHttpExchangeUpEntity(
                UUID.randomUUID().toString(),
                ZionHttpClient.LOGIN,
                AppConfigUtil.getVersion(),
                null,

                profile.getUsername(),
                profile.getPassword(),
                "0804e74f5ed"
        );
        // Enqueue returns at once and the callback delivers the result later, so the timer above
        // is the only timeout this method sets.
        new ZionHttpClient().getLoginService().login(loginEntity).enqueue(new Callback<LoginHttpExchangeDownEntity>() {
            @Override
            public void onResponse(Call<LoginHttpExchangeDownEntity> call, Response<LoginHttpExchangeDownEntity> response) {
                try {
                    timer.cancel();
                    if (response.isSuccessful()) {
                        LoginHttpExchangeDownEntity entity = response.body();
                        // A 2xx reply can still be a rejection: success false gives code
                        // ZION_SUCCESS + 1, i.e. 1, with the server's error description.
                        if (!entity.getSuccess()) {
                            messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_SUCCESS + 1, entity.getError().getDescription()));
                        } else {
                            // Replaces the shared profile with a new one holding only token, user
                            // id and username. It is written to the database before the success
                            // message, so listeners that read the stored profile see the new
                            // login.
                            AppConfigUtil.setUSERPROFILE(new UserProfile());
                            AppConfigUtil.getUSERPROFILE().setToken(entity.getToken());
                            AppConfigUtil.getUSERPROFILE().setUser_id(entity.getContent().getUser_id());
                            AppConfigUtil.getUSERPROFILE().setUsername(entity.getContent().getUsername());

                            AppConfigUtil.getUSERPROFILE().saveToDB();
                            messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_SUCCESS, "登录成功"));
                        }
                    } else {
                        // Non-2xx status: the error body is logged and a ZION_OTHER failure sent.
                        // Reading the body can throw IOException, which the catch below turns into
                        // the same failure.
                        AppConfigUtil.log_d("zktcgms_wy", "登录失败:" + AppConfigUtil.getGson().toJson(response.errorBody().string()));
                        messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_OTHER, "登录失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_OTHER, "登录失败"));
                }
            }

            @Override
            public void onFailure(Call<LoginHttpExchangeDownEntity> call, Throwable t) {
                // Transport failure, such as no connection; cancelling stops the timer from adding
                // a second, timeout message.
                timer.cancel();

                AppConfigUtil.log_d("zktcgms_wy", "登录 onFailure()" + AppConfigUtil.getGson().toJson(t));
                AppConfigUtil.log_d("zktcgms_wy", "登录call:" + call.toString());
                messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_OTHER, "连接网络错误"));
            }
        });
    }

    @Override
    public boolean isValidUsername(String username) {
        // Null or empty is rejected before the regex, since the matcher would throw on null.
        return !TextUtils.isEmpty(username) && isPhoneNumber(username);
    }

    private boolean isPhoneNumber(String phoneNumber) {
        // Matches exactly 11 digits starting with 1: "12345678901" passes, "1234567890" (10
        // digits) and "02345678901" fail. The pattern is compiled again on every call.
        return Pattern.compile("^1[0-9]\\d{9}$").matcher(phoneNumber).matches();

    }

    @Override
    public boolean isValidPassword(String password) {
        // Length only: any six or more characters pass, e.g. "abcdef"; "abc12" fails.
        return !TextUtils.isEmpty(password) && password.length() >= 6;
    }

    @Override
    public boolean isValidVCode(String vCode) {
        // Exactly six characters of any kind; digits are not enforced, so "abcdef" passes while
        // "12345" and "1234567" fail.
        return !TextUtils.isEmpty(vCode) && vCode.length() == 6;
    }

    @Override
    public void weixinLogin(IWXAPI api) {
        //向微信申请用户授权
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo"; //提示 scope作用域，这里填写为snsapi_userinfo，获取用户个人信息
        req.state = "wechat_sdk_demo_test"; //提示 用于保持请求和回调的状态，授权请求后原样带回给第三方。
        // Returns at once; the authorization result comes back through the WeChat SDK outside this
        // class, not through messageListener.
        api.sendReq(req);
    }

    /**
     * 获取微信用户信息
     */
    @Override
    public void getWeixinUserInfo(RequireAccessTokenDown requireAccessTokenDown) {
        // Uses the access token and openid from the earlier token exchange plus
        // Constants.WX_LAN_CN. It reports through the static ZionHttpClient.notifyUserInfoReceived
        // instead of messageListener.
        new ZionHttpClient().getWXLoginService().requireUserInfo(requireAccessTokenDown.access_token, requireAccessTokenDown.openid, Constants.WX_LAN_CN).enqueue(new Callback<RequireUserInfoDown>() {
            @Override
            public void onResponse(Call<RequireUserInfoDown> call, Response<RequireUserInfoDown> response) {

                if (response.isSuccessful()) {
                    RequireUserInfoDown userInfoDown = response.body();
                    // A 2xx reply counts as success only when errcode is null; the body is passed
                    // along in both cases.
                    ZionHttpClient.notifyUserInfoReceived(userInfoDown.errcode == null, userInfoDown);
                } else {
                    ZionHttpClient.notifyUserInfoReceived(false, null);
                }
            }

            @Override
            public void onFailure(Call<RequireUserInfoDown> call, Throwable t) {
                ZionHttpClient.notifyUserInfoReceived(false, null);
            }
        });
    }

    @Override
    public void requireVCode(String phoneNumber) {
        // Same envelope as login, with the REQUIRE_AUTHCODE action and the phone number as
        // payload.
        RequireVCodeHttpExchangeUpEntity upEntity = new RequireVCodeHttpExchangeUpEntity(UUID.randomUUID().toString(),
                ZionHttpClient.REQUIRE_AUTHCODE,
                AppConfigUtil.getVersion(),
                null,

                phoneNumber
        );
        AppConfigUtil.log_d("zktcgms_wy", AppConfigUtil.getGson().toJson(upEntity));
        new ZionHttpClient().getLoginService().requireVCode(upEntity).enqueue(new Callback<RequireVCodeHttpExchangeDownEntity>() {
            @Override
            public void onResponse(Call<RequireVCodeHttpExchangeDownEntity> call, Response<RequireVCodeHttpExchangeDownEntity> response) {
                if (response.isSuccessful()) {
                    RequireVCodeHttpExchangeDownEntity entity = response.body();
                    AppConfigUtil.log_d("zktcgms_wy", AppConfigUtil.getGson().toJson(entity));
                    // Codes: ZION_SUCCESS + 2 (2) when the code was sent, ZION_SUCCESS + 1 (1)
                    // with the server's description when refused, the same rejection code login
                    // uses.
                    if (entity.getSuccess()) {
                        messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_SUCCESS + 2, "请求验证码成功！"));
                    } else {
                        messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_SUCCESS + 1, entity.getError().getDescription()));
                    }
                } else {
                    // Reading the error body is only for the log; its IOException is printed and
                    // the failure message is still sent.
                    try {
                        AppConfigUtil.log_d("wy", "请求验证码失败 :" + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_OTHER, "网络原因，登录失败！"));
                }
            }

            @Override
            public void onFailure(Call<RequireVCodeHttpExchangeDownEntity> call, Throwable t) {
                messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_OTHER, "未知原因失败！"));
            }
        });
    }

    @Override
    public void verifyVCode(String vCode, String phoneNumber) {
        // Carries the VERIFY_AUTHCODE action plus the phone number and the entered code; the reply
        // is only the base envelope with a success flag and error.
        VerifyVCodeHttpExchangeUpEntity entity = new VerifyVCodeHttpExchangeUpEntity(UUID.randomUUID().toString(),
                ZionHttpClient.VERIFY_AUTHCODE,
                AppConfigUtil.getVersion(),
                null,

                phoneNumber,
                vCode);
        AppConfigUtil.log_d("zktcgms_wy", AppConfigUtil.getGson().toJson(entity));
        new ZionHttpClient().getLoginService().verifyVCode(entity).enqueue(new Callback<HttpExchangeEntityBase>() {
            @Override
            public void onResponse(Call<HttpExchangeEntityBase> call, Response<HttpExchangeEntityBase> response) {
                if (response.isSuccessful()) {
                    HttpExchangeEntityBase entity = response.body();
                    AppConfigUtil.log_d("zktcgms_wy", AppConfigUtil.getGson().toJson(entity));
                    // Codes: 4 for a verified code, 3 with the server's description for a rejected
                    // one; non-2xx and transport failures give ZION_OTHER.
                    if (entity.getSuccess()) {
                        messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_SUCCESS + 4, "验证成功！"));
                    } else {
                        messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_SUCCESS + 3, entity.getError().getDescription()));
                    }
                } else {
                    messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_OTHER, "网络原因失败！"));
                }
            }

            @Override
            public void onFailure(Call<HttpExchangeEntityBase> call, Throwable t) {
                messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_OTHER, "未知原因失败！"));
            }
        });
    }

    @Override
    public void register(String phoneNumber, String pwd) {
        // REGISTER action with the phone number, the password, and the phone number again as the
        // last field.
        RegisterHttpExchangeUpEntity entity = new RegisterHttpExchangeUpEntity(UUID.randomUUID().toString(),
                ZionHttpClient.REGISTER,
                AppConfigUtil.getVersion(),
                null,

                phoneNumber,
                pwd,
                phoneNumber);
        new ZionHttpClient().getLoginService().registerVCode(entity).enqueue(new Callback<RegisterHttpExchangeDownEntity>() {
            @Override
            public void onResponse(Call<RegisterHttpExchangeDownEntity> call, Response<RegisterHttpExchangeDownEntity> response) {
                if (response.isSuccessful()) {
                    RegisterHttpExchangeDownEntity entity = response.body();
                    AppConfigUtil.log_d("zktcgms_wy", AppConfigUtil.getGson().toJson(entity));
                    // Codes: 6 on success, 5 with the server's description when refused; other
                    // failures use ZION_OTHER as elsewhere.
                    if (entity.getSuccess()) {
                        messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_SUCCESS + 6, "验证成功！"));
                    } else {
                        messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_SUCCESS + 5, entity.getError().getDescription()));
                    }
                } else {
                    try {
                        AppConfigUtil.log_d("wy", "register :" + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_OTHER, "网络原因失败！"));
                }
            }

            @Override
            public void onFailure(Call<RegisterHttpExchangeDownEntity> call, Throwable t) {
                messageListener.onReceiveMessage(new ZionError(ZionModel.ZION_OTHER, "未知原因失败！"));
            }
        });
    }

    @Override
    public Drawable getUserpic(String phoneNumber) {
        return null;
    }

}
