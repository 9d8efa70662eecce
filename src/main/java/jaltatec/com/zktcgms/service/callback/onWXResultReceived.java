/*
 * Three callbacks, one per WeChat step. Each carries an isOk flag, and the first two also hand
 * over the parsed reply for their step.
 */
package jaltatec.com.zktcgms.service.callback;

import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireUserInfoDown;

/** Results of the WeChat steps, delivered through ZionHttpClient.registerWXCallback. */
public interface onWXResultReceived {
    void onAccessTokenReceived(boolean isOk, RequireAccessTokenDown requireAccessTokenDown);

    void onUserInfoReceived(boolean isOk, RequireUserInfoDown requireUserInfoDown);

    void onSendToWXResultReceived(boolean isOk);
}
