/*
 * Operations that the login screen's presenter calls: recall the last user, validate input, log in
 * with a profile, and run WeChat sign-in from the SDK handle through the access-token reply to the
 * user details.
 */
package jaltatec.com.zktcgms.models;

import android.graphics.drawable.Drawable;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;

/** Login screen model: stored previous user, password login, WeChat login. */
public interface LoginModel {
    String getPreUsername();
    UserProfile getPreUserProfile();
    void login(UserProfile profile);
    boolean isValidUsername(String username);
    boolean isValidPassword(String password);
    void weixinLogin(IWXAPI api);
    void getWeixinUserInfo(RequireAccessTokenDown requireAccessTokenDown);
    Drawable getUserpic(String phoneNumber);
}
