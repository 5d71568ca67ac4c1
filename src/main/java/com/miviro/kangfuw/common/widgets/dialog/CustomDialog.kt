/*
 * Builds a dialog with no title bar from a layout resource. The Builder collects texts, click
 * listeners and cancelability, each keyed by view id. create then inflates the layout, applies
 * them in the order they were added and wraps the view in a dialog whose child views stay
 * reachable through getView.
 */
package com.miviro.kangfuw.common.widgets.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView

/**
 * 自定义布局弹窗
 */
class CustomDialog private constructor(context: Context, private val contentView: View) : Dialog(context) {

    /**
     * The title feature has to be requested before content is set, or the window rejects the
     * request.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(contentView)
    }

    fun <T : View> getView(id: Int): T = contentView.findViewById(id)

    class Builder(private val context: Context) {
        private var layoutId = 0
        private var cancelable = true
        private val texts = LinkedHashMap<Int, CharSequence>()
        private val clickListeners = LinkedHashMap<Int, View.OnClickListener>()

        fun setContentView(layoutId: Int) = apply { this.layoutId = layoutId }

        fun setText(id: Int, text: CharSequence) = apply { texts[id] = text }

        fun setOnClickListener(id: Int, listener: View.OnClickListener) = apply { clickListeners[id] = listener }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun create(): CustomDialog {
            val view = LayoutInflater.from(context).inflate(layoutId, null)
            // Each id must exist in the inflated layout, and text ids must be TextViews; setting
            // the same id twice keeps only the last value.
            texts.forEach { (id, text) -> view.findViewById<TextView>(id).text = text }
            clickListeners.forEach { (id, listener) -> view.findViewById<View>(id).setOnClickListener(listener) }
            return CustomDialog(context, view).apply { setCancelable(cancelable) }
        }
    }
}
