/*
 * Checks with Robolectric that LoginActivity, once created, started and resumed through setup(),
 * shows the phone and password fields as EditText views and has a login button.
 */
package jaltatec.com.zktcgms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jaltatec.com.zktcgms.ui.activities.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAtLoginScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.login_phone) instanceof EditText);
        assertTrue(activity.findViewById(R.id.login_password) instanceof EditText);
        assertNotNull((Button) activity.findViewById(R.id.login_button));
    }
}
