/*
 * Receives the WeChat SDK's messages: each incoming intent goes to IWXAPI.handleIntent, which
 * calls onReq or onResp, and the activity closes after handling or when the SDK rejects the
 * intent. A login response with a code starts an asynchronous token request whose outcome goes to
 * ZionHttpClient; other responses report only success or failure.
 */
package jaltatec.com.zktcgms.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.Constants;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;
import jaltatec.com.zktcgms.service.WXLoginService;
import jaltatec.com.zktcgms.service.ZionHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives WeChat's replies (SDK convention: <package>.wxapi.WXEntryActivity). An authorization
 * code is exchanged for an access token, which goes to the registered onWXResultReceived.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /** Placeholder: the real AppSecret of the WeChat open-platform app goes here. */
    private static final String WX_APP_SECRET = "WX_APP_SECRET_PLACEHOLDER";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // false turns off the SDK's signature check.
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, false);
        // An intent the SDK cannot handle closes the activity at once, so it never stays on
        // screen.
        if (!api.handleIntent(getIntent(), this)) finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest message when the running instance is reused.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not served; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        AppConfigUtil.log_d("wy", "WXEntryActivity.onResp errCode=" + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                new ZionHttpClient().getWXLoginService()
                        .requireAccessToken(Constants.WX_APP_ID, WX_APP_SECRET, ((SendAuth.Resp) resp).code, WXLoginService.GTYPE_authorization_code)
                        .enqueue(new Callback<RequireAccessTokenDown>() {
                            @Override
                            public void onResponse(Call<RequireAccessTokenDown> call, Response<RequireAccessTokenDown> response) {
                                RequireAccessTokenDown body = response.body();
                                // Success needs an HTTP success code, a body, no errcode and a
                                // token; anything else is reported as failure with no body.
                                boolean ok = response.isSuccessful() && body != null && body.errcode == null && body.access_token != null;
                                ZionHttpClient.notifyAccessTokenReceived(ok, ok ? body : null);
                            }

                            @Override
                            public void onFailure(Call<RequireAccessTokenDown> call, Throwable t) {
                                ZionHttpClient.notifyAccessTokenReceived(false, null);
                            }
                        });
            } else {
                // A refused or canceled authorization skips the network call.
                ZionHttpClient.notifyAccessTokenReceived(false, null);
            }
        } else {
            ZionHttpClient.notifySendToWXResultReceived(resp.errCode == BaseResp.ErrCode.ERR_OK);
        }
        // Finishing does not cancel the enqueued call; its callback still reports the token result
        // later.
        finish();
    }
}
