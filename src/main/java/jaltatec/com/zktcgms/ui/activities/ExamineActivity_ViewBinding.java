/*
 * Connects ExamineActivity's view fields to their layout ids and clears them again. The
 * one-argument constructor searches under the activity window's decor view. Each lookup is
 * required, so a missing id throws instead of leaving a field null. unbind may run once: it nulls
 * target first, then every field it set, and a second call throws IllegalStateException.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

/** Binding for ExamineActivity; every id is required. */
public class ExamineActivity_ViewBinding implements Unbinder {
  private ExamineActivity target;

  @UiThread
  public ExamineActivity_ViewBinding(ExamineActivity target) {
    // Searches the whole window, so it must run after the activity's content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ExamineActivity_ViewBinding(ExamineActivity target, View source) {
    this.target = target;

    // The quoted field text goes into the exception message when the id is missing or has the
    // wrong type.
    target.mCancelView = Utils.findRequiredViewAsType(source, R.id.title_cancel, "field 'mCancelView'", TextView.class);
    // These lookups return a plain View with no type check, because the fields are declared as
    // View.
    target.mDeleteView = Utils.findRequiredView(source, R.id.title_delete, "field 'mDeleteView'");
    target.mSaveView = Utils.findRequiredView(source, R.id.title_save, "field 'mSaveView'");
    target.mExamineTypeView = Utils.findRequiredViewAsType(source, R.id.examine_type, "field 'mExamineTypeView'", TextView.class);
    target.mImgView0 = Utils.findRequiredViewAsType(source, R.id.i0, "field 'mImgView0'", ImageView.class);
    target.mImgView1 = Utils.findRequiredViewAsType(source, R.id.i1, "field 'mImgView1'", ImageView.class);
    target.mImgView2 = Utils.findRequiredViewAsType(source, R.id.i2, "field 'mImgView2'", ImageView.class);
    target.mImgView3 = Utils.findRequiredViewAsType(source, R.id.i3, "field 'mImgView3'", ImageView.class);
    target.mExamineTimeView = Utils.findRequiredViewAsType(source, R.id.examine_time, "field 'mExamineTimeView'", TextView.class);
    target.mExamineTypeAreaView = Utils.findRequiredView(source, R.id.examine_type_area, "field 'mExamineTypeAreaView'");
    target.mExamineItemView = Utils.findRequiredViewAsType(source, R.id.examine_item_list, "field 'mExamineItemView'", LinearLayout.class);
    target.mExamineTimeAreaView = Utils.findRequiredView(source, R.id.examine_time_area, "field 'mExamineTimeAreaView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ExamineActivity target = this.target;
    // Stops a second unbind from running.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls each reference set in the constructor, so the activity no longer holds these views
    // after unbinding.
    target.mCancelView = null;
    target.mDeleteView = null;
    target.mSaveView = null;
    target.mExamineTypeView = null;
    target.mImgView0 = null;
    target.mImgView1 = null;
    target.mImgView2 = null;
    target.mImgView3 = null;
    target.mExamineTimeView = null;
    target.mExamineTypeAreaView = null;
    target.mExamineItemView = null;
    target.mExamineTimeAreaView = null;
  }
}
