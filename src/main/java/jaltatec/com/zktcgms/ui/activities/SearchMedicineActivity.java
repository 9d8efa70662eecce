/*
 * Searches medicines by name each time the text changes or the keyboard's search action is
 * pressed. A tapped result goes back to the caller as Gson JSON. Each search cancels the request
 * before it, so only the newest query's reply fills the list. mMedicines and the ArrayAdapter's
 * strings are kept in the same order, which lets a tapped position index straight into mMedicines.
 * Text passed in KEY prefills the box and starts the first search.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import butterknife.BindView;
import butterknife.ButterKnife;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.Medicine;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineListExchangeEntity;
import jaltatec.com.zktcgms.service.MedicineService;
import jaltatec.com.zktcgms.service.ZionHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Medicine search by name; a tapped result goes back to MedicineActivity as JSON. */
public class SearchMedicineActivity extends ZionActivity {
    /**
     * Optional starting search text passed by the caller.
     */
    public static final String KEY = "KEY";
    /**
     * Result extra that holds one Medicine as Gson JSON.
     */
    public static final String RESULT_TO_MEDICINEACTIVITY = "RESULT_TO_MEDICINEACTIVITY";

    @BindView(R.id.cancel)
    View mCancelView;
    @BindView(R.id.search_key)
    EditText mSearchKeyView;
    @BindView(R.id.search_key_clear)
    View mSearchKeyClearView;
    @BindView(R.id.medicine_list)
    ListView mMedicineListView;

    /**
     * Parallel to the adapter rows: index i of both is the same medicine, and only showMedicines
     * changes either one.
     */
    private final List<Medicine> mMedicines = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private MedicineService mService;
    /**
     * The request in flight, or null when there is none; it is kept so that the next search can
     * cancel it.
     */
    private Call<MedicineListExchangeEntity> mCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_medicine);
        // Binding must follow setContentView, because the fields are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
        mService = new ZionHttpClient().getMedicineService();

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        mMedicineListView.setAdapter(mAdapter);
        mMedicineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is valid in mMedicines because the rows were built from it in the same
                // order.
                setResult(RESULT_OK, new Intent().putExtra(RESULT_TO_MEDICINEACTIVITY,
                        AppConfigUtil.getGson().toJson(mMedicines.get(position))));
                finish();
            }
        });
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSearchKeyClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which empties the list through the
                // empty-key path without a request.
                mSearchKeyView.setText("");
            }
        });
        mSearchKeyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action and starts a new request for the
                // current text; other actions are left to the system.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        mSearchKeyView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the layout from shifting.
                mSearchKeyClearView.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                // Each edit searches, so typing three characters sends three requests, and each
                // one cancels the one before it.
                search();
            }
        });
        String key = getIntent().getStringExtra(KEY);
        mSearchKeyView.setText(key != null ? key : "");   // searches through the watcher
        // Places the cursor after any prefilled text.
        mSearchKeyView.setSelection(mSearchKeyView.getText().length());
    }

    private void search() {
        // The old call is cancelled and dropped first, so an empty key leaves no call referenced.
        if (mCall != null) mCall.cancel();
        mCall = null;
        String key = mSearchKeyView.getText().toString().trim();
        // An empty or whitespace-only key clears the results without going to the network.
        if (TextUtils.isEmpty(key)) {
            showMedicines(null);
            return;
        }
        // Each request carries a fresh random UUID together with the app version, the user's token
        // and the trimmed key.
        mCall = mService.queryMedicineFromName(new MedicineExchangeEntity(UUID.randomUUID().toString(), 0,
                AppConfigUtil.getVersion(), AppConfigUtil.getUSERPROFILE().getToken(), key));
        mCall.enqueue(new Callback<MedicineListExchangeEntity>() {
            @Override
            public void onResponse(Call<MedicineListExchangeEntity> call, Response<MedicineListExchangeEntity> response) {
                // The isCanceled check drops a reply that belongs to a superseded query.
                if (call.isCanceled() || isFinishing()) return;
                MedicineListExchangeEntity body = response.body();
                if (body != null && body.getSuccess()) {
                    showMedicines(body.getContent());
                } else {
                    Toast.makeText(SearchMedicineActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MedicineListExchangeEntity> call, Throwable t) {
                // Retrofit reports a cancelled call through onFailure, so cancelled searches stay
                // silent here.
                if (!call.isCanceled() && !isFinishing()) {
                    Toast.makeText(SearchMedicineActivity.this, "网络错误，搜索失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * ArrayAdapter notifies its list on clear and add by default, so no explicit
     * notifyDataSetChanged is needed. A null argument leaves both lists empty.
     */
    private void showMedicines(List<Medicine> medicines) {
        mMedicines.clear();
        mAdapter.clear();
        if (medicines == null) return;
        mMedicines.addAll(medicines);
        for (Medicine m : mMedicines) {
            // The label is the name, plus two spaces and the specification when that is non-empty;
            // for example, name A with spec 10mg gives "A  10mg".
            mAdapter.add(m.getMedicant_name() + (TextUtils.isEmpty(m.getSpecifications()) ? "" : "  " + m.getSpecifications()));
        }
    }
}
