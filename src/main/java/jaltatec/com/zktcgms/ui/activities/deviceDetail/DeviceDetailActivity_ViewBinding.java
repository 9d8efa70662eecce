/*
 * Butter Knife binder that fills the activity's three header fields from its view tree and sets
 * them back to null on unbind, so the views can be released.
 */
package jaltatec.com.zktcgms.ui.activities.deviceDetail;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

public class DeviceDetailActivity_ViewBinding implements Unbinder {

    private DeviceDetailActivity target;

    @UiThread
    public DeviceDetailActivity_ViewBinding(DeviceDetailActivity target) {
        // The window's decor view serves as the root, so ids are looked up across the whole
        // activity layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DeviceDetailActivity_ViewBinding(DeviceDetailActivity target, View source) {
        this.target = target;

        // Each required lookup throws when the id is missing; the quoted field name goes into that
        // error message.
        target.mTitleView = Utils.findRequiredViewAsType(source, R.id.home_title, "field 'mTitleView'", TextView.class);
        target.mCancelView = Utils.findRequiredView(source, R.id.title_left, "field 'mCancelView'");
        target.mSynDataView = Utils.findRequiredViewAsType(source, R.id.home_title_right_text, "field 'mSynDataView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DeviceDetailActivity target = this.target;
        // Unbinding twice throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitleView = null;
        target.mCancelView = null;
        target.mSynDataView = null;
    }
}
