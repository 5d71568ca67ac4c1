/*
 * Shows answer records as a five-column grid of question numbers. Tapping a number reports its
 * position, and the submit button closes the dialog before calling the listener's onConfirm. The
 * setters return the dialog for chaining. setAnswerResolveFlag and setQuestionId must be called
 * before setData, which reads them to build the list and decide whether submit shows.
 */
package com.miviro.kangfuw.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import androidx.recyclerview.widget.GridLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.DialogAnswerQuestionCardBinding
import com.miviro.kangfuw.entity.AnswerQuestionRecordBean
import com.miviro.kangfuw.view.adapter.AnswerQuestionCardAdapter
import com.miviro.kangfuw.view.helper.ACommonConfirmCancel

/**
 * 答题卡：点击题号跳转，交卷回调监听；查看解析或单题时不可交卷
 */
class AnswerQuestionCardDialog private constructor(context: Context) : Dialog(context) {
    private val binding = DialogAnswerQuestionCardBinding.inflate(layoutInflater)
    private val adapter = AnswerQuestionCardAdapter(R.layout.item_answer_question_card)
    private var listener: ACommonConfirmCancel? = null
    private var answerResolveFlag = false
    private var questionId = 0L

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(binding.root)
        // Five per row: twelve records fill two full rows and put two in a third.
        binding.rvAnswerQuestionCard.layoutManager = GridLayoutManager(context, 5)
        binding.rvAnswerQuestionCard.adapter = adapter
        binding.tvAnswerQuestionCardSubmit.setOnClickListener {
            // The dialog is dismissed before the callback runs, so the listener can open other
            // screens without this dialog on top.
            dismiss()
            listener?.onConfirm()
        }
    }

    fun setSwitchQuestionListener(listener: (Int) -> Unit) = apply {
        // The position is the index in the record list given to setData.
        adapter.setOnItemClickListener { _, _, position -> listener(position) }
    }

    fun setListener(listener: ACommonConfirmCancel) = apply { this.listener = listener }

    fun setAnswerResolveFlag(flag: Boolean) = apply { answerResolveFlag = flag }

    fun setQuestionId(questionId: Long) = apply { this.questionId = questionId }

    /**
     * 答题记录 JSON；为 null 时只显示 questionId 这一题
     */
    fun setData(json: String?) = apply {
        // With null JSON, one record is built for questionId alone. Otherwise the JSON array of
        // records is parsed as-is.
        val records: MutableList<AnswerQuestionRecordBean> = if (json == null) {
            mutableListOf(AnswerQuestionRecordBean(questionId = questionId.toInt()))
        } else {
            Gson().fromJson(json, object : TypeToken<MutableList<AnswerQuestionRecordBean>>() {}.type)
        }
        adapter.setList(records)
        // Submit is hidden in resolve mode or for a single question, and shown otherwise.
        binding.tvAnswerQuestionCardSubmit.visibility = if (answerResolveFlag || json == null) View.GONE else View.VISIBLE
    }

    companion object {
        fun create(context: Context) = AnswerQuestionCardDialog(context)
    }
}
