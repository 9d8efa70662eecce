/*
 * Shows the user's "me" tab: name, account number, avatar, a row for the current monitoring
 * device, and menu rows that open other screens. onStart registers a broadcast receiver for
 * Bluetooth state and GATT actions, wires the click listeners, and queries the database for an
 * active monitoring record to fill the device row. onStop unregisters that receiver, so
 * registration and unregistration follow the start/stop pair. The receiver keeps the shared linked
 * flag in AppConfigUtil up to date, and on a stop-monitor broadcast it stops the Bluetooth
 * service's monitoring and refreshes the device row. Logout clears local status first, then posts
 * a logout request and leaves the screen when the request returns.
 */
package jaltatec.com.zktcgms.ui.activities.frag;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.SQLException;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.DateTimeUtil;
import jaltatec.com.zktcgms.bluetooth.entities.RequestBean;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.LogOutHttpExchangeEntity;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.activities.AboutUsActivity;
import jaltatec.com.zktcgms.ui.activities.ExamineListActivity;
import jaltatec.com.zktcgms.ui.activities.GetLibreDataActivity;
import jaltatec.com.zktcgms.ui.activities.LoginActivity;
import jaltatec.com.zktcgms.ui.activities.MedicinePlanActivity;
import jaltatec.com.zktcgms.ui.activities.MyEquipmentActivity;
import jaltatec.com.zktcgms.ui.activities.OgmListActivity;
import jaltatec.com.zktcgms.ui.activities.UserInfoActivity;
import jaltatec.com.zktcgms.ui.activities.ZionDeviceScanActivity;
import jaltatec.com.zktcgms.ui.activities.deviceDetail.DeviceDetailActivity;
import jaltatec.com.zktcgms.ui.activities.glucoseCriteria.GlucoseCriteriaActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MeFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MeFragment extends Fragment implements View.OnClickListener{
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	/**
	 * newInstance stores its two strings in the argument bundle under these keys, and onCreate
	 * reads them back.
	 */
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	/**
	 * The bound views below are null until ButterKnife.bind runs in onCreateView, so any code
	 * using them must run after that.
	 */
	@BindView(R.id.icon_area)
	View mIconAreaView;

	@BindView(R.id.icon)
	ImageView mIconView;

	@BindView(R.id.name)
	TextView mNameView;

	@BindView(R.id.username)
	TextView mUserNameView;

	@BindView(R.id.username_password_area)
	View mUsernamePasswordView;

	@BindView(R.id.get_libre_area)
	View mGetLibreDataAreaView;

	@BindView(R.id.ogm_area)
	View mOGMAreaView;

	@BindView(R.id.diabete_goal_area)
	View mDiabeteGoalAreaView;

	@BindView(R.id.medicine_plan_area)
	View mMedicinePlanArea;

	@BindView(R.id.examine_area)
	View mExamineArea;

	@BindView(R.id.device_brief_area)
	View mDeviceAreaView;

	@BindView(R.id.device_brief)
	TextView mDeviceBriefView;

	@BindView(R.id.device_connect)
	TextView mDeviceConnectionView;

	@BindView(R.id.other_equipment_area)
	View mOtherEquipmentArea;

	@BindView(R.id.about_us_area)
	View mAboutUsArea;

	@BindView(R.id.logout)
	Button mLogOutView;

	/**
	 * Set in onAttach and cleared in onDetach, so onButtonPressed checks it for null before
	 * forwarding.
	 */
	private OnFragmentInteractionListener mListener;

	public MeFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment MeFragment.
	 */
	public static MeFragment newInstance(String param1, String param2) {
		MeFragment fragment = new MeFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are null when the fragment is built with the no-argument constructor
		// instead of newInstance, and both params then stay null.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_me, container, false);
		// Binding here, before onStart, is what lets initWidgets and the profile lines in onStart
		// reach the fields.
		ButterKnife.bind(this,view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart matches the unregister in onStop; moving either one alone makes
		// unregisterReceiver throw for a receiver that was never registered.
		registerReceiver();
		initWidgets();
		mNameView.setText(AppConfigUtil.getUSERPROFILE().getMembername());
		// With mobile number 13800000000 the label reads "账号：13800000000"; with an empty or null
		// number it is set to an empty string, not left at its old text.
		mUserNameView.setText(TextUtils.isEmpty(AppConfigUtil.getUSERPROFILE().getMobileNumber())?"":"账号："+AppConfigUtil.getUSERPROFILE().getMobileNumber());
		// The avatar is loaded from a local file path and scaled to fit the view, and the default
		// icon is shown if loading fails; with no photo path the view keeps whatever image it
		// already has.
		if(!TextUtils.isEmpty(AppConfigUtil.getUSERPROFILE().getPhoto())){
			Picasso.with(getContext()).load(new File(AppConfigUtil.getUSERPROFILE().getPhoto())).error(R.mipmap.icon_default).fit().into(mIconView);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		AppConfigUtil.log_d("_wy","MeFragment.onStop()");
		// Runs on every stop, matching the register in onStart, so the receiver only gets
		// broadcasts while the fragment is started.
		getActivity().unregisterReceiver(mGattUpdateReceiver);
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only state-off, disconnect, connect-complete and stop-monitor change anything; the
			// other registered actions reach empty branches.
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// -1 is the fallback when the extra is missing; it matches no adapter state, so
				// the linked flag stays unchanged.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (state == BluetoothAdapter.STATE_OFF) {
					AppConfigUtil.setIsDeviceLinked(false);
				}
			}else if("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				AppConfigUtil.setIsDeviceLinked(false);
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
			} else if ("com.example.bluetooth.le.ACTION_CONNECT_COMPLETED".equals(action)) {
				AppConfigUtil.setIsDeviceLinked(true);
			} else if("com.example.bluetooth.le.ACTION_STOP_MONITOR".equals(action)){
				// The flag is cleared before the service is told to stop, and then the device row
				// is re-queried so it reflects the stored status.
				AppConfigUtil.setIsDeviceLinked(false);
				AppConfigUtil.getBlueToothService().stopMonitor();
				initMornitorStatus();
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
			}else if("com.example.bluetooth.le.ACTION_NEW_GLUCOSE".equals(action)){
			}else if("com.example.bluetooth.le.ACTION_NEW_VOLTAGE".equals(action)) {
			}else if("com.example.bluetooth.le.ACTION_CALCULATION_COMPLETE".equals(action)){
			}

		}
	};

	private void registerReceiver() {
		getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	/**
	 * The receiver gets only the actions listed here, so a new branch in onReceive also needs its
	 * action added to this filter.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_NEW_GLUCOSE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_STOP_MONITOR");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_CONNECT_COMPLETED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_CALCULATION_COMPLETE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_NEW_VOLTAGE");
		return intentFilter;
	}

	private void initWidgets() {
		mIconAreaView.setOnClickListener(this);
		mLogOutView.setOnClickListener(this);
		mGetLibreDataAreaView.setOnClickListener(this);
		mOGMAreaView.setOnClickListener(this);
		mDiabeteGoalAreaView.setOnClickListener(this);
		mMedicinePlanArea.setOnClickListener(this);
		mExamineArea.setOnClickListener(this);
		mOtherEquipmentArea.setOnClickListener(this);
		mAboutUsArea.setOnClickListener(this);
		// The device row is rebuilt at the end of every onStart, so it catches up with any
		// database change made while the fragment was stopped.
		initMornitorStatus();

	}

	/**
	 * The query takes records with status 1 that belong to the current user, sorts them by
	 * bindingTime ascending and keeps the first, so with several active records the earliest bound
	 * one is shown. A SQLException is only printed: the record stays null and the row falls
	 * through to the unbound layout.
	 */
	private void initMornitorStatus() {
		MoniteringRecord moniteringRecord = null;
		try {
			QueryBuilder<MoniteringRecord,String> builder = AppConfigUtil.getDatabaseHelper(getContext()).getMoniteringRecordStringDao().queryBuilder();
			Where<MoniteringRecord,String> where = builder.where();
			where.eq("status", 1);
			where.and().eq("user_id", AppConfigUtil.getUSERPROFILE().getUser_id());
			builder.orderBy("bindingTime",true);
			moniteringRecord = builder.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(moniteringRecord != null){
			// The row shows the emitter name and, on a second line, "监测自" followed by the binding
			// time formatted by DateTimeUtil.getyyyyMMddHHmm.
			mDeviceBriefView.setText(moniteringRecord.getEmmitName()+"\n监测自"+DateTimeUtil.getyyyyMMddHHmm(moniteringRecord.getBindingTime().getTime()));
			mDeviceConnectionView.setText("");
			mDeviceConnectionView.setCompoundDrawablesWithIntrinsicBounds(null, null,ContextCompat.getDrawable(getActivity(), R.mipmap.home_me_arrow), null);
			// A final copy is needed for the click handler to capture; the record is turned into
			// JSON at click time and passed to the detail screen as an extra.
			final MoniteringRecord finalMoniteringRecord = moniteringRecord;
			mDeviceAreaView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), DeviceDetailActivity.class);
					intent.putExtra(DeviceDetailActivity.MORNITERING_RECORD, AppConfigUtil.getGson().toJson(finalMoniteringRecord));
					startActivity(intent);
				}
			});
		}else {
			// With no active record the row shows a fixed label and "连接", drops the arrow
			// drawable, and a tap opens the device scan screen instead.
			mDeviceBriefView.setText("动态设备");
			mDeviceConnectionView.setText("连接");
			mDeviceConnectionView.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
			mDeviceAreaView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(getContext(),ZionDeviceScanActivity.class));
				}
			});
		}
	}

	/**
	 * The record comes from the Bluetooth service, not from the database query, and when it is
	 * null no dialog is shown.
	 */
	private void stopMonitor() {
		final MoniteringRecord moniteringRecord = AppConfigUtil.getBlueToothService().getmMoniteringRecord();
		if(moniteringRecord != null){
			new AlertDialog.Builder(getContext()).setTitle("确认停止监测！").setPositiveButton("停止", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On confirm the record gets the current time as its end time and status 2, is
					// marked unsent and saved, and then the pending records are uploaded.
					moniteringRecord.setMorniterEndTime(System.currentTimeMillis());
					moniteringRecord.setStatus(2);
					moniteringRecord.setIsSend(false);
					moniteringRecord.saveToDb();
					MoniteringRecord.uploadMonitorRecords();
					// After the save this record has status 2, so the status-1 query no longer
					// returns it.
					initMornitorStatus();
					// The stop request goes to the device only while the link flag is set;
					// otherwise only the local record changes.
					if(AppConfigUtil.getIsDeviceLinked()){
						AppConfigUtil.getBlueToothService().sendRequest(RequestBean.STOP_MONITOR);
					}
				}
			}).setNegativeButton("取消",null).create().show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; any other host makes attaching throw a
		// RuntimeException.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onClick(View view) {
		// Ids not wired in initWidgets fall to the empty default; the device row is not handled
		// here because initMornitorStatus gives it its own listener.
		switch (view.getId()){
			case R.id.icon_area:{
				startActivity(new Intent(getContext(), UserInfoActivity.class));
				break;
			}
			case R.id.logout:{
				logout();
				break;
			}
			case R.id.get_libre_area:{
				goGetLibreData();
				break;
			}
			case R.id.ogm_area:{
				goOgms();
				break;
			}
			case R.id.diabete_goal_area:{
				goDiabeteGoal();
				break;
			}
			case R.id.medicine_plan_area:{
				goMedicinePlan();
				break;
			}
			case R.id.examine_area:{
				goExamineArea();
				break;
			}
			case R.id.other_equipment_area:{
				goOtherEquipmentArea();
				break;
			}
			case R.id.about_us_area:{
				aboutUs();
				break;
			}
			default:
				;
		}
	}

	private void logout() {
		// Local login status is cleared before the request is sent, so it is cleared even if the
		// network call fails.
		AppConfigUtil.setLogOutStatus();
		// Each logout request carries a fresh random UUID string, ZionHttpClient.LOGIN, the app
		// version, and the stored token and user id.
		LogOutHttpExchangeEntity logOutHttpExchangeEntity = new LogOutHttpExchangeEntity(UUID.randomUUID().toString(), ZionHttpClient.LOGIN, AppConfigUtil.getVersion(), AppConfigUtil.getUSERPROFILE().getToken(), AppConfigUtil.getUSERPROFILE().getUser_id());
		Call<HttpExchangeEntityBase> call = new ZionHttpClient().getLoginService().logOut(logOutHttpExchangeEntity);
		call.enqueue(new Callback<HttpExchangeEntityBase>() {
			@Override
			public void onResponse(Call<HttpExchangeEntityBase> call, Response<HttpExchangeEntityBase> response) {
				// The toast needs both an HTTP success and a success flag in the body, but the
				// jump to the login screen below runs on any response.
				if(response.isSuccessful()){
					if(response.body().getSuccess()){
						Toast.makeText(getContext(),"退出登录",Toast.LENGTH_SHORT).show();
					}
				}
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				// NEW_TASK plus CLEAR_TASK empties the back stack, so the login screen becomes the
				// only activity and Back cannot return to this tab.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);//清除现有任务中的所有活动
				getActivity().startActivity(intent);
			}

			@Override
			public void onFailure(Call<HttpExchangeEntityBase> call, Throwable t) {
				// A network failure only finishes the host activity; it does not open the login
				// screen.
				getActivity().finish();
			}
		});

	}

	private void aboutUs() {
		startActivity(new Intent(getActivity(), AboutUsActivity.class));
	}


	private void goGetLibreData() {
		// The extra tells GetLibreDataActivity that it was opened from this tab.
		startActivity(new Intent(getActivity(), GetLibreDataActivity.class).putExtra(GetLibreDataActivity.IS_COME_FROM_HOME,true));
	}

	private void goOgms() {
		startActivity(new Intent(getActivity(), OgmListActivity.class));
	}


	private void goDiabeteGoal() {
		startActivity(new Intent(getActivity(), GlucoseCriteriaActivity.class));
	}

	private void goMedicinePlan() {
		startActivity(new Intent(getActivity(), MedicinePlanActivity.class));
	}

	private void goExamineArea() {
		startActivity(new Intent(getActivity(), ExamineListActivity.class));
	}

	private void goOtherEquipmentArea() {
		startActivity(new Intent(getActivity(), MyEquipmentActivity.class));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a cancelled result may come without data or extras
		if (data != null && data.getExtras() != null) {
			// Only the extra keys are logged, as JSON, not their values.
			AppConfigUtil.log_d("_wy","MeFragment.onActivityResult()"+ AppConfigUtil.getGson().toJson(data.getExtras().keySet()));
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * Called through onButtonPressed, and only while the fragment is attached.
		 */
		void onFragmentInteraction(Uri uri);
	}
}
