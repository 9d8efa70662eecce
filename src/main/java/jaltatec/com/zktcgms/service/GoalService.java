/*
 * Retrofit interface for management goals, sent as form-encoded fields instead of a body entity.
 */
package jaltatec.com.zktcgms.service;

import java.util.Map;

import jaltatec.com.zktcgms.entities.httpEntities.GoalListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface GoalService {
    @FormUrlEncoded
    @POST("/api/managegoal/update")
    Call<HttpExchangeEntityBase> updateGoal(@FieldMap Map<String,String> param);

    @FormUrlEncoded
    @POST("/api/managegoal/query")
    Call<GoalListEntity> queryGoal(@FieldMap Map<String,String> param);
}
