/*
 * Retrofit interface for continuous glucose data, reference glucose readings and sensor binding,
 * each a POST with the entity as its body. Push, update and delete calls return a
 * DuidListExchangeEntity, while pulls send a start and end time entity. The leading slash makes
 * each path resolve from the base URL's host root.
 */
package jaltatec.com.zktcgms.service;

import jaltatec.com.zktcgms.entities.httpEntities.CGlucoseExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.DuidListExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.GlucoseExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.GlucoseListExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.MonitoringRecordExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.StartTimeEndTimeExchangeEntity;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CGMService {
    @POST("/cgms/data/push/")
    Call<DuidListExchangeEntity> uploadCG(@Body CGlucoseExchangeEntity cgEntity);

    @POST("/cgms/data/pull/")
    Call<CGlucoseExchangeEntity> downloadCG(@Body StartTimeEndTimeExchangeEntity timeEntity);

    @POST("/cgms/data/update/")
    Call<DuidListExchangeEntity> updateCG(@Body CGlucoseExchangeEntity cgEntity);

    /**
     * Reference readings use their own entity types but share the duid list reply with continuous
     * data.
     */
    @POST("/reference/data/push/")
    Call<DuidListExchangeEntity> uploadGlucose(@Body GlucoseExchangeEntity glucoseEntity);

    @POST("/reference/data/pull/")
    Call<GlucoseListExchangeEntity> downloadGlucose(@Body StartTimeEndTimeExchangeEntity timeEntity);

    @POST("/reference/data/update/")
    Call<DuidListExchangeEntity> updateGlucose(@Body GlucoseExchangeEntity glucoseEntity);

    @POST("/reference/data/delete/")
    Call<DuidListExchangeEntity> deleteGlucose(@Body GlucoseExchangeEntity glucoseEntity);

    /**
     * Binding sends and returns a monitoring record, while unbinding gets only the base reply.
     */
    @POST("/cgms/device/bind/")
    Call<MonitoringRecordExchangeEntity> bindDevice (@Body MonitoringRecordExchangeEntity monitoringRecord);

    @POST("/cgms/device/unbind/")
    Call<HttpExchangeEntityBase> unbindDevice (@Body MonitoringRecordExchangeEntity monitoringRecord);

    /**
     * The binding record is pulled with just the base exchange entity as body.
     */
    @POST("/cgms/device/info/pull/")
    Call<MonitoringRecordExchangeEntity> pullBindingRecord (@Body HttpExchangeEntityBase userProfile);
}
