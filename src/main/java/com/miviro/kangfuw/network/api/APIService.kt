/*
 * Retrofit declarations of the server endpoints, with paths relative to the base URL given by
 * NetworkRequestUtils.getService. Every endpoint except the upload returns an Observable of
 * BaseBean, which the RxJava3 adapter sends on subscription and Gson fills.
 */
package com.miviro.kangfuw.network.api

import com.miviro.kangfuw.network.entity.BannerBean
import com.miviro.kangfuw.network.entity.CommonBean
import com.miviro.kangfuw.network.entity.CourseDetailBean
import com.miviro.kangfuw.network.entity.KeMuCourseBean
import com.miviro.kangfuw.network.entity.MyCourseBean
import com.miviro.kangfuw.network.entity.OrderBean
import com.miviro.kangfuw.network.entity.UserBean
import com.miviro.kangfuw.network.entity.base.BaseBean
import io.reactivex.rxjava3.core.Observable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * 服务器接口；需要用户身份的接口由请求头 token 识别用户
 */
interface APIService {

    @GET("banner")
    fun getBanner(@Query("code") code: String): Observable<BaseBean<List<BannerBean>>>

    @GET("common")
    fun getCommonData(@Query("app") app: String, @Query("version") version: String): Observable<BaseBean<CommonBean>>

    /**
     * A form-encoded POST, so phone and code travel in the request body, not the URL.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("phone") phone: String, @Field("code") code: String): Observable<BaseBean<UserBean>>

    /**
     * A multipart POST: app, userId and fileName go in the query string, the file is the only body
     * part, and the raw ResponseBody is returned unparsed.
     */
    @Multipart
    @POST("upload")
    fun uploadUserDBFile(
        @Query("app") app: String,
        @Query("userId") userId: Int,
        @Query("fileName") fileName: String,
        @Part file: MultipartBody.Part,
    ): Observable<ResponseBody>

    /**
     * A null payYuan leaves that field out of the form body.
     */
    @FormUrlEncoded
    @POST("order/create")
    fun createOrder(
        @Field("title") title: String,
        @Field("orderId") orderId: String,
        @Field("goodsId") goodsId: String,
        @Field("goodsName") goodsName: String,
        @Field("payType") payType: Int,
        @Field("payYuan") payYuan: String?,
    ): Observable<BaseBean<OrderBean>>

    @FormUrlEncoded
    @POST("order/pay")
    fun payOrder(@Field("orderId") orderId: String): Observable<BaseBean<OrderBean>>

    @GET("order/mine")
    fun getMyOrders(): Observable<BaseBean<MutableList<OrderBean>>>

    @GET("course/mine")
    fun getMyCourses(): Observable<BaseBean<MutableList<MyCourseBean>>>

    @GET("course/detail")
    fun getCourseDetailById(@Query("classParentId") classParentId: String): Observable<BaseBean<MutableList<KeMuCourseBean>>>

    /**
     * A null courseId drops the query parameter from the URL.
     */
    @GET("course/chapters")
    fun getCourseDetail(@Query("courseId") courseId: String?): Observable<BaseBean<MutableList<CourseDetailBean>>>

    /**
     * The reply's data has no fixed type, so it is declared as Any.
     */
    @FormUrlEncoded
    @POST("feedback")
    fun feedback(@Field("content") content: String): Observable<BaseBean<Any>>
}
