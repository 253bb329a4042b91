/*
 * Declares the portal's endpoints for login, single sign-on and account linking, push notification
 * tags, module update checks and result syncing, and builds the client that implements them.
 * Callers get an instance from create, which reads the base URL from the app settings, so
 * RetailEdge.onCreate must already have run. Most methods return a Call that the caller executes
 * or enqueues. remSyncPush is a suspend function instead. Calls made for a signed-in user send the
 * stored user token in the PaxUID header.
 */
package com.pelbevel.retailedge.api

import com.pelbevel.retailedge.RetailEdge
import com.pelbevel.retailedge.api.model.AuthRequest
import com.pelbevel.retailedge.api.model.AuthResponse
import com.pelbevel.retailedge.api.model.AuthSsoAppleTokenRequest
import com.pelbevel.retailedge.api.model.AuthSsoAppleTokenResponse
import com.pelbevel.retailedge.api.model.AuthSsoRequest
import com.pelbevel.retailedge.api.model.AuthSsoResponse
import com.pelbevel.retailedge.api.model.PostGoogleSsoRequest
import com.pelbevel.retailedge.api.model.PostGoogleSsoResponse
import com.pelbevel.retailedge.api.model.PushNotificationTagsResponse
import com.pelbevel.retailedge.api.model.REMSyncPushResponse
import com.pelbevel.retailedge.api.model.SsoLinkRequest
import com.pelbevel.retailedge.api.model.SsoLinkResponse
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The portal's REST calls. The base URL is the settings' api; a String body goes out as the JSON
 * text it holds.
 */
internal interface RetailEdgeApi {
    @POST("auth/login")
    fun authLogin(@Body request: AuthRequest): Call<AuthResponse>

    @POST("auth/sso")
    fun authSso(@Body request: AuthSsoRequest): Call<AuthSsoResponse>

    @POST("auth/sso/google")
    fun authGoogleSso(@Body request: PostGoogleSsoRequest): Call<PostGoogleSsoResponse>

    @POST("auth/sso/apple/token")
    fun authSsoAppleToken(@Body request: AuthSsoAppleTokenRequest): Call<AuthSsoAppleTokenResponse>

    @POST("auth/sso/link")
    fun ssoLink(@Body request: SsoLinkRequest): Call<SsoLinkResponse>

    @GET("notifications/tags")
    fun pushNotificationTags(@Header("PaxUID") userToken: String): Call<PushNotificationTagsResponse>

    /**
     * The Boolean reply is parsed by the scalars converter, which is registered ahead of Moshi.
     */
    @GET("rem/updaterequired")
    fun remUpdateRequired(@Header("PaxUID") userToken: String, @Query("version") version: Int): Call<Boolean>

    /**
     * This check sends no PaxUID header. The version is a Float, so 2.5 goes out as version=2.5.
     */
    @GET("rxt/updaterequired")
    fun rxtUpdateRequired(@Query("version") version: Float): Call<Boolean>

    /**
     * The raw ResponseBody is returned unparsed, and the caller must close it.
     */
    @POST("rxt/results")
    fun rxtResultsSync(@Body results: String): Call<ResponseBody>

    @POST("quiz/results")
    fun quizResultsSync(@Body results: String): Call<ResponseBody>

    /**
     * A non-2xx status does not throw here. It returns a Response whose isSuccessful is false, so
     * callers must check it. Network failures still throw.
     */
    @POST("rem/sync")
    suspend fun remSyncPush(
        @Header("PaxUID") userToken: String,
        @Body vacData: String,
        @Query("appVersion") appVersion: String
    ): Response<REMSyncPushResponse>

    companion object {
        // Timeouts are in seconds. Each call builds a fresh OkHttpClient, so separate instances
        // share no connection pool.
        fun create(writeTimeout: Long = 30, readTimeout: Long = 30): RetailEdgeApi {
            val client = OkHttpClient.Builder()
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build()

            // Retrofit uses the first converter factory that accepts a type. Scalars must stay
            // first so String bodies and Boolean replies skip Moshi, which would send a String
            // body as a quoted JSON string. Retrofit rejects a base URL that does not end in '/'.
            return Retrofit.Builder()
                .baseUrl(RetailEdge.config().api)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(RetailEdge.moshi))
                .build()
                .create(RetailEdgeApi::class.java)
        }
    }
}
