/*
 * Serves as the main screen, but only for a logged-in user; without a login flag or stored profile
 * it hands off to LoginActivity and finishes. On a fresh creation it queues the user-info request,
 * the dictionary request and the lab-check group download. It then starts the periodic pull
 * service and switches among three tab fragments from a RadioGroup. Fragments are tagged "tab0" to
 * "tab2". Each is added on its first selection and after that only shown or hidden, so it keeps
 * its state. User info from the server is merged into the stored UserProfile and saved.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.LabCheckGroup;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.httpEntities.DictItemGruopListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.RequireUserInfoHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RequireUserInfoHttpExchangeUpEntity;
import jaltatec.com.zktcgms.service.LoginService;
import jaltatec.com.zktcgms.service.PeriodPullSMTCDataService;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.activities.frag.DefaultFragment;
import jaltatec.com.zktcgms.ui.activities.frag.GlucoseDataFragment;
import jaltatec.com.zktcgms.ui.activities.frag.MeFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Main screen: tabs 首页 (DefaultFragment), 数据 (GlucoseDataFragment), 我的 (MeFragment). */
public class HomeActivity extends ZionActivity implements MeFragment.OnFragmentInteractionListener {

    /**
     * An index into this array is the tab index used by showTab, by newTab and in the tag "tab" +
     * index, so its order must match newTab.
     */
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_data, R.id.tab_me};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both checks are needed because pullAfterLogin reads the profile's token and user id
        // without a null check.
        if (!AppConfigUtil.getIsLogedIn() || AppConfigUtil.getUSERPROFILE() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        // A non-null savedInstanceState means the activity is being recreated, for example after
        // rotation, so the three downloads are not repeated.
        if (savedInstanceState == null) pullAfterLogin();
        // Any exception from starting the service is only logged, so the home screen still opens.
        try {
            startService(new Intent(this, PeriodPullSMTCDataService.class));
        } catch (Exception e) {
            AppConfigUtil.log_d("wy", "HomeActivity: start PeriodPullSMTCDataService failed " + e);
        }
        RadioGroup tabs = findViewById(R.id.home_tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button id to its tab index; an id not in TAB_IDS shows nothing.
                for (int i = 0; i < TAB_IDS.length; i++) {
                    if (TAB_IDS[i] == checkedId) showTab(i);
                }
            }
        });
        // RadioGroup.check does not notify the listener when the id is already checked, so that
        // case calls showTab(0) directly; either way tab 0 is shown at start.
        if (tabs.getCheckedRadioButtonId() == R.id.tab_home) showTab(0);
        else tabs.check(R.id.tab_home);
    }

    /** Opened after a login: the user's info (phone, name...), the dictionaries and the lab-test groups. */
    private void pullAfterLogin() {
        // Non-null here because onCreate returned early otherwise.
        final UserProfile user = AppConfigUtil.getUSERPROFILE();
        LoginService service = new ZionHttpClient().getLoginService();
        // The requests are only queued; their callbacks arrive later in any order, and none waits
        // for another.
        service.getUserInfo(new RequireUserInfoHttpExchangeUpEntity(UUID.randomUUID().toString(), ZionHttpClient.GET_USER_INFO,
                AppConfigUtil.getVersion(), user.getToken(), user.getUser_id())).enqueue(new Callback<RequireUserInfoHttpExchangeDownEntity>() {
            @Override
            public void onResponse(Call<RequireUserInfoHttpExchangeDownEntity> call, Response<RequireUserInfoHttpExchangeDownEntity> response) {
                RequireUserInfoHttpExchangeDownEntity body = response.body();
                // A missing body, a failure flag or empty content leaves the stored profile
                // untouched.
                if (body == null || !body.getSuccess() || body.getContent() == null) return;
                // The server's fields over the stored ones; the session token stays.
                Gson gson = AppConfigUtil.getGson();
                JsonObject merged = gson.toJsonTree(user).getAsJsonObject();
                // Each key in the reply replaces the same key in the stored tree, and keys the
                // reply lacks keep their stored values: stored {name:A, city:C} plus reply
                // {name:B, phone:P} gives {name:B, city:C, phone:P}.
                for (Map.Entry<String, JsonElement> e : gson.toJsonTree(body.getContent()).getAsJsonObject().entrySet()) merged.add(e.getKey(), e.getValue());
                UserProfile profile = gson.fromJson(merged, UserProfile.class);
                // Even if the reply's content carries a token key, the value from before the
                // request is put back here.
                profile.setToken(user.getToken());
                // The in-memory profile is replaced first, then written to the database.
                AppConfigUtil.setUSERPROFILE(profile);
                profile.saveToDB();
            }

            @Override
            public void onFailure(Call<RequireUserInfoHttpExchangeDownEntity> call, Throwable t) {
                AppConfigUtil.log_d("wy", "个人信息获取失败：" + t);
            }
        });
        service.getDictNew(new HttpExchangeEntityBase(UUID.randomUUID().toString(), 0, AppConfigUtil.getVersion(), user.getToken()))
                .enqueue(new Callback<DictItemGruopListEntity>() {
                    @Override
                    public void onResponse(Call<DictItemGruopListEntity> call, Response<DictItemGruopListEntity> response) {
                        DictItemGruopListEntity body = response.body();
                        if (body == null || !body.getSuccess() || body.getContent() == null) return;
                        // Items are saved one by one across all groups; a group whose item list is
                        // null is skipped.
                        for (DictItemGruopListEntity.Group group : body.getContent()) {
                            if (group.getItems() != null) for (DictItem item : group.getItems()) item.saveToDb();
                        }
                    }

                    @Override
                    public void onFailure(Call<DictItemGruopListEntity> call, Throwable t) {
                        AppConfigUtil.log_d("wy", "字典获取失败：" + t);
                    }
                });
        // Called right after the two requests are queued, without waiting for their replies.
        LabCheckGroup.downloadAll();
    }

    /**
     * Uses one transaction to show the chosen tab and hide every other tab that already exists,
     * creating the chosen fragment on first use.
     */
    private void showTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            Fragment f = fm.findFragmentByTag("tab" + i);
            if (i == index) {
                if (f == null) t.add(R.id.home_content, newTab(i), "tab" + i);
                else t.show(f);
            } else if (f != null) {
                t.hide(f);
            }
        }
        // Lets the switch commit even after the state has been saved, accepting that such a change
        // may be lost on restore.
        t.commitAllowingStateLoss();
    }

    /**
     * Any index other than 0 or 1 yields MeFragment.
     */
    private Fragment newTab(int i) {
        if (i == 0) return new DefaultFragment();
        if (i == 1) return new GlucoseDataFragment();
        return new MeFragment();
    }

    /**
     * Required by MeFragment's listener interface; no interaction is handled here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
