/*
 * Looks up the search screen's cancel button, search-key field, clear button and medicine list in
 * a view tree and stores them in the activity's fields. unbind clears those fields again. Binding
 * comes first, and unbind may run only once.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jaltatec.com.zktcgms.R;

public class SearchMedicineActivity_ViewBinding implements Unbinder {
  private SearchMedicineActivity target;

  @UiThread
  public SearchMedicineActivity_ViewBinding(SearchMedicineActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchMedicineActivity_ViewBinding(SearchMedicineActivity target, View source) {
    this.target = target;

    target.mCancelView = Utils.findRequiredView(source, R.id.cancel, "field 'mCancelView'");
    // Each lookup throws if the id is missing or the view has another type, and the quoted string
    // names the field in that error.
    target.mSearchKeyView = Utils.findRequiredViewAsType(source, R.id.search_key, "field 'mSearchKeyView'", EditText.class);
    target.mSearchKeyClearView = Utils.findRequiredView(source, R.id.search_key_clear, "field 'mSearchKeyClearView'");
    target.mMedicineListView = Utils.findRequiredViewAsType(source, R.id.medicine_list, "field 'mMedicineListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchMedicineActivity target = this.target;
    // A null target means unbind has already run, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCancelView = null;
    target.mSearchKeyView = null;
    target.mSearchKeyClearView = null;
    target.mMedicineListView = null;
  }
}
