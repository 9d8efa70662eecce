/*
 * Presenter contract for registration: field checks, requesting and verifying a code, registering
 * and logging in.
 */
package jaltatec.com.zktcgms.presenters;

public interface RegisterPresenter {
    boolean checkUsername();
    boolean checkPassword();
    boolean checkVCode();
    void requireVCode();
    void verifyVCode();
    void Register();
    void login();
}
