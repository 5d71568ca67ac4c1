package com.miviro.kangfuw.network.entity.base

/**
 * 服务器统一返回结构
 */
class BaseBean<out T>(val success: Boolean, val msg: String?, val data: T, val obj: Any?)
