/*
 * Looks up the sport screen's title buttons, calorie, time and length views, intensity radio group
 * and buttons, description and remark field in a view tree, and assigns them to the activity's
 * fields. unbind sets them back to null. Binding comes first, and unbind may run only once.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

public class SportActivity_ViewBinding implements Unbinder {
  private SportActivity target;

  @UiThread
  public SportActivity_ViewBinding(SportActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SportActivity_ViewBinding(SportActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, and the quoted string
    // names the field in that error.
    target.mCancelView = Utils.findRequiredViewAsType(source, R.id.title_cancel, "field 'mCancelView'", TextView.class);
    // Delete, save and the two area views are kept as plain View, since the activity only sets
    // click listeners and visibility on them.
    target.mDeleteView = Utils.findRequiredView(source, R.id.title_delete, "field 'mDeleteView'");
    target.mSaveView = Utils.findRequiredView(source, R.id.title_save, "field 'mSaveView'");
    target.mSportCalaryView = Utils.findRequiredViewAsType(source, R.id.sport_calary, "field 'mSportCalaryView'", TextView.class);
    target.mSportTimeAreaView = Utils.findRequiredView(source, R.id.sport_time_area, "field 'mSportTimeAreaView'");
    target.mSportTimeView = Utils.findRequiredViewAsType(source, R.id.sport_time, "field 'mSportTimeView'", TextView.class);
    target.mSportLengthAreaView = Utils.findRequiredView(source, R.id.sport_length_area, "field 'mSportLengthAreaView'");
    target.mSportLengthView = Utils.findRequiredViewAsType(source, R.id.sport_length, "field 'mSportLengthView'", TextView.class);
    target.mSportIntencityGroupView = Utils.findRequiredViewAsType(source, R.id.sport_intencity_group, "field 'mSportIntencityGroupView'", RadioGroup.class);
    target.mSportLightView = Utils.findRequiredViewAsType(source, R.id.sport_light, "field 'mSportLightView'", RadioButton.class);
    target.mSportMediumView = Utils.findRequiredViewAsType(source, R.id.sport_medium, "field 'mSportMediumView'", RadioButton.class);
    target.mSportHeavyView = Utils.findRequiredViewAsType(source, R.id.sport_heavy, "field 'mSportHeavyView'", RadioButton.class);
    target.mSportDescriptionView = Utils.findRequiredViewAsType(source, R.id.sport_description, "field 'mSportDescriptionView'", TextView.class);
    target.mSportRemarkView = Utils.findRequiredViewAsType(source, R.id.remark, "field 'mSportRemarkView'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SportActivity target = this.target;
    // A null target means unbind has already run, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every bound field is set back to null, so the activity no longer refers to its views.
    target.mCancelView = null;
    target.mDeleteView = null;
    target.mSaveView = null;
    target.mSportCalaryView = null;
    target.mSportTimeAreaView = null;
    target.mSportTimeView = null;
    target.mSportLengthAreaView = null;
    target.mSportLengthView = null;
    target.mSportIntencityGroupView = null;
    target.mSportLightView = null;
    target.mSportMediumView = null;
    target.mSportHeavyView = null;
    target.mSportDescriptionView = null;
    target.mSportRemarkView = null;
  }
}
