/*
 * Response payload types that Gson fills from server JSON, nested where the JSON nests: CommonBean
 * holds VipBeans, KeMuCourseBean holds teachers, and CourseDetailBean holds classifications that
 * hold videos. Gson sets fields without calling Kotlin constructors, so a field missing from the
 * JSON can be null even when it is declared non-null.
 */
package com.miviro.kangfuw.network.entity

import java.io.Serializable

data class BannerBean(val imageUrl: String?, val params: String?)

data class VipBean(val vipId: String, val vipMonth: Int, val vipPrice: String)

data class CommonBean(val vips: List<VipBean>)

data class UserBean(
    val userId: Int,
    val loginUserId: String,
    val phone: String,
    val userName: String,
    val token: String,
    val isVip: Boolean,
    val vipDueDate: String?,
)

/**
 * Serializable, so an order can be put into an Intent or Bundle extra.
 */
data class OrderBean(
    val orderId: String,
    val title: String,
    val price: String,
    val orderType: Int,
    val goodsId: String,
    val paid: Boolean,
    val addTime: String,
) : Serializable

data class MyCourseBean(
    val addTime: String,
    val classParentId: String,
    val classId: String,
    val classImg: String,
    val className: String,
    val classIntroduce: String,
)

data class CourseTeacherBean(val teacherName: String, val teacherImg: String, val introduce: String)

data class KeMuCourseBean(val id: String, val courseName: String, val price: String, val teachers: List<CourseTeacherBean>)

data class CourseBean(val videoName: String, val videoHms: String, val videoUrl: String, val isBuy: Boolean)

data class CourseDetailBean(val threeClassifyName: String, val fourClassifyIdDtoList: List<FourClassify>?) {
    data class FourClassify(val fourClassifyName: String, val dictVideoInfoIdDtoList: List<CourseBean>?)
}
