/*
 * Finds each view that MealActivity uses and stores it in the activity's fields. These are the
 * title's cancel, delete and save actions, the meal-type group with four buttons, the time display
 * and area, the food list container with its add control, the remark field and four image slots. A
 * missing id, or a view of the wrong class for a typed field, throws while binding. unbind nulls
 * the fields and throws if it is called a second time.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

/** Binding for MealActivity; every id is required. */
public class MealActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null means the bindings are already released.
   */
  private MealActivity target;

  @UiThread
  public MealActivity_ViewBinding(MealActivity target) {
    // Searches from the decor view, so setContentView must run first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MealActivity_ViewBinding(MealActivity target, View source) {
    this.target = target;

    // This cancel view must be a TextView in the layout, or binding throws.
    target.mCancelView = Utils.findRequiredViewAsType(source, R.id.title_cancel, "field 'mCancelView'", TextView.class);
    target.mDeleteView = Utils.findRequiredView(source, R.id.title_delete, "field 'mDeleteView'");
    target.mSaveView = Utils.findRequiredView(source, R.id.title_save, "field 'mSaveView'");
    // The group and its four buttons are bound separately, so every button id must exist as well
    // as the group.
    target.mMealTypeGroupView = Utils.findRequiredViewAsType(source, R.id.meal_type, "field 'mMealTypeGroupView'", RadioGroup.class);
    target.mBreakfastView = Utils.findRequiredViewAsType(source, R.id.meal_type_breakfast, "field 'mBreakfastView'", RadioButton.class);
    target.mLunchView = Utils.findRequiredViewAsType(source, R.id.meal_type_lunch, "field 'mLunchView'", RadioButton.class);
    target.mSupperView = Utils.findRequiredViewAsType(source, R.id.meal_type_supper, "field 'mSupperView'", RadioButton.class);
    target.mSnackView = Utils.findRequiredViewAsType(source, R.id.meal_type_snack, "field 'mSnackView'", RadioButton.class);
    target.mMealTimeView = Utils.findRequiredViewAsType(source, R.id.meal_time, "field 'mMealTimeView'", TextView.class);
    target.mMealTimeAreaView = Utils.findRequiredView(source, R.id.meal_time_area, "field 'mMealTimeAreaView'");
    target.mMealItemListView = Utils.findRequiredViewAsType(source, R.id.meal_item_list, "field 'mMealItemListView'", LinearLayout.class);
    target.mAddMoreView = Utils.findRequiredView(source, R.id.food_add_more, "field 'mAddMoreView'");
    target.mRemarkView = Utils.findRequiredViewAsType(source, R.id.remark, "field 'mRemarkView'", EditText.class);
    // Each of the four slots i0 to i3 is required, so the layout must keep all four ImageViews.
    target.mImgView0 = Utils.findRequiredViewAsType(source, R.id.i0, "field 'mImgView0'", ImageView.class);
    target.mImgView1 = Utils.findRequiredViewAsType(source, R.id.i1, "field 'mImgView1'", ImageView.class);
    target.mImgView2 = Utils.findRequiredViewAsType(source, R.id.i2, "field 'mImgView2'", ImageView.class);
    target.mImgView3 = Utils.findRequiredViewAsType(source, R.id.i3, "field 'mImgView3'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MealActivity target = this.target;
    // Fails fast on a repeated unbind, because the target is nulled right after this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to the views.
    target.mCancelView = null;
    target.mDeleteView = null;
    target.mSaveView = null;
    target.mMealTypeGroupView = null;
    target.mBreakfastView = null;
    target.mLunchView = null;
    target.mSupperView = null;
    target.mSnackView = null;
    target.mMealTimeView = null;
    target.mMealTimeAreaView = null;
    target.mMealItemListView = null;
    target.mAddMoreView = null;
    target.mRemarkView = null;
    target.mImgView0 = null;
    target.mImgView1 = null;
    target.mImgView2 = null;
    target.mImgView3 = null;
  }
}
