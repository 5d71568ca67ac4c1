/*
 * Builds a two-button alert each time show is called. Day mode calls the listener's onConfirm and
 * night mode calls onCancel, and with no listener set neither button does anything.
 */
package com.miviro.kangfuw.widget.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.miviro.kangfuw.view.helper.ACommonConfirmMode

/**
 * 答题页显示设置：日间模式（确认）、夜间模式（取消）
 */
class ModeSettingDialog private constructor(private val context: Context) {
    private var listener: ACommonConfirmMode? = null

    fun setListener(listener: ACommonConfirmMode) = apply { this.listener = listener }

    fun show() {
        AlertDialog.Builder(context)
            .setTitle("显示设置")
            .setPositiveButton("日间模式") { _, _ -> listener?.onConfirm() }
            .setNegativeButton("夜间模式") { _, _ -> listener?.onCancel() }
            .show()
    }

    companion object {
        fun create(context: Context) = ModeSettingDialog(context)
    }
}
