/*
 * Retrofit interface for blood pressure records: create or update, fetch over a time range, and
 * delete. Each is a POST that sends the entity as its body.
 */
package jaltatec.com.zktcgms.service;

import jaltatec.com.zktcgms.entities.httpEntities.BloodPressureEntity;
import jaltatec.com.zktcgms.entities.httpEntities.BloodPressureListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.FromTimeToTimeExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface BloodPressureService {
    @POST("/bloodpressure/api/create_or_update/")
    Call<HttpExchangeEntityBase> createOrUpdateBloodPressure(@Body BloodPressureEntity bloodPressure);

    @POST("/bloodpressure/api/get/")
    Call<BloodPressureListEntity> getBloodPressureFromTo(@Body FromTimeToTimeExchangeEntity bloodPressure);

    /**
     * Deleting sends a whole blood pressure entity and gets only the base reply.
     */
    @POST("/bloodpressure/api/delete/")
    Call<HttpExchangeEntityBase> deleteBloodPressure(@Body BloodPressureEntity bloodPressure);
}
