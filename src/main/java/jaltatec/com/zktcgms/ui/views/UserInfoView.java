package jaltatec.com.zktcgms.ui.views;

import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;

/** User info screen: hands the WeChat token it received to the presenter. */
public interface UserInfoView {
    RequireAccessTokenDown getWxAccount();
}
