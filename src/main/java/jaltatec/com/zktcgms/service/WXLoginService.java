/*
 * Declares the GET calls of the WeChat OAuth flow: exchange an authorisation code for an access
 * token, refresh the token, check whether a token is still valid, and fetch the user's profile.
 * ZionHttpClient.getWXLoginService creates it on a base URL ending in /sns/, using plain Gson with
 * no date format. The access_token path is relative and is appended to that base path, while the
 * other paths start with /sns/ and replace it, so all four end up under /sns/.
 */
package jaltatec.com.zktcgms.service;

import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RefreshAccessTokenDown;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireAccessTokenDown;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.RequireUserInfoDown;
import jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities.WXDown;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WXLoginService {
    /**
     * Constants to pass as the grant_type query parameter.
     */
    String GTYPE_authorization_code = "authorization_code";
    String GTYPE_REFRESH_TOKEN = "REFRESH_TOKEN";

    //请求用户授权，获取code值
    //通过code、appsecret、grant_type获取access_token、expires_in、refresh_token、openid、scope、unionid
    //https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code
    @GET("oauth2/access_token")
    Call<RequireAccessTokenDown> requireAccessToken(@Query("appid") String appId,
                                                    @Query("secret") String secret,
                                                    @Query("code") String code,
                                                    @Query("grant_type") String grant_type
    );

    //刷新access_token（如果需要）
    //https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=APPID&grant_type=REFRESH_TOKEN&refresh_token=REFRESH_TOKEN
    @GET("/sns/oauth2/refresh_token")
    Call<RefreshAccessTokenDown> refreshAccessToken(@Query("appid") String appId,
                                                                @Query("refresh_token") String refresh_token,
                                                                @Query("grant_type") String grant_type
    );

    //微信认证到期否？
    //https://api.weixin.qq.com/sns/auth?access_token=ACCESS_TOKEN&openid=OPENID
    @GET("/sns/auth")
    Call<WXDown> authAccessToken(@Query("access_token") String access_token,
                                 @Query("openid") String openid
    );


    //获取用户个人信息（UnionID机制）
    //https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID
    @GET("/sns/userinfo")
    Call<RequireUserInfoDown> requireUserInfo(@Query("access_token") String access_token,
                                              @Query("openid") String openid,
                                              @Query("lang") String lang
    );
}
