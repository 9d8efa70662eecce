/*
 * Finds each view that GetLibreDataActivity needs in its window's view tree and stores it in the
 * activity's fields, and unbind later sets those fields back to null. The one-argument constructor
 * searches from the activity's decor view. The Utils.findRequired calls throw when an id is
 * absent, and the AsType variants also throw when the view has another class. A binding can be
 * unbound once; a second unbind throws IllegalStateException.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

/** Binding for GetLibreDataActivity; every id is required. */
public class GetLibreDataActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled. unbind sets it to null, which marks this binding as
   * cleared.
   */
  private GetLibreDataActivity target;

  @UiThread
  public GetLibreDataActivity_ViewBinding(GetLibreDataActivity target) {
    // The decor view spans the whole window, so any id in the content view is found;
    // setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GetLibreDataActivity_ViewBinding(GetLibreDataActivity target, View source) {
    this.target = target;

    // Each quoted string names the field in the exception message when the lookup fails.
    target.mMessageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessageView'", TextView.class);
    target.mStartTimeLabelView = Utils.findRequiredViewAsType(source, R.id.start_time_label, "field 'mStartTimeLabelView'", TextView.class);
    target.mEndTimeLabelView = Utils.findRequiredViewAsType(source, R.id.end_time_label, "field 'mEndTimeLabelView'", TextView.class);
    target.mStartTimeView = Utils.findRequiredViewAsType(source, R.id.start_time, "field 'mStartTimeView'", TextView.class);
    // Fields typed as plain View get no class check, only the presence check.
    target.mStartTimeArea = Utils.findRequiredView(source, R.id.start_time_area, "field 'mStartTimeArea'");
    target.mStartTimeDivider = Utils.findRequiredView(source, R.id.start_time_divider, "field 'mStartTimeDivider'");
    target.mEndTimeView = Utils.findRequiredViewAsType(source, R.id.end_time, "field 'mEndTimeView'", TextView.class);
    target.mEndTimeArea = Utils.findRequiredView(source, R.id.end_time_area, "field 'mEndTimeArea'");
    target.mEndTimeDivider = Utils.findRequiredView(source, R.id.end_time_divider, "field 'mEndTimeDivider'");
    target.mUploadView = Utils.findRequiredViewAsType(source, R.id.upload, "field 'mUploadView'", Button.class);
    target.mStopView = Utils.findRequiredViewAsType(source, R.id.stop, "field 'mStopView'", Button.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.home_title, "field 'mTitleView'", TextView.class);
    target.mCancelView = Utils.findRequiredView(source, R.id.title_left, "field 'mCancelView'");
    target.mReconnectView = Utils.findRequiredViewAsType(source, R.id.home_title_right_text, "field 'mReconnectView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GetLibreDataActivity target = this.target;
    // Taking the target and nulling it before clearing the fields makes a repeated unbind fail at
    // once instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to the views once the binding is
    // released.
    target.mMessageView = null;
    target.mStartTimeLabelView = null;
    target.mEndTimeLabelView = null;
    target.mStartTimeView = null;
    target.mStartTimeArea = null;
    target.mStartTimeDivider = null;
    target.mEndTimeView = null;
    target.mEndTimeArea = null;
    target.mEndTimeDivider = null;
    target.mUploadView = null;
    target.mStopView = null;
    target.mTitleView = null;
    target.mCancelView = null;
    target.mReconnectView = null;
  }
}
