/*
 * Shows the score of one practice record, loaded by the id in KEY_MK_QUESTION_ID, with correct,
 * answered and total counts and the time used. From here the user can reopen the same record to
 * review it. The record loads asynchronously into mkQuestion, and the buttons do nothing until it
 * has arrived.
 */
package com.miviro.kangfuw.view.activity

import android.view.View
import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.business.room.BusinessDatabase
import com.miviro.kangfuw.database.business.room.entity.MKQuestion
import com.miviro.kangfuw.databinding.ActivityExamResultBinding
import com.miviro.kangfuw.view.base.BaseActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * 交卷结果：答对、已答、总题数与用时；可查看全部解析（sourceType 1）或错题解析（sourceType 2）
 */
class ExamResultActivity : BaseActivity<ActivityExamResultBinding>() {
    /**
     * Null until the database load delivers; onClick takes its reopening data from it.
     */
    private var mkQuestion: MKQuestion? = null

    override fun setLayoutViewBinding() = ActivityExamResultBinding.inflate(layoutInflater)

    override fun initData() {
        initTitleBar(intent.getStringExtra("topicTitle"), true, false)
        binding.btnExamResultAll.setOnClickListener(this)
        binding.btnExamResultError.setOnClickListener(this)
        // A missing id becomes 0. The empty error handler leaves the labels and mkQuestion
        // unchanged when the query fails.
        BusinessDatabase.getInstance(this).mkQuestionDao
            .getMkQuestionPractiseHistory(intent.getLongExtra(AnswerQuestionActivity.KEY_MK_QUESTION_ID, 0))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ record ->
                mkQuestion = record
                binding.tvExamResultRight.text = "答对：${record!!.rightNum}题"
                binding.tvExamResultAlready.text = "已答：${record.alreadyNum}题"
                binding.tvExamResultTotal.text = "总题数：${record.totalNum}题"
                // yTime is taken as seconds and split into minutes and seconds; for example, 125
                // gives 125 / 60 = 2 and 125 % 60 = 5, shown as 02:05.
                binding.tvExamResultTime.text = String.format("用时：%02d:%02d", record.yTime / 60, record.yTime % 60)
            }) {}
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val record = mkQuestion ?: return
        if (v.id == R.id.btnExamResultAll || v.id == R.id.btnExamResultError) {
            // The intent's chapterCode and studyMode take precedence over the record's itemCode
            // and mkType; the record's values apply only when the launcher did not send them.
            AnswerQuestionActivity.skipToAnswerQuestionPage(this, intent.getStringExtra("chapterCode") ?: record.itemCode,
                record.totalNum, intent.getIntExtra("studyMode", record.mkType), record.itemName,
                if (v.id == R.id.btnExamResultAll) 1 else 2,
                intent.getStringExtra(AnswerQuestionActivity.KEY_PARENT_CHAPTER_CODE) ?: "", record.id, "all", "")
        }
    }

    override fun onBack() {
        super.onBack()
        finish()
    }
}
