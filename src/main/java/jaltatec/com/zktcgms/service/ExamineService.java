/*
 * Retrofit interface for exam records and lab check items: downloading exams, downloading lab
 * check groups, uploading or updating, and deleting. Each is a POST with the entity as body.
 */
package jaltatec.com.zktcgms.service;

import jaltatec.com.zktcgms.entities.httpEntities.ExamineEntity;
import jaltatec.com.zktcgms.entities.httpEntities.ExamineListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.LabCheckGroupListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.UpdateTimeEntity;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ExamineService {
    @POST("/examine/api/event/download/")
    Call<ExamineListEntity> getExamine (@Body UpdateTimeEntity updateTimeEntity);

    @POST("/examine/api/item/download/")
    Call<LabCheckGroupListEntity> getLabCheckInfo (@Body HttpExchangeEntityBase examineEntity);

    /**
     * Uploading or updating replies with an update time entity, the same type the exam download
     * sends.
     */
    @POST("/examine/api/upload_or_update/")
    Call<UpdateTimeEntity> createOrUpdateExamine(@Body ExamineEntity examine);

    @POST("/examine/api/delete/")
    Call<HttpExchangeEntityBase> deleteExamine(@Body ExamineEntity examine);
    
}
