/*
 * Retrofit interface for device endpoints: listing manufacturer info and device info, plus binding
 * and unbinding a device. All are POSTs with the entity as body.
 */
package jaltatec.com.zktcgms.service;

import jaltatec.com.zktcgms.entities.httpEntities.EquipmentTypeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.EquipmentTypeListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBaseEquipment;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface EquipmentService {
    @POST("/device_service/api/device/manufacture/info/get")
    Call<EquipmentTypeListEntity> getDeviceManufactureInfo(@Body HttpExchangeEntityBase userProfile);
    /**
     * Device info takes the equipment variant of the base entity, while manufacturer info takes
     * the plain base entity.
     */
    @POST("/device_service/api/device/info/get")
    Call<EquipmentTypeListEntity> getDeviceInfo(@Body HttpExchangeEntityBaseEquipment userProfile);
    /**
     * Binding and unbinding both send an equipment type entity and get only the base reply.
     */
    @POST("/device_service/api/device/bind")
    Call<HttpExchangeEntityBase> bindDevice(@Body EquipmentTypeEntity userProfile);
    @POST("/device_service/api/device/unbind")
    Call<HttpExchangeEntityBase> unbindDevice(@Body EquipmentTypeEntity userProfile);
}
