/*
 * Operations that the registration presenter calls: check input formats, request and verify an SMS
 * code for a phone number, create the account, then log in.
 */
package jaltatec.com.zktcgms.models;

import jaltatec.com.zktcgms.entities.UserProfile;

/** Register screen model: SMS code, registration, then login. */
public interface RegisterModel {
    void login(UserProfile profile);
    boolean isValidUsername(String username);
    boolean isValidPassword(String password);
    boolean isValidVCode(String vCode);
    void requireVCode(String phoneNumber);
    void verifyVCode(String vCode, String phoneNumber);
    void register(String phoneNumber, String pwd);
}
