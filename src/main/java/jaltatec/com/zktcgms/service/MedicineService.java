/*
 * Declares the Retrofit endpoints for medication records, the medicine catalogue under the
 * medicant paths, and medical plans. Each is a POST: Gson turns the argument into the JSON body
 * and parses the reply into the declared entity. ZionHttpClient.getMedicineService creates it on
 * the main API Retrofit, so these paths resolve against that host and Date fields use the
 * yyyy-MM-dd HH:mm:ss format. Create, update and delete calls answer only with the bare
 * HttpExchangeEntityBase.
 */
package jaltatec.com.zktcgms.service;

import jaltatec.com.zktcgms.entities.httpEntities.CommonMedicineTypeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.MedicalPlanListExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineHierarchyExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineListExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineRecordEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineRecordListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineTypeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.StartTimeEndTimeExchangeEntity;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MedicineService {
    /**
     * Every path starts with a slash, so Retrofit drops any path in the base URL and keeps only
     * its scheme, host and port.
     */
    @POST("/medication/api/get/")
    Call<MedicineRecordListEntity> getMedicineRecord(@Body StartTimeEndTimeExchangeEntity dataEntity);

    @POST("/medication/api/create_or_update/")
    Call<HttpExchangeEntityBase> create_or_updateMedicineRecord(@Body MedicineRecordEntity dataEntity);

    /**
     * Deletion sends the same record entity as create_or_update; there is no separate ID-only
     * type.
     */
    @POST("/medication/api/delete/")
    Call<HttpExchangeEntityBase> deleteMedicineRecord(@Body MedicineRecordEntity dataEntity);

    @POST("/medicant/api/specific_type/get/")
    Call<MedicineHierarchyExchangeEntity> getMedicineHierarchyOfType(@Body MedicineTypeEntity medicineTypeEntity);

    @POST("/medicant/api/query_medicant/")
    Call<MedicineListExchangeEntity> queryMedicineFromName(@Body MedicineExchangeEntity dataEntity);

    @POST("/medicant/api/personal/get/")
    Call<MedicineListExchangeEntity> getPersonalMedicine(@Body HttpExchangeEntityBase dataEntity);

    @POST("/medicant/api/personal/create/")
    Call<HttpExchangeEntityBase> createPersonalMedicine(@Body MedicineExchangeEntity medicineExchangeEntity);

    @POST("/medicant/api/common_used/get/")
    Call<MedicineListExchangeEntity> getCommonMedicineOfType(@Body CommonMedicineTypeEntity commonMedicineTypeEntity);

    @POST("/medical_plan/api/get/")
    Call<MedicalPlanListExchangeEntity> getMedicalPlan(@Body HttpExchangeEntityBase dataEntity);

    @POST("/medical_plan/api/create_or_update/")
    Call<HttpExchangeEntityBase> createOrUpdateMedicalPlan(@Body MedicalPlanListExchangeEntity dataEntity);

    /**
     * Plan deletion likewise reuses the plan list entity that create_or_update takes.
     */
    @POST("/medical_plan/api/delete/")
    Call<HttpExchangeEntityBase> deleteMedicalPlan(@Body MedicalPlanListExchangeEntity planIDsEntity);
}
