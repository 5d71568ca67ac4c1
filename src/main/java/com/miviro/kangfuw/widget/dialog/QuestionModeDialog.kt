/*
 * Offers the three mode names as a single-choice list with modeType preselected; the default of 2
 * selects the second row. Picking one writes the mode and count type into ConstantUtils globals,
 * closes the dialog and then calls the selected listener, which can read the new values.
 */
package com.miviro.kangfuw.widget.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.miviro.kangfuw.utils.ConstantUtils

/**
 * 做题模式选择：1 自学模式，2 刷题模式，3 背题模式
 */
class QuestionModeDialog private constructor(private val context: Context) {
    private var countType = 0
    private var modeType = 2
    private var selectedListener: (() -> Unit)? = null

    fun setDefaultCountType(countType: Int) = apply { this.countType = countType }

    fun setDefaultModeType(modeType: Int) = apply { this.modeType = modeType }

    fun setSelectedListener(listener: () -> Unit) = apply { selectedListener = listener }

    fun show() {
        AlertDialog.Builder(context)
            .setTitle("选择做题模式")
            .setSingleChoiceItems(MODE_NAMES, modeType - 1) { dialog, which ->
                ConstantUtils.DEFAULT_QUESTION_TYPE_CURRENT_MODE = which + 1
                // The mode saved above is which + 1, so the second row saves 2. The count type
                // from setDefaultCountType, 0 if never set, is saved alongside it.
                ConstantUtils.DEFAULT_QUESTION_COUNT_TYPE_CURRENT_COUNT = countType
                dialog.dismiss()
                selectedListener?.invoke()
            }
            .show()
    }

    companion object {
        val MODE_NAMES = arrayOf("自学模式", "刷题模式", "背题模式")

        fun create(context: Context) = QuestionModeDialog(context)
    }
}
