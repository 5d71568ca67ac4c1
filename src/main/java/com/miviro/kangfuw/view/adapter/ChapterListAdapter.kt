/*
 * Shows each chapter's title and question count, and carries a mode value that callers read back
 * when opening a chapter for answering. The mode is 2 unless it is changed.
 */
package com.miviro.kangfuw.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.question.room.entity.ListBean

/**
 * 章节列表：标题与题数；answerQuestionMode 为进入做题时使用的模式
 */
class ChapterListAdapter(layoutId: Int) : BaseQuickAdapter<ListBean, BaseViewHolder>(layoutId) {
    private var answerQuestionMode = 2

    fun setAnswerQuestionMode(mode: Int) {
        answerQuestionMode = mode
    }

    fun getAnswerQuestionMode() = answerQuestionMode

    override fun convert(holder: BaseViewHolder, item: ListBean) {
        holder.setText(R.id.tvItemChapterTitle, item.title)
        // For example, a questionCount of 30 is shown as "共30题".
        holder.setText(R.id.tvItemChapterCount, "共${item.questionCount}题")
    }
}
