/*
 * Retrofit interface for meals and the food catalog. It covers creating or updating meals,
 * fetching them over a time range and deleting them. It also lists food types and the foods of one
 * type, searches foods by name and reports a search result. All calls are POSTs with the entity as
 * body.
 */
package jaltatec.com.zktcgms.service;

import jaltatec.com.zktcgms.entities.httpEntities.DuidEntity;
import jaltatec.com.zktcgms.entities.httpEntities.FoodListDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.FoodListOfTypeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.FoodTypeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.FromTimeToTimeExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.MealListDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MealUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.QueryFoodResultUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.QueryFoodUpEntity;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MealService {
    @POST("/meal/api/create_or_update")
    Call<HttpExchangeEntityBase> createOrUpdateMeal(@Body MealUpEntity mealUpEntity);

    /**
     * The range entity is the same type the blood pressure range call sends.
     */
    @POST("/meal/api/get")
    Call<MealListDownEntity> getMealFromTo(@Body FromTimeToTimeExchangeEntity mealUpEntity);

    /**
     * Meals are deleted with a duid entity rather than the whole meal entity.
     */
    @POST("/meal/api/delete")
    Call<HttpExchangeEntityBase> deleteMeal(@Body DuidEntity duidEntity);

    @POST("/food/api/get_type")
    Call<FoodTypeDownEntity> getFoodType(@Body HttpExchangeEntityBase httpExchangeEntityBase);

    @POST("/food/api/get_specific_type")
    Call<FoodListDownEntity> getFoodOfSpecificType(@Body FoodListOfTypeUpEntity foodListOfTypeUpEntity);

    @POST("/food/api/query_food")
    Call<FoodListDownEntity> queryFoodFromName(@Body QueryFoodUpEntity queryFoodUpEntity);

    /**
     * Reporting a search result returns only the base reply.
     */
    @POST("/food/api/query_result")
    Call<HttpExchangeEntityBase> uploadQueryResult(@Body QueryFoodResultUpEntity queryFoodResultUpEntity);
}
