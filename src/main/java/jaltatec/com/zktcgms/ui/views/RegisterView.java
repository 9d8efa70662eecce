/*
 * Lets the presenter read the typed username, password, VCode and agreement check, and report each
 * stage's outcome: VCode request, VCode verification, registration and login.
 */
package jaltatec.com.zktcgms.ui.views;

/** Register screen as RegisterPresenterImpl drives it. */
public interface RegisterView {
    String getUsername();
    String getPassword();
    String getVCode();
    boolean getUserAgreementCheckStatus();
    void showMsg(String msg);
    void initRequireVCode();
    void requiringVCode();
    void requireVCodeSuccess();
    void requireVCodeFail();
    void verifyVCodeSuccess();
    void verifyVCodeFail();
    void registerSuccess();
    void registerFail();
    void loginSuccess();
}
