/*
 * Sets up AppConfigUtil's shared state when the application process is created.
 */
package jaltatec.com.zktcgms;

import android.app.Application;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;

public class ZionApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppConfigUtil.init(this);
    }
}
