/*
 * Lets the user create or edit one exercise record with a start time, a length in minutes, an
 * intensity and a remark, and shows calories as the per-minute rate times the length. onCreate
 * needs the sport-type list first; when the local store has none, it fetches the list from the
 * server and runs initData, initWidgets and setWidgetsValue from the callback instead. The three
 * intensity buttons map to the sport types at indexes 0, 1 and 2, whose rate and description drive
 * the display. Save, delete and back or cancel all end by finishing the activity; save and delete
 * first write the record and call Sport.uploadSport.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.StringDisplayUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.Sport;
import jaltatec.com.zktcgms.entities.SportType;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.SportInfoDownEntity;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.widgets.TimePopupWindow;
import jaltatec.com.zktcgms.ui.widgets.UiHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SportActivity extends ZionActivity {

  /**
   * Intent extra key whose value is the record as JSON for the app's Gson; a non-empty value puts
   * the screen into edit mode.
   */
  public static final String PASSING_DATA = "PASSING_DATA";
  private boolean mIsPassingData = false; // true-passed data, false-new
  /**
   * Replaced as a whole by initSportType, either from the local store or from the server reply;
   * only indexes 0 to 2 are read.
   */
  private List<SportType> mSportTypes = new LinkedList<>();
  /**
   * The record being edited; it stays null until initData runs, which happens only once sport
   * types are available.
   */
  private Sport mSport;

  private TimePopupWindow mTimePopTime, mTimePopLen;

  @BindView(R.id.title_save)
  View mSaveView;
  @BindView(R.id.title_cancel)
  TextView mCancelView;
  @BindView(R.id.title_delete)
  View mDeleteView;

  @BindView(R.id.sport_calary)
  TextView mSportCalaryView;

  @BindView(R.id.sport_time_area)
  View mSportTimeAreaView;
  @BindView(R.id.sport_time)
  TextView mSportTimeView;

  @BindView(R.id.sport_length_area)
  View mSportLengthAreaView;
  @BindView(R.id.sport_length)
  TextView mSportLengthView;

  @BindView(R.id.sport_intencity_group)
  RadioGroup mSportIntencityGroupView;
  @BindView(R.id.sport_light)
  RadioButton mSportLightView;
  @BindView(R.id.sport_medium)
  RadioButton mSportMediumView;
  @BindView(R.id.sport_heavy)
  RadioButton mSportHeavyView;

  @BindView(R.id.sport_description)
  TextView mSportDescriptionView;

  @BindView(R.id.remark)
  EditText mSportRemarkView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sport);
    ButterKnife.bind(this);

    // On false, setup is left to the network callback, so each of the three steps runs exactly
    // once on either path.
    if (initSportType()) {

      // Order matters: initData creates mSport, which the listeners read. initWidgets registers
      // the intensity listener before setWidgetsValue checks a button, so that check fires the
      // listener and shows the type's description.
      initData();
      initWidgets();
      setWidgetsValue();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Either picker may still be showing, and dismissing it keeps its window from outliving the
    // activity.
    if (mTimePopTime != null) {
      mTimePopTime.dismiss();
    }
    if (mTimePopLen != null) {
      mTimePopLen.dismiss();
    }
  }

  /**
   * Shared by the save, cancel, delete, start-time and length views, and dispatched on the clicked
   * view's id.
   */
  View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Calendar cal;

      switch (view.getId()) {
        case R.id.title_save:
          save();
          break;
        case R.id.title_cancel:
          cancel();
          break;
        case R.id.title_delete:
          delete();
          break;
        case R.id.sport_time_area:
          // The picker opens at the saved start time, or at the current time for a record that has
          // none.
          cal = Calendar.getInstance();
          if (mSport.getStart_time() != null) {
            cal.setTimeInMillis(mSport.getStart_time().getTime());
          }
          mTimePopTime = UiHelper.showDateTimePickerLikeIos(SportActivity.this,
              mSportTimeAreaView, cal.getTimeInMillis(), new UiHelper.DialogCallback() {
                @Override
                public void onDialogDone(Object[] result) {
                // Accepts times up to two hours ahead (2 × 3600 × 1000 = 7,200,000 ms past now); a
                // later time is rejected with a toast and the record keeps its old time.
                if ((long)result[0] > System.currentTimeMillis() + 2 * 3600 * 1000) {
                  Toast.makeText(SportActivity.this, "请不要选择未来的时间！", Toast.LENGTH_SHORT)
                      .show();
                } else {
                  mSport.setStart_time(new Date((long) result[0]));
                  mSportTimeView.setText(mSport.getStart_time_display());
                }
                }
              });
          break;
        case R.id.sport_length_area:
          cal = Calendar.getInstance();
          // Length is stored in minutes and handed to the picker as hours and minutes on today's
          // date; with no length it starts at 30, and 95 minutes, for example, becomes hour 1,
          // minute 35.
          int min = (mSport.getLong_time() == null ? 30 : mSport.getLong_time());
          cal.set(Calendar.HOUR_OF_DAY, min / 60);
          cal.set(Calendar.MINUTE, min % 60);
          mTimePopLen = UiHelper.showSportLengthDialog(SportActivity.this,
                  mSportLengthAreaView, cal.getTimeInMillis(),
                  new UiHelper.DialogCallback() {
                    @Override public void onDialogDone(Object[] result) {
                      // The picker's first result is parsed as a whole number of minutes.
                      mSport.setLong_time(Integer.parseInt(result[0].toString()));
                      mSportLengthView.setText(mSport.getLong_time_display());
                      // Calories are recomputed here, but nothing shows until an intensity is also
                      // chosen.
                      calSportCalary();
                    }
                  });
          break;
      }
    }
  };

  private boolean initSportType() {
    // Locally stored types are used when present; the server is asked only when this list is
    // empty.
    mSportTypes = SportType.getAllSportType();
    AppConfigUtil.log_d("wy", "获得的运动类型：" + AppConfigUtil.getGson().toJson(mSportTypes));
    if (mSportTypes.size() > 0 ) {
      return true;
    }
    HttpExchangeEntityBase req = new HttpExchangeEntityBase(UUID.randomUUID().toString(), 0,
            AppConfigUtil.getVersion(), AppConfigUtil.getUSERPROFILE().getToken());
    // the request carries the user token, so it is not written to the log
    AppConfigUtil.log_d("wy", "获得运动类型：上传 ");
    ZionHttpClient zionHttpClient = new ZionHttpClient();
    Call<SportInfoDownEntity> call = zionHttpClient.getSportService().getSportInfo(req);
    // The request runs asynchronously: this method returns false at once, and the callback does
    // the setup once the types arrive.
    call.enqueue(new Callback<SportInfoDownEntity>() {
      @Override
      public void onResponse(Call<SportInfoDownEntity> call,
                             Response<SportInfoDownEntity> response) {
        // isSuccessful is checked first, so body() is read only for a successful reply.
        if (response.isSuccessful() && response.body().getSuccess()) {
          mSportTypes = response.body().getContent();
          // Each fetched type is saved so that later openings find the types locally and skip the
          // request.
          for (SportType t : mSportTypes) t.saveToDb();
          AppConfigUtil.log_d("wy", "获得运动类型：" + AppConfigUtil.getGson().toJson(mSportTypes));
          initData();
          initWidgets();
          setWidgetsValue();
        } else {
          Toast.makeText(SportActivity.this, "无法获取运动相关信息,请稍后重试", Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onFailure(Call<SportInfoDownEntity> call, Throwable t) {
        AppConfigUtil.log_d("wy", "获得运动类型onfailure：" + t.getMessage());
        // On failure no setup runs, so mSport stays null and cancel simply finishes the activity.
        Toast.makeText(SportActivity.this, "无法获取运动相关信息，请稍后重试", Toast.LENGTH_SHORT).show();
      }
    });
    return false;
  }

  private void initWidgets() {
    // Delete is shown only when editing a passed-in record; for a new record it keeps the
    // visibility set by the layout.
    if (mIsPassingData) {
      mDeleteView.setVisibility(View.VISIBLE);
    }
    mCancelView.setOnClickListener(mOnClickListener);
    mDeleteView.setOnClickListener(mOnClickListener);
    mSaveView.setOnClickListener(mOnClickListener);
    mSportTimeAreaView.setOnClickListener(mOnClickListener);
    mSportLengthAreaView.setOnClickListener(mOnClickListener);
    mSportIntencityGroupView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int resId) {
        mSportDescriptionView.setVisibility(View.VISIBLE);
        switch (resId) {
          case R.id.sport_light:
            // Stores the type's own intensity value; calSportCalary maps values 1, 2 and 3 back to
            // indexes 0, 1 and 2, so the list must hold light, medium and heavy in that order.
            mSport.setSport_intensity(mSportTypes.get(0).getSport_intensity());
            mSportDescriptionView.setText(mSportTypes.get(0).getDescription());
            break;
          case R.id.sport_medium:
            mSport.setSport_intensity(mSportTypes.get(1).getSport_intensity());
            mSportDescriptionView.setText(mSportTypes.get(1).getDescription());
            break;
          case R.id.sport_heavy:
            mSport.setSport_intensity(mSportTypes.get(2).getSport_intensity());
            mSportDescriptionView.setText(mSportTypes.get(2).getDescription());
            break;
        }
        calSportCalary();
      }
    });
  }

  private void calSportCalary() {
    // Until both intensity and length are set, the calorie view keeps its previous text.
    if (mSport.getSport_intensity() != null && mSport.getLong_time() != null) {
      // An intensity other than 1, 2 or 3 leaves the rate at 0, which gives 0 calories.
      double cpm = 0.0;
      switch (mSport.getSport_intensity()) {
        case 1:
          cpm = mSportTypes.get(0).getCalary_per_min();
          break;
        case 2:
          cpm = mSportTypes.get(1).getCalary_per_min();
          break;
        case 3:
          cpm = mSportTypes.get(2).getCalary_per_min();
          break;
      }
      // For example, intensity 2 with a rate of 5.0 per minute and 45 minutes gives 225.0, which
      // StringDisplayUtil.precise formats.
      mSportCalaryView.setText(StringDisplayUtil.precise(cpm * mSport.getLong_time()));
    }
  }

  private void delete() {
    // Nothing changes until the user confirms; the second listener is empty, so declining just
    // closes the dialog.
    UiHelper.showYesNoChooseDialog(this, "确定删除该记录", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        // The deleted flag is set and the record saved before it is removed from the profile's
        // in-memory list and the upload runs.
        mSport.setIsDeleted(true);
        mSport.saveToDb();
        AppConfigUtil.removeFromIEntityList(AppConfigUtil.getUSERPROFILE().
            getSports(), mSport);
        Sport.uploadSport();
        finish();
      }
    }, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
      }
    });
  }

  private void save() {
    // The remark is copied from the field first, so validation and the saved record include the
    // current text.
    mSport.setRemark(mSportRemarkView.getText().toString());
    // checkValidity returns a message when the record is invalid and null when it may be saved;
    // with a message the screen stays open.
    String tip = mSport.checkValidity();
    if (tip != null) {
      Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
      return;
    }
    if (mIsPassingData) {
      // When editing, the old entry is removed and the edited one inserted, so the profile list
      // holds the new version.
      AppConfigUtil.removeFromIEntityList(AppConfigUtil.getUSERPROFILE().getSports(), mSport);
      AppConfigUtil.insertIntoEntityList(AppConfigUtil.getUSERPROFILE().getSports(), mSport);
    } else {
      AppConfigUtil.insertIntoEntityList(AppConfigUtil.getUSERPROFILE().getSports(), mSport);
    }
    // The send flag is reset to false on every save, new or edited, before the record is stored
    // and the upload starts.
    mSport.setIsSend(false);
    mSport.saveToDb();
    Sport.uploadSport();
    AppConfigUtil.log_d("wy", "保存时sport = " + AppConfigUtil.getGson().toJson(mSport));
    finish();
  }

  private void initData() {
    String jsonStr = getIntent().getStringExtra(SportActivity.PASSING_DATA);

    if (!TextUtils.isEmpty(jsonStr)) {
      AppConfigUtil.log_d("wy", "传入的数据：" + jsonStr);
      // In edit mode the record is rebuilt from the JSON extra, and cancel later compares it with
      // the stored copy that has the same duid.
      mSport = AppConfigUtil.getGson().fromJson(jsonStr, Sport.class);
      mIsPassingData = true;
    } else {
      // A new record gets the current user's id, a random UUID and the current date; its length
      // and intensity stay null until the user picks them, which is how cancel tells that it is
      // untouched.
      mSport = new Sport(AppConfigUtil.getUSERPROFILE().getUser_id(), UUID.randomUUID()
              .toString(), null, new Date(), null);
      mIsPassingData = false;
    }
  }

  private void setWidgetsValue() {
    // Shows calories only for a loaded record that already has both values.
    calSportCalary();
    mSportTimeView.setText(mSport.getStart_time_display());
    mSportLengthView.setText(mSport.getLong_time_display());
    mSportRemarkView.setText(mSport.getRemark());
    mSportRemarkView.clearFocus();

    // Checking a button here triggers the listener from initWidgets, which sets the intensity
    // again from the type list and shows its description.
    if (mSport.getSport_intensity() != null) {
      switch (mSport.getSport_intensity()) {
        case 1:
          mSportLightView.setChecked(true);
          break;
        case 2:
          mSportMediumView.setChecked(true);
          break;
        case 3:
          mSportHeavyView.setChecked(true);
          break;
      }
    }
  }

  private void cancel() {
    if (mSport == null) { finish(); return; }   // no sport types, so nothing was set up
    // A record that is not in the store is treated as new; one that is found is compared with the
    // edited copy.
    Sport entity = Sport.getSportById(mSport.getDuid());
    if (entity == null) {
      // A new record with neither a length nor an intensity chosen is left without asking.
      if (mSport.getLong_time() == null && mSport.getSport_intensity() == null) {
        finish();
      } else {
        new AlertDialog.Builder(this).setTitle("是否放弃添加该记录？")
            .setPositiveButton("是", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            }).setNegativeButton("否", null).show();
      }
    }
    else {
      // equalTo decides whether there are edits; choosing to keep them calls save, which leaves
      // the screen open if validation fails.
      if (!entity.equalTo(mSport)) {
        new AlertDialog.Builder(this).setTitle("是否放弃此次修改？")
            .setPositiveButton("是，我放弃", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            }).setNegativeButton("不，我要保存", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            save();
          }
        }).show();
      }
      else finish();
    }
  }

  @Override public void onBackPressed() {
    // Back goes through the same discard checks as the cancel button instead of closing directly.
    cancel();
  }
}
