/*
 * Draws one numbered answer-sheet cell per record and picks its background by result. isRight is
 * checked first, so a correct record always gets the right-answer image whatever userAnswer holds.
 * Other records get the unanswered image when userAnswer is null or empty, and the wrong-answer
 * image otherwise.
 */
package com.miviro.kangfuw.view.adapter

import android.text.TextUtils
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miviro.kangfuw.R
import com.miviro.kangfuw.entity.AnswerQuestionRecordBean
import com.miviro.kangfuw.utils.ResourceUtils

/**
 * 答题卡适配器
 */
class AnswerQuestionCardAdapter(layoutId: Int) :
    BaseQuickAdapter<AnswerQuestionRecordBean, BaseViewHolder>(layoutId) {
    override fun convert(holder: BaseViewHolder, item: AnswerQuestionRecordBean) {
        val tvItemAnswerQuestionCard = holder.getView<TextView>(R.id.tvItemAnswerQuestionCard)
        // Numbers are 1-based: position 0 shows "1", position 9 shows "10".
        tvItemAnswerQuestionCard.text = "${holder.absoluteAdapterPosition + 1}"
        //根据不同的条件设置不同的背景颜色
        if (item.isRight) {
            //回答正确
            tvItemAnswerQuestionCard.background =
                ResourceUtils.getDrawable(R.mipmap.question_options_right)
        } else {
            // TextUtils.isEmpty is true for both null and "", so either counts as not answered.
            if (TextUtils.isEmpty(item.userAnswer)) {
                //未回答
                tvItemAnswerQuestionCard.background =
                    ResourceUtils.getDrawable(R.mipmap.question_options_normal)
            } else {
                //回答错误
                tvItemAnswerQuestionCard.background =
                    ResourceUtils.getDrawable(R.mipmap.question_options_error)
            }
        }
    }
}
