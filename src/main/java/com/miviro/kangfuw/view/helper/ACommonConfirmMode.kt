package com.miviro.kangfuw.view.helper

/**
 * 日间（确认）/夜间（取消）模式选择回调
 */
abstract class ACommonConfirmMode : ACommonConfirmCancel()
