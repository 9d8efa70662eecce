package jaltatec.com.zktcgms.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.service.PeriodPullSMTCDataService;
import jaltatec.com.zktcgms.ui.activities.frag.DefaultFragment;
import jaltatec.com.zktcgms.ui.activities.frag.GlucoseDataFragment;
import jaltatec.com.zktcgms.ui.activities.frag.MeFragment;

/** Main screen: tabs 首页 (DefaultFragment), 数据 (GlucoseDataFragment), 我的 (MeFragment). */
public class HomeActivity extends ZionActivity implements MeFragment.OnFragmentInteractionListener {

    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_data, R.id.tab_me};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppConfigUtil.getIsLogedIn() || AppConfigUtil.getUSERPROFILE() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        try {
            startService(new Intent(this, PeriodPullSMTCDataService.class));
        } catch (Exception e) {
            AppConfigUtil.log_d("wy", "HomeActivity: start PeriodPullSMTCDataService failed " + e);
        }
        RadioGroup tabs = findViewById(R.id.home_tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < TAB_IDS.length; i++) {
                    if (TAB_IDS[i] == checkedId) showTab(i);
                }
            }
        });
        if (tabs.getCheckedRadioButtonId() == R.id.tab_home) showTab(0);
        else tabs.check(R.id.tab_home);
    }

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
        t.commitAllowingStateLoss();
    }

    private Fragment newTab(int i) {
        if (i == 0) return new DefaultFragment();
        if (i == 1) return new GlucoseDataFragment();
        return new MeFragment();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
