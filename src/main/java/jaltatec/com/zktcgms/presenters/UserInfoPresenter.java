/*
 * Presenter contract for the user info screen: starting a WeChat login and fetching WeChat user
 * info.
 */
package jaltatec.com.zktcgms.presenters;

import android.content.Context;

import jaltatec.com.zktcgms.service.callback.onWXResultReceived;

public interface UserInfoPresenter {
    void weixinLogin(Context context, onWXResultReceived callback);
    void getWXUserInfo(onWXResultReceived callback);
}
