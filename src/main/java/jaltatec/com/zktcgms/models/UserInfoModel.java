/*
 * Two-step WeChat binding: start authorization through the SDK handle, then fetch the user's
 * details using the access-token reply.
 */
package jaltatec.com.zktcgms.models;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;

/** User info screen model: WeChat binding. */
public interface UserInfoModel {
    void weixinLogin(IWXAPI api);
    void getWeixinUserInfo(RequireAccessTokenDown requireAccessTokenDown);
}
