/*
 * Lets the user create or edit one lab examination record, which holds a date, a set of check
 * groups, one value per check item and up to four pictures. onCreate either parses a record passed
 * as JSON in the intent extra or builds a fresh one. It then loads the check-group names, wires
 * the click listeners and fills the views. Pictures come back through onActivityResult into
 * per-slot arrays (whether a slot holds a picture, whether it changed in this session, and its
 * chosen file), indexed by mChosenImgIdx, which survives recreation through the saved-state
 * bundle. save turns those arrays into the record's picture list, validates the record, then
 * stores and uploads it, while cancel and back compare the record against its stored copy before
 * leaving, and each finishing path in save, delete and cancel deletes the per-slot temporary files
 * made in initImgViews.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.CameraUtil;
import jaltatec.com.zktcgms.Utils.DateTimeUtil;
import jaltatec.com.zktcgms.Utils.FileUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.Examine;
import jaltatec.com.zktcgms.entities.ExamineItem;
import jaltatec.com.zktcgms.entities.LabCheckGroup;
import jaltatec.com.zktcgms.entities.LabCheckItem;
import jaltatec.com.zktcgms.ui.widgets.TimePopupWindow;
import jaltatec.com.zktcgms.ui.widgets.UiHelper;

public class ExamineActivity extends ZionActivity {
    /**
     * Intent extra key. When its value is non-empty, it is the JSON of an existing Examine to
     * edit, and it also makes the delete button visible.
     */
    public static final String PASSING_DATA = "PASSING_DATA";
    /**
     * True when editing a record that was passed in. It decides whether delete is shown, whether
     * stored pictures are loaded at start, and whether save replaces or inserts the list entry.
     */
    private boolean mIsPassingData = false;

    /**
     * The record being edited. The value rows write into its ExamineItem objects directly as the
     * user types.
     */
    private Examine mExamine;
    /**
     * Kept only so onDestroy can dismiss a date picker that is still showing. It stays null until
     * setTime runs once.
     */
    private TimePopupWindow mTimePopTime;

    /**
     * ButterKnife assigns all the annotated views during the bind call in onCreate, so they are
     * null before that call.
     */
    @BindView(R.id.title_cancel)
    TextView mCancelView;
    @BindView(R.id.title_delete)
    View mDeleteView;
    @BindView(R.id.title_save)
    View mSaveView;

    @BindView(R.id.examine_type)
    TextView mExamineTypeView;
    @BindView(R.id.i0)
    ImageView mImgView0;
    @BindView(R.id.i1)
    ImageView mImgView1;
    @BindView(R.id.i2)
    ImageView mImgView2;
    @BindView(R.id.i3)
    ImageView mImgView3;
    @BindView(R.id.examine_time)
    TextView mExamineTimeView;
    @BindView(R.id.examine_type_area)
    View mExamineTypeAreaView;
    @BindView(R.id.examine_item_list)
    LinearLayout mExamineItemView;
    @BindView(R.id.examine_time_area)
    View mExamineTimeAreaView;

    /**
     * Display names of the check groups in table order. Position i here matches mGroupChecked[i]
     * and the index stored for that group in labGroupMapIndex.
     */
    private List<String> mCheckGroupNames = new LinkedList<>();
    /**
     * Per-group tick state handed to the multiple-choice dialog. Its length is the group count at
     * the time the array was last built.
     */
    private boolean[] mGroupChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the chosen slot before the layout is built, because an activity recreated while
        // the camera or gallery was open needs it in onActivityResult.
        if (savedInstanceState != null) {
            mChosenImgIdx = savedInstanceState.getInt("mChosenImgIdx");
        }
        setContentView(R.layout.activity_examine);
        ButterKnife.bind(this);

        // Order matters here: initData creates mExamine and the group arrays, initWidgets fills
        // mImgViews, and setWidgetsValue reads both.
        initData();
        initWidgets();
        setWidgetsValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the popup here keeps a date picker from staying up after its activity is
        // gone.
        if (mTimePopTime != null)
            mTimePopTime.dismiss();
    }

    /**
     * Saves only the chosen picture slot, so a camera or gallery result that arrives after
     * recreation goes to the same slot. The other slot arrays start empty again after recreation.
     */
    public void onSaveInstanceState(Bundle b) {
        AppConfigUtil.log_d("wy", "onSaveInstanceState()");
        b.putInt("mChosenImgIdx", mChosenImgIdx);
        super.onSaveInstanceState(b);
    }

    /**
     * Reads the same key that onCreate already restored, so both paths leave the same value.
     */
    public void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
        AppConfigUtil.log_d("wy", "onRestoreInstanceState()");
        mChosenImgIdx = b.getInt("mChosenImgIdx");
    }

    /**
     * Builds mExamine and the group lookup. A new record gets the current user's id, a random
     * UUID, the current date, and empty item and group lists.
     */
    private void initData() {
        String strPassedData = getIntent().getStringExtra(PASSING_DATA);

        if (!TextUtils.isEmpty(strPassedData)) {
            AppConfigUtil.log_d("wy", "传入的数据：" + strPassedData);
            // Gson rebuilds the full record, including its picture paths, groups and items, from
            // the JSON extra.
            mExamine = AppConfigUtil.getGson().fromJson(strPassedData, Examine.class);
            mIsPassingData = true;
        } else {
            mExamine = new Examine(AppConfigUtil.getUSERPROFILE().getUser_id(), UUID.randomUUID().toString(),
                    new Date(), new LinkedList<ExamineItem>(), new LinkedList<String>());
            mIsPassingData = false;
        }
        // Reads every group from the local table, and the order of this list fixes each group's
        // index.
        List<LabCheckGroup> labCheckGroups = LabCheckGroup.getAllLabCheckGroups();
        // Maps each group id to its position, so the record's stored group ids can be turned into
        // ticks. For example, with groups A, B and C, a stored id of C sets mGroupChecked[2].
        Map<String, Integer> labGroupMapIndex = new HashMap<>();
        for (int i = 0; i < labCheckGroups.size(); i++) {
            labGroupMapIndex.put(labCheckGroups.get(i).getGroup_id(), i);
            mCheckGroupNames.add(labCheckGroups.get(i).getGroup_name());
        }
        mGroupChecked = new boolean[labCheckGroups.size()];
        // An empty table is filled from the server first, then the group names are read again.
        if (labCheckGroups.isEmpty()) {
            // After the download, the Runnable appends the names and replaces mGroupChecked with
            // an all-false array sized to the new name list, so the two lengths stay equal.
            LabCheckGroup.downloadAll(new Runnable() {
                @Override
                public void run() {
                    for (LabCheckGroup group : LabCheckGroup.getAllLabCheckGroups()) mCheckGroupNames.add(group.getGroup_name());
                    mGroupChecked = new boolean[mCheckGroupNames.size()];
                }
            });
        }
        // Ticks every group already on the record, so the dialog opens with them preselected.
        for (String groupId : mExamine.getGroups()) {
            mGroupChecked[labGroupMapIndex.get(groupId)] = true;
        }
    }

    /**
     * Shared handler for the three title-bar buttons and the two tappable areas. It dispatches on
     * view id, and any id not listed does nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.title_cancel:
                    cancel();
                    break;
                case R.id.title_delete:
                    delete();
                    break;
                case R.id.title_save:
                    save();
                    break;
                case R.id.examine_type_area:
                    setExamineType();
                    break;
                case R.id.examine_time_area:
                    setTime();
                    break;
            }
        }
    };

    /**
     * ***************************************处理图片******************************************
     */

    private final static int IMGNUM = 4;
    /**
     * Slot of the picture being worked on, or -1 until a slot is tapped. takePicture,
     * showLargeImg, deleteImg and onActivityResult all index by it, so a tap must set it first.
     */
    private int mChosenImgIdx = -1;
    /**
     * Whether each slot currently holds a picture. It decides whether a tap views or adds, and
     * which slots save keeps.
     */
    private boolean[] mHasImg = new boolean[IMGNUM];
    /**
     * Whether a slot got a new picture in this session. dealPic uses it to choose the new file
     * path over the record's stored path.
     */
    private boolean[] mImgBeenChanged = new boolean[IMGNUM];

    private ImageView[] mImgViews = new ImageView[IMGNUM];
    /**
     * The file each slot's picture comes from. It is the stored path loaded at start, or the
     * compressed copy written after a camera or gallery result.
     */
    private File[] mImgFileDecided = new File[IMGNUM];
    /**
     * Camera output target for each slot, made from mImgFileTemp.
     */
    private Uri[] mImgUrisTemp = new Uri[IMGNUM];
    /**
     * Per-slot files created at start and deleted on each finishing path.
     */
    private File[] mImgFileTemp = new File[IMGNUM];

    private void initWidgets() {
        // Only an existing record can be deleted, so for a new record the delete button keeps its
        // layout visibility.
        if (mIsPassingData) {
            mDeleteView.setVisibility(View.VISIBLE);
        }
        mCancelView.setOnClickListener(mOnClickListener);
        mDeleteView.setOnClickListener(mOnClickListener);
        mSaveView.setOnClickListener(mOnClickListener);

        initImgViews();
        mExamineTimeAreaView.setOnClickListener(mOnClickListener);
        mExamineTypeAreaView.setOnClickListener(mOnClickListener);
    }

    /**
     * Puts the four views into an array and gives each its index as a tag, so one pair of
     * listeners serves every slot.
     */
    private void initImgViews() {
        AppConfigUtil.log_d("wy", "调用initImgViews（）");
        mImgViews[0] = mImgView0;
        mImgViews[1] = mImgView1;
        mImgViews[2] = mImgView2;
        mImgViews[3] = mImgView3;
        for (int i = 0; i < IMGNUM; i++) {
            // Each slot gets its own file name, for example report_img_2 for the third slot, so
            // the camera outputs of different slots never share a file.
            mImgFileTemp[i] = FileUtil.generatePicFile("report_img_" + i);
            mImgUrisTemp[i] = FileUtil.fromFile(mImgFileTemp[i]);

            mImgViews[i].setTag(i);
            mImgViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set above is an Integer, and parsing its text gives back the slot
                    // index.
                    int idx = Integer.parseInt(v.getTag().toString());
                    AppConfigUtil.log_d("wy", "选中图片 + " + idx);
                    mChosenImgIdx = idx;

                    // A tap on an empty slot adds a picture, and a tap on a filled slot shows it
                    // large.
                    if (!mHasImg[idx]) {
                        takePicture();
                    } else {
                        showLargeImg();
                    }
                }
            });
            mImgViews[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int idx = Integer.parseInt(v.getTag().toString());
                    mChosenImgIdx = idx;
                    // A long press on a filled slot asks to remove it. On an empty slot it acts
                    // like a tap and offers camera or gallery.
                    if (mHasImg[idx]) {
                        deleteImg();
                    } else {
                        takePicture();
                    }
                    return true;
                }
            });
        }

    }

    /**
     * Offers camera or gallery, and the outcome arrives in onActivityResult as REQUEST_CAMERA or
     * REQUEST_GALLERY for slot mChosenImgIdx.
     */
    private void takePicture() {
        AppConfigUtil.log_d("wy", "takePicture");
        String[] strings = {"拍照", "从相册中选择"};
        // The camera result (REQUEST_CAMERA) is read back from this same slot uri.
        UiHelper.showPictureChooseDialog(this, mImgUrisTemp[mChosenImgIdx], null, strings);
    }

    private void showLargeImg() {
        AppConfigUtil.log_d("wy", "showLargeImg");
        // Decodes the slot's chosen file, which is set for pictures loaded at start or picked in
        // this session.
        Bitmap bmp = CameraUtil.decodeUriAsBitmap(this, FileUtil.fromFile(mImgFileDecided[mChosenImgIdx]));
        UiHelper.showLargeImage(this, bmp);
    }

    /**
     * After the user confirms, clearing mHasImg is enough for save to drop the slot, since dealPic
     * skips slots without a picture. The slot's chosen file and change flag keep their values.
     */
    private void deleteImg() {
        AppConfigUtil.log_d("wy", "deleteImg");
        UiHelper.showYesNoChooseDialog(this, "删除该图片", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mHasImg[mChosenImgIdx] = false;
                mImgViews[mChosenImgIdx].setImageResource(R.mipmap.pic_add_report_default);
            }
        }, null);
    }

    /* 删除该报告 */
    private void delete() {
        // Asks first. On yes, it removes the record from local storage and from the user's
        // in-memory list, uploads, deletes the temp files and closes, and no does nothing.
        UiHelper.showYesNoChooseDialog(this, "确认删除该记录",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mExamine.delete();
                        AppConfigUtil.removeFromIEntityList(AppConfigUtil.getUSERPROFILE().getExamines(), mExamine);
                        Examine.uploadExamines();
                        // 只删除当次保存生成的文件
                        for (File f : mImgFileTemp) {
                            FileUtil.deleteFile(f);
                        }
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
    }

    /* 保存该报告 */
    private void save() {
        /* 图片 */
        List<String> originPicFiles = mExamine.getPicFileList();
        dealPic();

        /* 检查 */
        String ret = mExamine.checkValidity();
        if (ret != null) {
            // A refused save keeps the stored list, which dealPic reads by slot on the next save.
            mExamine.setPicFileList(originPicFiles);
            Toast.makeText(this, ret, Toast.LENGTH_SHORT).show();
            return;
        }

        /* 保存到内存 */
        if (!mIsPassingData) {
            AppConfigUtil.insertIntoEntityList(AppConfigUtil.getUSERPROFILE().getExamines(), mExamine);
        } else {
            AppConfigUtil.removeFromIEntityList(AppConfigUtil.getUSERPROFILE().getExamines(), mExamine);
            AppConfigUtil.insertIntoEntityList(AppConfigUtil.getUSERPROFILE().getExamines(), mExamine);
        }
        // Marks the record as not yet sent before it is written and uploaded.
        mExamine.setIsSend(false);
        mExamine.setItems(mExamine.getItems());
        mExamine.saveToDb();
        /* 保存到服务器 */
        Examine.uploadExamines();

        AppConfigUtil.log_d("wy", "最终检查报告数据：" + AppConfigUtil.getGson().toJson(mExamine));
        // 只删除当次保存生成的文件
        for (File f : mImgFileTemp) {
            FileUtil.deleteFile(f);
        }
        finish();
    }

    /**
     * Rebuilds the picture list in slot order and skips empty slots. With slot 0 newly picked,
     * slot 1 empty and slot 2 unchanged, the list becomes slot 0's new file path followed by the
     * stored path at index 2.
     */
    private void dealPic() {
        List<String> myPicFiles = new LinkedList<>();
        List<String> originPicFiles = mExamine.getPicFileList();
        for (int i = 0; i < IMGNUM; i++) {
            if(mHasImg[i]) {
                if (mImgBeenChanged[i]) {
                    myPicFiles.add(mImgFileDecided[i].getAbsolutePath());
                } else {
                    // An unchanged filled slot was loaded from stored index i in setWidgetsValue,
                    // so its stored path is reused as it is.
                    myPicFiles.add(originPicFiles.get(i));
                }
            }
        }
        mExamine.setPicFileList(myPicFiles);
    }

    /**
     * Opens a year-month-day picker that starts at the record's date, or at the current time when
     * the record has none.
     */
    private void setTime() {
        Calendar calendar = Calendar.getInstance();
        if (mExamine.getDone_date() != null) {
            calendar.setTime(mExamine.getDone_date());
        }
        mTimePopTime = UiHelper.showDateTimePickerLikeIos(this, mExamineTimeAreaView,
                TimePopupWindow.Type.YEAR_MONTH_DAY, calendar.getTimeInMillis(),
                new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] os) {
                        // Compares the day strings from DateTimeUtil for the picked time and for
                        // now. A picked day after today is refused and the record's date is left
                        // as it was.
                        if (DateTimeUtil.getyyyyMMdd(((Long) os[0])).compareTo(DateTimeUtil.getyyyyMMdd(System.currentTimeMillis())) > 0) {
                            Toast.makeText(ExamineActivity.this, "请不要选择将来的时间", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // os[0] holds the picked time in milliseconds, as the Long cast above
                        // shows.
                        mExamine.setDone_date(new Date(Long.parseLong(os[0].toString())));
                        mExamineTimeView.setText(mExamine.getDone_date_display());
                    }
                });
    }

    /**
     * Shows the group names with their current ticks. The callback gets the ticked positions and
     * names, then rebuilds the record's group ids and items from them.
     */
    private void setExamineType() {
        UiHelper.showMultipleCheckDialog(this, "请选择检查项目", mCheckGroupNames, mGroupChecked,
                new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] os) {
                        // os[0] holds the ticked positions and os[1] their names, paired by list
                        // index.
                        List<Integer> switchedgroups = (List<Integer>) os[0];
                        List<String> switchedGroupNames = (List<String>) os[1];
                        List<String> groupIds = new LinkedList<>();
                        // Starts from all false, so groups unticked in the dialog lose their tick.
                        mGroupChecked = new boolean[mGroupChecked.length];
                        Map<String, Integer> itemMapIndex = new HashMap<>();
                        int position = 0;
                        List<ExamineItem> newItems = new LinkedList<>();
                        for (int i = 0; i < switchedgroups.size(); i++) {
                            int idx = switchedgroups.get(i);
                            mGroupChecked[idx] = true;
                            // Groups are looked up by name. A name with no matching group is still
                            // ticked but adds no id and no items.
                            LabCheckGroup labCheckGroup = LabCheckGroup.getExampleGroupFromName(switchedGroupNames.get(i));
                            if (labCheckGroup != null) {
                                groupIds.add(labCheckGroup.getGroup_id());
                                List<LabCheckItem> items = labCheckGroup.getItems();
                                // Items are sorted by rank inside each group, and groups follow
                                // tick order, so positions count across all picked groups. With
                                // two items in the first group and three in the second, the second
                                // group's items get positions 2, 3 and 4.
                                Collections.sort(items, new Comparator<LabCheckItem>() {
                                    @Override
                                    public int compare(LabCheckItem labCheckItem, LabCheckItem t1) {
                                        return labCheckItem.getSort_rank().compareTo(t1.getSort_rank());
                                    }
                                });
                                for (LabCheckItem item : items) {
                                    itemMapIndex.put(item.getItem_id(), position++);
                                    newItems.add(new ExamineItem(item));
                                }
                            }
                        }
                        mExamine.setGroups(groupIds);
                        mExamineTypeView.setText(mExamine.getGroupsDisplay() + " ");
                        /* 组内项目怎么处理 */
                        for (ExamineItem item : mExamine.getItems()) {
                            if (itemMapIndex.containsKey(item.getItem_id())) {
                                // The int cast unboxes the Integer, so this calls remove(int index)
                                // and not remove(Object). With an index of 3, it removes element
                                // 3, and the add below puts the kept item back at 3, leaving the
                                // size unchanged.
                                newItems.remove((int) itemMapIndex.get(item.getItem_id()));
                                newItems.add(itemMapIndex.get(item.getItem_id()), item);
                            }
                        }
                        mExamine.setItems(newItems);
                        // Redraws the rows from the new list, so typing now writes into these item
                        // objects.
                        setExamineItems(mExamine.getItems(), false);
                    }
                });
    }

    /**
     * Fills the views from mExamine. Stored pictures go into slots 0, 1 and so on in list order
     * and count as present but unchanged.
     */
    private void setWidgetsValue() {
        AppConfigUtil.log_d("wy", "图片：" + mExamine.getPicFileList().size());
        if (mIsPassingData) {

            for (int i = 0; i < mExamine.getPicFileList().size(); i++) {
                AppConfigUtil.log_d("wy", "图片：" + mExamine.getPicFileList().get(i));
                mImgFileDecided[i] = new File(mExamine.getPicFileList().get(i));
                // Picasso loads the file in the background and shows the examin_img resource if
                // loading fails.
                Picasso.with(this).load(FileUtil.fromFile(mImgFileDecided[i])).fit()
                        .error(R.mipmap.examin_img).into(mImgViews[i]);
                mHasImg[i] = true;
            }
        }

        setExamineItems(mExamine.getItems(), false);

        mExamineTimeView.setText(mExamine.getDone_date_display());
        mExamineTypeView.setText(mExamine.getGroupsDisplay());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave every slot and the record as they were.
        if (resultCode != Activity.RESULT_OK)
            return;

        // Request code 123 only redraws the item rows from the record.
        if (requestCode == 123) {
            setExamineItems(mExamine.getItems(), false);
            return;
        }

        Bitmap bmpDecodeResult = null;

        if (requestCode == UiHelper.REQUEST_CAMERA) {
            // 拍照返回
            AppConfigUtil.log_d("_wy", "照相返回：");
            // The photo is first shown straight from the slot uri, then replaced further down by
            // the compressed copy once decoding succeeds.
            Picasso.with(this).load(mImgUrisTemp[mChosenImgIdx]).error(R.mipmap.examin_img).fit().into(mImgViews[mChosenImgIdx]);
            mHasImg[mChosenImgIdx] = true;
            mImgBeenChanged[mChosenImgIdx] = true;
            try {
                bmpDecodeResult = MediaStore.Images.Media.getBitmap(getContentResolver(), mImgUrisTemp[mChosenImgIdx]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An unreadable photo leaves the slot empty, as it was before the camera opened.
            if (bmpDecodeResult == null) {
                Picasso.with(this).cancelRequest(mImgViews[mChosenImgIdx]);
                mHasImg[mChosenImgIdx] = false;
                mImgViews[mChosenImgIdx].setImageResource(R.mipmap.pic_add_report_default);
                return;
            }
            // Keeps a compressed copy as the slot's file. The full bitmap is recycled right after,
            // so it must not be used again.
            File file = FileUtil.saveLowQualtyImageFile(bmpDecodeResult);
            bmpDecodeResult.recycle();
            mImgFileDecided[mChosenImgIdx] = file;

            Picasso.with(this).load (FileUtil.fromFile(mImgFileDecided[mChosenImgIdx])).error(R.mipmap.examin_img).fit()
                    .into(mImgViews[mChosenImgIdx]);
        } else if (requestCode == UiHelper.REQUEST_GALLERY) {
            // 相册返回
            AppConfigUtil.log_d("_wy", "相册返回：" + new File(data.getData().getPath()).length());
            // On API 19 and later, document uris are read through a file descriptor, and other
            // uris go through MediaStore.
            if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(this, data.getData())) {
                // try-with-resources closes the descriptor once decoding ends, including when it
                // throws.
                try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(data.getData(), "r")) {
                    FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
                    bmpDecodeResult = BitmapFactory.decodeFileDescriptor(fd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    bmpDecodeResult = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A picture that cannot be read or decoded leaves the slot as it was.
            if (bmpDecodeResult == null) return;

            File file = FileUtil.saveLowQualtyImageFile(bmpDecodeResult);
            bmpDecodeResult.recycle();

            AppConfigUtil.log_d("wy", "相册返回时 mChosenImgIdx = " + mChosenImgIdx);

            AppConfigUtil.log_d("_wy", "相册返回，处理完地址：" + file.getPath());
            // Unlike the camera path, the slot is marked as holding a picture only here, after
            // decoding and saving have both succeeded.
            mHasImg[mChosenImgIdx] = true;
            mImgBeenChanged[mChosenImgIdx] = true;
            mImgFileDecided[mChosenImgIdx] = file;
            Picasso.with(this).load(FileUtil.fromFile(mImgFileDecided[mChosenImgIdx])).error(R.mipmap.examin_img).fit()
                    .into(mImgViews[mChosenImgIdx]);
        }
    }

    /**
     * Rebuilds one row for each item of type 1, which takes numeric input with decimals, or type
     * 2, which takes free text. Items of any other type get no row.
     */
    private void setExamineItems(List<ExamineItem> examineItems, boolean showRef) {
        mExamineItemView.removeAllViews();
        for (int i = 0; i < examineItems.size(); i++) {
            final ExamineItem item = examineItems.get(i);
            final LabCheckItem labCheckItem = LabCheckGroup.getCheckItemFromDuid(item.getItem_id());
            if (labCheckItem.getType() == 1 || labCheckItem.getType() == 2) {
                final View itemView = getLayoutInflater().inflate(R.layout.item_examine_item, null);
                // The row keeps its ExamineItem as its tag, so the watcher below writes each edit
                // into the record's own item.
                itemView.setTag(item);
                TextView title = itemView.findViewById(R.id.title);
                TextView value = itemView.findViewById(R.id.value);
                TextView unit = itemView.findViewById(R.id.unit);

                if (labCheckItem.getType() == 1) {
                    value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else if (labCheckItem.getType() == 2) {
                    value.setInputType(InputType.TYPE_CLASS_TEXT);
                    value.setHint("请输入结果");
                } else {
                    value.setEnabled(false);
                    value.setFocusable(false);
                }
                title.setText(LabCheckGroup.getCheckItemFromDuid(item.getItem_id()).getName_cn());
                // A null value shows as empty text.
                value.setText(item.getValue() != null ? item.getValue() : "");
                unit.setText(item.getUnit());

                // Each edit stores the full current text as the item's value, so mExamine is
                // already current when save or cancel reads it.
                value.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        ((ExamineItem) itemView.getTag()).setValue(editable.toString());
                    }
                });
                mExamineItemView.addView(itemView);
            }
        }
    }

    /* 取消创建 */
    private void cancel() {
        // Looks up the stored copy by id, and null means the record has never been saved.
        Examine origin = Examine.getExamineFromId(mExamine.getDuid());
        AppConfigUtil.log_d("wy", "取消" + AppConfigUtil.getGson().toJson(mExamine));
        if (origin == null) {
            // A new record with groups or items asks before leaving, while an empty one closes at
            // once. Either way, the temp files are deleted before finishing.
            if (mExamine.getItems().size() > 0 || mExamine.getGroups().size() > 0) {
                new AlertDialog.Builder(this).setTitle("是否放弃添加该记录？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 只删除当次保存生成的文件
                                for (File f : mImgFileTemp) {
                                    FileUtil.deleteFile(f);
                                }
                                finish();
                            }
                        }).setNegativeButton("否", null).show();
            } else {
                // 只删除当次保存生成的文件
                for (File f : mImgFileTemp) {
                    FileUtil.deleteFile(f);
                }
                finish();
            }
        } else {
            // An edited record that still equals its stored copy closes quietly. Otherwise the
            // user may discard the changes or save them.
            if (origin.equalTo(mExamine)) {
                // 只删除当次保存生成的文件
                for (File f : mImgFileTemp) {
                    FileUtil.deleteFile(f);
                }
                finish();
            } else {
                new AlertDialog.Builder(this).setTitle("是否放弃此次修改？")
                        .setPositiveButton("是, 我放弃", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 只删除当次保存生成的文件
                                for (File f : mImgFileTemp) {
                                    FileUtil.deleteFile(f);
                                }
                                finish();
                            }
                        })
                        .setNegativeButton("不，我要保存", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Keeping the changes runs the normal save, which may still refuse
                                // and keep the screen open.
                                save();
                            }
                        }).show();
            }

        }
    }

    /**
     * Back runs the same checks and prompts as the cancel button.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }
}
