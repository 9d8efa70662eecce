/*
 * Drives the login screen. It reads the previously saved profile from a UserProfileModelImpl to
 * prefill the phone number and photo, and it starts a WeChat login or reuses stored WeChat tokens.
 * It also validates and submits a username and password login. The presenter passes itself to the
 * model as the listener, so the model's results arrive later through onReceiveMessage. WeChat
 * results go instead to the callback registered on ZionHttpClient before each WeChat request this
 * class makes.
 */
package jaltatec.com.zktcgms.presenters;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import jaltatec.com.zktcgms.Listeners.OnMessageListener;
import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.Constants;
import jaltatec.com.zktcgms.Utils.FileUtil;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.httpEntities.ZionError;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;
import jaltatec.com.zktcgms.models.LoginModel;
import jaltatec.com.zktcgms.models.UserProfileModelImpl;
import jaltatec.com.zktcgms.models.ZionModel;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.service.callback.onWXResultReceived;
import jaltatec.com.zktcgms.ui.views.LoginView;

public class LoginPresenterImpl implements LoginPresenter, OnMessageListener{

    private LoginView view;
    private LoginModel model;

    public LoginPresenterImpl(LoginView view){
        this.view=view;
        this.model=new UserProfileModelImpl(this);
    }

    @Override
    public void setPreUsername(TextView usernameField) {
        usernameField.setText(model.getPreUsername());
    }

    @Override
    public void setPreUserProfile(Context context, TextView phoneNumbTxt, ImageView photo) {
        UserProfile userProfile = model.getPreUserProfile();
        AppConfigUtil.log_d("_wy","setPreUserProfile  " + AppConfigUtil.getGson().toJson(userProfile));
        if(userProfile != null) {
            phoneNumbTxt.setText(userProfile.getMobileNumber());
            // The photo is a local file path, and a load failure shows the default icon; with no
            // path the ImageView is left as it was.
            if (userProfile.getPhoto()!= null) {
                Picasso.with(context).load(FileUtil.fromFile(new File(userProfile.getPhoto()))).error(R.mipmap.icon_default).fit().into(photo);
            }
        }
    }

    @Override
    public void setPreUserPic(ImageView photo) {
        photo.setImageResource(R.mipmap.head_no);
    }

    @Override
    public void weixinLogin(Context context, onWXResultReceived callback) {

        UserProfile userProfile = model.getPreUserProfile();
        IWXAPI api;

        // With no saved profile or no access token, the WeChat SDK flow starts; the callback is
        // registered first so the asynchronous result has a receiver.
        if(userProfile == null || userProfile.getAccess_token() == null) {
            ZionHttpClient.registerWXCallback(callback);
            api = WXAPIFactory.createWXAPI(context, Constants.WX_APP_ID, true);
            api.registerApp(Constants.WX_APP_ID);
            model.weixinLogin(api);
            AppConfigUtil.log_d("wy","微信登录问题？？");
        }else {
            // A saved token skips the network: the stored tokens and ids are wrapped as though
            // just received, and the callback fires at once, synchronously, with success true.
            RequireAccessTokenDown requireAccessTokenDown = new RequireAccessTokenDown();
            requireAccessTokenDown.access_token = userProfile.getAccess_token();
            requireAccessTokenDown.refresh_token = userProfile.getRefresh_token();
            requireAccessTokenDown.openid = userProfile.getOpenId();
            requireAccessTokenDown.unionid = userProfile.getUnionId();
            callback.onAccessTokenReceived(true, requireAccessTokenDown);
        }
    }

    @Override
    public void getWXUserInfo(onWXResultReceived callback) {
        ZionHttpClient.registerWXCallback(callback);
        // The WeChat account to look up is read from the view, after the callback is registered.
        model.getWeixinUserInfo(view.getWxAccount());
    }

    @Override
    public void login() {
        // The view enters the logging-in state before validation; a validation failure sends it
        // back to the initial state through initLogin.
        view.setLoginingStatus();

        UserProfile userProfile = new UserProfile();
        userProfile.setUsername(view.getUsername());
        userProfile.setPassword(view.getPassword());

        if (tryToLogin(userProfile.getUsername(), userProfile.getPassword())) {
            view.setLoginingStatus();
            model.login(userProfile);
        } else view.initLogin();
    }

    private boolean tryToLogin(String username, String password) {
        // Checks run in order, so an invalid username shows only its own message and the password
        // is never checked.
        if (!model.isValidUsername(username)) {
            view.showMsg("请输入有效用户名/电话！");
            return false;
        }
        if (!model.isValidPassword(password)) {
            view.showMsg("账号或密码错误");
            return false;
        }
        return true;
    }

    @Override
    public void onReceiveMessage(ZionError event) {
        // Codes not handled here are ignored and leave the view in its current state, for example
        // still logging in.
        switch (event.getCode()) {
            case ZionModel.ZION_SUCCESS:
                view.setLoginSuccessStatus();
                break;
            case ZionModel.ZION_NET_ERROR:
            case ZionModel.ZION_OTHER:
                view.initLogin();
                view.showMsg(event.getDescription());
                break;
            // Code 1 shows the fail state plus the server's description, whereas net and other
            // errors reset the form with initLogin.
            case 1:
                view.setLogFailStatus();
                view.showMsg(event.getDescription());
                break;
        }
    }

}
