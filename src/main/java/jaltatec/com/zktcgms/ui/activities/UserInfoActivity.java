/*
 * Shows the signed-in user's profile on one screen and lets the user edit each row, send it to the
 * server, and keep it in the shared profile held by AppConfigUtil. init binds the views, maps row
 * ids to dictionary types and dialog titles, tags each editable row with its value TextView, and
 * fills the widgets from the shared profile. Each edit opens a dialog, writes the new value into
 * the row at once, and sends a UserProfile that holds only the user id and the changed field. Only
 * a successful reply copies the value into the shared profile and saves it to the database, and
 * several edits then fetch the whole profile again through pullUserInfo. WeChat binding and avatar
 * capture return through callbacks: the access-token and user-info handlers, and onActivityResult
 * for camera, gallery and crop results.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.qqtheme.framework.picker.AddressPicker;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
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
import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.Location;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.httpEntities.RequireUserInfoHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RequireUserInfoHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.UpdateUserInfoHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.UpdateUserInfoHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.UserProfileContentHttpExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireUserInfoDown;
import jaltatec.com.zktcgms.presenters.UserInfoPresenter;
import jaltatec.com.zktcgms.presenters.UserInfoPresenterImpl;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.service.callback.onWXResultReceived;
import jaltatec.com.zktcgms.ui.views.UserInfoView;
import jaltatec.com.zktcgms.ui.widgets.UiHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for every row, as the UserInfoView handed to UserInfoPresenterImpl,
 * and as the WeChat result receiver passed to presenter.weixinLogin.
 */
public class UserInfoActivity extends ZionActivity implements View.OnClickListener, UserInfoView, onWXResultReceived {

	@BindView(R.id.bmr)
	TextView mBMRView;
	@BindView(R.id.hab1cin3month)
	TextView mHab1cin3monthView;
	@BindView(R.id.title_left)
	View mTitleLeftView;
	@BindView(R.id.home_title)
	TextView mTitleView;
	@BindView(R.id.icon)
	ImageView mIconView;
	@BindView(R.id.name)
	TextView mNameView;
	@BindView(R.id.diabete_type)
	TextView mDiabeteTypeView;
	@BindView(R.id.diabete_start_time)
	TextView mDiabeteStartTimeView;
	@BindView(R.id.gender)
	TextView mGenderView;
	@BindView(R.id.birthday)
	TextView mBirthdayView;
	@BindView(R.id.height)
	TextView mHeihtView;
	@BindView(R.id.weight)
	TextView mWeightView;
	@BindView(R.id.location)
	TextView mLocationView;
	@BindView(R.id.sport_level)
	TextView mSportLevelView;
	@BindView(R.id.complication)
	TextView mComplicationView;



	@BindView(R.id.name_area)
	View mNameAreaView;
	@BindView(R.id.location_area)
	View mLocationAreaView;
	@BindView(R.id.gender_area)
	View mGenderAreaView;
	@BindView(R.id.birthday_area)
	View mBirthdayAreaView;
	@BindView(R.id.diabete_type_area)
	View mDiabeteTypeAreaView;
	@BindView(R.id.diabete_start_time_area)
	View mDiabeteStartTimeAreaView;
	@BindView(R.id.height_area)
	View mHeihtAreaView;
	@BindView(R.id.weight_area)
	View mWeightAreaView;
	@BindView(R.id.sport_level_area)
	View mSportLevelAreaView;
	@BindView(R.id.complication_area)
	View mComplicationAreaView;
	@BindView(R.id.hab1cin3month_area)
	View mHab1cin3monthAreaView;
	@BindView(R.id.binding_weixin_area)
	View mBindingWXAreaView;
	@BindView(R.id.binding_weixin)
	TextView mBindingWXView;

	@BindView(R.id.diabete_start_time_divider)
	View mDiabeteStartTimeDividerView;

	/**
	 * Token data from the last successful WeChat authorisation. It is set in
	 * onAccessTokenReceived, returned by getWxAccount, and stays null until then.
	 */
	private RequireAccessTokenDown mUserWXAccount;

	/**
	 * Created in init with this activity as its view, and used for the WeChat login and user-info
	 * requests.
	 */
	private UserInfoPresenter presenter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because ButterKnife.bind inside init looks up the
		// annotated views in it.
		setContentView(R.layout.activity_user_info);
		init();
	}

	private void init() {
		presenter = new UserInfoPresenterImpl(this);
		// Fills every @BindView field, so none of those fields may be read before this call.
		ButterKnife.bind(this);
		AppConfigUtil.log_d("_wy","系统包含的用户信息 AppConfigUtil.getUSERPROFILE() = : "+AppConfigUtil.getGson().toJson(AppConfigUtil.getUSERPROFILE()));

		// onClick reads these maps back only for the three dictionary rows: the key picks the
		// DictItem type to query and the title heads the selection dialog. The birthday and
		// diagnosis-date rows get a key but no title.
		mIdToKey.put(R.id.gender_area, "sex");
		mIdToTitle.put(R.id.gender_area, "请选择性别");
		mIdToKey.put(R.id.diabete_type_area, "diabetes_type");
		mIdToTitle.put(R.id.diabete_type_area, "请选择糖尿病类型");
		mIdToKey.put(R.id.sport_level_area, "sport_level");
		mIdToTitle.put(R.id.sport_level_area, "请选择运动强度");
		mIdToKey.put(R.id.birthday_area, UserProfile.birthday_tag);
		mIdToKey.put(R.id.diabete_start_time_area, UserProfile.firstDiagnosedDate_tag);

		// Runs after the maps are filled but before the listeners are set, so the rows show stored
		// values before any click can arrive.
		setWidgetValues();

		// Each tag is the TextView that shows the row's value. The dialog callbacks in onClick
		// write the new value through v.getTag(), so any row handled that way must be tagged here.
		// The location, complication and HbA1c rows are not tagged, because their handlers write
		// to the view fields directly.
		mNameAreaView.setTag(mNameView);
		mGenderAreaView.setTag(mGenderView);
		mBirthdayAreaView.setTag(mBirthdayView);
		mDiabeteTypeAreaView.setTag(mDiabeteTypeView);
		mDiabeteStartTimeAreaView.setTag(mDiabeteStartTimeView);
		mHeihtAreaView.setTag(mHeihtView);
		mWeightAreaView.setTag(mWeightView);
		mSportLevelAreaView.setTag(mSportLevelView);

		mTitleLeftView.setVisibility(View.VISIBLE);
		mTitleLeftView.setOnClickListener(this);
		mIconView.setOnClickListener(this);
		mNameAreaView.setOnClickListener(this);
		mLocationAreaView.setOnClickListener(this);
		mGenderAreaView.setOnClickListener(this);
		mBirthdayAreaView.setOnClickListener(this);
		mDiabeteTypeAreaView.setOnClickListener(this);
		mDiabeteStartTimeAreaView.setOnClickListener(this);
		mHeihtAreaView.setOnClickListener(this);
		mWeightAreaView.setOnClickListener(this);
		mSportLevelAreaView.setOnClickListener(this);
		mComplicationAreaView.setOnClickListener(this);
		mHab1cin3monthAreaView.setOnClickListener(this);
		// When an account is already bound, the row gets no listener and is disabled, so binding
		// can only start while the shared profile reports no WeChat link.
		if (!AppConfigUtil.getUSERPROFILE().isWXBinded()){
			mBindingWXAreaView.setOnClickListener(this);
		}else {
			AppConfigUtil.log_d("_wy", "Constants.USERPROFILE.isWXBinded() : "+!AppConfigUtil.getUSERPROFILE().isWXBinded());
			mBindingWXAreaView.setEnabled(false);
		}
	}

	/**
	 * Reads every displayed value from the shared profile. It runs at init and again after
	 * pullUserInfo replaces that profile.
	 */
	private void setWidgetValues() {
		mTitleView.setText("个人信息");

		// The photo is a local file path. When it is empty the ImageView keeps its current image,
		// and a path Picasso cannot load shows the default icon.
		if (!TextUtils.isEmpty(AppConfigUtil.getUSERPROFILE().getPhoto())){
			Picasso.with(this)
					.load(new File(AppConfigUtil.getUSERPROFILE().getPhoto()))
					.error(R.mipmap.icon_default)
					.fit()
					.into(mIconView);
		}
		mNameView.setText(AppConfigUtil.getUSERPROFILE().getMembername());
		mBirthdayView.setText(AppConfigUtil.getUSERPROFILE().getBirthday());
		mDiabeteStartTimeView.setText(AppConfigUtil.getUSERPROFILE().getFirstDiagnosedDate());
		mHeihtView.setText(AppConfigUtil.getUSERPROFILE().getHeight());

		mWeightView.setText(AppConfigUtil.getUSERPROFILE().getWeight());

		mLocationView.setText(AppConfigUtil.getUSERPROFILE().getLocationDisplay());
		try{
			// Sex, diabetes type and sport level are stored as dictionary keys. The label shown is
			// the value of the first DictItem whose type and key match. One builder is reused, so
			// reset clears the earlier where clause before each new query.
			QueryBuilder<DictItem, String> queryBuilder = AppConfigUtil.getDatabaseHelper(this).getDictItemStringDao().queryBuilder();
			// A null key leaves the row blank instead of running a query.
			if(AppConfigUtil.getUSERPROFILE().getSex() != null)
				mGenderView.setText(queryBuilder.where().eq("type", "sex").and().eq("key", AppConfigUtil.getUSERPROFILE().getSex()).queryForFirst().getValue());
			else mGenderView.setText("");
			if(AppConfigUtil.getUSERPROFILE().getDiabetesType() != null) {
				queryBuilder.reset();
				// The matched item's key decides whether the diagnosis-date row and its divider
				// show: key "1" hides both, and any other key shows them. The same rule is applied
				// when the type is changed in the selection dialog.
				DictItem toBeJudged = queryBuilder.where().eq("type", "diabetes_type").and().eq("key", AppConfigUtil.getUSERPROFILE().getDiabetesType()).queryForFirst();
				//控制确诊时间
				if (toBeJudged.getKey().equalsIgnoreCase("1")){
					mDiabeteStartTimeAreaView.setVisibility(View.GONE);
					mDiabeteStartTimeDividerView.setVisibility(View.GONE);
				}else{
					mDiabeteStartTimeAreaView.setVisibility(View.VISIBLE);
					mDiabeteStartTimeDividerView.setVisibility(View.VISIBLE);
				}
				// The label comes from a second, identical query rather than from toBeJudged.
				mDiabeteTypeView.setText(queryBuilder.where().eq("type", "diabetes_type").and().eq("key", AppConfigUtil.getUSERPROFILE().getDiabetesType()).queryForFirst().getValue());
			}
			else mDiabeteTypeView.setText("");

			if(AppConfigUtil.getUSERPROFILE().getSport_level() != null) {
				queryBuilder.reset();
				AppConfigUtil.log_d("_wy","设置运动强度: "+AppConfigUtil.getUSERPROFILE().getSport_level());
				mSportLevelView.setText(
						queryBuilder.where().eq("type", "sport_level").and().eq("key", AppConfigUtil.getUSERPROFILE().getSport_level()).queryForFirst().getValue());
			}
			else mSportLevelView.setText("");
		}
		catch (SQLException e) {
			// A database error only prints the trace, and any rows not yet reached keep the text
			// they had.
			e.printStackTrace();
		}

		// BMR, HbA1c and complications use the profile's ready-made display strings rather than
		// dictionary lookups.
		mBMRView.setText(AppConfigUtil.getUSERPROFILE().getBMRDisplay());
		mHab1cin3monthView.setText(AppConfigUtil.getUSERPROFILE().getHbA1cDisplay());
		mComplicationView.setText(AppConfigUtil.getUSERPROFILE().getComplicationsDisplay());

		// A bound account shows the WeChat nickname, or the fixed bound label when the profile has
		// none. An unbound account keeps the layout's text.
		if (AppConfigUtil.getUSERPROFILE().isWXBinded()){
			mBindingWXView.setText(AppConfigUtil.getUSERPROFILE().getNickname() == null?
					"已绑定": AppConfigUtil.getUSERPROFILE().getNickname());
		}

	}

	//视图ID ====> 选择对话框标题
	private HashMap<Integer, String> mIdToTitle = new HashMap<>();
	//视图ID ====> 字典类型
	private HashMap<Integer, String> mIdToKey = new HashMap<>();

	/**
	 * Dispatches by view id. Every editing branch follows the same shape. It opens a dialog seeded
	 * from the shared profile, validates the input, and shows the new value. It then sends an
	 * update holding only the user id and that field. The field is copied into the shared profile
	 * and database only after a reply that is HTTP-successful and also marked successful by the
	 * server.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.title_left:
				finish();
				break;
			case R.id.name_area:{
				UiHelper.showInputDialog(this,
						"请输入姓名",
						6,
						AppConfigUtil.getUSERPROFILE().getMembername(),
						new UiHelper.DialogCallback() {
							@Override
							public void onDialogDone(final Object[] values) {
								// values[0] is the entered text. The row is updated before the
								// request so the user sees the change at once.
								final String name=values[0].toString();
								((TextView)v.getTag()).setText(name);
								// A fresh UserProfile that carries only the user id and the new
								// name, so the request changes just that field.
								final UserProfile userProfile = new UserProfile(AppConfigUtil.getUSERPROFILE().getUser_id());
								userProfile.setMembername(name);
								// Each request gets a new random UUID as its id, plus the action
								// code, the app version and the session token from the shared
								// profile.
								final UpdateUserInfoHttpExchangeUpEntity upEntity = new UpdateUserInfoHttpExchangeUpEntity(
										UUID.randomUUID().toString(),
										ZionHttpClient.UPDATE_USER_INFO,
										AppConfigUtil.getVersion(),
										AppConfigUtil.getUSERPROFILE().getToken(),
										userProfile);
								AppConfigUtil.log_d("_wy", "qingqiu xiugai姓名："+AppConfigUtil.getGson().toJson(upEntity));
								new ZionHttpClient().getLoginService()
										.updateUserInfo(
												upEntity)
										.enqueue(new Callback<UpdateUserInfoHttpExchangeDownEntity>() {
											@Override
											public void onResponse(Call<UpdateUserInfoHttpExchangeDownEntity> call, Response<UpdateUserInfoHttpExchangeDownEntity> response) {
												// Only this branch changes the shared profile, and
												// the name is then saved to the local database.
												if (response.isSuccessful()&&response.body().getSuccess()){
													AppConfigUtil.log_d("_wy", "返回姓名：");

													AppConfigUtil.getUSERPROFILE().setMembername(name);
													AppConfigUtil.getUSERPROFILE().saveToDB();
												} else {
													// A name the server did not take gives way to the stored one.
													((TextView)v.getTag()).setText(AppConfigUtil.getUSERPROFILE().getMembername());
												}
											}

											// A network failure also rolls the row back to the
											// stored name. The other rows keep the unsent value
											// shown when their request fails.
											@Override
											public void onFailure(Call<UpdateUserInfoHttpExchangeDownEntity> call, Throwable t) {
												((TextView)v.getTag()).setText(AppConfigUtil.getUSERPROFILE().getMembername());
											}
										});
							}
						}, 28, null,null);
			}break;
			//获得地址
			case R.id.location_area: {
				getLoction();
			}break;
			//获取性别 、糖尿病 、 运动级别
			case R.id.gender_area:
			case R.id.diabete_type_area:
			case R.id.sport_level_area:{
				try {
					// Lists every DictItem of the row's dictionary type in ascending rank order,
					// which is the order shown in the dialog.
					QueryBuilder<DictItem, String> queryBuilder = AppConfigUtil.getDatabaseHelper(this).getDictItemStringDao().queryBuilder();
					queryBuilder.where().eq("type", mIdToKey.get(v.getId()));
					queryBuilder.orderBy("rank", true);
					List<DictItem> items = queryBuilder.query();
					// Key of the current choice, used below to preselect it. It stays null when
					// the profile has no value.
					String toBeDisplayed = null;
					switch (v.getId()) {
						case R.id.gender_area: {
							if (AppConfigUtil.getUSERPROFILE().getSex() != null){
								toBeDisplayed = AppConfigUtil.getUSERPROFILE().getSex();

								// When the stored diabetes type key is "4", the gender list drops
								// the first item whose value equals the literal checked below.
								// This only happens when a sex is already stored, because the
								// check sits inside that branch.
								if(AppConfigUtil.getUSERPROFILE().getDiabetesType()!=null && AppConfigUtil.getUSERPROFILE().getDiabetesType().trim().equalsIgnoreCase("4")){
									for (DictItem dictItem:items
										 ) {
										// The removal inside the for-each is followed straight by
										// break, so the iterator is never advanced after the list
										// changes.
										if (dictItem.getValue().equalsIgnoreCase("男")){
											items.remove(dictItem);
											break;
										}
									}
								}
							}
							break;
						}
						case R.id.diabete_type_area: {
							if (AppConfigUtil.getUSERPROFILE().getDiabetesType() != null) {
								toBeDisplayed = AppConfigUtil.getUSERPROFILE().getDiabetesType();
								// In the same way, a stored sex key of "1" drops the item with the
								// literal value below from the diabetes type list. This also runs
								// only when a diabetes type is already stored.
								if (AppConfigUtil.getUSERPROFILE().getSex() != null) {
									if (AppConfigUtil.getUSERPROFILE().getSex().trim().equalsIgnoreCase("1")) {
										for (DictItem dictItem:items
											 ) {
											if (dictItem.getValue().equalsIgnoreCase("妊娠糖尿病")){
												items.remove(dictItem);
												break;
											}
										}
									}
								}

							}
							AppConfigUtil.log_d("_wy",AppConfigUtil.getUSERPROFILE().getSex()+" 选项 ："+AppConfigUtil.getGson().toJson(items));

							break;
						}
						case R.id.sport_level_area: {
							if (AppConfigUtil.getUSERPROFILE().getSport_level() != null)
								toBeDisplayed = AppConfigUtil.getUSERPROFILE().getSport_level();
							break;
						}
					}
					// Index of the item whose key matches the stored key, ignoring case. With no
					// stored value or no match, the first item is preselected. For example, a
					// stored sport level "2" with items keyed "1", "2", "3" gives index 1.
					int selectedIndex = 0;
					if (toBeDisplayed != null) {
						for (int i = 0; i < items.size(); i++) {
							if (toBeDisplayed.equalsIgnoreCase(items.get(i).getKey())) {
								selectedIndex = i;
								break;
							}
						}
					}
					UiHelper.showSelectListDialog(UserInfoActivity.this,
							mIdToTitle.get(v.getId()),
							items,
							selectedIndex, new UiHelper.DialogCallback() {
								@Override
								public void onDialogDone(Object[] values) {
									// values[0] is the chosen item's key and values[1] its display
									// value. The row shows the value and the request carries the
									// key.
									AppConfigUtil.log_d("_wy","点击 "+values[0]+" "+values[1]);
									((TextView) v.getTag()).setText((String) values[1]);
									final UserProfile userProfile = new UserProfile(AppConfigUtil.getUSERPROFILE().getUser_id());
									userProfile.setUser_id(AppConfigUtil.getUSERPROFILE().getUser_id());
									switch (v.getId()) {
										case R.id.gender_area:
											userProfile.setSex((String) values[0]);
											break;
										case R.id.diabete_type_area:
											// Changing the type applies the same show-or-hide rule
											// as setWidgetValues, before the server replies.
											if (((String) values[0]).equalsIgnoreCase("1")){
												mDiabeteStartTimeAreaView.setVisibility(View.GONE);
												mDiabeteStartTimeDividerView.setVisibility(View.GONE);
											}else{
												mDiabeteStartTimeAreaView.setVisibility(View.VISIBLE);
												mDiabeteStartTimeDividerView.setVisibility(View.VISIBLE);
											}
											userProfile.setDiabetesType((String) values[0]);
											break;
										case R.id.sport_level_area:
											userProfile.setSport_level((String) values[0]);
											break;
									}
									final UpdateUserInfoHttpExchangeUpEntity upEntity = new UpdateUserInfoHttpExchangeUpEntity(
											UUID.randomUUID().toString(),
											ZionHttpClient.UPDATE_USER_INFO,
											AppConfigUtil.getVersion(),
											AppConfigUtil.getUSERPROFILE().getToken(),
											userProfile);
									AppConfigUtil.log_d("_wy", "修改个人信息: "+AppConfigUtil.getGson().toJson(upEntity));
									new ZionHttpClient().getLoginService()
											.updateUserInfo(
													upEntity)
											.enqueue(new Callback<UpdateUserInfoHttpExchangeDownEntity>() {
												@Override
												public void onResponse(Call<UpdateUserInfoHttpExchangeDownEntity> call, Response<UpdateUserInfoHttpExchangeDownEntity> response) {
													// The key is copied into the matching shared-profile
													// field and saved. The whole profile is then pulled
													// again so the screen reflects the server's copy.
													if (response.isSuccessful() && response.body().getSuccess()){
														AppConfigUtil.log_d("_wy",AppConfigUtil.getGson().toJson(response.body()));
														switch (v.getId()) {
															case R.id.gender_area:
																AppConfigUtil.getUSERPROFILE().setSex((String) values[0]);
																break;
															case R.id.diabete_type_area:
																AppConfigUtil.getUSERPROFILE().setDiabetesType((String) values[0]);
																break;
															case R.id.sport_level_area:
																AppConfigUtil.getUSERPROFILE().setSport_level((String) values[0]);
																break;
														}
														AppConfigUtil.getUSERPROFILE().saveToDB();
														pullUserInfo();
													}else{
														AppConfigUtil.log_d("_wy","response.isSuccessful() == false ");
													}
												}

												@Override
												public void onFailure(Call<UpdateUserInfoHttpExchangeDownEntity> call, Throwable t) {
													AppConfigUtil.log_d("_wy"," onFailure ");
												}
											});
								}
							});
				}
				catch (SQLException e) {e.printStackTrace();}
			}break;
			//出生年月
			case R.id.birthday_area:{
				// The picker opens on the stored birthday, otherwise on the diagnosis date,
				// otherwise on the fixed default below.
				String diagnosedDate=AppConfigUtil.getUSERPROFILE().getFirstDiagnosedDate();
				String timeStr = "1970-01-01";
				if (AppConfigUtil.getUSERPROFILE().getBirthday()!=null){
					timeStr = AppConfigUtil.getUSERPROFILE().getBirthday();
				}else if (diagnosedDate!=null){
					timeStr = diagnosedDate;
				}
				// DatePickerDialog expects a zero-based month, so the month read from the string
				// is lowered by one when the dialog is built.
				int year = DateTimeUtil.getYearFromYYYYMMDD(timeStr);
				int month = DateTimeUtil.getMonthFromYYYYMMDD(timeStr);
				int day = DateTimeUtil.getDateFromYYYYMMDD(timeStr);
				DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based, so one is added before formatting. Year 1985,
						// monthOfYear 2 and day 7 give "1985-03-07", the YYYY-MM-DD form the
						// comparison helpers read.
						final String dateTime=String.format("%04d-%02d-%02d",year,monthOfYear+1,dayOfMonth);
						// The birthday is refused when a diagnosis date exists and the comparison
						// does not rank the chosen date before it, so an equal date is also
						// refused. With no stored diagnosis date, any date is accepted.
						if (AppConfigUtil.getUSERPROFILE().getFirstDiagnosedDate()!=null && DateTimeUtil.comareYYYYMMDDs(dateTime, AppConfigUtil.getUSERPROFILE().getFirstDiagnosedDate()) >= 0) {
							Toast.makeText(UserInfoActivity.this, "生日必须在确诊日期之前", Toast.LENGTH_SHORT).show();
							return;
						}
						((TextView)v.getTag()).setText(dateTime);
						final UserProfile userProfile = new UserProfile(AppConfigUtil.getUSERPROFILE().getUser_id());
						userProfile.setBirthday(dateTime);
						final UpdateUserInfoHttpExchangeUpEntity upEntity = new UpdateUserInfoHttpExchangeUpEntity(
								UUID.randomUUID().toString(),
								ZionHttpClient.UPDATE_USER_INFO,
								AppConfigUtil.getVersion(),
								AppConfigUtil.getUSERPROFILE().getToken(),
								userProfile);
						AppConfigUtil.log_d("_wy", "生日："+AppConfigUtil.getGson().toJson(upEntity));
						new ZionHttpClient().getLoginService()
								.updateUserInfo(
										upEntity)
								.enqueue(new Callback<UpdateUserInfoHttpExchangeDownEntity>() {
									@Override
									public void onResponse(Call<UpdateUserInfoHttpExchangeDownEntity> call, Response<UpdateUserInfoHttpExchangeDownEntity> response) {
										AppConfigUtil.log_d("_wy", "生日 返回："+AppConfigUtil.getGson().toJson(response.body()));
										if (response.isSuccessful() && response.body().getSuccess()){
											AppConfigUtil.log_d("_wy", "确诊时间：");

											// After saving, the profile is pulled again, which
											// replaces the shared profile and redraws every row.
											AppConfigUtil.getUSERPROFILE().setBirthday(dateTime);
											AppConfigUtil.getUSERPROFILE().saveToDB();
											pullUserInfo();
										}
									}


									@Override
									public void onFailure(Call<UpdateUserInfoHttpExchangeDownEntity> call, Throwable t) {
									}
								});
					}
				};
				new DatePickerDialog(UserInfoActivity.this,
						onDateSetListener,
						year,
						month - 1,
						day).show();
			}break;
			case R.id.diabete_start_time_area:{
				// With no stored diagnosis date, the picker opens on today.
				String diabetesStartTime = AppConfigUtil.getUSERPROFILE().getFirstDiagnosedDate();
				if (diabetesStartTime == null)
					diabetesStartTime = DateTimeUtil.getyyyyMMdd(System.currentTimeMillis());
				int year = DateTimeUtil.getYearFromYYYYMMDD(diabetesStartTime);
				int month = DateTimeUtil.getMonthFromYYYYMMDD(diabetesStartTime);
				int day = DateTimeUtil.getDateFromYYYYMMDD(diabetesStartTime);
				DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						final String dateTime=String.format("%04d-%02d-%02d",year,monthOfYear+1,dayOfMonth);
						Calendar c = Calendar.getInstance();
						// Today's date in the same YYYY-MM-DD form, built from Calendar when the
						// date is confirmed rather than when the dialog opened.
						final String now = String.format("%04d-%02d-%02d",c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH));
						// Any date after today is refused, while today itself is allowed.
						if (DateTimeUtil.comareYYYYMMDDs(dateTime,now)>0){
							Toast.makeText(UserInfoActivity.this, "确诊日期不能在未来的日子", Toast.LENGTH_SHORT).show();
							return;
						}

						String birthday = AppConfigUtil.getUSERPROFILE().getBirthday();
						// The diagnosis date must come strictly after a stored birthday, so equal
						// dates are refused. With no birthday, only the future check applies.
						if (birthday!=null&&DateTimeUtil.comareYYYYMMDDs(birthday,dateTime)>=0){
							Toast.makeText(UserInfoActivity.this, "确诊日期必须在生日之后", Toast.LENGTH_SHORT).show();
							return;
						}
						((TextView)v.getTag()).setText(dateTime);
						final UserProfile userProfile = new UserProfile(AppConfigUtil.getUSERPROFILE().getUser_id());
						userProfile.setFirstDiagnosedDate(dateTime);
						final UpdateUserInfoHttpExchangeUpEntity upEntity = new UpdateUserInfoHttpExchangeUpEntity(
								UUID.randomUUID().toString(),
								ZionHttpClient.UPDATE_USER_INFO,
								AppConfigUtil.getVersion(),
								AppConfigUtil.getUSERPROFILE().getToken(),
								userProfile);
						new ZionHttpClient().getLoginService()
								.updateUserInfo(
										upEntity)
								.enqueue(new Callback<UpdateUserInfoHttpExchangeDownEntity>() {
									@Override
									public void onResponse(Call<UpdateUserInfoHttpExchangeDownEntity> call, Response<UpdateUserInfoHttpExchangeDownEntity> response) {
										if (response.isSuccessful() &&
												response.body().getSuccess()){
											AppConfigUtil.log_d("_wy", "确诊时间：");

											// Unlike the birthday branch, this success path saves
											// locally without pulling the profile again.
											AppConfigUtil.getUSERPROFILE().setFirstDiagnosedDate(dateTime);
											AppConfigUtil.getUSERPROFILE().saveToDB();
										}
									}

									@Override
									public void onFailure(Call<UpdateUserInfoHttpExchangeDownEntity> call, Throwable t) {
									}
								});
					}
				};
				new DatePickerDialog(UserInfoActivity.this,
						onDateSetListener,
						year,
						month - 1,
						day).show();

			}break;
			case R.id.height_area:{
				UiHelper.showInputDialog(this, "请输入身高(厘米)",
						1,
						AppConfigUtil.getUSERPROFILE().getHeight(),
						new UiHelper.DialogCallback() {
							@Override
							public void onDialogDone(Object[] values) {
								// Empty input, or a value outside HEIGHT_MIN to HEIGHT_MAX (both
								// bounds valid), shows a toast and sends nothing, and the row
								// keeps its old text. The string is what gets sent and stored, not
								// the parsed number.
								final String heihgt = values[0].toString();
								if (TextUtils.isEmpty(heihgt)||
										Double.parseDouble(heihgt) > UserProfile.HEIGHT_MAX ||
										Double.parseDouble(heihgt) < UserProfile.HEIGHT_MIN){
									Toast.makeText(UserInfoActivity.this,"超出身高范围",Toast.LENGTH_SHORT).show();
									return;
								}
								((TextView)v.getTag()).setText(heihgt);
								final UserProfile userProfile = new UserProfile(AppConfigUtil.getUSERPROFILE().getUser_id());
								userProfile.setHeight(heihgt);
								final UpdateUserInfoHttpExchangeUpEntity upEntity = new UpdateUserInfoHttpExchangeUpEntity(
										UUID.randomUUID().toString(),
										ZionHttpClient.UPDATE_USER_INFO,
										AppConfigUtil.getVersion(),
										AppConfigUtil.getUSERPROFILE().getToken(),
										userProfile);
								new ZionHttpClient().getLoginService()
										.updateUserInfo(
												upEntity)
										.enqueue(new Callback<UpdateUserInfoHttpExchangeDownEntity>() {
											@Override
											public void onResponse(Call<UpdateUserInfoHttpExchangeDownEntity> call, Response<UpdateUserInfoHttpExchangeDownEntity> response) {
												if (response.isSuccessful() && response.body().getSuccess()){
													AppConfigUtil.log_d("_wy", "返回身高：");

													AppConfigUtil.getUSERPROFILE().setHeight(heihgt);
													AppConfigUtil.getUSERPROFILE().saveToDB();
													pullUserInfo();
												}
											}

											@Override
											public void onFailure(Call<UpdateUserInfoHttpExchangeDownEntity> call, Throwable t) {
											}
										});
							}
						}, 1, UserProfile.HEIGHT_MIN, UserProfile.HEIGHT_MAX);
			}break;
			case R.id.weight_area:{
				UiHelper.showInputDialog(this, "请输入体重(公斤)",
						1,
						AppConfigUtil.getUSERPROFILE().getWeight(),
						new UiHelper.DialogCallback() {
							@Override
							public void onDialogDone(Object[] values) {

								// Same checks as for height, against the WEIGHT_MIN and WEIGHT_MAX
								// bounds.
								final String weight = values[0].toString();
								if (TextUtils.isEmpty(weight)||
										Double.parseDouble(weight) > UserProfile.WEIGHT_MAX ||
										Double.parseDouble(weight) < UserProfile.WEIGHT_MIN){
									Toast.makeText(UserInfoActivity.this,"超出体重范围",Toast.LENGTH_SHORT).show();
									return;
								}
								((TextView)v.getTag()).setText(weight);
								final UserProfile userProfile = new UserProfile(AppConfigUtil.getUSERPROFILE().getUser_id());
								userProfile.setWeight(weight);
								final UpdateUserInfoHttpExchangeUpEntity upEntity = new UpdateUserInfoHttpExchangeUpEntity(
										UUID.randomUUID().toString(),
										ZionHttpClient.UPDATE_USER_INFO,
										AppConfigUtil.getVersion(),
										AppConfigUtil.getUSERPROFILE().getToken(),
										userProfile);
								new ZionHttpClient().getLoginService()
										.updateUserInfo(
												upEntity)
										.enqueue(new Callback<UpdateUserInfoHttpExchangeDownEntity>() {
											@Override
											public void onResponse(Call<UpdateUserInfoHttpExchangeDownEntity> call, Response<UpdateUserInfoHttpExchangeDownEntity> response) {
												if (response.isSuccessful() && response.body().getSuccess()){
													AppConfigUtil.log_d("_wy", "返回体重：");

													AppConfigUtil.getUSERPROFILE().setWeight(weight);
													AppConfigUtil.getUSERPROFILE().saveToDB();
													pullUserInfo();
												}
											}

											@Override
											public void onFailure(Call<UpdateUserInfoHttpExchangeDownEntity> call, Throwable t) {
											}
										});
							}
						}, 1, UserProfile.WEIGHT_MIN, UserProfile.WEIGHT_MAX);
			}break;
			case R.id.icon:{
				takePicture();
			}break;
			case R.id.complication_area:{
				setComplications();
			}break;
			case R.id.hab1cin3month_area:{
				setHab1c();
			}break;
			// This is the last case, so it needs no break.
			case R.id.binding_weixin_area:{
				bindingWX();
			}
		}
	}



	/**
	 * 得到图像
	 * @Method takePicture
	 */
	private void takePicture() {
		// Only opens the chooser. The camera and gallery results are handled in onActivityResult
		// under UiHelper.REQUEST_CAMERA and UiHelper.REQUEST_GALLERY.
		UiHelper.showPictureChooseDialog(
				this, null,
				"获得头像：",
				new String[]{"拍照", "从相册中选择"}
		);
	}


	/**
	 * 绑定微信
	 * @Method bindingWX
	 */
	private void bindingWX(){
		// Passes this activity as both the context and the onWXResultReceived target, whose
		// onAccessTokenReceived and onUserInfoReceived handle the WeChat results.
		presenter.weixinLogin(this,this);
	}

	/*地址 */
	private void getLoction() {
		ArrayList<AddressPicker.Province> data = new ArrayList<>();
		// Province, city and district data come from the bundled city.json asset, parsed with Gson
		// into the picker's Province type. The file is read again on every tap.
		String json = FileUtil.getJsonFileFromAsset(this, "city.json");
		data.addAll(AppConfigUtil.getGson().fromJson(json, new TypeToken<List<AddressPicker.Province>>() {}.getType()));
//		这样就能获取到城市数据啦！
		AddressPicker picker = new AddressPicker(this, data);
		// With a stored location, the picker preselects it and turns any empty part into an empty
		// string. Without one, it opens on its own default.
		if (AppConfigUtil.getUSERPROFILE().getLocation()!=null)
			picker.setSelectedItem(TextUtils.isEmpty(AppConfigUtil.getUSERPROFILE().getLocation().getProvince())?"":AppConfigUtil.getUSERPROFILE().getLocation().getProvince(),
					TextUtils.isEmpty(AppConfigUtil.getUSERPROFILE().getLocation().getCity())?"":AppConfigUtil.getUSERPROFILE().getLocation().getCity(),
					TextUtils.isEmpty(AppConfigUtil.getUSERPROFILE().getLocation().getDistrict())?"":AppConfigUtil.getUSERPROFILE().getLocation().getDistrict());
		picker.setOnAddressPickListener(new AddressPicker.OnAddressPickListener() {
			@Override
			public void onAddressPicked(String province, String city, String district) {

				// The picked names go straight into a new Location, whose toString is shown in the
				// row. No pullUserInfo follows the save.
				final Location loction = new Location(province,city,district);
				mLocationView.setText(loction.toString());
				final UserProfile userProfile = new UserProfile(AppConfigUtil.getUSERPROFILE().getUser_id());
				userProfile.setLocation(loction);
				final UpdateUserInfoHttpExchangeUpEntity upEntity = new UpdateUserInfoHttpExchangeUpEntity(
						UUID.randomUUID().toString(),
						ZionHttpClient.UPDATE_USER_INFO,
						AppConfigUtil.getVersion(),
						AppConfigUtil.getUSERPROFILE().getToken(),
						userProfile);
				new ZionHttpClient().getLoginService()
						.updateUserInfo(
								upEntity)
						.enqueue(new Callback<UpdateUserInfoHttpExchangeDownEntity>() {
							@Override
							public void onResponse(Call<UpdateUserInfoHttpExchangeDownEntity> call, Response<UpdateUserInfoHttpExchangeDownEntity> response) {
								if (response.isSuccessful() && response.body().getSuccess()){
									AppConfigUtil.log_d("_wy", "返回地址：");

									AppConfigUtil.getUSERPROFILE().setLocation(loction);
									AppConfigUtil.getUSERPROFILE().saveToDB();
								}
							}

							@Override
							public void onFailure(Call<UpdateUserInfoHttpExchangeDownEntity> call, Throwable t) {
							}
						});
			}
		});
		picker.show();
	}

	/*并发症 */
	private void setComplications() {
		// Complication items are sorted by ascending rank, so position i in the dialog is complist
		// index i. The positions the dialog returns are looked up against this same list.
		final List<DictItem> complist = DictItem.getItemsFromType("complications");
		Collections.sort(complist, new Comparator<DictItem>() {
			@Override
			public int compare(DictItem o1, DictItem o2) {
				return o1.getRank() - o2.getRank();
			}
		});

		// map turns a complication key into its list position, so each stored complication code,
		// converted with String.valueOf, ticks the matching box. For example, keys "3" and "1"
		// ranked to positions 0 and 1 mean a stored code 1 ticks box 1.
		Map<String, Integer> map= new HashMap<>();
		List<String> items =new LinkedList<>();
		boolean[] checkSettings = new boolean[complist.size()];
		for(int i=0;i < complist.size();i++){
			items.add(complist.get(i).getValue());
			map.put(complist.get(i).getKey(),i);
		}


		for (int i = 0; i< AppConfigUtil.getUSERPROFILE().getComplication().size();i++){
			checkSettings[map.get(
					String.valueOf( AppConfigUtil.getUSERPROFILE().getComplication().get(i)))]=true;
		}

		UiHelper.showMultipleCheckDialog(this, "请选择", items, checkSettings, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] values) {
				// values[0] holds the checked positions and values[1] the matching names, in the
				// same order. Each position is turned back into its integer key for the request.
				List<Integer > checkedPosSet= (List<Integer> ) values[0];
				List<Integer > checkedKeySet= new LinkedList<>();
				List<String > checkedNameSet= (List<String>)values[1];
				StringBuilder sb = new StringBuilder();
				for (int i=0;i<checkedNameSet.size();i++){
					checkedKeySet.add(Integer.parseInt(complist.get(checkedPosSet.get(i)).getKey()));
					sb.append(checkedNameSet.get(i));
					sb.append(",");
				}
				// Names are joined with commas and the trailing comma is cut: names A and B give
				// "A,B,", trimmed to "A,B". No names gives an empty string, which is left
				// untrimmed.
				String comp=sb.toString();
				if(comp.length()>0)
					comp= comp.substring(0, comp.length()-1);
				mComplicationView.setText(comp);
				final UserProfile userProfile = new UserProfile(AppConfigUtil.getUSERPROFILE().getUser_id());
				// The full list of checked keys replaces the stored one, and an empty list is sent
				// when nothing is ticked.
				userProfile.setComplications(checkedKeySet);
				final UpdateUserInfoHttpExchangeUpEntity upEntity = new UpdateUserInfoHttpExchangeUpEntity(
						UUID.randomUUID().toString(),
						ZionHttpClient.UPDATE_USER_INFO,
						AppConfigUtil.getVersion(),
						AppConfigUtil.getUSERPROFILE().getToken(),
						userProfile);
				new ZionHttpClient().getLoginService()
						.updateUserInfo(
								upEntity)
						.enqueue(new Callback<UpdateUserInfoHttpExchangeDownEntity>() {
							@Override
							public void onResponse(Call<UpdateUserInfoHttpExchangeDownEntity> call, Response<UpdateUserInfoHttpExchangeDownEntity> response) {
								if (response.isSuccessful() && response.body().getSuccess()){
									AppConfigUtil.log_d("_wy", "返回合并症：");

									AppConfigUtil.getUSERPROFILE().setComplications(checkedKeySet);
									AppConfigUtil.getUSERPROFILE().saveToDB();
								}
							}

							@Override
							public void onFailure(Call<UpdateUserInfoHttpExchangeDownEntity> call, Throwable t) {
							}
						});
			}
		});
	}

	/*糖化血红蛋白 */
	private void setHab1c() {
		// The dialog is seeded with the stored HbA1c, or with an empty string when there is none.
		UiHelper.showInputDialog(this, "请输入三个月内糖化血红蛋白",
				1,
				AppConfigUtil.getUSERPROFILE().getHbA1c()!=null?AppConfigUtil.getUSERPROFILE().getHbA1c().toString():"",
				new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] values) {
				final String s = values[0].toString();
				// Values from 0 to 100 inclusive are accepted. Empty input shows the toast and
				// sends nothing.
				if (TextUtils.isEmpty(s)|| Float.parseFloat(s) > 100|| Float.parseFloat(s) < 0){
					Toast.makeText(UserInfoActivity.this,"超出范围",Toast.LENGTH_SHORT).show();
					return;
				}
				mHab1cin3monthView.setText(s);
				// The parsed Float is what gets sent and stored, while the row shows the text as
				// typed.
				final Float hba1c = Float.parseFloat(s);
				final UserProfile userProfile = new UserProfile(AppConfigUtil.getUSERPROFILE().getUser_id());
				userProfile.setHbA1c(hba1c);
				final UpdateUserInfoHttpExchangeUpEntity upEntity = new UpdateUserInfoHttpExchangeUpEntity(
						UUID.randomUUID().toString(),
						ZionHttpClient.UPDATE_USER_INFO,
						AppConfigUtil.getVersion(),
						AppConfigUtil.getUSERPROFILE().getToken(),
						userProfile);
				new ZionHttpClient().getLoginService()
						.updateUserInfo(
								upEntity)
						.enqueue(new Callback<UpdateUserInfoHttpExchangeDownEntity>() {
							@Override
							public void onResponse(Call<UpdateUserInfoHttpExchangeDownEntity> call, Response<UpdateUserInfoHttpExchangeDownEntity> response) {
								if (response.isSuccessful() && response.body().getSuccess()){
									AppConfigUtil.log_d("_wy", "返回糖化血红蛋白：");

									AppConfigUtil.getUSERPROFILE().setHbA1c(hba1c);
									AppConfigUtil.getUSERPROFILE().saveToDB();
								}
							}

							@Override
							public void onFailure(Call<UpdateUserInfoHttpExchangeDownEntity> call, Throwable t) {
							}
						});
			}
		}, 2, 0.0, 100.0);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppConfigUtil.log_d("_wy", "userInfoActivity.onDestroy()");
	}


	@Override
	public RequireAccessTokenDown getWxAccount() {
		return mUserWXAccount
				;
	}

	@Override
	public void onAccessTokenReceived(boolean requireResult, RequireAccessTokenDown requireAccessToken) {
		if (requireResult){
			AppConfigUtil.log_d("_wy", "UserInfoActivity : "+AppConfigUtil.getGson().toJson(requireAccessToken));
			mUserWXAccount = requireAccessToken;
			// Built with the no-argument constructor and given the user id afterwards, unlike the
			// update requests.
			final UserProfile userProfile = new UserProfile();
			userProfile.setUser_id(AppConfigUtil.getUSERPROFILE().getUser_id());
			userProfile.setOpenId(requireAccessToken.openid);
			userProfile.setUnionId(requireAccessToken.unionid);
			userProfile.setAccess_token(requireAccessToken.access_token);
			userProfile.setRefresh_token(requireAccessToken.refresh_token);
			UserProfileContentHttpExchangeEntity exchangeUpEntity = new UserProfileContentHttpExchangeEntity(
					UUID.randomUUID().toString(),
					ZionHttpClient.WEIXIN_BIND,
					AppConfigUtil.getVersion(),
					AppConfigUtil.getUSERPROFILE().getToken(),
					userProfile
			);
			AppConfigUtil.log_d("_wy", "微信绑定："+AppConfigUtil.getGson().toJson(exchangeUpEntity));
			new ZionHttpClient().getLoginService()
					.bindWX(exchangeUpEntity)
					.enqueue(new Callback<UserProfileContentHttpExchangeEntity>() {
						@Override
						public void onResponse(Call<UserProfileContentHttpExchangeEntity> call, Response<UserProfileContentHttpExchangeEntity> response) {
							if (response.isSuccessful() && response.body().getSuccess()){
								AppConfigUtil.log_d("_wy", "微信绑定返回 成功：" +AppConfigUtil.getGson().toJson(response.body()));
								AppConfigUtil.getUSERPROFILE().setOpenId(requireAccessToken.openid);
								AppConfigUtil.getUSERPROFILE().setUnionId(requireAccessToken.unionid);
								AppConfigUtil.getUSERPROFILE().setAccess_token(requireAccessToken.access_token);
								AppConfigUtil.getUSERPROFILE().setRefresh_token(requireAccessToken.refresh_token);
								AppConfigUtil.getUSERPROFILE().saveToDB();
								mBindingWXAreaView.setEnabled(false);
								presenter.getWXUserInfo(UserInfoActivity.this);
							}else {
								// A reply the server marks as failed shows its error description,
								// while an HTTP failure shows a fixed retry message.
								if(response.isSuccessful() && !response.body().getSuccess()){
									Toast.makeText(UserInfoActivity.this, response.body().getError().getDescription(), Toast.LENGTH_SHORT).show();
								}else {
									Toast.makeText(UserInfoActivity.this, "绑定发生错误，请稍后重试！", Toast.LENGTH_SHORT).show();
								}
								AppConfigUtil.log_d("_wy", "微信绑定返回 失败：" + AppConfigUtil.getGson().toJson(response.body()));
							}
						}

						@Override
						public void onFailure(Call<UserProfileContentHttpExchangeEntity> call, Throwable t) {
							AppConfigUtil.log_d("_wy", "微信绑定返回 onFailure ：");

						}
					});

		}
		// The WeChat callback is unregistered whatever the result, including when requireResult is
		// false.
		ZionHttpClient.unregisterWXCallback();
	}

	@Override
	public void onUserInfoReceived(final boolean requireResult, RequireUserInfoDown requireUserInfo) {
		if (requireResult){
			boolean needToUploadToServer = false;
			// Collects only the fields filled in below, and needToUploadToServer records whether
			// any was added.
			final UserProfile userProfile = new UserProfile(AppConfigUtil.getUSERPROFILE().getUser_id());
			//保存性别
			if (AppConfigUtil.getUSERPROFILE().getSex() == null && requireUserInfo.sex!=null) {
				// The WeChat sex value is converted by getZionSex before it is stored.
				userProfile.setSex(requireUserInfo.getZionSex());
				needToUploadToServer = true;
			}
			// 保存昵称
			if (AppConfigUtil.getUSERPROFILE().getMembername()==null&&requireUserInfo.nickname!=null){
				// When no member name is stored, the nickname is used as both the nickname and the
				// member name.
				userProfile.setNickname(requireUserInfo.nickname);
				userProfile.setMembername(requireUserInfo.nickname);
				needToUploadToServer = true;
			}
			// 保存地址
			if (AppConfigUtil.getUSERPROFILE().getLocation() == null&&
					(requireUserInfo.country!=null || requireUserInfo.province!=null||requireUserInfo.city!=null)){
				// Country, province and city fill the Location, with the fourth argument null. Any
				// one of them being non-null is enough.
				userProfile.setLocation(new Location(requireUserInfo.country, requireUserInfo.province,requireUserInfo.city ,null));
				needToUploadToServer = true;
			}
			// 下载图片 并绑定
			if (AppConfigUtil.getUSERPROFILE().getPhoto() == null) {
				// The avatar comes from headimgurl only when no local photo exists, and it does
				// not set needToUploadToServer.
				AppConfigUtil.getUSERPROFILE().setPhotoUrl(this,requireUserInfo.headimgurl, true);
			}
			if(needToUploadToServer) {
				// The logged entity is a separate object with its own UUID, so its request id
				// differs from the one actually sent.
				AppConfigUtil.log_d("_wy", "上传信息到服务器upentity ："+AppConfigUtil.getGson().toJson(new UpdateUserInfoHttpExchangeUpEntity(
						UUID.randomUUID().toString(),
						ZionHttpClient.UPDATE_USER_INFO,
						AppConfigUtil.getVersion(),
						AppConfigUtil.getUSERPROFILE().getToken(),
						userProfile)));
				new ZionHttpClient().getLoginService()
						.updateUserInfo(
								new UpdateUserInfoHttpExchangeUpEntity(
										UUID.randomUUID().toString(),
										ZionHttpClient.UPDATE_USER_INFO,
										AppConfigUtil.getVersion(),
										AppConfigUtil.getUSERPROFILE().getToken(),
										userProfile))
						.enqueue(new Callback<UpdateUserInfoHttpExchangeDownEntity>() {
							@Override
							public void onResponse(Call<UpdateUserInfoHttpExchangeDownEntity> call, Response<UpdateUserInfoHttpExchangeDownEntity> response) {
								if (response.isSuccessful() && response.body().getSuccess()) {
									AppConfigUtil.log_d("_wy",
											"userInfoActivity.onUserInfoReceived 从微信个人信息中上传到服务器成功！" + AppConfigUtil.getGson().toJson(response.body()));
									pullUserInfo();
								}else{
									AppConfigUtil.log_d("_wy", "userInfoActivity.onUserInfoReceived 从微信个人信息中上传到服务器失败！" + AppConfigUtil.getGson().toJson(response.body()));

								}
							}

							@Override
							public void onFailure(Call<UpdateUserInfoHttpExchangeDownEntity> call, Throwable t) {
							}
						});
			}
			// The shared profile is saved whenever requireResult is true, whether or not an upload
			// was needed.
			AppConfigUtil.getUSERPROFILE().saveToDB();
		}

		ZionHttpClient.unregisterWXCallback();
	}

	/**
	 * Fetches the full profile by token and user id and makes the reply the new shared profile.
	 * The local token, the photo path and, when the reply has none, the location survive the swap,
	 * and everything else comes from the server. The screen is then redrawn through
	 * setWidgetValues.
	 */
	private void pullUserInfo(){
		RequireUserInfoHttpExchangeUpEntity upEntity=new RequireUserInfoHttpExchangeUpEntity(
				UUID.randomUUID().toString(),
				ZionHttpClient.GET_USER_INFO,
				AppConfigUtil.getVersion(),
				AppConfigUtil.getUSERPROFILE().getToken(),
				AppConfigUtil.getUSERPROFILE().getUser_id()
		);
		AppConfigUtil.log_d("_wy","请求个人信息 "+AppConfigUtil.getGson().toJson(upEntity) );
		new ZionHttpClient().getLoginService()
				.getUserInfo(upEntity)
				.enqueue(new Callback<RequireUserInfoHttpExchangeDownEntity>() {
					@Override
					public void onResponse(Call<RequireUserInfoHttpExchangeDownEntity> call, Response<RequireUserInfoHttpExchangeDownEntity> response) {
						if (response.isSuccessful()&&response.body().getSuccess()){
							AppConfigUtil.log_d("_wy", "返回的个人信息："+AppConfigUtil.getGson().toJson(response.body()));

							try {
								// These values are read before setUSERPROFILE replaces the shared
								// profile, since afterwards only the reply's values can be
								// reached.
								String token = AppConfigUtil.getUSERPROFILE().getToken();
								String url = AppConfigUtil.getUSERPROFILE().getPhoto();
								Location tempLocation = AppConfigUtil.getUSERPROFILE().getLocation();
								AppConfigUtil.setUSERPROFILE(response.body().getContent());
								AppConfigUtil.getUSERPROFILE().setToken(token);
								AppConfigUtil.getUSERPROFILE().setPhoto(url);
								// A location in the reply is kept by setting it back onto itself.
								// Otherwise the old local location is restored, and with neither
								// the field stays null.
								if(AppConfigUtil.getUSERPROFILE().getLocation()!=null){
									AppConfigUtil.getUSERPROFILE().setLocation(AppConfigUtil.getUSERPROFILE().getLocation());
								}else if(tempLocation!=null){
									AppConfigUtil.getUSERPROFILE().setLocation(tempLocation);
								}

								AppConfigUtil.getUSERPROFILE().saveToDB();
								setWidgetValues();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else {
							try {
								// For an HTTP error the raw error body is logged, and reading that
								// body can throw IOException.
								AppConfigUtil.log_d("_wy", "onResponse()："+(response.isSuccessful() ? AppConfigUtil.getGson().toJson(response.body()) : response.errorBody().string()));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Call<RequireUserInfoHttpExchangeDownEntity> call, Throwable t) {
						AppConfigUtil.log_d("_wy", "onFailure："+AppConfigUtil.getGson().toJson(t.toString()) );
					}
				});
	}

	@Override
	public void onSendToWXResultReceived(boolean succeed) {
	}




	/**
	 * Target file of the current avatar capture: the saved camera image, or the crop output for a
	 * gallery pick. It is a field because it must outlive the round trip to the crop activity.
	 */
	private File mImageFile;
	/**
	 * Temp copy of a picked document image. It is kept as a field because it is written in the
	 * gallery result and deleted in the 444 result.
	 */
	File mPickedImageCopy = null;
	/**
	 * Handles three request codes: the camera and gallery codes from UiHelper, and 444, the code
	 * passed to CameraUtil.cropImageUri. Camera results are used directly, gallery picks go
	 * through the crop step, and a cancelled step deletes the files it created.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			// REQUEST_CAMERA: 拍照, REQUEST_GALLERY: 相册, 444: 裁剪
			if(UiHelper.REQUEST_CAMERA == requestCode) {
				// The camera result is the bitmap in the "data" extra. It is shown, written to a
				// new file and set as the profile photo without any crop.
				Bitmap bit = (Bitmap) data.getExtras().get("data");

				mIconView.setImageBitmap(bit);
				mImageFile = FileUtil.saveFullQualtyImageFile(bit);
				AppConfigUtil.getUSERPROFILE().setPhotoUri(this,mImageFile.getAbsolutePath(), false);
			}else 	//如果是来自相册的图片
				if (UiHelper.REQUEST_GALLERY == requestCode) {
				Uri uri = data.getData();
				// A new empty file becomes the crop output before the crop starts.
				mImageFile = FileUtil.generatePicFile();
				Uri cropUri = Uri.fromFile(mImageFile);
				if (Build.VERSION.SDK_INT >= 19) {
					// On API 19 and later, a document URI is decoded through a file descriptor and
					// copied to a temp file, so the crop step gets file URIs for both source and
					// output. The bitmap is recycled once saved, and if opening fails the original
					// URI is cropped instead.
					if (DocumentsContract.isDocumentUri(this, uri)) {
						try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
							Bitmap bitmap1 = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
							mPickedImageCopy=FileUtil.saveFullQualtyImageFile(bitmap1);
							uri = FileUtil.fromFile(mPickedImageCopy);
							cropUri = FileUtil.fromFile(mImageFile);
							bitmap1.recycle();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Starts the crop with 444 as the request code, so its result comes back into this
				// method.
				CameraUtil.cropImageUri(this, uri, cropUri, 200, 200, 444);
			}else if (444 == requestCode){
				AppConfigUtil.log_d("_wy","裁剪返回1：file = "+mImageFile.getAbsolutePath());

				// The temp copy is deleted once the crop has finished. It stays null for gallery
				// picks that were not document URIs.
				if (mPickedImageCopy!=null)
					FileUtil.deleteFile(mPickedImageCopy);

				Picasso.with(this)
						.load(FileUtil.fromFile(mImageFile))
						.fit()
						.into(mIconView);

				// This is the only point where a gallery pick becomes the profile photo.
				AppConfigUtil.getUSERPROFILE().setPhotoUri(this,mImageFile.getAbsolutePath(), false);
			}
		}else if (resultCode == Activity.RESULT_CANCELED){
			// A cancelled camera or gallery step deletes mImageFile if it is set. A cancelled crop
			// deletes both the temp copy and the crop output.
			if ( UiHelper.REQUEST_CAMERA == requestCode){
				if (mImageFile!=null){
					AppConfigUtil.log_d("_wy", "取消照相！"+mImageFile.getAbsolutePath());
					FileUtil.deleteFile(mImageFile);
				}
			}else if (UiHelper.REQUEST_GALLERY == requestCode){
				if (mImageFile!=null){
					AppConfigUtil.log_d("_wy", "取消相册！"+mImageFile.getAbsolutePath());
					FileUtil.deleteFile(mImageFile);
				}
			}else if (444 == requestCode){
				if (mPickedImageCopy!=null){
					AppConfigUtil.log_d("_wy", "取消裁剪！！1"+mPickedImageCopy.getAbsolutePath());

					FileUtil.deleteFile(mPickedImageCopy);
				}
				if (mImageFile!=null){
					AppConfigUtil.log_d("_wy", "取消裁剪！！2"+mImageFile.getAbsolutePath());

					FileUtil.deleteFile(mImageFile);
				}
				AppConfigUtil.log_d("_wy", "取消裁剪！"+mImageFile);

			}
		}
	}
}
