/*
 * Connects MeFragment's view fields to the views in its inflated layout and releases them again.
 * The constructor looks up each id in the given source view and writes the result into the
 * matching fragment field, casting where the field has a specific widget type. unbind clears the
 * same fields, and may be called only once per binding.
 */
package jaltatec.com.zktcgms.ui.activities.frag;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

/** Binding for MeFragment; every id is required. */
public class MeFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null marks a binding that is already released.
   */
  private MeFragment target;

  @UiThread
  public MeFragment_ViewBinding(MeFragment target, View source) {
    this.target = target;

    // A missing id throws at once, naming the field in the message, instead of leaving a null
    // field to fail later.
    target.mIconAreaView = Utils.findRequiredView(source, R.id.icon_area, "field 'mIconAreaView'");
    // The AsType lookups also cast to the given class, so a layout view of a different type fails
    // here.
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIconView'", ImageView.class);
    target.mNameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'mNameView'", TextView.class);
    target.mUserNameView = Utils.findRequiredViewAsType(source, R.id.username, "field 'mUserNameView'", TextView.class);
    target.mUsernamePasswordView = Utils.findRequiredView(source, R.id.username_password_area, "field 'mUsernamePasswordView'");
    target.mGetLibreDataAreaView = Utils.findRequiredView(source, R.id.get_libre_area, "field 'mGetLibreDataAreaView'");
    target.mOGMAreaView = Utils.findRequiredView(source, R.id.ogm_area, "field 'mOGMAreaView'");
    target.mDiabeteGoalAreaView = Utils.findRequiredView(source, R.id.diabete_goal_area, "field 'mDiabeteGoalAreaView'");
    target.mMedicinePlanArea = Utils.findRequiredView(source, R.id.medicine_plan_area, "field 'mMedicinePlanArea'");
    target.mExamineArea = Utils.findRequiredView(source, R.id.examine_area, "field 'mExamineArea'");
    target.mDeviceAreaView = Utils.findRequiredView(source, R.id.device_brief_area, "field 'mDeviceAreaView'");
    target.mDeviceBriefView = Utils.findRequiredViewAsType(source, R.id.device_brief, "field 'mDeviceBriefView'", TextView.class);
    target.mDeviceConnectionView = Utils.findRequiredViewAsType(source, R.id.device_connect, "field 'mDeviceConnectionView'", TextView.class);
    target.mOtherEquipmentArea = Utils.findRequiredView(source, R.id.other_equipment_area, "field 'mOtherEquipmentArea'");
    target.mAboutUsArea = Utils.findRequiredView(source, R.id.about_us_area, "field 'mAboutUsArea'");
    target.mLogOutView = Utils.findRequiredViewAsType(source, R.id.logout, "field 'mLogOutView'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeFragment target = this.target;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields keeps the fragment from holding views after its layout is gone; every
    // field set in the constructor is cleared here.
    target.mIconAreaView = null;
    target.mIconView = null;
    target.mNameView = null;
    target.mUserNameView = null;
    target.mUsernamePasswordView = null;
    target.mGetLibreDataAreaView = null;
    target.mOGMAreaView = null;
    target.mDiabeteGoalAreaView = null;
    target.mMedicinePlanArea = null;
    target.mExamineArea = null;
    target.mDeviceAreaView = null;
    target.mDeviceBriefView = null;
    target.mDeviceConnectionView = null;
    target.mOtherEquipmentArea = null;
    target.mAboutUsArea = null;
    target.mLogOutView = null;
  }
}
