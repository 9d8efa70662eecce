/*
 * Edits the user's four glucose targets: fasting low and high, and after-meal low and high.
 * onCreate wires the title bar and the four fields, then load fills the fields from the first goal
 * the server returns. save checks every field and both low-high pairs before sending, and closes
 * the screen only after the server reports success. baseParams builds the user, token, version and
 * device parameters that every goal request carries; DefaultFragment uses it too.
 */
package jaltatec.com.zktcgms.ui.activities.glucoseCriteria;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.StringDisplayUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.httpEntities.GoalListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.service.GoalService;
import jaltatec.com.zktcgms.service.ZionHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The user's glucose targets (mmol/L): loaded with GoalService.queryGoal, saved with updateGoal. */
public class GlucoseCriteriaActivity extends ZionActivity {
    /**
     * Parameter names in the same order as mEdits and as the values array in load; index i means
     * the same field in all three.
     */
    private static final String[] KEYS = {"fasting_low", "fasting_high", "after_meal_low", "after_meal_high"};
    private EditText[] mEdits;
    private TextView mSaveView;
    private GoalService mGoalService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glucose_criteria);
        ((TextView) findViewById(R.id.title_text)).setText("控糖目标");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSaveView = findViewById(R.id.title_right);
        mSaveView.setText("保存");
        mSaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        mEdits = new EditText[]{findViewById(R.id.fasting_low), findViewById(R.id.fasting_high),
                findViewById(R.id.after_meal_low), findViewById(R.id.after_meal_high)};
        mGoalService = new ZionHttpClient().getGoalService();
        load();
    }

    /**
     * Reads the profile without a null check, so callers must be signed in; each call returns a
     * new map the caller may add to.
     */
    public static Map<String, String> baseParams() {
        Map<String, String> map = new HashMap<>();
        map.put("userId", AppConfigUtil.getUSERPROFILE().getUser_id());
        map.put("token", AppConfigUtil.getUSERPROFILE().getToken());
        map.put("version", AppConfigUtil.getVersion());
        map.put("device", "android");
        return map;
    }

    private void load() {
        mGoalService.queryGoal(baseParams()).enqueue(new Callback<GoalListEntity>() {
            @Override
            public void onResponse(Call<GoalListEntity> call, Response<GoalListEntity> response) {
                GoalListEntity body = response.body();
                // A response can arrive while the screen is closing, and nothing is written then.
                if (isFinishing() || body == null) return;
                List<GoalListEntity.Goal> goals = body.getContent();
                if (goals == null || goals.isEmpty()) return;   // no targets set yet
                GoalListEntity.Goal g = goals.get(0);
                Double[] values = {g.fasting_low, g.fasting_high, g.after_meal_low, g.after_meal_high};
                for (int i = 0; i < values.length; i++) {
                    // Null targets leave their field as it is.
                    if (values[i] != null) mEdits[i].setText(StringDisplayUtil.preciseWithDotZero(values[i]));
                }
            }

            @Override
            public void onFailure(Call<GoalListEntity> call, Throwable t) {
                if (!isFinishing()) Toast.makeText(GlucoseCriteriaActivity.this, "网络错误，无法获取控糖目标", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void save() {
        double[] v = new double[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            String s = mEdits[i].getText().toString().trim();
            try {
                v[i] = Double.parseDouble(s);
            } catch (NumberFormatException e) {
                // Empty or non-numeric text throws here and becomes -1, so it fails the range test
                // below.
                v[i] = -1;
            }
            // The accepted range is above 0 up to 33.3: 0 and 33.4 are rejected, 33.3 passes. The
            // first bad field gets focus and nothing is sent.
            if (TextUtils.isEmpty(s) || v[i] <= 0 || v[i] > 33.3) {
                Toast.makeText(this, "请输入0到33.3之间的血糖值", Toast.LENGTH_SHORT).show();
                mEdits[i].requestFocus();
                return;
            }
        }
        // Low must be strictly below high in each pair, so 4.0 with 4.0 is refused.
        if (v[0] >= v[1] || v[2] >= v[3]) {
            Toast.makeText(this, "下限应小于上限", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> map = baseParams();
        // Values go out as Java's double text, so an entry of 4 is sent as 4.0.
        for (int i = 0; i < KEYS.length; i++) map.put(KEYS[i], String.valueOf(v[i]));
        // Stays disabled until a callback runs, so one save cannot be sent twice; both callbacks
        // enable it again.
        mSaveView.setEnabled(false);
        mGoalService.updateGoal(map).enqueue(new Callback<HttpExchangeEntityBase>() {
            @Override
            public void onResponse(Call<HttpExchangeEntityBase> call, Response<HttpExchangeEntityBase> response) {
                mSaveView.setEnabled(true);
                HttpExchangeEntityBase body = response.body();
                // Only a body that reports success closes the screen; a null body shows the plain
                // failure text.
                if (body != null && body.getSuccess()) {
                    Toast.makeText(GlucoseCriteriaActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(GlucoseCriteriaActivity.this, "保存失败" + (body != null ? "：" + body.getError().getDescription() : ""), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<HttpExchangeEntityBase> call, Throwable t) {
                mSaveView.setEnabled(true);
                Toast.makeText(GlucoseCriteriaActivity.this, "网络错误，保存失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
