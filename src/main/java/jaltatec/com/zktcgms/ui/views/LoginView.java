/*
 * Lets the presenter read the WeChat token or the typed credentials, set the screen's logging-in,
 * success or failure state, and show messages.
 */
package jaltatec.com.zktcgms.ui.views;

import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;

/** Login screen as LoginPresenterImpl drives it. */
public interface LoginView {
    RequireAccessTokenDown getWxAccount();
    String getUsername();
    String getPassword();
    void setLoginingStatus();
    void initLogin();
    void setLoginSuccessStatus();
    void setLogFailStatus();
    void showMsg(String msg);
}
