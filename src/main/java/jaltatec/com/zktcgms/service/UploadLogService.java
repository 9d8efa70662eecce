/*
 * Declares the multipart upload of a log file: a text description part, the file part, and extra
 * query parameters from the map appended to the URL. ZionHttpClient.uploadFile builds it on the
 * report host with 60-second timeouts.
 */
package jaltatec.com.zktcgms.service;

import java.util.Map;

import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

public interface UploadLogService {
    @Multipart
    @POST("/api/v1/userlog/create")
    Call<HttpExchangeEntityBase> upload(@Part("description") RequestBody description,
                                               @Part MultipartBody.Part file,
                                               @QueryMap Map<String,String> map
                                               );

}
