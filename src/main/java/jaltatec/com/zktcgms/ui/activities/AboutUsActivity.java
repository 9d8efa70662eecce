/*
 * Shows the version read from the app config in a text view, and closes the screen when the back
 * control is tapped.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;

/** App name and version. */
public class AboutUsActivity extends ZionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        ((TextView) findViewById(R.id.about_version)).setText("版本 " + AppConfigUtil.getVersion());
        // Back only finishes this activity; there is no state to save or return.
        findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
