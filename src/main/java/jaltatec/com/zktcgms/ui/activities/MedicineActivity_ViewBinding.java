/*
 * Finds each view that MedicineActivity uses and stores it in the activity's fields. These are the
 * dose list container, the time area and its text, the add-medicine and add-insulin controls with
 * a divider, the grid of usual medicines, the remark, the title actions and the search field with
 * its clear control. A lookup of an absent id, or of a typed field whose view has another class,
 * throws while binding. unbind nulls the fields once and throws on a second call.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

/** Binding for MedicineActivity; every id is required. */
public class MedicineActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a repeated unbind is detected.
   */
  private MedicineActivity target;

  @UiThread
  public MedicineActivity_ViewBinding(MedicineActivity target) {
    // The decor view spans the whole window; the layout must be set before this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MedicineActivity_ViewBinding(MedicineActivity target, View source) {
    this.target = target;

    // Must be a LinearLayout in the layout, since the field is typed that way.
    target.mMDsView = Utils.findRequiredViewAsType(source, R.id.medicne_dose_list, "field 'mMDsView'", LinearLayout.class);
    target.mMedicineTimeAreaView = Utils.findRequiredView(source, R.id.medicine_time_area, "field 'mMedicineTimeAreaView'");
    target.mMedicineTimeView = Utils.findRequiredViewAsType(source, R.id.medicine_time, "field 'mMedicineTimeView'", TextView.class);
    target.mAddMedicineView = Utils.findRequiredView(source, R.id.add_medicine, "field 'mAddMedicineView'");
    target.mAddInsulinView = Utils.findRequiredView(source, R.id.add_insulin, "field 'mAddInsulinView'");
    // The id is the general name divider; the lookup binds whichever view with that id the search
    // finds first.
    target.mMedInsulinDividerView = Utils.findRequiredView(source, R.id.divider, "field 'mMedInsulinDividerView'");
    // Typed as the framework android.widget.GridLayout, so the layout must use that class.
    target.mUsualMedicinesView = Utils.findRequiredViewAsType(source, R.id.usual_medicine, "field 'mUsualMedicinesView'", GridLayout.class);
    target.mRemarkView = Utils.findRequiredViewAsType(source, R.id.remark, "field 'mRemarkView'", EditText.class);
    target.mRemarkAreaView = Utils.findRequiredView(source, R.id.remark_area, "field 'mRemarkAreaView'");
    target.mCancelView = Utils.findRequiredView(source, R.id.title_cancel, "field 'mCancelView'");
    target.mSaveView = Utils.findRequiredView(source, R.id.title_save, "field 'mSaveView'");
    target.mDeleteView = Utils.findRequiredView(source, R.id.title_delete, "field 'mDeleteView'");
    target.mSearchKeyView = Utils.findRequiredViewAsType(source, R.id.search_key, "field 'mSearchKeyView'", EditText.class);
    target.mSearchKeyClearView = Utils.findRequiredView(source, R.id.search_key_clear, "field 'mSearchKeyClearView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MedicineActivity target = this.target;
    // Checked before the target is nulled, so a second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMDsView = null;
    target.mMedicineTimeAreaView = null;
    target.mMedicineTimeView = null;
    target.mAddMedicineView = null;
    target.mAddInsulinView = null;
    target.mMedInsulinDividerView = null;
    target.mUsualMedicinesView = null;
    target.mRemarkView = null;
    target.mRemarkAreaView = null;
    target.mCancelView = null;
    target.mSaveView = null;
    target.mDeleteView = null;
    target.mSearchKeyView = null;
    target.mSearchKeyClearView = null;
  }
}
