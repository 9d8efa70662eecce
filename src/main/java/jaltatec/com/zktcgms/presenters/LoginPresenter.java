/*
 * Presenter contract for the login screen: prefilling fields from the previously stored user,
 * starting a WeChat login, fetching WeChat user info, and submitting a username and password
 * login.
 */
package jaltatec.com.zktcgms.presenters;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import jaltatec.com.zktcgms.service.callback.onWXResultReceived;

public interface LoginPresenter {
    void setPreUsername(TextView usernameField);
    void setPreUserProfile(Context context, TextView phoneNumbTxt, ImageView photo);
    void setPreUserPic(ImageView photo);
    void weixinLogin(Context context, onWXResultReceived callback);
    void getWXUserInfo(onWXResultReceived callback);
    void login();
}
