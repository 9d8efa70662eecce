/*
 * Wires DefaultFragment's eleven view fields to views inside a root view, and later clears them.
 * The constructor looks up each field's view by id in the source view. Ten of the fields are cast
 * to ImageView, TextView or WebView. unbind() sets every one of those fields back to null, and a
 * second call throws because the binding has already let go of its target.
 */
package jaltatec.com.zktcgms.ui.activities.frag;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

public class DefaultFragment_ViewBinding implements Unbinder {
    private DefaultFragment target;

    @UiThread
    public DefaultFragment_ViewBinding(DefaultFragment target, View source) {
        this.target = target;

        // Every lookup is required: a missing id or a view of another type throws here, at bind
        // time, not later at first use.
        target.mBatteryStatusView = Utils.findRequiredViewAsType(source, R.id.battery_status, "field 'mBatteryStatusView'", ImageView.class);
        target.mLatestGlucoseLabelView = Utils.findRequiredViewAsType(source, R.id.latest_glucose_label, "field 'mLatestGlucoseLabelView'", TextView.class);
        target.mLatestGlucoseTimeView = Utils.findRequiredViewAsType(source, R.id.latest_glucose_time, "field 'mLatestGlucoseTimeView'", TextView.class);
        target.mLatestGlucoseView = Utils.findRequiredViewAsType(source, R.id.latest_glucose, "field 'mLatestGlucoseView'", TextView.class);
        target.mLatestGlucoseMeterView = Utils.findRequiredViewAsType(source, R.id.latest_glucose_meter, "field 'mLatestGlucoseMeterView'", TextView.class);
        target.mGlucoseTrendView = Utils.findRequiredViewAsType(source, R.id.glucose_trend, "field 'mGlucoseTrendView'", ImageView.class);
        // The web view field takes its view from the device_content_view id, not an id matching
        // the field name, so renaming either side means editing this line.
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.device_content_view, "field 'mWebView'", WebView.class);
        target.mDeviceBriefView = Utils.findRequiredViewAsType(source, R.id.device_brief, "field 'mDeviceBriefView'", TextView.class);
        target.mDeviceConnectView = Utils.findRequiredViewAsType(source, R.id.device_connect, "field 'mDeviceConnectView'", TextView.class);
        // This field is a plain View, so it is found without a type cast, unlike the other ten
        // lookups.
        target.mRefGlucoseAreaView = Utils.findRequiredView(source, R.id.ref_glucose_area, "field 'mRefGlucoseAreaView'");
        target.mRefGlucoseLabelView = Utils.findRequiredViewAsType(source, R.id.ref_glucose_label, "field 'mRefGlucoseLabelView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // The target is read, then nulled before its fields are cleared, so a second call sees
        // null and throws IllegalStateException.
        DefaultFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBatteryStatusView = null;
        target.mLatestGlucoseLabelView = null;
        target.mLatestGlucoseTimeView = null;
        target.mLatestGlucoseView = null;
        target.mLatestGlucoseMeterView = null;
        target.mGlucoseTrendView = null;
        target.mWebView = null;
        target.mDeviceBriefView = null;
        target.mDeviceConnectView = null;
        target.mRefGlucoseAreaView = null;
        target.mRefGlucoseLabelView = null;
    }
}
