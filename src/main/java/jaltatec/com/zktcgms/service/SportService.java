/*
 * Declares the Retrofit JSON POST endpoints for sport entries: fetching a time span, fetching
 * sport info, and creating, updating or deleting an entry. These paths end without a trailing
 * slash, unlike those in MedicineService. Delete reuses the same SportUpEntity as
 * create_or_update.
 */
package jaltatec.com.zktcgms.service;

import jaltatec.com.zktcgms.entities.httpEntities.FromTimeToTimeExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.SportInfoDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.SportListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.SportUpEntity;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SportService {
    @POST("/sport/api/get")
    Call<SportListEntity> getSportFromTo(@Body FromTimeToTimeExchangeEntity sportExchangeEntity);


    @POST("/sport/api/get_info")
    Call<SportInfoDownEntity> getSportInfo(@Body HttpExchangeEntityBase sportInfoUpEntity);

    @POST("/sport/api/create_or_update")
    Call<HttpExchangeEntityBase> createOrUpdateSport(@Body SportUpEntity sportUpEntity);

    @POST("/sport/api/delete")
    Call<HttpExchangeEntityBase> deleteSport(@Body SportUpEntity sportUpEntity);
}
