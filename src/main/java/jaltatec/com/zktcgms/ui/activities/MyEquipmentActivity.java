/*
 * Manages the user's bound devices. onCreate queues two requests, one for the bound list and one
 * for the device kinds that can be bound. Binding picks a kind from a dialog, asks for a serial,
 * and posts a new record. A long press on a row asks for confirmation and then posts the unbind.
 * After a successful bind or unbind the bound list is fetched again. mDevices lines up with the
 * list rows and mKinds with the kind dialog's items. Each request carries the current profile's
 * token, and all but the kind request also carry its user id.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.httpEntities.EquipmentTypeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.EquipmentTypeListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBaseEquipment;
import jaltatec.com.zktcgms.service.EquipmentService;
import jaltatec.com.zktcgms.service.ZionHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Other equipment: the user's bound devices; "绑定" binds a known kind by serial, a long press unbinds. */
public class MyEquipmentActivity extends ZionActivity {
    /**
     * Bound devices in list-row order; replaced by each loadDevices reply.
     */
    private final List<EquipmentTypeEntity.Equipment> mDevices = new ArrayList<>();
    /**
     * Bindable kinds; empty until loadKinds succeeds, and chooseKind depends on it.
     */
    private final List<EquipmentTypeEntity.Equipment> mKinds = new ArrayList<>();
    /**
     * Created before the two loads, which use it right away.
     */
    private EquipmentService mService;
    private ListView mListView;
    private TextView mHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_equipment);
        ((TextView) findViewById(R.id.title_text)).setText("其他设备");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView bindView = findViewById(R.id.title_right);
        bindView.setText("绑定");
        bindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseKind();
            }
        });
        mHintView = findViewById(R.id.list_hint);
        mListView = findViewById(R.id.list);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mDevices because showDevices builds the rows from it in order.
                confirmUnbind(mDevices.get(position));
                // Returning true consumes the long press, so it triggers no further click
                // handling.
                return true;
            }
        });
        mService = new ZionHttpClient().getEquipmentService();
        loadDevices();
        loadKinds();
    }

    private String userId() {
        // Read from the profile on each call, so requests use whatever profile is current; the
        // profile must be non-null.
        return AppConfigUtil.getUSERPROFILE().getUser_id();
    }

    private String token() {
        return AppConfigUtil.getUSERPROFILE().getToken();
    }

    private static String describe(EquipmentTypeEntity.Equipment e) {
        // An absent name gives an empty string, and an absent manufacturer drops the brackets:
        // name X with maker Y gives "X（Y）", and no name with maker Y gives "（Y）".
        return (e.device_name != null ? e.device_name : "") + (e.manufacture != null ? "（" + e.manufacture + "）" : "");
    }

    private void loadDevices() {
        mService.getDeviceInfo(new HttpExchangeEntityBaseEquipment(UUID.randomUUID().toString(), 0, AppConfigUtil.getVersion(), token(), userId()))
                .enqueue(new Callback<EquipmentTypeListEntity>() {
                    @Override
                    public void onResponse(Call<EquipmentTypeListEntity> call, Response<EquipmentTypeListEntity> response) {
                        EquipmentTypeListEntity body = response.body();
                        // Cleared before the check, so an unsuccessful reply shows an empty list
                        // with the error hint instead of stale rows.
                        mDevices.clear();
                        if (body != null && body.getSuccess() && body.getContent() != null) {
                            mDevices.addAll(body.getContent());
                            // A null hint hides the hint view when there are devices to show.
                            showDevices(mDevices.isEmpty() ? "暂无设备，点击右上角绑定" : null);
                        } else {
                            showDevices("获取设备失败");
                        }
                    }

                    @Override
                    public void onFailure(Call<EquipmentTypeListEntity> call, Throwable t) {
                        // A network failure leaves mDevices as it was, so the previous rows stay
                        // listed under the error hint.
                        showDevices("网络错误，获取设备失败");
                    }
                });
    }

    private void showDevices(String hint) {
        // A reply can arrive after the user has left the screen; in that case the list is not
        // touched.
        if (isFinishing()) return;
        List<Map<String, String>> rows = new ArrayList<>();
        for (EquipmentTypeEntity.Equipment e : mDevices) {
            Map<String, String> row = new HashMap<>();
            row.put("name", describe(e));
            // A device without a serial still shows the label, followed by an empty value.
            row.put("sn", "序列号：" + (e.device_sn != null ? e.device_sn : ""));
            rows.add(row);
        }
        mListView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "sn"}, new int[]{android.R.id.text1, android.R.id.text2}));
        mHintView.setText(hint);
        mHintView.setVisibility(hint == null ? View.GONE : View.VISIBLE);
    }

    private void loadKinds() {
        mService.getDeviceManufactureInfo(new HttpExchangeEntityBase(UUID.randomUUID().toString(), 0, AppConfigUtil.getVersion(), token()))
                .enqueue(new Callback<EquipmentTypeListEntity>() {
                    @Override
                    public void onResponse(Call<EquipmentTypeListEntity> call, Response<EquipmentTypeListEntity> response) {
                        EquipmentTypeListEntity body = response.body();
                        if (body != null && body.getSuccess() && body.getContent() != null) {
                            // The kinds are replaced only on success, so a failed reload keeps the
                            // earlier list.
                            mKinds.clear();
                            mKinds.addAll(body.getContent());
                        }
                    }

                    @Override
                    public void onFailure(Call<EquipmentTypeListEntity> call, Throwable t) {
                        AppConfigUtil.log_d("wy", "getDeviceManufactureInfo failed: " + t.getMessage());
                    }
                });
    }

    private void chooseKind() {
        // With no kinds yet, the user is told to try later and a new fetch is started; the dialog
        // opens on a later tap once it succeeds.
        if (mKinds.isEmpty()) {
            Toast.makeText(this, "暂未获取到设备类型，请稍后再试", Toast.LENGTH_SHORT).show();
            loadKinds();
            return;
        }
        String[] names = new String[mKinds.size()];
        // The names are built in mKinds order, so the dialog's which index selects the matching
        // kind.
        for (int i = 0; i < names.length; i++) names[i] = describe(mKinds.get(i));
        new AlertDialog.Builder(this).setTitle("选择设备类型").setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                askSerial(mKinds.get(which));
            }
        }).show();
    }

    private void askSerial(final EquipmentTypeEntity.Equipment kind) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("设备序列号");
        new AlertDialog.Builder(this).setTitle("绑定" + describe(kind)).setView(input)
                .setPositiveButton("绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sn = input.getText().toString().trim();
                        // The dialog still closes on an empty serial, so the user has to start
                        // again from the title action.
                        if (TextUtils.isEmpty(sn)) {
                            Toast.makeText(MyEquipmentActivity.this, "请输入设备序列号", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Builds a fresh record from the chosen kind's type, name and manufacturer
                        // plus the typed serial, leaving the kind in mKinds unchanged.
                        EquipmentTypeEntity.Equipment device = new EquipmentTypeEntity.Equipment();
                        device.device_type = kind.device_type;
                        device.device_name = kind.device_name;
                        device.manufacture = kind.manufacture;
                        device.device_sn = sn;
                        send(mService.bindDevice(entity(device)), "绑定");
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void confirmUnbind(final EquipmentTypeEntity.Equipment device) {
        new AlertDialog.Builder(this).setTitle("解除绑定" + describe(device) + "？")
                .setPositiveButton("解除绑定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the device record as it came from the server's list.
                        send(mService.unbindDevice(entity(device)), "解除绑定");
                    }
                }).setNegativeButton("取消", null).show();
    }

    private EquipmentTypeEntity entity(EquipmentTypeEntity.Equipment device) {
        // Wraps the device with a fresh request id, the app version, the token and the user id.
        return new EquipmentTypeEntity(UUID.randomUUID().toString(), 0, AppConfigUtil.getVersion(), token(), userId(), device);
    }

    /**
     * Shared handler for bind and unbind; action is the verb in every message, and only success
     * reloads the list.
     */
    private void send(Call<HttpExchangeEntityBase> call, final String action) {
        call.enqueue(new Callback<HttpExchangeEntityBase>() {
            @Override
            public void onResponse(Call<HttpExchangeEntityBase> call, Response<HttpExchangeEntityBase> response) {
                HttpExchangeEntityBase body = response.body();
                if (body != null && body.getSuccess()) {
                    Toast.makeText(MyEquipmentActivity.this, action + "成功", Toast.LENGTH_SHORT).show();
                    loadDevices();
                } else {
                    // When a body is present, the server's error description follows the failure
                    // text; with no body, only the failure text is shown.
                    Toast.makeText(MyEquipmentActivity.this, action + "失败" + (body != null ? "：" + body.getError().getDescription() : ""), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<HttpExchangeEntityBase> call, Throwable t) {
                // A transport failure only reports; the list is left as it was.
                Toast.makeText(MyEquipmentActivity.this, "网络错误，" + action + "失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
