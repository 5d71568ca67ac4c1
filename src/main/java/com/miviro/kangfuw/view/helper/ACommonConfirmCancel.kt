/*
 * Callback base with empty confirm and cancel hooks, so a subclass overrides only the ones it
 * needs.
 */
package com.miviro.kangfuw.view.helper

/**
 * 确认/取消回调
 */
abstract class ACommonConfirmCancel {
    open fun onConfirm() {}

    open fun onCancel() {}
}
