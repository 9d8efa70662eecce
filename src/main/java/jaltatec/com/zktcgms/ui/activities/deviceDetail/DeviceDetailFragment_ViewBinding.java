/*
 * Wires DeviceDetailFragment's eight view fields to views inside a root view, and later clears
 * them. The constructor looks up each field's view by id in the source view and casts it to the
 * field's type. unbind() then sets every one of those fields back to null. A
 * DeviceDetailFragment_ViewBinding handles one bind and one unbind.
 */
package jaltatec.com.zktcgms.ui.activities.deviceDetail;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

public class DeviceDetailFragment_ViewBinding implements Unbinder {
	private DeviceDetailFragment target;

	@UiThread
	public DeviceDetailFragment_ViewBinding(DeviceDetailFragment target, View source) {
		this.target = target;

		// Each lookup throws at bind time if the id is missing from the layout or the view has
		// another type, so a layout change fails at once rather than as a later
		// NullPointerException.
		target.mTransmiterNumberView = Utils.findRequiredViewAsType(source, R.id.transmiter_number, "field 'mTransmiterNumberView'", TextView.class);
		target.mBindingTimeView = Utils.findRequiredViewAsType(source, R.id.binding_time, "field 'mBindingTimeView'", TextView.class);
		target.mBindingDurationView = Utils.findRequiredViewAsType(source, R.id.binding_duration, "field 'mBindingDurationView'", TextView.class);
		target.mCGMNumberView = Utils.findRequiredViewAsType(source, R.id.cgm_number, "field 'mCGMNumberView'", TextView.class);
		target.mEndMonitering = Utils.findRequiredViewAsType(source, R.id.end_monitering, "field 'mEndMonitering'", Button.class);
		target.mRestartMoniteringView = Utils.findRequiredViewAsType(source, R.id.restart_monitoring, "field 'mRestartMoniteringView'", Button.class);
		target.mVoltageView = Utils.findRequiredViewAsType(source, R.id.voltage, "field 'mVoltageView'", TextView.class);
		target.mMonitorStatusView = Utils.findRequiredViewAsType(source, R.id.monitor_status, "field 'mMonitorStatusView'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		// The target is read and then nulled before the fields are cleared, so a second unbind()
		// finds null and throws instead of silently running twice.
		DeviceDetailFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mTransmiterNumberView = null;
		target.mBindingTimeView = null;
		target.mBindingDurationView = null;
		target.mCGMNumberView = null;
		target.mEndMonitering = null;
		target.mRestartMoniteringView = null;
		target.mVoltageView = null;
		target.mMonitorStatusView = null;
	}
}
