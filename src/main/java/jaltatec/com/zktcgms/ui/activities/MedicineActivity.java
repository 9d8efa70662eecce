/*
 * Edits either a group of medication plans that share one HH:mm time, or one medication record
 * holding a list of medicine items, chosen by the TYPE extra. initData reads the type and an
 * optional JSON payload, which decides between a new and an edited entry. It also starts
 * asynchronous downloads of the common-medicine chips and of the medicine and insulin hierarchies.
 * initWidgets and setWidgetValue then wire the listeners and render the chosen items. Medicines
 * from the chips, the hierarchy wheel and the search screen all pass through addToList, which
 * rejects duplicates and redraws the list. save and delete write to the local database, update the
 * user profile's in-memory collections and trigger an upload; mMedicalPlans, mDeleteMPs and
 * mMediRecord are the state shared by all of these handlers.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.DateTimeUtil;
import jaltatec.com.zktcgms.Utils.StringDisplayUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.MediRecord;
import jaltatec.com.zktcgms.entities.MedicalPlan;
import jaltatec.com.zktcgms.entities.Medicine;
import jaltatec.com.zktcgms.entities.MedicineBase;
import jaltatec.com.zktcgms.entities.MedicineHierarchy;
import jaltatec.com.zktcgms.entities.httpEntities.CommonMedicineTypeContent;
import jaltatec.com.zktcgms.entities.httpEntities.CommonMedicineTypeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineHierarchyExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineListExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineTypeContent;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineTypeEntity;
import jaltatec.com.zktcgms.service.MedicineService;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.widgets.TimePopupWindow;
import jaltatec.com.zktcgms.ui.widgets.UiHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Function: 服药编辑界面
 * 包括服药计划编辑、服药记录（胰岛素）编辑界面、服药记录（药物）编辑界面
 */

public class MedicineActivity extends ZionActivity {
    // intent参数
    public static final String PASSING_DATA = "PASSING_DATA";
    /**
     * Values 1 and 2 are also sent as the type codes in pullCM and pullMH, and 3 in pullCM.
     * TYPE_RECORD_MIX is -1 and is never sent; a mixed or other record requests 3, 2 and 1 instead.
     */
    public static final String TYPE = "TYPE";
    /**
     * Zero selects plan editing. The four record codes share the same data paths and differ only
     * in which lists are downloaded and which add buttons and remark area stay visible.
     */
    public static final int TYPE_MEDICINE_PLAN = 0;
    public static final int TYPE_RECORD_MEDICINE = 1;
    public static final int TYPE_RECORD_INSULIN = 2;
    public static final int TYPE_RECORD_OTHER = 3;
    public static final int TYPE_RECORD_MIX = -1;

    /**
     * Used as the step of the minus and plus buttons and as the dose given to a newly added item
     * that has no dose yet. For example, a searched medicine with a null amount starts at 1.0.
     */
    private static final int STEP = 1;

    /**
     * Always overwritten in initData. A missing TYPE extra falls back to plan mode, not to this
     * initial value.
     */
    private int mType = 1;                               // 信息类型
    /**
     * True when no PASSING_DATA was given. It hides the delete button, changes what cancel
     * compares against, and decides whether save checks for a time clash and removes the old plan
     * time from the profile.
     */
    private boolean mIsNewData = true;                   // 新建 or 编辑
    private MedicineService mMedicineService;            // 下载服药信息
    /**
     * The time shared by every plan in mMedicalPlans. setTime replaces it and copies it into each
     * plan, and addToList stamps it on newly wrapped plans.
     */
    private String mPlanTime;                            // 服药计划：时间行 被修改时使用，可修改为新时间
    /**
     * Snapshot of the time the edited plans were loaded with. It stays the profile map key to
     * remove on save or delete even after mPlanTime changes, and it stays null for a new plan.
     */
    private String mPlanTimePassingIn;                   // 服药计划：时间行 不可修改，若需删除服药计划 则用以拉取MedicalPlan
    private List<MedicalPlan> mMedicalPlans;             // 服药计划：用于页面及操作
    /**
     * Plans removed in the editor, either by a row's delete button or by the zero-dose pruning in
     * isOkToSave. They are saved with their deleted flag on save or delete. The list is created
     * only in plan mode, and record mode never touches it because the row delete handler adds only
     * MedicalPlan items.
     */
    private List<MedicalPlan> mDeleteMPs;                // 服药计划：用于删除未发生变化
    private MediRecord mMediRecord;                      // 服药/胰岛素：用于页面及操作
    /**
     * Null until the matching pullMH response succeeds. showMedicinePicker checks for this and
     * shows a toast instead of opening the wheel.
     */
    private MedicineHierarchy mMedicineHierarchy;               // 服药种类分层列表
    private MedicineHierarchy mInsulinHierarchy;                // 胰岛素种类分层列表

    @BindView(R.id.medicne_dose_list)
    LinearLayout mMDsView;
    @BindView(R.id.medicine_time_area)
    View mMedicineTimeAreaView;
    @BindView(R.id.medicine_time)
    TextView mMedicineTimeView;

    @BindView(R.id.add_medicine)
    View mAddMedicineView;
    @BindView(R.id.add_insulin)
    View mAddInsulinView;
    @BindView(R.id.divider) // 主要用于没有该按钮时调整显示
    View mMedInsulinDividerView;
    @BindView(R.id.usual_medicine)
    GridLayout mUsualMedicinesView;

    @BindView(R.id.remark)
    EditText mRemarkView;
    @BindView(R.id.remark_area)
    View mRemarkAreaView;

    @BindView(R.id.title_cancel)
    View mCancelView;
    @BindView(R.id.title_save)
    View mSaveView;
    @BindView(R.id.title_delete)
    View mDeleteView;

    @BindView(R.id.search_key)
    EditText mSearchKeyView;
    @BindView(R.id.search_key_clear)
    View mSearchKeyClearView;

    /**
     * Request code matched in onActivityResult to pick up the medicine chosen on the search
     * screen.
     */
    public static final int SEARCH_MEDICINE = 1234;       // 搜索药物

    /**
     * The order of these calls matters. Views must be bound before initWidgets touches them, and
     * initData must run first because mType and mIsNewData decide visibility and setWidgetValue
     * renders the lists that initData creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine);

        ButterKnife.bind(this);
        initData();
        initWidgets();
        setWidgetValue();
    }

    private void initData() {
        mMedicineService = new ZionHttpClient().getMedicineService();
        // The default of TYPE_MEDICINE_PLAN means an intent without TYPE opens the plan editor. An
        // unknown code reaches the default branch and returns without creating any data or
        // starting any download.
        mType = getIntent().getIntExtra(TYPE, TYPE_MEDICINE_PLAN);
        switch (mType) {
            case TYPE_MEDICINE_PLAN:
                // 1、进行相应编辑项初始化
                mDeleteMPs = new LinkedList<>();
                String planData = getIntent().getStringExtra(PASSING_DATA);
                if (!TextUtils.isEmpty(planData)) {
                    mIsNewData = false;
                    // 服药计划
                    Gson gson = AppConfigUtil.getGson();
                    // The payload is a JSON array of plans. It must hold at least one plan,
                    // because the first entry supplies the time shared by the group.
                    mMedicalPlans = gson.fromJson(planData, new TypeToken<List<MedicalPlan>>() {
                    }.getType());
                    mPlanTime = mMedicalPlans.get(0).getTaking_time();
                    mPlanTimePassingIn = String.valueOf(mPlanTime);
                } else {
                    mIsNewData = true;
                    // A new plan group starts at the current clock time, formatted as HH:mm.
                    mPlanTime = DateTimeUtil.getHHmmFromTime(System.currentTimeMillis());
                    mMedicalPlans = new LinkedList<>();
                }
                // 2、 使用型号拉取
                pullCM(3);          // 常用药
                pullMH(TYPE_RECORD_INSULIN);          // 胰岛素列表
                pullMH(TYPE_RECORD_MEDICINE);          // 药物列表
                break;
            case TYPE_RECORD_INSULIN:
            case TYPE_RECORD_MEDICINE:
            case TYPE_RECORD_OTHER:
            case TYPE_RECORD_MIX: {
                // 1、进行相应编辑项初始化
                String data = getIntent().getStringExtra(PASSING_DATA);
                if (!TextUtils.isEmpty(data)) {
                    mIsNewData = false;
                    // modified record: get from intent
                    Gson gson = AppConfigUtil.getGson();
                    mMediRecord = gson.fromJson(data, MediRecord.class);
                } else {
                    mIsNewData = true;
                    // new record: generate a new one
                    mMediRecord = new MediRecord(AppConfigUtil.getUSERPROFILE().getUser_id()
                            , UUID.randomUUID().toString()
                            , new Date()
                            , null
                            , new LinkedList<Medicine>());

                    List<Medicine> list = AppConfigUtil.getUSERPROFILE().getMediRecordItemsOfTimeSpec(mMediRecord.getTaking_time());
                    mMediRecord.setItems(list);
                    mMediRecord.setIsDeleted(false);
                    mMediRecord.setIsUpload(false);
                }

                // 2、 使用型号拉取
                if (mType != TYPE_RECORD_MIX && mType != TYPE_RECORD_OTHER) {
                    pullCM(mType);
                    pullMH(mType);
                } else {
                    pullCM(3); // 当同时包括非胰岛素和药物时，拉取常用里的非胰岛素和药物；这样至多添加存在与usual中的数据，不会添加为错误数据！
                    pullMH(TYPE_RECORD_INSULIN);        // 胰岛素列表
                    pullMH(TYPE_RECORD_MEDICINE);        // 药物列表
                }
            }
            break;
            default:
                return;
        }
    }

    /**
     * Sends one request for the common medicines of the given type code. The envelope carries a
     * fresh UUID, 0, the app version and the user's token. The call is queued with Retrofit, whose
     * Android callback runs onResponse on the main thread, so the chip views can be added
     * directly.
     */
    private void pullCM(final int things) {
        CommonMedicineTypeContent commonMedicineTypeContent = new CommonMedicineTypeContent(things);
        final CommonMedicineTypeEntity upEntity = new CommonMedicineTypeEntity(
                UUID.randomUUID().toString()
                , 0
                , AppConfigUtil.getVersion()
                , AppConfigUtil.getUSERPROFILE().getToken()
                , commonMedicineTypeContent);
        AppConfigUtil.log_d("wy", "下拉常用药物 upEntity = " + AppConfigUtil.getGson().toJson(commonMedicineTypeContent));
        Call<MedicineListExchangeEntity> commonMedicineBack = mMedicineService.getCommonMedicineOfType(upEntity);
        commonMedicineBack.enqueue(new Callback<MedicineListExchangeEntity>() {
            @Override
            public void onResponse(Call<MedicineListExchangeEntity> call, Response<MedicineListExchangeEntity> response) {
                // A response counts as usable only when HTTP succeeded and the body's own success
                // flag is true. Anything else is only logged, and no chips appear.
                if (response.isSuccessful() && response.body().getSuccess()) {
                    AppConfigUtil.log_d("wy", "下拉常用药物 成功 = ");
                    List<Medicine> medicineList = response.body().getContent();
                    setCommonMedicineView(medicineList);
                } else {
                    // When HTTP succeeded but the server reported failure, the server's error
                    // description is logged. An HTTP error logs just false.
                    AppConfigUtil.log_d("wy", "下拉常用药物 失败 = " + (response.isSuccessful() ? response.body().getError().getDescription() : false));
                }
            }

            @Override
            public void onFailure(Call<MedicineListExchangeEntity> call, Throwable t) {
                AppConfigUtil.log_d("wy", "下拉常用药物 onfalure = " + t.getMessage());
            }
        });
    }

    /**
     * Requests the category tree for one type code. The code is final so the callback can tell
     * which field the result belongs in.
     */
    private void pullMH(final int things) {
        MedicineTypeContent mh = new MedicineTypeContent(things);
        final MedicineTypeEntity upEntity = new MedicineTypeEntity(
                UUID.randomUUID().toString()
                , 0
                , AppConfigUtil.getVersion()
                , AppConfigUtil.getUSERPROFILE().getToken()
                , mh);
        AppConfigUtil.log_d("wy", "下拉药物分类 upEntity = " + AppConfigUtil.getGson().toJson(mh));
        Call<MedicineHierarchyExchangeEntity> medicineHierarchyBack = mMedicineService.getMedicineHierarchyOfType(upEntity);
        medicineHierarchyBack.enqueue(new Callback<MedicineHierarchyExchangeEntity>() {
            @Override
            public void onResponse(Call<MedicineHierarchyExchangeEntity> call, Response<MedicineHierarchyExchangeEntity> response) {
                if (response.isSuccessful() && response.body().getSuccess()) {
                    AppConfigUtil.log_d("wy", "下拉药物分类 成功 = ");
                    // Only codes 1 and 2 are stored. The content of any other code is dropped
                    // after a successful response.
                    if (things == TYPE_RECORD_MEDICINE)            // 药物
                        mMedicineHierarchy = response.body().getContent();
                    else if (things == TYPE_RECORD_INSULIN)       // 胰岛素
                        mInsulinHierarchy = response.body().getContent();
                } else {
                    AppConfigUtil.log_d("wy", "下拉药物分类 失败 = " + (response.isSuccessful() ? response.body().getError().getDescription() : false));
                }
            }

            @Override
            public void onFailure(Call<MedicineHierarchyExchangeEntity> call, Throwable t) {
                AppConfigUtil.log_d("wy", "下拉药物分类 onfalure = " + t.getMessage());
            }
        });
    }

    /**
     * Appends one clickable chip per medicine to the grid, with the Medicine object kept as the
     * view's tag. Chips for medicines flagged as taken are tinted with the theme blue. Nothing is
     * cleared first, so each successful pullCM adds to the chips already shown.
     */
    private void setCommonMedicineView(List<Medicine> medicineList) {
        for (Medicine medicine : medicineList) {
            TextView textView = new TextView(this);
            textView.setText(medicine.getMedicant_name());
            textView.setBackgroundResource(R.drawable.shape_border_login);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // The margins and padding are raw pixel values. The text size is read from a dimension
            // resource in pixels and applied with COMPLEX_UNIT_PX, so it is not scaled a second
            // time.
            params.setMargins(8, 8, 8, 8);
            textView.setPadding(16, 0, 16, 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_size));
            textView.setTag(medicine);
            if (medicine.getIs_taken())
                textView.setTextColor(ContextCompat.getColor(this, R.color.main_theme_blue));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Medicine medicine = (Medicine) view.getTag();
                    // A chip also resets a zero dose to STEP, not only a null one. A chip tapped
                    // after its item was pruned at zero therefore comes back with 1.0.
                    if (medicine.getTaking_amount() == null || medicine.getTaking_amount() == 0) {
                        medicine.setTaking_amount((double) STEP);
                    }
                    // In record mode the chip's own Medicine instance goes into the item list.
                    // Dose edits in the row then also change the object stored on the chip's tag.
                    if (mType != TYPE_MEDICINE_PLAN)
                        addToList(mMediRecord.getItems(), medicine);
                    else
                        addToList(mMedicalPlans, medicine);
                }
            });
            mUsualMedicinesView.addView(textView, params);
        }
    }

    /**
     * Adds the medicine to the current record or plan group unless indexInMBList already finds it
     * there; a result of -1 means it is absent, and otherwise a toast reports the duplicate. The
     * list argument is used only for that check. The insert goes to the list chosen by mType, and
     * the whole chosen area is then redrawn.
     */
    private <T extends MedicineBase> void addToList(List<T> list, Medicine medicine) {
        if (AppConfigUtil.indexInMBList(list, medicine) == -1) {     // 列表中不包含该药物
            // A dose that is still null (a searched medicine) gets STEP, so the dose field and the
            // save checks always have a number, for plans as well as records.
            if (medicine.getTaking_amount() == null) medicine.setTaking_amount((double) STEP);
            if (mType == TYPE_MEDICINE_PLAN) {
                // In plan mode the medicine is wrapped in a new MedicalPlan stamped with the
                // current mPlanTime, so every plan in the group carries the same time.
                MedicalPlan medicalPlan = new MedicalPlan(medicine, mPlanTime);
                mMedicalPlans.add(medicalPlan);
                setChosenMedicineArea(mMedicalPlans);
            } else {
                AppConfigUtil.log_d("wy", "添加药物！" + AppConfigUtil.getGson().toJson(medicine));
                mMediRecord.getItems().add(medicine);
                setChosenMedicineArea(mMediRecord.getItems());
            }
        } else
            Toast.makeText(MedicineActivity.this, "该药物已经添加", Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the chosen-items area from scratch, with one editable row per item followed by a
     * one-pixel divider. Each row's listeners capture its item and the list that was rendered, so
     * later dose edits and deletes act on exactly that object and list.
     */
    private <T extends MedicineBase> void setChosenMedicineArea(final List<T> list) {
        mMDsView.removeAllViews();
        for (final T m : list) {
            final View view = View.inflate(this, R.layout.item_medicine_dose_edit, null);
            view.setTag(m);
            ImageView iconView = view.findViewById(R.id.icon);
            TextView medicineNameView = view.findViewById(R.id.medicine_name);
            View subView = view.findViewById(R.id.sub);
            final EditText doseView = view.findViewById(R.id.dose);
            View addView = view.findViewById(R.id.add);
            TextView doseMeterView = view.findViewById(R.id.dose_meter);
            View deleteView = view.findViewById(R.id.delete);

            AppConfigUtil.log_d("wy", "剂量））） = " + m.getIcon_url());
            // A non-empty icon URL is loaded from the network. Otherwise the image from
            // getTypeImgId is loaded instead.
            if (!TextUtils.isEmpty(m.getIcon_url()))
                Picasso.with(this).load(m.getIcon_url()).fit().into(iconView);
            else
                Picasso.with(this).load(m.getTypeImgId()).fit().into(iconView);
            // Appends the specification in parentheses only when it is present. For example, name
            // X with specification 10mg shows "X(10mg)", and without a specification only "X" is
            // shown.
            medicineNameView.setText(m.getMedicant_name() + (TextUtils.isEmpty(m.getSpecifications()) ? "" : "(" + m.getSpecifications() + ")"));
            doseView.setText(StringDisplayUtil.precise(2, m.getTaking_amount()));

            subView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Subtracts STEP and clamps the result at zero. For example, "0.5" becomes
                    // -0.5 and is shown as "0.0". setText fires the dose watcher, which writes the
                    // new value back to the item, and moving the selection to the end keeps the
                    // cursor after the last digit.
                    if (!TextUtils.isEmpty(doseView.getText())) {
                        Double amount = Double.parseDouble(doseView.getText().toString()) - STEP;
                        if (amount <= 0) amount = 0.0;
                        doseView.setText(String.valueOf(amount));
                        doseView.setSelection(String.valueOf(amount).length());
                    }
                }
            });
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(doseView.getText())) {
                        // Adds STEP with no upper bound. For example, "1.5" becomes "2.5" and "2"
                        // becomes "3.0", since the text comes from String.valueOf of a Double.
                        Double amount = Double.parseDouble(doseView.getText().toString()) + STEP;
                        doseView.setText(String.valueOf(amount));
                        doseView.setSelection(String.valueOf(amount).length());
                    }
                }
            });

            doseView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Keeps the dose text numeric and writes it back to the item on every change.
                    // An empty field stores 0.0, which save later treats as an item to drop.
                    if (!TextUtils.isEmpty(editable)) {
                        String amount = editable.toString();
                        // 最多保留两位小数
                        if (amount.indexOf(".") != -1) {
                            // Trims to at most two decimals. For "1.234", the dot is at index 1
                            // and the length is 5, and since 5 - 1 = 4 > 3 the text becomes
                            // "1.23". That setText re-enters this watcher, which stores 1.23, so
                            // this call returns without parsing the longer text.
                            if (amount.length() - amount.indexOf(".") > 3) {
                                amount = amount.substring(0, amount.indexOf(".") + 3);
                                doseView.setText(amount);
                                doseView.setSelection(amount.length());
                                return;
                            }
                        }
                        // A lone dot becomes "0." with the cursor after it. The re-entered watcher
                        // and this call both parse "0." as 0.0.
                        if (amount.equalsIgnoreCase(".")) {
                            amount = "0.";
                            doseView.setText(amount);
                            doseView.setSelection(2);
                        }
                        Double medicineAmount = Double.parseDouble(amount);
                        m.setTaking_amount(medicineAmount);
                    } else {
                        m.setTaking_amount(0.0);
                    }
                }
            });

            doseMeterView.setText(m.getTaking_unit());
            // Removes the row view and the item from the rendered list. A removed plan is also
            // flagged deleted and queued in mDeleteMPs, so save or delete writes the deletion to
            // the database.
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMDsView.removeView(view);
                    list.remove(m);
                    if (m instanceof MedicalPlan) {
                        ((MedicalPlan) m).setIsDeleted(true);
                        mDeleteMPs.add((MedicalPlan) m);
                    }
                }
            });
            mMDsView.addView(view);
            // 分割线
            View line = new View(this);
            line.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.divider_grey)));
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            mMDsView.addView(line, linearLayoutParams);
        }
    }

    /**
     * Connects the shared click listener, shows the delete button only when editing existing data,
     * and sets up the search box. The box toggles its clear button as text appears and opens the
     * search screen on the keyboard's search action.
     */
    private void initWidgets() {
        mRemarkView.clearFocus();       // 否则在软键盘收放时 会获取焦点
        mSearchKeyView.clearFocus();    // 否则在软键盘收放时 会获取焦点

        mCancelView.setOnClickListener(mOnClickListener);
        mSaveView.setOnClickListener(mOnClickListener);
        if (mIsNewData) mDeleteView.setVisibility(View.GONE);
        else {
            mDeleteView.setVisibility(View.VISIBLE);
            mDeleteView.setOnClickListener(mOnClickListener);
        }

        mMedicineTimeAreaView.setOnClickListener(mOnClickListener);

        mAddMedicineView.setOnClickListener(mOnClickListener);
        mAddInsulinView.setOnClickListener(mOnClickListener);

        mSearchKeyClearView.setOnClickListener(mOnClickListener);
        mSearchKeyView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable))
                    mSearchKeyClearView.setVisibility(View.INVISIBLE);
                else
                    mSearchKeyClearView.setVisibility(View.VISIBLE);
            }
        });
        mSearchKeyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(mSearchKeyView.getText().toString());
                }
                // Returning true consumes every editor action, not only the search action.
                return true;
            }
        });

        // A medicine record hides the insulin button and an insulin record hides the medicine
        // button, each together with the divider between them. Plan, other and mixed modes keep
        // both add buttons and hide the remark area instead.
        if (mType == TYPE_RECORD_MEDICINE) {
            mAddInsulinView.setVisibility(View.GONE);
            mMedInsulinDividerView.setVisibility(View.GONE);
        } else if (mType == TYPE_RECORD_INSULIN) {
            mAddMedicineView.setVisibility(View.GONE);
            mMedInsulinDividerView.setVisibility(View.GONE);
        } else {
            mRemarkAreaView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the starting time and item rows. Records use their own display time and remark, and
     * plans use mPlanTime.
     */
    private void setWidgetValue() {
        switch (mType) {
            case TYPE_RECORD_INSULIN:
            case TYPE_RECORD_MEDICINE:
            case TYPE_RECORD_OTHER:
            case TYPE_RECORD_MIX:
                mMedicineTimeView.setText(mMediRecord.getTaking_timeDisplay());
                mRemarkView.setText(mMediRecord.getRemark());           // 不限时间的所有记录都有备注
                setChosenMedicineArea(mMediRecord.getItems());
                break;
            case TYPE_MEDICINE_PLAN:
                mMedicineTimeView.setText(mPlanTime);
                setChosenMedicineArea(mMedicalPlans);
                break;
            default:
                return;
        }
    }

    /**
     * One listener serves all title and action views and dispatches on view id. As a field
     * initializer it already exists when initWidgets hands it out.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.title_cancel:
                    cancel();
                    break;
                case R.id.title_save:
                    save();
                    break;
                case R.id.search_key_clear:
                    clearSearchKey();
                    break;
                case R.id.title_delete:
                    delete();
                    break;
                case R.id.medicine_time_area:
                    setTime();
                    break;
                case R.id.add_medicine:
                    addMedicine();
                    break;
                case R.id.add_insulin:
                    addInsulin();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Routes to the record or plan discard logic. onBackPressed also calls it, so the back key
     * goes through the same confirmation dialogs.
     */
    private void cancel() {
        switch (mType) {
            case TYPE_RECORD_INSULIN:
            case TYPE_RECORD_MEDICINE:
            case TYPE_RECORD_OTHER:
            case TYPE_RECORD_MIX:
                cancelWithMediRecord();
                AppConfigUtil.log_d("wy", "返回时服药或胰岛素记录：" + AppConfigUtil.getGson().toJson(mMediRecord));
                break;
            case TYPE_MEDICINE_PLAN:
                cancelWithMedicalPlan();
                AppConfigUtil.log_d("wy", "返回时服药计划：" + AppConfigUtil.getGson().toJson(mMedicalPlans));
                break;
            default:
                break;
        }
    }

    /**
     * A new record asks for confirmation whenever its list is non-empty, and because new records
     * are pre-filled from the profile, that can happen without any user change. An edited record
     * is compared with its stored copy via equalTo. A difference offers to discard or to save, and
     * if the query returns null, neither branch runs and the screen stays open.
     */
    private void cancelWithMediRecord() {
        if (mIsNewData) {       // 新建记录
            if (mMediRecord.getItems().size() > 0        // 如果改变了信息则询问是否放弃 否则直接退出
                    ) {
                new AlertDialog.Builder(MedicineActivity.this)
                        .setTitle("是否放弃添加该记录？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).setNegativeButton("否", null).show();
            } else {
                finish();
            }
        } else {                                        // 修改记录（包括被删记录）
            MediRecord record = MediRecord.queryById(mMediRecord.getDuid());
            if (record != null) {           // 如果未修改则直接退出
                if (!record.equalTo(mMediRecord)) {
                    new AlertDialog.Builder(MedicineActivity.this)
                            .setTitle("是否放弃此次修改？")
                            .setPositiveButton("是,我放弃", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).setNegativeButton("不，我要保存", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            save();
                        }
                    }).show();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Decides whether the edited plan group differs from the profile's group at the first plan's
     * current time. Both sides are ordered by medicine name in TreeMaps, so the value arrays line
     * up item by item. An empty list, a missing profile entry or a length mismatch all leave
     * haveChanged true and show the dialog.
     */
    private void cancelWithMedicalPlan() {
        if (mIsNewData) {       // 新建计划
            if (mMedicalPlans.size() > 0        // 如果改变了信息则询问是否放弃 否则直接退出
                    ) {
                new AlertDialog.Builder(MedicineActivity.this)
                        .setTitle("是否放弃添加该服药计划？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).setNegativeButton("否", null).show();
            } else {
                finish();
            }
        } else {                                        // 修改计划（包括被删计划）
            TreeMap<String, MedicalPlan> localMap = new TreeMap<>();
            boolean haveChanged = true;
            if (mMedicalPlans.size() != 0) {
                for (MedicalPlan medicalPlan : mMedicalPlans) {
                    localMap.put(medicalPlan.getMedicant_name(), medicalPlan);
                }
                // After setTime has moved the group to a new time, the profile has no entry under
                // that time, since setTime refuses times already in use. The lookup then returns
                // null and the group counts as changed.
                TreeMap<String, MedicalPlan> user_local = AppConfigUtil.getUSERPROFILE().getMedicalPlanMap().get(mMedicalPlans.get(0).getTaking_time());
                if (user_local != null) {
                    MedicalPlan[] localTreeArray = localMap.values().toArray(new MedicalPlan[0]);
                    MedicalPlan[] userTreeArray = user_local.values().toArray(new MedicalPlan[0]);
                    if (localTreeArray.length == userTreeArray.length) {
                        for (int i = 0; i < localTreeArray.length; i++) {
                            MedicalPlan local = localTreeArray[i];
                            MedicalPlan user = userTreeArray[i];
                            // A pair matches when the ids are equal ignoring case and the amounts
                            // are either the same reference (including both null) or both non-null
                            // and numerically equal.
                            if (!(local.getMedicant_id().equalsIgnoreCase(user.getMedicant_id())
                                    && (local.getTaking_amount() == user.getTaking_amount()
                                    || (local.getTaking_amount() != null && user.getTaking_amount() != null && local.getTaking_amount().compareTo(user.getTaking_amount()) == 0)))) {
                                break;
                            }
                            // haveChanged is cleared only when the last pair is reached without a
                            // break. For example, local {A:1.0, B:2.0} against profile {A:1.0,
                            // B:2.0} matches at i = 0 and i = 1, so the screen simply closes.
                            if (i == localTreeArray.length - 1) haveChanged = false;
                        }
                    }
                }
            }
            if (haveChanged) {      // 服药计划历史状态(map)和记录状态(list)不一致
                new AlertDialog.Builder(MedicineActivity.this)
                        .setTitle("是否放弃添加该服药计划？")
                        .setPositiveButton("是，我放弃", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).setNegativeButton("不，我要保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        save();
                    }

                }).show();
            } else {
                finish();
            }
        }
    }

    /**
     * 保存服药记录 or 服药计划
     */
    private void save() {
        // The remark is copied before validation so it is included in the save. Validation may
        // drop zero-dose items in place. Disabling the save button stops a second tap from saving
        // twice before finish takes effect.
        switch (mType) {
            case TYPE_RECORD_INSULIN:
            case TYPE_RECORD_MEDICINE:
            case TYPE_RECORD_OTHER:
            case TYPE_RECORD_MIX:
                mMediRecord.setRemark(mRemarkView.getText().toString());          // 不限时间的所有记录都有备注
                String s = isOkToSave(mMediRecord);
                if (TextUtils.isEmpty(s)) {
                    mSaveView.setEnabled(false);
                    AppConfigUtil.log_d("wy", "完整的服药记录：" + AppConfigUtil.getGson().toJson(mMediRecord));
                    mMediRecord.setIsUpload(false);
                    mMediRecord.setIsDeleted(false);
                    mMediRecord.saveToDb();

                    // The record is first written locally with its upload flag cleared, then
                    // uploadMRs is called.
                    MediRecord.uploadMRs();

                    // 从User中取出不带有该服药记录项（目的是去除原有无操作历史的记录项）
                    // 添加该服药记录项（目的是去除原有有操作历史的记录项【旧版本的，因为取出后影响后面的显示操作】）
                    AppConfigUtil.removeFromIEntityList(AppConfigUtil.getUSERPROFILE().getMediRecords(), mMediRecord);
                    AppConfigUtil.insertIntoEntityList(AppConfigUtil.getUSERPROFILE().getMediRecords(), mMediRecord);
                    finish();
                } else {
                    Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
                }
                break;
            case TYPE_MEDICINE_PLAN:
                // A new plan may not take a time that already has plans (as setTime refuses it).
                if (mIsNewData && AppConfigUtil.getUSERPROFILE().getMedicalPlanMap().containsKey(mPlanTime)) {
                    Toast.makeText(this, "已经存在该时间的服药计划，请选择其他时间！", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Validation removes zero-dose plans from the list and queues them for deletion.
                // It returns an error when every plan is zero or the list is empty, since 0 == 0
                // there, so the list holds at least one plan after it passes.
                String s1 = isOkToSave(mMedicalPlans);         // 删除用药为0的服药计划
                if (TextUtils.isEmpty(s1)) {
                    mSaveView.setEnabled(false);
                    AppConfigUtil.log_d("wy", "完整的服药计划：" + AppConfigUtil.getGson().toJson(mMedicalPlans));
                    // Each remaining plan is saved with its upload flag cleared and collected by
                    // name, and the plans queued for deletion are saved with their deleted flag.
                    // The profile then stores the collected map under the group's current time.
                    TreeMap<String, MedicalPlan> treeMap = new TreeMap<>();
                    for (MedicalPlan medicalPlan : mMedicalPlans) {
                        medicalPlan.setIsUploaded(false);
                        medicalPlan.saveToDb();
                        treeMap.put(medicalPlan.getMedicant_name(), medicalPlan);
                    }
                    for (MedicalPlan deleteMP : mDeleteMPs) {
                        deleteMP.saveToDb();
                    }

                    // 需要去掉原先的服药计划
                    if (!mIsNewData)        // 当更改记录的时间时 原先的记录依然在UserProfile中，需要去除！
                        AppConfigUtil.getUSERPROFILE().getMedicalPlanMap().remove(mPlanTimePassingIn);

                    AppConfigUtil.getUSERPROFILE().getMedicalPlanMap().put(mMedicalPlans.get(0).getTaking_time(), treeMap);
                    AppConfigUtil.log_d("wy", "创建服药计划 成功0 " + AppConfigUtil.getGson().toJson(AppConfigUtil.getUSERPROFILE().getMedicalPlanMap()));
                    MedicalPlan.uploadMedicalPlans();
                    finish();
                } else {
                    Toast.makeText(this, s1, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both dialog buttons close the screen, and only the positive one deletes. The delete button
     * is visible only for existing data, so a record here is already in the profile and a plan
     * group has its original time in mPlanTimePassingIn.
     */
    private void delete() {
        switch (mType) {
            case TYPE_RECORD_INSULIN:
            case TYPE_RECORD_MEDICINE:
            case TYPE_RECORD_OTHER:
            case TYPE_RECORD_MIX:
                UiHelper.showYesNoChooseDialog(this, "是否删除该服药记录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A record is not removed from the database. It is saved with its deleted
                        // flag set and then uploaded, and only the in-memory profile list drops
                        // it.
                        mSaveView.setEnabled(false);
                        mMediRecord.setIsDeleted(true);
                        mMediRecord.saveToDb();

                        MediRecord.uploadMRs();

                        AppConfigUtil.removeFromIEntityList(AppConfigUtil.getUSERPROFILE().getMediRecords(), mMediRecord);
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });

                break;
            case TYPE_MEDICINE_PLAN:
                UiHelper.showYesNoChooseDialog(this, "是否删除该服药计划", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mSaveView.setEnabled(false);

                        // Every plan still shown is flagged and saved as deleted, and so are the
                        // plans removed earlier in this session. The profile entry is dropped by
                        // the originally loaded time, which is the key it was stored under.
                        for (MedicalPlan medicalPlan : mMedicalPlans) {
                            medicalPlan.setIsDeleted(true);
                            medicalPlan.saveToDb();
                        }
                        // 在未保存时进行一次删除
                        for (MedicalPlan deleteMP : mDeleteMPs) {
                            deleteMP.saveToDb();
                        }
                        AppConfigUtil.log_d("wy", "待删除的Plans = " + AppConfigUtil.getGson().toJson(mDeleteMPs));
                        AppConfigUtil.log_d("wy", "待删除的Plans 时间 = " + mPlanTimePassingIn);
                        AppConfigUtil.getUSERPROFILE().getMedicalPlanMap().remove(mPlanTimePassingIn);

                        MedicalPlan.uploadMedicalPlans();
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    // 服药计划 删除用药为0的服药计划
    private String isOkToSave(List<MedicalPlan> planList) {
        List<MedicalPlan> deletedMedicalPlan = new LinkedList<>();
        for (MedicalPlan medicalPlan : planList) {
            if (medicalPlan.getMedicant_type() == null ||
                    medicalPlan.getTaking_amount() == null ||
                    medicalPlan.getMedicant_name() == null ||
                    medicalPlan.getMedicant_id() == null) {
                return "请添加药物或胰岛素！";
            } else {
                if (medicalPlan.getTaking_amount() == 0)
                    deletedMedicalPlan.add(medicalPlan);
            }
        }

        if (planList.size() == deletedMedicalPlan.size())
            return "请服用至少一种药物";
        // 如果没有全部删除 则进行删除
        for (MedicalPlan medicalPlan : deletedMedicalPlan) {
            planList.remove(medicalPlan);
            medicalPlan.setIsDeleted(true);
            mDeleteMPs.add(medicalPlan);
        }
        return null;
    }

    /**
     * Checks the time, the id and a non-empty item list in that order and returns the first
     * failure message. Zero-dose items are then removed only when at least one non-zero item
     * remains. For example, [A:0, B:1] saves with only B, and [A:0] returns the
     * at-least-one-medicine message.
     */
    private String isOkToSave(MediRecord local) {
        if (local.getTaking_time() == null
                ) {
            return "请输入服药时间";
        }
        if (local.getDuid() == null
                ) {
            return "请补足信息";
        }
        if (local.getItems() == null || local.getItems().size() == 0) {
            return "请添加药物信息";
        }

        List<Medicine> deletedMedi = new LinkedList<>();
        for (Medicine medicine : local.getItems()) {
            if (medicine.getTaking_amount() == 0)
                deletedMedi.add(medicine);
        }
        if (deletedMedi.size() == local.getItems().size())
            return "请服用至少一种药物";
        // 如果没有全部删除 则进行删除
        for (Medicine medicine : deletedMedi) {
            local.getItems().remove(medicine);
        }
        return null;
    }

    /**
     * 服药时间
     */
    private void setTime() {
        switch (mType) {
            case TYPE_RECORD_INSULIN:
            case TYPE_RECORD_MEDICINE:
            case TYPE_RECORD_OTHER:
            case TYPE_RECORD_MIX:
                long initPassingTime = mMediRecord.getTaking_time().getTime();
                UiHelper.showDateTimePickerLikeIos(this, mMedicineTimeAreaView,
                        initPassingTime, new UiHelper.DialogCallback() {
                            @Override
                            public void onDialogDone(Object[] objs) {
                                // 1、更新记录模型
                                long returnTime = Long.parseLong(objs[0].toString());
                                mMediRecord.setTaking_time(new Date(returnTime));
                                List<Medicine> userMedicines = AppConfigUtil.getUSERPROFILE()
                                        .getMediRecordItemsOfTimeSpec(mMediRecord.getTaking_time());
                                for (Medicine userMM : userMedicines) {
                                    int theIndex = AppConfigUtil.indexInMBList(mMediRecord.getItems(), userMM);
                                    if (theIndex == -1
                                            ) {  // 当前记录的列表中不包括本项
                                        mMediRecord.getItems().add(userMM);         // 加入列表
                                    }
                                }
                                setChosenMedicineArea(mMediRecord.getItems());
                                mMedicineTimeView.setText(DateTimeUtil.getyyyyMMddHHmm(returnTime));
                            }
                        });
                break;
            case TYPE_MEDICINE_PLAN:
                // The HH:mm plan time is placed on 1970-01-01 only to get the millisecond value
                // that the hours-and-minutes picker expects.
                long passingTime = DateTimeUtil.parseTimeFromyyyyMMddHHmmss("1970-01-01 " + mPlanTime + ":00");
                UiHelper.showDateTimePickerLikeIos(this, mMedicineTimeAreaView, TimePopupWindow.Type.HOURS_MINS,
                        passingTime, new UiHelper.DialogCallback() {
                            @Override
                            public void onDialogDone(Object[] objs) {
                                long returnTime = Long.parseLong(objs[0].toString());
                                // Any time already used by plans in the profile is refused,
                                // including the group's own original time while editing. The plans
                                // keep their time and a toast is shown instead.
                                if (AppConfigUtil.getUSERPROFILE().getMedicalPlanMap().containsKey(
                                        DateTimeUtil.getHHmmFromTime(returnTime)
                                )) {
                                    Toast.makeText(MedicineActivity.this, "已经存在该时间的服药计划，请选择其他时间！", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                mPlanTime = DateTimeUtil.getHHmmFromTime(returnTime);
                                // Every plan in the group is moved to the new time so they stay
                                // together under one key when saved.
                                for (MedicalPlan medicalPlan : mMedicalPlans) {
                                    medicalPlan.setTaking_time(mPlanTime);              // 设置服药时间
                                }
                                mMedicineTimeView.setText(mPlanTime);
                            }
                        });
                break;
            default:
                return;
        }
    }

    private void addMedicine() {
        showMedicinePicker(mAddMedicineView, mMedicineHierarchy);
    }

    private void addInsulin() {
        showMedicinePicker(mAddInsulinView, mInsulinHierarchy);
    }

    /**
     * A null hierarchy means its download has not succeeded yet, so only a toast is shown.
     * Otherwise the wheel's chosen Medicine gets STEP as its dose if it has none and goes into the
     * record items or plan group by mode.
     */
    private void showMedicinePicker(View areaView, MedicineHierarchy medicineHierarchyList) {
        if (medicineHierarchyList == null) {
            Toast.makeText(this, "无法获得药物信息，请检查网络连接并稍后重试", Toast.LENGTH_SHORT).show();
        } else {
            UiHelper.showMediWheel(this, areaView, medicineHierarchyList, new UiHelper.DialogCallback() {
                @Override
                public void onDialogDone(Object[] objs) {
                    Medicine medicine = (Medicine) objs[0];
                    if (medicine.getTaking_amount() == null) medicine.setTaking_amount((double) STEP);
                    switch (mType) {
                        case TYPE_RECORD_MEDICINE:
                        case TYPE_RECORD_INSULIN:
                        case TYPE_RECORD_OTHER:
                        case TYPE_RECORD_MIX:
                            addToList(mMediRecord.getItems(), medicine);
                            break;
                        case TYPE_MEDICINE_PLAN:
                            addToList(mMedicalPlans, medicine);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Clearing the text fires the search box watcher, which hides the clear button again.
     */
    private void clearSearchKey() {
        mSearchKeyView.setText("");
    }

    /**
     * The search key is passed under "KEY", and the result returns to onActivityResult under
     * SEARCH_MEDICINE.
     */
    private void search(String keystring) {
        Intent intent = new Intent(this, SearchMedicineActivity.class);
        intent.putExtra("KEY", keystring);
        startActivityForResult(intent, SEARCH_MEDICINE);
    }

    /**
     * super is not called, so the back key finishes the screen only through one of cancel's paths.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * Only a successful search result is handled. The chosen medicine arrives as JSON under
     * "RESULT_TO_MEDICINEACTIVITY" and is added through addToList, which also applies the
     * duplicate check and the default dose.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == SEARCH_MEDICINE) {
                String medicineJson = data.getStringExtra("RESULT_TO_MEDICINEACTIVITY");
                Medicine medicine = AppConfigUtil.getGson().fromJson(medicineJson, Medicine.class);

                switch (mType) {
                    case TYPE_RECORD_MEDICINE:
                    case TYPE_RECORD_INSULIN:
                    case TYPE_RECORD_OTHER:
                    case TYPE_RECORD_MIX:
                        addToList(mMediRecord.getItems(), medicine);
                        break;
                    case TYPE_MEDICINE_PLAN:
                        addToList(mMedicalPlans, medicine);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
