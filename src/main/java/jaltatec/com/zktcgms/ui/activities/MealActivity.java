/*
 * Lets the user create or edit one meal record: a Meal is rebuilt from JSON in the launching
 * intent, or made fresh with a random id, and then meal type, time, food items, remark and up to
 * four photo slots are bound to it. A single shared click listener routes the title buttons, the
 * time area and the add-more view to their actions. Picture and food results come back through
 * onActivityResult and update the per-slot arrays and the Meal. Save merges the slots into the
 * Meal's picture path list, validates it, stores it in the user's list and the database, then
 * calls Meal.uploadMeal. Each path that calls finish first deletes the temporary camera files.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.CameraUtil;
import jaltatec.com.zktcgms.Utils.FileUtil;
import jaltatec.com.zktcgms.Utils.StringDisplayUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.Meal;
import jaltatec.com.zktcgms.entities.MealItem;
import jaltatec.com.zktcgms.ui.widgets.TimePopupWindow;
import jaltatec.com.zktcgms.ui.widgets.UiHelper;

/**
 * 添加饮食
 */

public class MealActivity extends ZionActivity {

    /**
     * Intent extra key for a meal serialized as JSON. When it is present and non-empty, the screen
     * edits that meal and shows the delete button.
     */
    public static final String PASSING_DATA = "PASSING_DATA";

    /**
     * Views injected by ButterKnife.bind in onCreate. They stay null until then, so initWidgets
     * and setWidgetsValue must run after the bind.
     */
    @BindView(R.id.title_cancel) TextView mCancelView;
    @BindView(R.id.title_delete) View mDeleteView;
    @BindView(R.id.title_save) View mSaveView;
    @BindView(R.id.meal_type) RadioGroup mMealTypeGroupView;
    @BindView(R.id.meal_type_breakfast) RadioButton mBreakfastView;
    @BindView(R.id.meal_type_lunch) RadioButton mLunchView;
    @BindView(R.id.meal_type_supper) RadioButton mSupperView;
    @BindView(R.id.meal_type_snack) RadioButton mSnackView;
    @BindView(R.id.meal_time) TextView mMealTimeView;
    @BindView(R.id.meal_time_area) View mMealTimeAreaView;
    @BindView(R.id.meal_item_list) LinearLayout mMealItemListView;
    @BindView(R.id.food_add_more) View mAddMoreView;
    @BindView(R.id.remark) EditText mRemarkView;
    /**
     * Picker popup from the last setMealTime call, kept so onDestroy can dismiss it if it is still
     * showing.
     */
    private TimePopupWindow mTimePopTime;

    /**
     * The record being edited. Widget changes write straight into it, and cancel compares it
     * against the stored copy with the same id.
     */
    private Meal mMeal;
    /**
     * Meal type dictionary entries. An empty list means the layout's own radio buttons stay, and
     * their tags serve as type values.
     */
    private List<DictItem> mMealTypes = new LinkedList<>();
    /**
     * Decides whether delete is shown, whether setWidgetsValue fills the form, and whether save
     * replaces an existing list entry or only inserts.
     */
    private boolean mIsPassingData = false;   //判断是否是从详情进入
    /**
     * Every view registered in initWidgets uses this one listener, so the switch on the view id
     * picks the action.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.title_cancel: cancel(); break;
                case R.id.title_delete: delete(); break;
                case R.id.title_save: save(); break;
                case R.id.meal_time_area: setMealTime();break;
                case R.id.food_add_more: addMoreFood();break;
                default: break;
            }
        }
    };

    /* 饮食图片功能模块 */
    private static final int IMGNUM = 4;
    /**
     * The four picture slots. initImgViews copies them into mImgViews so the rest of the code
     * handles slots by index 0 to 3.
     */
    @BindView(R.id.i0) ImageView mImgView0;
    @BindView(R.id.i1) ImageView mImgView1;
    @BindView(R.id.i2) ImageView mImgView2;
    @BindView(R.id.i3) ImageView mImgView3;
    /**
     * When slot i is true, a click enlarges the picture and a long click offers deletion;
     * otherwise both open the picture chooser.
     */
    private boolean[] mHasImg = new boolean[IMGNUM];  //记录四个obj中是否处理过图片
    /**
     * Set only when a camera or gallery result replaced slot i during this session; dealPic then
     * takes mImgFileDecided[i] instead of the stored path.
     */
    private boolean[] mImgBeenChanged = new boolean[IMGNUM]; //标记图片是否被修改
    private ImageView[] mImgViews = new ImageView[IMGNUM];
    /**
     * Compressed file per slot, either written by FileUtil.saveLowQualtyImageFile or rebuilt from
     * the meal's stored paths.
     */
    private File[] mImgFileDecided = new File[IMGNUM];   //记录四个位置最终采用的图片文件

    /**
     * Per-slot camera output targets created in initImgViews. The chooser dialog receives the
     * chosen slot's Uri, and the files are deleted before every finish.
     */
    private Uri[] mImgUrisTemp = new Uri[IMGNUM];
    private File[] mImgFileTemp = new File[IMGNUM];
    /**
     * Slot the user last tapped, -1 until then. It is saved in the instance state because this
     * activity may be recreated while the camera or gallery is open, and onActivityResult indexes
     * every slot array with it.
     */
    private int mChosenImgIdx = -1;

    // 活动生命周期
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the slot index before the views are built, so a result delivered after
        // recreation still lands in the right slot.
        if (savedInstanceState != null) {
            mChosenImgIdx = savedInstanceState.getInt("mChosenImgIdx");
        }
        setContentView(R.layout.activity_meal);

        ButterKnife.bind(this);

        // Order matters: initData creates mMeal, initWidgets builds the type buttons, and
        // setWidgetsValue then checks a button by its tag.
        initData();
        initWidgets();
        setWidgetsValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppConfigUtil.log_d("wy", "MealActivity.onDestroy()");
        // mTimePopTime stays null if the time picker was never opened.
        if (mTimePopTime != null) mTimePopTime.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppConfigUtil.log_d("wy", "onSaveInstanceState()");
        outState.putInt("mChosenImgIdx", mChosenImgIdx);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppConfigUtil.log_d("wy", "onRestoreInstanceState()");
        // Also read in onCreate from the same bundle, so both reads give the same index.
        mChosenImgIdx = savedInstanceState.getInt("mChosenImgIdx");
    }

    // 数据初始化
    private void initData() {
        // A JSON meal means edit mode; a null or empty extra means a new record.
        String mealStr = getIntent().getStringExtra(PASSING_DATA);
        if (!TextUtils.isEmpty(mealStr)) {

            AppConfigUtil.log_d("wy", "传入的数据：" + mealStr);

            // Gson rebuilds the Meal object from the intent JSON.
            mMeal = AppConfigUtil.getGson().fromJson(mealStr, Meal.class);
            mIsPassingData = true;
        }else {
            // New record: the current user's id and a random UUID as meal id, with the other three
            // constructor arguments left null until the user fills them in.
            mMeal = new Meal(AppConfigUtil.getUSERPROFILE().getUser_id(), UUID.randomUUID().toString(), null, null, null);
            mIsPassingData = false;
        }
    }

    // 初始化控件
    private void initWidgets() {
        // 标题栏按钮
        if (mIsPassingData)
            mDeleteView.setVisibility(View.VISIBLE);
        // Delete is made visible only in edit mode. All three title buttons share
        // mOnClickListener.
        mCancelView.setOnClickListener(mOnClickListener);
        mDeleteView.setOnClickListener(mOnClickListener);
        mSaveView.setOnClickListener(mOnClickListener);

        // 图片
        initImgViews();

        // 饮食类型
        initMealTypeGroup();

        // 时间
        mMealTimeAreaView.setOnClickListener(mOnClickListener);

        // 添加更多
        mAddMoreView.setOnClickListener(mOnClickListener);

        // 备注不要一进来就获得焦点
        mRemarkView.clearFocus();
    }

    /**
     * Links each slot to its view, temp file and click handlers. The view tag carries the slot
     * index, so one handler shape serves all four views.
     */
    private void initImgViews() {
        AppConfigUtil.log_d("wy", "调用initImgViews（）");
        mImgViews[0] = mImgView0;
        mImgViews[1] = mImgView1;
        mImgViews[2] = mImgView2;
        mImgViews[3] = mImgView3;

        for (int i = 0; i < IMGNUM; ++i) {
            // Each slot gets a fixed file name, "meal_img_0" through "meal_img_3". Its Uri form is
            // the target the camera writes to.
            mImgFileTemp[i] = FileUtil.generatePicFile("meal_img_" + i);
            mImgUrisTemp[i] = FileUtil.fromFile(mImgFileTemp[i]);

            mImgViews[i].setTag(i);
            mImgViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag was set as an Integer, so toString then parseInt returns it; for
                    // example tag 2 becomes "2" and then 2.
                    int idx = Integer.parseInt(v.getTag().toString());
                    AppConfigUtil.log_d("wy", "选中图片 + " + idx);
                    // Remembered before any dialog opens, because the camera or gallery result
                    // arrives later in onActivityResult with no slot information.
                    mChosenImgIdx = idx;

                    if (!mHasImg[idx]) {
                        takePicture();
                    }else {
                        showLargeImg();
                    }
                }
            });

            // A long click on a filled slot asks to delete; on an empty slot it opens the chooser,
            // just like a click. Returning true consumes the long press so onClick does not also
            // fire.
            mImgViews[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int idx = Integer.parseInt(v.getTag().toString());
                    mChosenImgIdx = idx;

                    if (mHasImg[idx]) {
                        deleteImg();
                    }else {
                        takePicture();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Builds the meal type radios. Without dictionary data, the layout buttons are kept and each
     * tag is the type value. With data, they are replaced by one button per dictionary entry,
     * tagged with the entry index.
     */
    private void initMealTypeGroup() {
        //数据库里没有数字字典数据时，直接用布局中按钮的tag作为饮食类型
        mMealTypes = DictItem.getItemsFromType("meal_type");
        if (mMealTypes.size() <= 0) {
            mMealTypeGroupView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The layout tag is parsed straight into the type, so the static buttons' tags
                    // must be integer strings.
                    int typeValue = Integer.parseInt(group.findViewById(checkedId).getTag().toString());
                    mMeal.setMeal_type(typeValue);
                }
            });
            return;
        }

        // The layout's static buttons are dropped and replaced by generated buttons in dictionary
        // order.
        mMealTypeGroupView.removeAllViews();
        for (int i = 0; i < mMealTypes.size(); ++i) {
            DictItem item = mMealTypes.get(i);
            RadioButton button = new RadioButton(this);
            button.setText(item.getValue());
            // An empty StateListDrawable hides the radio circle, leaving only the selector
            // background to show the checked state.
            button.setButtonDrawable(new StateListDrawable());
            button.setBackgroundResource(R.drawable.selector_checked_blue_rec_unchecked_grey_rec);
            button.setTag(i);   //这里要放dict的索引
            button.setPadding(4, 11, 4, 11);
            button.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_checked_blue_unchecked_darkgrey));
            button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // getDimension returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling the
            // size a second time.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_size));
            // Each button gets weight 1, so the buttons split the leftover space in the group
            // evenly.
            button.setLayoutParams(new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT, 1f));

            mMealTypeGroupView.addView(button);
        }

        // 用tag标注字典索引，选中时映射为字典的key并保存
        mMealTypeGroupView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button = group.findViewById(checkedId);
                int typeIdx = Integer.parseInt(button.getTag().toString());   //这里拿到的是索引
                // Example: with entry keys "1", "2" and "3", tapping the second button gives index
                // 1 and stores type 2.
                int typeValue = Integer.parseInt(mMealTypes.get(typeIdx).getKey());   //这里是对数字字典的映射

                mMeal.setMeal_type(typeValue);
            }
        });
    }

    /**
     * Opens the shared picture dialog with the chosen slot's temp Uri as the camera output. The
     * result is handled in onActivityResult under UiHelper.REQUEST_CAMERA or REQUEST_GALLERY.
     */
    private void takePicture() {
        AppConfigUtil.log_d("wy", "takePicture");
        String[] tags = new String[] {"拍照", "从相册中选择"};
        UiHelper.showPictureChooseDialog(this, mImgUrisTemp[mChosenImgIdx], null, tags);
    }

    private void showLargeImg() {
        AppConfigUtil.log_d("wy", "showLargeImg");
        // Decodes the slot's decided file, not the temp file, since the decided file is what save
        // keeps.
        UiHelper.showLargeImage(this, CameraUtil.decodeUriAsBitmap(this, FileUtil.fromFile(mImgFileDecided[mChosenImgIdx])));
    }

    private void deleteImg() {
        AppConfigUtil.log_d("wy", "deleteImg");
        UiHelper.showYesNoChooseDialog(this, "删除该图片", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the flag and the placeholder change here; mImgFileDecided keeps the old
                // file. dealPic skips slots whose flag is false, so the picture drops out of the
                // saved list.
                mHasImg[mChosenImgIdx] = false;
                mImgViews[mChosenImgIdx].setImageResource(R.mipmap.pic_add_report_default);
            }
        }, null);
    }

    /**
     * After confirmation, removes the meal from the database and from the user's in-memory list,
     * then calls Meal.uploadMeal. The negative button does nothing and leaves the screen open.
     */
    private void delete() {
        UiHelper.showYesNoChooseDialog(this, "确认删除该记录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMeal.delete();
                AppConfigUtil.removeFromIEntityList(AppConfigUtil.getUSERPROFILE().getMeals(), mMeal);
                Meal.uploadMeal();
                for (File file : mImgFileTemp) {
                    FileUtil.deleteFile(file);
                }
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Pulls the remark and the picture slots into mMeal before isValid runs.
     */
    private void save() {
        mMeal.setRemark(mRemarkView.getText().toString());
        List<String> oldPicFileList = mMeal.getPicFileList();
        dealPic();

        if(!mMeal.isValid()) {
            // A refused save keeps the stored list, which dealPic reads by slot on the next save.
            mMeal.setPicFileList(oldPicFileList);
            Toast.makeText(this, mMeal.getWarnMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // A new meal is only inserted. An edited meal is removed and then inserted again, so the
        // edited object takes the place of the old list entry.
        if (!mIsPassingData) {
            AppConfigUtil.insertIntoEntityList(AppConfigUtil.getUSERPROFILE().getMeals(), mMeal);
        }else {
            AppConfigUtil.removeFromIEntityList(AppConfigUtil.getUSERPROFILE().getMeals(), mMeal);
            AppConfigUtil.insertIntoEntityList(AppConfigUtil.getUSERPROFILE().getMeals(), mMeal);
        }
        // Marked as not sent before the database write and the upload call.
        mMeal.setIsSend(false);
        mMeal.setMeal_items(mMeal.getMeal_items());  //重置list
        mMeal.saveToDb();
        Meal.uploadMeal();
        AppConfigUtil.log_d("wy", "最终饮食数据：" + AppConfigUtil.getGson().toJson(mMeal));
        // The temp camera files are no longer needed, because onActivityResult already copied
        // accepted photos into compressed files.
        for (File file : mImgFileTemp) {
            FileUtil.deleteFile(file);
        }
        finish();
    }

    /**
     * Rebuilds the picture path list from the four slots in order, skipping empty ones. A changed
     * slot uses its new compressed file, and an unchanged filled slot reuses the stored path at
     * the same index. Example: slots 0 and 2 filled, only slot 2 changed, gives [stored path 0,
     * new file for slot 2].
     */
    private void dealPic() {
        List<String> picFileList = new LinkedList<>();
        List<String> oldPicFileList = mMeal.getPicFileList();
        for (int i = 0; i < IMGNUM; ++i) {
            if (mHasImg[i]) {
                if (mImgBeenChanged[i]) {
                    picFileList.add(mImgFileDecided[i].getAbsolutePath());
                } else {
                    // Index i is valid here because setWidgetsValue fills slots 0 to n-1 from the
                    // stored list in the same order.
                    picFileList.add(oldPicFileList.get(i));
                }
            }
        }

        mMeal.setPicFileList(picFileList);
    }

    /**
     * Opens the picker at the meal's current time, or at now when none is set. A picked time more
     * than one hour ahead is refused with a toast and leaves the meal unchanged.
     */
    private void setMealTime() {
        Calendar timeToShow = Calendar.getInstance();
        if (mMeal.getMeal_time() != null) {
            timeToShow.setTime(mMeal.getMeal_time());
        }
        mTimePopTime = UiHelper.showDateTimePickerLikeIos(this, mMealTimeAreaView, timeToShow.getTimeInMillis(), new UiHelper.DialogCallback() {
            @Override
            public void onDialogDone(Object[] result) {
                // 3600 * 1000 ms is one hour of slack. For example, a time 30 minutes ahead is
                // accepted and one 2 hours ahead is refused.
                if ((long)result[0] > System.currentTimeMillis() + 3600 * 1000) {
                    Toast.makeText(MealActivity.this, "请不要选择将来的时间", Toast.LENGTH_SHORT).show();
                    return;
                }
                // result[0] holds epoch milliseconds and is parsed through its string form into
                // the Date.
                mMeal.setMeal_time(new Date(Long.parseLong(result[0].toString())));
                mMealTimeView.setText(mMeal.getMeal_time_display());
            }
        });
    }

    /** 饮食项目相关-------------------------------------------------------------------------------*/
    // 添加更多饮食
    private void addMoreFood() {
        // Passes the current items as JSON ("[]" when none) to ChooseFoodActivity under request
        // code 123. The same extra key carries the edited list back, where getMealItems reads it.
        Intent addMealIntent = new Intent(this, ChooseFoodActivity.class);
        addMealIntent.putExtra("meal_items_passing",
                mMeal.getMeal_items() != null ? AppConfigUtil.getGson().toJson(mMeal.getMeal_items()) : "[]");
        startActivityForResult(addMealIntent, 123);
    }

    /** 显示数据 -------------------------------------------------------------------------------*/
    private void setWidgetsValue() {
        // Only edit mode fills the form; a new record keeps the layout defaults. Stored picture
        // paths go to slots 0 onward in order, marked present but unchanged, so dealPic reuses
        // them unless they are replaced.
        AppConfigUtil.log_d("wy", "图片：" + mMeal.getPicFileList().size());
        if (mIsPassingData) {
            for (int i = 0; i < mMeal.getPicFileList().size(); ++i) {
                AppConfigUtil.log_d("wy", "图片：" + mMeal.getPicFileList().get(i));
                mImgFileDecided[i] = new File(mMeal.getPicFileList().get(i));
                Picasso.with(this).load(FileUtil.fromFile(mImgFileDecided[i]))
                        .error(R.mipmap.add_meal)
                        .fit().into(mImgViews[i]);
                mHasImg[i] = true;
            }
            // false keeps each item row's delete button active.
            setMealItems(mMeal.getMeal_items(), false);
            mMealTimeView.setText(mMeal.getMeal_time_display());
            if (mMealTypes.size() > 0) {
                for (int i = 0; i < mMealTypes.size(); ++i) {
                    // Matches the stored type against each entry's key and checks the button
                    // tagged with that entry's index; with no match, nothing is checked. Checking
                    // fires the group listener, which writes the same type back to mMeal.
                    if (Integer.parseInt(mMealTypes.get(i).getKey()) == mMeal.getMeal_type()) {
                        ((RadioButton) mMealTypeGroupView.findViewWithTag(i)).setChecked(true);
                        break;
                    }
                }
            }else {
                //未经过字典转换的数字，为了在验证的时候能够选择一个符合条件的tag，这里似乎得保证tage的顺序是从0开始的
                ((RadioButton) mMealTypeGroupView.findViewWithTag(""+mMeal.getMeal_type())).setChecked(true);
            }
            mRemarkView.setText(mMeal.getRemark());
        }
    }

    /** 活动结果--------------------------------------------------------------------------------*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 123 is the food chooser request started in addMoreFood. REQUEST_CAMERA and
                // REQUEST_GALLERY are the camera and album returns. Any result other than RESULT_OK leaves the meal
                // untouched.
                case 123:   //返回饮食项目选择
                    // Replaces the item list wholesale with what the chooser returned, then
                    // redraws the rows.
                    mMeal.setMeal_items(getMealItems(data));
                    setMealItems(mMeal.getMeal_items(), false);
                    break;
                case UiHelper.REQUEST_CAMERA:   //照相返回
                    AppConfigUtil.log_d("_wy", "照相返回：");
                    // Shows the raw camera file at once. It is replaced below by the compressed
                    // copy once that file is written.
                    Picasso.with(this).load(mImgUrisTemp[mChosenImgIdx])
                            .error(R.mipmap.add_meal)
                            .fit().into(mImgViews[mChosenImgIdx]);
                    mHasImg[mChosenImgIdx] = true;
                    mImgBeenChanged[mChosenImgIdx] = true;

                    // The full photo is decoded so it can be rewritten as a smaller file; recycle
                    // frees the bitmap right after.
                    Bitmap img = null;
                    try {
                        img = MediaStore.Images.Media.getBitmap(getContentResolver(), mImgUrisTemp[mChosenImgIdx]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // An unreadable photo leaves the slot empty, as it was before the camera opened.
                    if (img == null) {
                        // Cancels the pending Picasso load into this view so it cannot overwrite
                        // the placeholder.
                        Picasso.with(this).cancelRequest(mImgViews[mChosenImgIdx]);
                        mHasImg[mChosenImgIdx] = false;
                        mImgViews[mChosenImgIdx].setImageResource(R.mipmap.pic_add_report_default);
                        break;
                    }
                    // The compressed file becomes the slot's decided file. The temp file stays in
                    // place for the next photo in this slot and is deleted on finish.
                    File file = FileUtil.saveLowQualtyImageFile(img);
                    img.recycle();
                    mImgFileDecided[mChosenImgIdx] = file;

                    Picasso.with(this).load(FileUtil.fromFile(mImgFileDecided[mChosenImgIdx]))
                            .error(R.mipmap.add_meal)
                            .fit().into(mImgViews[mChosenImgIdx]);

                    break;
                case UiHelper.REQUEST_GALLERY:   //相册返回
                    // data.getData() is read here, so a gallery result must carry a Uri.
                    AppConfigUtil.log_d("_wy", "相册返回：" + new File(data.getData().getPath()).length());

                    // 先拿到原始图片
                    Bitmap bitmap = null;
                    // From KITKAT on, document Uris are opened through a file descriptor; other
                    // Uris go through MediaStore.getBitmap. The try-with-resources closes the
                    // descriptor after decoding.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, data.getData())) {
                        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(data.getData(), "r")) {
                            bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // A picture that cannot be read or decoded leaves the slot as it was.
                    if (bitmap == null) break;

                    // As on the camera path, only the compressed copy's path is kept for the slot.
                    File image = FileUtil.saveLowQualtyImageFile(bitmap);
                    bitmap.recycle();
                    AppConfigUtil.log_d("wy", "相册返回时 mChosenImgIdx = " + mChosenImgIdx);
                    AppConfigUtil.log_d("_wy", "相册返回，处理完地址：" + image.getPath());
                    mHasImg[mChosenImgIdx] = true;
                    mImgBeenChanged[mChosenImgIdx] = true;
                    mImgFileDecided[mChosenImgIdx] = image;

                    Picasso.with(this).load(FileUtil.fromFile(mImgFileDecided[mChosenImgIdx]))
                            .error(R.mipmap.add_meal)
                            .fit().into(mImgViews[mChosenImgIdx]);
                    break;
            }
        }
    }

    /**
     * An empty string or "[]" returns a new empty list without parsing. Otherwise Gson builds a
     * List<MealItem> through a TypeToken, because the plain List class would lose the element
     * type.
     */
    private List<MealItem> getMealItems(Intent data) {
        String retString = data.getStringExtra("meal_items_passing");
        AppConfigUtil.log_d("wy", "返回的信息！" + retString);
        if (TextUtils.isEmpty(retString) || retString.equalsIgnoreCase("[]"))  return new LinkedList<>();

        return AppConfigUtil.getGson().fromJson(retString, new TypeToken<List<MealItem>>(){}.getType());
    }

    /** 饮食项目小区域-----------------------------------------------------------------------------*/
    private void setMealItems(final List<MealItem> items, final boolean isDone) {
        // Rebuilds every row from scratch. Each row's tag is its position, and the delete handler
        // uses it to remove the item and redraw, so tags always match the fresh list. With isDone
        // true, the delete icon is hidden and gets no handler.
        mMealItemListView.removeAllViews();
        for (int i = 0; i < items.size(); ++i) {
            final MealItem mealItem = items.get(i);
            final View view = getLayoutInflater().inflate(R.layout.item_meal_item, null);
            view.setTag(i);
            final View deleteView = view.findViewById(R.id.meal_item_delete);
            TextView mealItemDescription = view.findViewById(R.id.meal_item_food_description);
            TextView mealItemEnergy = view.findViewById(R.id.meal_item_energy);
            mealItemDescription.setText(mealItem.getFood_name()
                    + "/" + StringDisplayUtil.precise(mealItem.getFood_weight()) + "克");
            // Weight and energy are formatted by StringDisplayUtil.precise and shown with gram and
            // kilocalorie units.
            mealItemEnergy.setText(StringDisplayUtil.precise(mealItem.getMealItemEnergy()) + "大卡");

            if (isDone) {
                deleteView.setVisibility(View.INVISIBLE);
            }

            if (!isDone) {
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int idx = (int)view.getTag();
                        // idx is a primitive int, so List.remove(int) removes by position rather
                        // than searching for an equal object.
                        items.remove(idx);
                        mMeal.setMeal_items(items);
                        setMealItems(items, isDone);
                    }
                });
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row edits that item object in place through the dialog.
                    showModifyItemView(mealItem);
                }
            });

            mMealItemListView.addView(view);
        }
    }

    // 显示修改页面
    private void showModifyItemView(final MealItem mealItem) {
        // Dialog for changing one item's weight. The nutrition table scales per-100-gram values by
        // weight/100 as the user types, and saving changes the item and redraws only when the
        // weight differs.
        View contentView = View.inflate(this, R.layout.dialog_add_meal_item, null);
        final Dialog dialog = new AlertDialog.Builder(this).setView(contentView).setCancelable(true).create();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.background_white)));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.PopupAnimation);
        // Full width along the bottom edge, set before show() so it applies when the window is
        // laid out.
        window.getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // The views below are looked up after show(), once the dialog content is in place.
        dialog.show();

        //取消
        View cancelView =dialog.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //添加面板
        TextView foodNameView = dialog.findViewById(R.id.food_name);
        TextView foodEnergyView = dialog.findViewById(R.id.food_per_energy);
        final EditText foodWeightView = dialog.findViewById(R.id.food_weight);
        final TextView addConfirmView = dialog.findViewById(R.id.add);

        // 营养表面板
        final View nutritionTable = dialog.findViewById(R.id.food_nutrition_table);
        final TextView ntTitleView = dialog.findViewById(R.id.nutrition_table_title);
        final TextView ntEnergyView = dialog.findViewById(R.id.nutrition_table_total_energy);
        final TextView ntCarbView = dialog.findViewById(R.id.nutrition_table_carbo_value);
        final TextView ntFiberView = dialog.findViewById(R.id.nutrition_table_fiber_value);
        final TextView ntProteinView = dialog.findViewById(R.id.nutrition_table_protein_value);
        final TextView ntFatView = dialog.findViewById(R.id.nutrition_table_fat_value);

        addConfirmView.setText("保存");
        foodNameView.setText(mealItem.getFood_name());

        // Without a food library id, the per-100-gram energy line becomes a text note and the
        // nutrition table is hidden, though its values are still filled below.
        if (!TextUtils.isEmpty(mealItem.getFood_duid())) {  //食物库不为空才有值
            foodEnergyView.setText(StringDisplayUtil.precise(mealItem.getEnergy()) + "大卡/100克");
        } else {
            foodEnergyView.setText("尚未收录在食物库");
            nutritionTable.setVisibility(View.GONE);    //没有食物库的话营养成分表消失
        }

        ntTitleView.setText("营养表(100克)");
        ntEnergyView.setText(StringDisplayUtil.precise(mealItem.getEnergy()) + "大卡");
        ntCarbView.setText(StringDisplayUtil.precise(mealItem.getCarb()) + "克");
        ntProteinView.setText(StringDisplayUtil.precise(mealItem.getProtein()) + "克");
        ntFiberView.setText(StringDisplayUtil.precise(mealItem.getFiber()) + "克");
        ntFatView.setText(StringDisplayUtil.precise(mealItem.getFat()) + "克");

        foodWeightView.clearFocus();
        foodWeightView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    // Example: typing 150 for a food with 200 kcal per 100 g gives ratio 1.5 and
                    // shows 300 kcal. A null nutrient shows a dash instead.
                    double ratio = Double.parseDouble(s.toString()) / 100;
                    ntTitleView.setText("营养表(" + s.toString() + "克)");
                    if (mealItem.getEnergy() != null) {
                        ntEnergyView.setText(StringDisplayUtil.precise(mealItem.getEnergy()*ratio) + "大卡");
                    }else {
                        ntEnergyView.setText("- 大卡");
                    }

                    if (mealItem.getCarb() != null) {
                        ntCarbView.setText(StringDisplayUtil.precise(mealItem.getCarb() * ratio) + "克");
                    }else {
                        ntCarbView.setText("- 克");
                    }

                    if (mealItem.getProtein() != null) {
                        ntProteinView.setText(StringDisplayUtil.precise(mealItem.getProtein() * ratio) + "克");
                    }else {
                        ntProteinView.setText("- 克");
                    }

                    if (mealItem.getFiber() != null) {
                        ntFiberView.setText(StringDisplayUtil.precise(mealItem.getFiber() * ratio) + "克");
                    }else {
                        ntFiberView.setText("- 克");
                    }

                    if (mealItem.getFat() != null) {
                        ntFatView.setText(StringDisplayUtil.precise(mealItem.getFat()*ratio) + "克");
                    }else {
                        ntFatView.setText("- 克");
                    }
                } else {
                    // An emptied field falls back to the per-100-gram values.
                    ntTitleView.setText("营养表(100克)");
                    if (mealItem.getEnergy() != null) {
                        ntEnergyView.setText(StringDisplayUtil.precise(mealItem.getEnergy()) + "大卡");
                    }else {
                        ntEnergyView.setText("- 大卡");
                    }

                    if (mealItem.getCarb() != null) {
                        ntCarbView.setText(StringDisplayUtil.precise(mealItem.getCarb()) + "克");
                    }else {
                        ntCarbView.setText("- 克");
                    }

                    if (mealItem.getProtein() != null) {
                        ntProteinView.setText(StringDisplayUtil.precise(mealItem.getProtein()) + "克");
                    }else {
                        ntProteinView.setText("- 克");
                    }

                    if (mealItem.getFiber() != null) {
                        ntFiberView.setText(StringDisplayUtil.precise(mealItem.getFiber()) + "克");
                    }else {
                        ntFiberView.setText("- 克");
                    }

                    if (mealItem.getFat() != null) {
                        ntFatView.setText(StringDisplayUtil.precise(mealItem.getFat()) + "克");
                    }else {
                        ntFatView.setText("- 克");
                    }
                }
            }
        });
        // Setting the stored weight here triggers the watcher, so the table opens already scaled
        // to the current weight; the cursor moves to the end.
        if (mealItem.getFood_weight() != null)  {
            String weightStr = StringDisplayUtil.precise(mealItem.getFood_weight());
            foodWeightView.setText(weightStr);
            foodWeightView.setSelection(weightStr.length());
        }
        addConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(foodWeightView.getText().toString())) {
                    Double newWeight = Double.valueOf(foodWeightView.getText().toString());
                    // The rows are redrawn only when the value really changed, and the dialog
                    // closes either way. An empty field keeps the dialog open with a toast.
                    if (newWeight.compareTo(mealItem.getFood_weight()) != 0) {
                        mealItem.setFood_weight(Double.parseDouble(foodWeightView.getText().toString()));
                        setMealItems(mMeal.getMeal_items(), false);
                    }
                    dialog.dismiss();
                }else {
                    Toast.makeText(MealActivity.this, "请输入食物重量", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 回退时，对饮食信息进行判断
    private void cancel() {
        // Looks up the stored copy by id; a null result is treated as a new record.
        Meal originMeal = Meal.getMealFromId(mMeal.getMeal_duid());
        // Remark and pictures are compared as save would store them; the stored list is put back
        // for dealPic, which reads it by slot.
        mMeal.setRemark(mRemarkView.getText().toString());
        List<String> oldPicFileList = mMeal.getPicFileList();
        dealPic();
        // Computed while mMeal holds the save-time picture list. The list is then put back, so a
        // save started from the dialog runs dealPic on the stored list again.
        boolean changed = originMeal != null && !originMeal.equalTo(mMeal);
        mMeal.setPicFileList(oldPicFileList);
        AppConfigUtil.log_d("wy", "取消" + AppConfigUtil.getGson().toJson(mMeal));
        // For a new record, any item, type or time counts as input worth confirming; remark and
        // pictures alone do not trigger the prompt.
        if (originMeal == null) {
            // 新记录：内容都为空直接返回，有一项不为空就提示用户是否放弃
            if (mMeal.getMeal_items().size() > 0 || mMeal.getMeal_type() != null || mMeal.getMeal_time() != null) {
                new AlertDialog.Builder(this).setTitle("是否放弃添加该记录？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (File file : mImgFileTemp) {
                                    FileUtil.deleteFile(file);
                                }
                                finish();
                            }
                        }).setNegativeButton("否", null).show();
            }else {
                for (File file : mImgFileTemp) {
                    FileUtil.deleteFile(file);
                }
                finish();
            }
        }else if (changed) {
            // 有已经保存的数据，而此次数据与数据库中的数据不同，提示用户是否放弃修改
            new AlertDialog.Builder(this).setTitle("是否放弃此次修改？")
                    .setPositiveButton("是, 我放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (File file : mImgFileTemp) {
                                FileUtil.deleteFile(file);
                            }
                            finish();
                        }
                    })
                    .setNegativeButton("不，我要保存", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Keeping the changes goes through save, which validates first and may
                            // stay on screen with a warning.
                            save();
                        }
                    }).show();
        }else{
            // 有已经保存的数据，且与数据库中的数据相同，不用提示
            for (File file : mImgFileTemp) {
                FileUtil.deleteFile(file);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same checks as the cancel button instead of finishing at once.
        cancel();
    }

}
