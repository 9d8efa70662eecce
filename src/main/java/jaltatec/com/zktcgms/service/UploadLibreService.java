/*
 * Declares form-encoded POST endpoints on the report host for LibreRecord data: listing, querying,
 * uploading, booking and downloading a report. ZionHttpClient.uploadLibre builds it on the
 * Retrofit that has 60-second timeouts.
 */
package jaltatec.com.zktcgms.service;

import java.util.List;
import java.util.Map;

import jaltatec.com.zktcgms.entities.libre.LibreRecord;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UploadLibreService {

    @FormUrlEncoded
    @POST("/api/agpService/list")
    Call<List<LibreRecord>> queryAllOgm(@FieldMap Map<String, String> postMap
    );

    @FormUrlEncoded
    @POST("/liferay/queryOgmRecord/mobile")
    Call<List<LibreRecord>> queryOngoingOgm(@FieldMap Map<String, String> postMap
    );


    @FormUrlEncoded
    @POST("/liferay/uploadOgmRecord/mobile")
    Call<LibreRecord> upload(@FieldMap Map<String, String> postMap
    );


    @FormUrlEncoded
    @POST("/api/agpService/book")
    Call<LibreRecord> bookOgm(
            @Field("userId") String userId,
            @Field("pid") String pid,
            @Field("token") String token,
            @Field("version") String version,
            @Field("device") String device,
            @Field("code") String code,
            @Field("startTime") String startTime,
            @Field("serviceType") Integer serviceType,
            @Field("cgmsType") String cgmsType,
            @Field("serviceId") String serviceId);


    /**
     * ResponseBody bypasses the Gson converter, so the caller gets the raw report body and must
     * close it.
     */
    @FormUrlEncoded
    @POST("/api/agpService/downReport")
    Call<ResponseBody> downloadReport(
            @Field("userId") String userId,
            @Field("pid") String pid,
            @Field("token") String token,
            @Field("version") String version,
            @Field("device") String device,
            @Field("serviceId") String serviceId,
            @Field("startTime") String startTime,
            @Field("endTime") String endTime,
            @Field("email") String email
    );

}
