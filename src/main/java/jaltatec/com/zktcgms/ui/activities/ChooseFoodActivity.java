/*
 * Builds a meal's item list. The chosen items arrive as JSON in the intent, food types load from
 * the meal service at start, and picking a type or searching by name fills the food list. Tapping
 * a food asks for a weight and appends a weighted copy to mItems, and the summary line is redrawn
 * after each change. The done button returns mItems as JSON under the same extra key, while back
 * returns no result. mFoodRequest links the asynchronous food loads so that only the newest reply
 * touches the list.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.StringDisplayUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.MealItem;
import jaltatec.com.zktcgms.entities.httpEntities.FoodListDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.FoodListOfTypeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.FoodTypeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.QueryFoodUpEntity;
import jaltatec.com.zktcgms.service.MealService;
import jaltatec.com.zktcgms.service.ZionHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Food chooser for a meal: browse foods by type or search by name, give a weight, and return the
 * meal's items (JSON List&lt;MealItem&gt; under "meal_items_passing") with "完成".
 */
public class ChooseFoodActivity extends ZionActivity {
    /**
     * Extra key used both for the incoming item list and for the result intent, in each case as
     * JSON.
     */
    public static final String MEAL_ITEMS_PASSING = "meal_items_passing";

    /**
     * The meal's chosen items. After onCreate this is never null: it starts from the passed list
     * or an empty one.
     */
    private List<MealItem> mItems;
    /**
     * Food types in the same order as the mTypeAdapter rows, so a row position indexes this list.
     */
    private final List<DictItem> mTypes = new ArrayList<>();
    /**
     * Foods in the same order as the mFoodAdapter rows, so a tapped position is looked up here.
     */
    private final List<MealItem> mFoods = new ArrayList<>();
    private ArrayAdapter<String> mTypeAdapter;
    private ArrayAdapter<String> mFoodAdapter;
    private ListView mTypeListView;
    private EditText mSearchKeyView;
    private TextView mChosenView;
    private MealService mMealService;
    private int mFoodRequest = 0;   // only the latest food request fills the list

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_food);
        ((TextView) findViewById(R.id.title_text)).setText("选择食物");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView doneView = findViewById(R.id.title_right);
        doneView.setText("完成");
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mItems is serialised even when empty, which gives the JSON "[]" rather than
                // null.
                setResult(RESULT_OK, new Intent().putExtra(MEAL_ITEMS_PASSING, AppConfigUtil.getGson().toJson(mItems)));
                finish();
            }
        });

        String passing = getIntent().getStringExtra(MEAL_ITEMS_PASSING);
        // A missing or empty extra gives no items. Gson can also return null, for example for the
        // text "null", and the next line turns that into an empty list.
        mItems = TextUtils.isEmpty(passing) ? null
                : AppConfigUtil.getGson().<List<MealItem>>fromJson(passing, new TypeToken<List<MealItem>>() {}.getType());
        if (mItems == null) mItems = new ArrayList<>();

        mChosenView = findViewById(R.id.chosen_foods);
        mSearchKeyView = findViewById(R.id.food_search_key);
        mSearchKeyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning false leaves other
                // actions to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.food_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        mTypeListView = findViewById(R.id.food_type_list);
        // Uses the built-in activated row layout, so the row checked by setItemChecked can be
        // drawn as selected.
        mTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, new ArrayList<String>());
        mTypeListView.setAdapter(mTypeAdapter);
        mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadFoodsOfType(position);
            }
        });
        ListView foodListView = findViewById(R.id.food_list);
        mFoodAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        foodListView.setAdapter(mFoodAdapter);
        foodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                askWeight(mFoods.get(position));
            }
        });

        // One service instance serves every request this screen makes.
        mMealService = new ZionHttpClient().getMealService();
        // Draws the summary from the passed items before any network reply arrives.
        showChosen();
        loadTypes();
    }

    private void loadTypes() {
        // Each request gets a fresh random UUID plus the app version and the current user's token,
        // with 0 as the type argument as in the other calls here.
        mMealService.getFoodType(new HttpExchangeEntityBase(UUID.randomUUID().toString(), 0,
                AppConfigUtil.getVersion(), AppConfigUtil.getUSERPROFILE().getToken())).enqueue(new Callback<FoodTypeDownEntity>() {
            @Override
            public void onResponse(Call<FoodTypeDownEntity> call, Response<FoodTypeDownEntity> response) {
                FoodTypeDownEntity body = response.body();
                // Replies that arrive while the activity is finishing are dropped, so no toast or
                // adapter update reaches a closing screen.
                if (isFinishing()) return;
                if (body == null || !body.getSuccess() || body.getContent() == null) {
                    Toast.makeText(ChooseFoodActivity.this, "获取食物分类失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                mTypes.clear();
                mTypes.addAll(body.getContent());
                mTypeAdapter.clear();
                // Rows show each type's value text, while mTypes keeps the key that
                // loadFoodsOfType sends.
                for (DictItem t : mTypes) mTypeAdapter.add(t.getValue());
                // Auto-loads the first type only if no food request has been made yet. Example: if
                // the user searched before the types arrived, mFoodRequest is already 1, so the
                // search results are not replaced.
                if (!mTypes.isEmpty() && mFoodRequest == 0) loadFoodsOfType(0);
            }

            @Override
            public void onFailure(Call<FoodTypeDownEntity> call, Throwable t) {
                if (!isFinishing()) Toast.makeText(ChooseFoodActivity.this, "网络错误，获取食物分类失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadFoodsOfType(int position) {
        // Marks the row as checked, including the automatic call for position 0.
        mTypeListView.setItemChecked(position, true);
        loadFoods(mMealService.getFoodOfSpecificType(new FoodListOfTypeUpEntity(UUID.randomUUID().toString(), 0,
                AppConfigUtil.getVersion(), AppConfigUtil.getUSERPROFILE().getToken(), mTypes.get(position).getKey())));
    }

    private void search() {
        String key = mSearchKeyView.getText().toString().trim();
        // Empty or whitespace-only input is rejected before any request is sent.
        if (TextUtils.isEmpty(key)) {
            Toast.makeText(this, "请输入食物名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // Clears the type highlight because the list will show search results rather than one
        // type.
        mTypeListView.clearChoices();
        mTypeAdapter.notifyDataSetChanged();
        loadFoods(mMealService.queryFoodFromName(new QueryFoodUpEntity(UUID.randomUUID().toString(), 0,
                AppConfigUtil.getVersion(), AppConfigUtil.getUSERPROFILE().getToken(), key)));
    }

    private void loadFoods(Call<FoodListDownEntity> call) {
        // Example: a type load takes number 1 and a later search takes 2. If the type reply
        // arrives last, its request 1 no longer equals 2, so it is ignored.
        final int request = ++mFoodRequest;
        call.enqueue(new Callback<FoodListDownEntity>() {
            @Override
            public void onResponse(Call<FoodListDownEntity> call, Response<FoodListDownEntity> response) {
                if (isFinishing() || request != mFoodRequest) return;
                FoodListDownEntity body = response.body();
                // The list is emptied before success is checked, so a failed reply leaves it blank
                // instead of showing the previous foods.
                mFoods.clear();
                mFoodAdapter.clear();
                if (body == null || !body.getSuccess()) {
                    Toast.makeText(ChooseFoodActivity.this, "获取食物失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A successful reply with no content is treated as finding no foods.
                if (body.getContent() != null) mFoods.addAll(body.getContent());
                if (mFoods.isEmpty()) Toast.makeText(ChooseFoodActivity.this, "没有找到食物", Toast.LENGTH_SHORT).show();
                for (MealItem f : mFoods) {
                    // Rows are added in mFoods order, which keeps tap positions aligned with the
                    // data.
                    mFoodAdapter.add(f.getFood_name() + "  " + StringDisplayUtil.precise(f.getEnergy()) + "大卡/100克");
                }
            }

            @Override
            public void onFailure(Call<FoodListDownEntity> call, Throwable t) {
                if (!isFinishing() && request == mFoodRequest) {
                    Toast.makeText(ChooseFoodActivity.this, "网络错误，获取食物失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void askWeight(final MealItem food) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("重量（克）");
        new AlertDialog.Builder(this).setTitle(food.getFood_name())
                .setMessage(StringDisplayUtil.precise(food.getEnergy()) + "大卡/100克，请输入食用重量（克）")
                .setView(input)
                .setPositiveButton("添加", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text that fails to parse leaves weight at 0, so empty, invalid, zero and
                        // negative input all get the same warning. Nothing is added, and the
                        // dialog still closes.
                        double weight = 0;
                        try {
                            weight = Double.parseDouble(input.getText().toString().trim());
                        } catch (NumberFormatException ignored) {
                        }
                        if (weight <= 0) {
                            Toast.makeText(ChooseFoodActivity.this, "请输入食物重量", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A copy of the food (nutrients per 100 g) with the eaten weight.
                        Gson gson = AppConfigUtil.getGson();
                        // The Gson round trip creates a separate object, so setting its weight
                        // leaves the entry in mFoods untouched, and the same food can be added
                        // twice with different weights.
                        MealItem item = gson.fromJson(gson.toJson(food), MealItem.class);
                        item.setFood_weight(weight);
                        mItems.add(item);
                        showChosen();
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void showChosen() {
        // An empty list shows a placeholder instead of a summary.
        if (mItems.isEmpty()) {
            mChosenView.setText("尚未选择食物");
            return;
        }
        StringBuilder sb = new StringBuilder("已选：");
        double energy = 0;
        for (int i = 0; i < mItems.size(); i++) {
            MealItem m = mItems.get(i);
            if (i > 0) sb.append("，");
            sb.append(m.getFood_name()).append(StringDisplayUtil.precise(m.getFood_weight())).append("克");
            // Items with a null energy are left out of the total. Example: items of 174 and 72
            // energy give 246 before precise formats it.
            if (m.getMealItemEnergy() != null) energy += m.getMealItemEnergy();
        }
        sb.append("\n共").append(StringDisplayUtil.precise(energy)).append("大卡");
        mChosenView.setText(sb.toString());
    }
}
