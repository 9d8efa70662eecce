/*
 * Retrofit interface for account endpoints. It covers WeChat login and binding, verification
 * codes, registration, password login, dictionary pulls, user info pull and push, and logout. Each
 * call is a POST that sends the given entity as the request body and maps the reply to the
 * declared type. The leading slash on each path makes it resolve from the base URL's host root.
 */
package jaltatec.com.zktcgms.service;

import jaltatec.com.zktcgms.entities.httpEntities.DictItemGruopListEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.LogOutHttpExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.LoginHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.LoginHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RegisterHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RegisterHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RequireDictHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RequireUserInfoHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RequireUserInfoHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RequireVCodeHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.RequireVCodeHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.UpdateUserInfoHttpExchangeDownEntity;
import jaltatec.com.zktcgms.entities.httpEntities.UpdateUserInfoHttpExchangeUpEntity;
import jaltatec.com.zktcgms.entities.httpEntities.UserProfileContentHttpExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.VerifyVCodeHttpExchangeUpEntity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoginService {

    /**
     * Both WeChat calls send and receive the same user profile content entity.
     */
    @POST("/users/wechat/")
    Call<UserProfileContentHttpExchangeEntity> thirdPartyLogin(@Body UserProfileContentHttpExchangeEntity userProfile);

    @POST("/users/wechat/bind/")
    Call<UserProfileContentHttpExchangeEntity> bindWX(@Body UserProfileContentHttpExchangeEntity userProfile);

    /**
     * Creating a code, testing it and registering are separate calls, each with its own request
     * entity type.
     */
    @POST("/users/veri_code/create/")
    Call<RequireVCodeHttpExchangeDownEntity> requireVCode(@Body RequireVCodeHttpExchangeUpEntity requireVCodeHttpExchangeUpEntity);

    @POST("/users/veri_code/test/")
    Call<HttpExchangeEntityBase> verifyVCode(@Body VerifyVCodeHttpExchangeUpEntity verifyVCodeHttpExchangeUpEntity);

    @POST("/users/register/")
    Call<RegisterHttpExchangeDownEntity> registerVCode(@Body RegisterHttpExchangeUpEntity registerHttpExchangeUpEntity);

    @POST("/users/login/")
    Call<LoginHttpExchangeDownEntity> login(@Body LoginHttpExchangeUpEntity loginHttpExchangeUpEntity);

    /**
     * getDict yields the raw ResponseBody, so its caller must parse it, whereas getDictNew is
     * mapped to a typed group list.
     */
    @POST("/data/dict/pull/")
    Call<ResponseBody> getDict(@Body RequireDictHttpExchangeUpEntity requireDictHttpExchangeUpEntity);

    @POST("/data/dict/pull_new/")
    Call<DictItemGruopListEntity> getDictNew(@Body HttpExchangeEntityBase httpExchangeEntityBase);

    /**
     * Pulling and pushing user info each pair an up entity with a down entity.
     */
    @POST("/users/info/pull/")
    Call<RequireUserInfoHttpExchangeDownEntity> getUserInfo(@Body RequireUserInfoHttpExchangeUpEntity requireUserInfoHttpExchangeUpEntity);

    @POST("/users/info/push/")
    Call<UpdateUserInfoHttpExchangeDownEntity> updateUserInfo(@Body UpdateUserInfoHttpExchangeUpEntity updateUserInfoHttpExchangeUpEntity);

    /**
     * Logout returns only the base reply.
     */
    @POST("/users/logout/")
    Call<HttpExchangeEntityBase> logOut(@Body LogOutHttpExchangeEntity logOutHttpExchangeEntity);
}
