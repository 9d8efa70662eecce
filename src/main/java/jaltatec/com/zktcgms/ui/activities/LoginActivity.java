/*
 * Runs the login screen, with two ways to sign in. For phone and password it hands the inputs to
 * LoginPresenterImpl, which reports back through the LoginView methods below. The WeChat sign-in
 * takes two callbacks: first an access token, kept in mWxAccount, then the user info. Together
 * these form a profile that is posted to the server's third-party login. On success the server's
 * profile, with any missing WeChat credentials filled in, becomes the current profile, is saved,
 * and HomeActivity replaces the whole task.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.httpEntities.UserProfileContentHttpExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireUserInfoDown;
import jaltatec.com.zktcgms.presenters.LoginPresenterImpl;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.service.callback.onWXResultReceived;
import jaltatec.com.zktcgms.ui.views.LoginView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Launcher: phone/password login, WeChat login, link to registration. */
public class LoginActivity extends ZionActivity implements LoginView, onWXResultReceived {

    EditText mPhoneView;
    EditText mPasswordView;
    Button mLoginView;
    private LoginPresenterImpl presenter;
    /**
     * Set by the first WeChat callback and read by the second and by getWxAccount; null until an
     * authorization succeeds.
     */
    private RequireAccessTokenDown mWxAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mPhoneView = findViewById(R.id.login_phone);
        mPasswordView = findViewById(R.id.login_password);
        mLoginView = findViewById(R.id.login_button);
        ImageView photo = findViewById(R.id.login_photo);

        // The presenter must exist before any of the click listeners below can fire.
        presenter = new LoginPresenterImpl(this);
        presenter.setPreUserPic(photo);
        presenter.setPreUsername(mPhoneView);
        presenter.setPreUserProfile(this, mPhoneView, photo);

        mLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.login();
            }
        });
        findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.login_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.weixinLogin(LoginActivity.this, LoginActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // ZionHttpClient.mWxCallback is static, so it is cleared only when it still points at this
        // activity; this drops the reference to a destroyed activity without removing a newer
        // callback.
        if (ZionHttpClient.mWxCallback == this) ZionHttpClient.unregisterWXCallback();
        super.onDestroy();
    }

    @Override
    public RequireAccessTokenDown getWxAccount() {
        return mWxAccount;
    }

    @Override
    public void setLoginingStatus() {
        // Disabling the button stops a second tap from starting another login while one is
        // pending.
        mLoginView.setEnabled(false);
        mLoginView.setText("登录中…");
    }

    @Override
    public String getUsername() {
        // The phone number is trimmed, but the password is passed as typed, spaces included.
        return mPhoneView.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return mPasswordView.getText().toString();
    }

    @Override
    public void initLogin() {
        mLoginView.setEnabled(true);
        mLoginView.setText("登录");
    }

    @Override
    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setLoginSuccessStatus() {
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the home screen
        // does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void setLogFailStatus() {
        // A failed login only restores the button; any message comes through showMsg.
        initLogin();
    }

    @Override
    public void onAccessTokenReceived(boolean isOk, RequireAccessTokenDown token) {
        // Only a successful result with a token moves on to the user-info step; otherwise
        // mWxAccount keeps its previous value.
        if (isOk && token != null) {
            mWxAccount = token;
            presenter.getWXUserInfo(this);
        } else {
            showMsg("微信授权失败");
        }
    }

    @Override
    public void onUserInfoReceived(boolean isOk, RequireUserInfoDown info) {
        // Unregistered before checking the result, so no further WeChat results reach this
        // activity, whether this one succeeded or not.
        ZionHttpClient.unregisterWXCallback();
        if (!isOk || info == null || mWxAccount == null) {
            showMsg("获取微信用户信息失败");
            return;
        }
        // Captured in a final local for the inner callback, so the request uses this token even if
        // mWxAccount changes later.
        final RequireAccessTokenDown account = mWxAccount;
        UserProfile profile = new UserProfile();
        profile.setOpenId(account.openid);
        profile.setUnionId(account.unionid);
        profile.setAccess_token(account.access_token);
        profile.setRefresh_token(account.refresh_token);
        profile.setNickname(info.nickname);
        profile.setPhoto(info.headimgurl);
        // The button stays disabled until the server replies; both failure paths re-enable it
        // through initLogin.
        setLoginingStatus();
        // The token slot is null because no session exists before this login.
        new ZionHttpClient().getLoginService().thirdPartyLogin(new UserProfileContentHttpExchangeEntity(
                UUID.randomUUID().toString(), ZionHttpClient.WEIXIN_LOGIN, AppConfigUtil.getVersion(), null, profile))
                .enqueue(new Callback<UserProfileContentHttpExchangeEntity>() {
                    @Override
                    public void onResponse(Call<UserProfileContentHttpExchangeEntity> call, Response<UserProfileContentHttpExchangeEntity> response) {
                        UserProfileContentHttpExchangeEntity body = response.body();
                        if (response.isSuccessful() && body != null && body.getSuccess() && body.getContent() != null) {
                            UserProfile p = body.getContent();
                            // Server values win; each WeChat credential is used only where the
                            // reply left that field null.
                            if (p.getOpenId() == null) p.setOpenId(account.openid);
                            if (p.getUnionId() == null) p.setUnionId(account.unionid);
                            if (p.getAccess_token() == null) p.setAccess_token(account.access_token);
                            if (p.getRefresh_token() == null) p.setRefresh_token(account.refresh_token);
                            AppConfigUtil.setUSERPROFILE(p);
                            p.saveToDB();
                            setLoginSuccessStatus();
                        } else {
                            initLogin();
                            // If the server answered with a failure flag, its error description is
                            // shown; an HTTP error or a missing body shows the generic message.
                            showMsg(body != null && !body.getSuccess() ? body.getError().getDescription() : "微信登录失败");
                        }
                    }

                    @Override
                    public void onFailure(Call<UserProfileContentHttpExchangeEntity> call, Throwable t) {
                        initLogin();
                        showMsg("连接网络错误");
                    }
                });
    }

    @Override
    public void onSendToWXResultReceived(boolean isOk) {
    }
}
