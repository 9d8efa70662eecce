/*
 * Connects the view fields of UserInfoActivity to the views in its layout, and releases them
 * later. The one-argument constructor searches under the activity window's decor view. The
 * two-argument constructor looks up each id under the given root and assigns the result to its
 * field, cast to TextView or ImageView where the field has that type. unbind may run only once; it
 * drops the activity reference and sets each field it bound back to null, so no view stays
 * reachable through the activity afterwards.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

/** Binding for UserInfoActivity; every id is required. */
public class UserInfoActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which then uses null as the already-unbound marker.
   */
  private UserInfoActivity target;

  @UiThread
  public UserInfoActivity_ViewBinding(UserInfoActivity target) {
    // The decor view contains the whole content view, so an id anywhere in the layout set by
    // setContentView is found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserInfoActivity_ViewBinding(UserInfoActivity target, View source) {
    this.target = target;

    // If the id is missing or the view is of the wrong type, this throws IllegalStateException,
    // and the quoted field description appears in the message.
    target.mBMRView = Utils.findRequiredViewAsType(source, R.id.bmr, "field 'mBMRView'", TextView.class);
    target.mHab1cin3monthView = Utils.findRequiredViewAsType(source, R.id.hab1cin3month, "field 'mHab1cin3monthView'", TextView.class);
    // Fields typed as plain View use findRequiredView, which checks presence only and makes no
    // cast.
    target.mTitleLeftView = Utils.findRequiredView(source, R.id.title_left, "field 'mTitleLeftView'");
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.home_title, "field 'mTitleView'", TextView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIconView'", ImageView.class);
    target.mNameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'mNameView'", TextView.class);
    target.mDiabeteTypeView = Utils.findRequiredViewAsType(source, R.id.diabete_type, "field 'mDiabeteTypeView'", TextView.class);
    target.mDiabeteStartTimeView = Utils.findRequiredViewAsType(source, R.id.diabete_start_time, "field 'mDiabeteStartTimeView'", TextView.class);
    target.mGenderView = Utils.findRequiredViewAsType(source, R.id.gender, "field 'mGenderView'", TextView.class);
    target.mBirthdayView = Utils.findRequiredViewAsType(source, R.id.birthday, "field 'mBirthdayView'", TextView.class);
    target.mHeihtView = Utils.findRequiredViewAsType(source, R.id.height, "field 'mHeihtView'", TextView.class);
    target.mWeightView = Utils.findRequiredViewAsType(source, R.id.weight, "field 'mWeightView'", TextView.class);
    target.mLocationView = Utils.findRequiredViewAsType(source, R.id.location, "field 'mLocationView'", TextView.class);
    target.mSportLevelView = Utils.findRequiredViewAsType(source, R.id.sport_level, "field 'mSportLevelView'", TextView.class);
    target.mComplicationView = Utils.findRequiredViewAsType(source, R.id.complication, "field 'mComplicationView'", TextView.class);
    // Each name_area-style id is bound as a plain View, separately from the TextView that has the
    // same name without "Area".
    target.mNameAreaView = Utils.findRequiredView(source, R.id.name_area, "field 'mNameAreaView'");
    target.mLocationAreaView = Utils.findRequiredView(source, R.id.location_area, "field 'mLocationAreaView'");
    target.mGenderAreaView = Utils.findRequiredView(source, R.id.gender_area, "field 'mGenderAreaView'");
    target.mBirthdayAreaView = Utils.findRequiredView(source, R.id.birthday_area, "field 'mBirthdayAreaView'");
    target.mDiabeteTypeAreaView = Utils.findRequiredView(source, R.id.diabete_type_area, "field 'mDiabeteTypeAreaView'");
    target.mDiabeteStartTimeAreaView = Utils.findRequiredView(source, R.id.diabete_start_time_area, "field 'mDiabeteStartTimeAreaView'");
    target.mHeihtAreaView = Utils.findRequiredView(source, R.id.height_area, "field 'mHeihtAreaView'");
    target.mWeightAreaView = Utils.findRequiredView(source, R.id.weight_area, "field 'mWeightAreaView'");
    target.mSportLevelAreaView = Utils.findRequiredView(source, R.id.sport_level_area, "field 'mSportLevelAreaView'");
    target.mComplicationAreaView = Utils.findRequiredView(source, R.id.complication_area, "field 'mComplicationAreaView'");
    target.mHab1cin3monthAreaView = Utils.findRequiredView(source, R.id.hab1cin3month_area, "field 'mHab1cin3monthAreaView'");
    // Bound as a plain View, like the other Area fields; the TextView binding_weixin is bound on
    // the next line.
    target.mBindingWXAreaView = Utils.findRequiredView(source, R.id.binding_weixin_area, "field 'mBindingWXAreaView'");
    target.mBindingWXView = Utils.findRequiredViewAsType(source, R.id.binding_weixin, "field 'mBindingWXView'", TextView.class);
    // The divider is also required, so a layout without it fails binding just like a missing value
    // view.
    target.mDiabeteStartTimeDividerView = Utils.findRequiredView(source, R.id.diabete_start_time_divider, "field 'mDiabeteStartTimeDividerView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    UserInfoActivity target = this.target;
    // A second call fails loudly instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first means this binding no longer holds the activity even while the
    // fields are being reset.
    this.target = null;

    // After this, any use of a bound field sees null.
    target.mBMRView = null;
    target.mHab1cin3monthView = null;
    target.mTitleLeftView = null;
    target.mTitleView = null;
    target.mIconView = null;
    target.mNameView = null;
    target.mDiabeteTypeView = null;
    target.mDiabeteStartTimeView = null;
    target.mGenderView = null;
    target.mBirthdayView = null;
    target.mHeihtView = null;
    target.mWeightView = null;
    target.mLocationView = null;
    target.mSportLevelView = null;
    target.mComplicationView = null;
    target.mNameAreaView = null;
    target.mLocationAreaView = null;
    target.mGenderAreaView = null;
    target.mBirthdayAreaView = null;
    target.mDiabeteTypeAreaView = null;
    target.mDiabeteStartTimeAreaView = null;
    target.mHeihtAreaView = null;
    target.mWeightAreaView = null;
    target.mSportLevelAreaView = null;
    target.mComplicationAreaView = null;
    target.mHab1cin3monthAreaView = null;
    target.mBindingWXAreaView = null;
    target.mBindingWXView = null;
    target.mDiabeteStartTimeDividerView = null;
  }
}
