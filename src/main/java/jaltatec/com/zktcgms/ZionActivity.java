package jaltatec.com.zktcgms;

import android.support.v7.app.AppCompatActivity;

/** Base class of the app's screens. */
public class ZionActivity extends AppCompatActivity {
}
