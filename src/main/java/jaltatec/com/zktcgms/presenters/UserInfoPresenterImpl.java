/*
 * Lets the user info screen start a WeChat login and fetch the WeChat user's details. Both calls
 * register the given callback on ZionHttpClient before calling the model, so their results arrive
 * at that callback.
 */
package jaltatec.com.zktcgms.presenters;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import jaltatec.com.zktcgms.Listeners.OnMessageListener;
import jaltatec.com.zktcgms.Utils.Constants;
import jaltatec.com.zktcgms.entities.httpEntities.ZionError;
import jaltatec.com.zktcgms.models.UserInfoModel;
import jaltatec.com.zktcgms.models.UserProfileModelImpl;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.service.callback.onWXResultReceived;
import jaltatec.com.zktcgms.ui.views.UserInfoView;

public class UserInfoPresenterImpl implements UserInfoPresenter, OnMessageListener{

    UserInfoView view;
    UserInfoModel model;

    public UserInfoPresenterImpl(UserInfoView view){
        this.view = view;
        this.model = new UserProfileModelImpl(this);
    }
    @Override
    public void weixinLogin(Context context, onWXResultReceived callback) {

        // Unlike the login presenter, this always starts the SDK flow and never checks for stored
        // tokens.
        ZionHttpClient.registerWXCallback(callback);
        IWXAPI api = WXAPIFactory.createWXAPI(context, Constants.WX_APP_ID, true);
        api.registerApp(Constants.WX_APP_ID);
        model.weixinLogin(api);
    }

    @Override
    public void getWXUserInfo(onWXResultReceived callback) {
        ZionHttpClient.registerWXCallback(callback);
        // The account to look up is read from the view.
        model.getWeixinUserInfo(view.getWxAccount());
    }

    @Override
    public void onReceiveMessage(ZionError event) {

    }
}
