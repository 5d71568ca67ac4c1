/*
 * Lists the sub-chapters of the topicCode passed in the intent, filtered by the question type
 * saved in PreferenceUtils, and opens a chapter's questions when a row is tapped. The list is read
 * from the question database on an IO thread and handed to the adapter on the main thread. The
 * click listener reads rows from that same adapter, so there is nothing to tap until the load has
 * filled it.
 */
package com.miviro.kangfuw.view.activity

import androidx.recyclerview.widget.LinearLayoutManager
import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.question.DatabaseUtils
import com.miviro.kangfuw.database.question.room.dao.ListBeanDatabaseDao
import com.miviro.kangfuw.database.question.room.entity.ListBean
import com.miviro.kangfuw.databinding.ActivityChapterListBinding
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.utils.generateStudyMode
import com.miviro.kangfuw.view.adapter.ChapterListAdapter
import com.miviro.kangfuw.view.base.BaseActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * topicCode 下属于已保存题型（typeId）的子章节，点击进入做题
 */
class ChapterListActivity : BaseActivity<ActivityChapterListBinding>() {

    override fun setLayoutViewBinding() = ActivityChapterListBinding.inflate(layoutInflater)

    override fun initData() {
        // A missing topicCode becomes an empty string, which is still used in the query and
        // forwarded when a chapter opens.
        val topicCode = intent.getStringExtra("topicCode") ?: ""
        // Falls back to generateStudyMode() when the launcher supplied no mode.
        val mode = intent.getIntExtra(AnswerQuestionActivity.KEY_TYPE_QUESTION_RECORD_MODE, generateStudyMode())
        initTitleBar(intent.getStringExtra("topicTitle"), true, false)
        val adapter = ChapterListAdapter(R.layout.item_chapter_list)
        adapter.setOnItemClickListener { _, _, position ->
            val item: ListBean = adapter.getItem(position)
            // Forwards the chapter's code, question count and title with the resolved mode and
            // topicCode; the other arguments are fixed values.
            AnswerQuestionActivity.skipToAnswerQuestionPage(this, item.code, item.questionCount, mode, item.title,
                -1, topicCode, 0L, "all", "")
        }
        binding.rvChapterList.layoutManager = LinearLayoutManager(this)
        binding.rvChapterList.adapter = adapter
        // The query runs on Schedulers.io(), and the result arrives on the main thread because
        // setList updates views.
        ListBeanDatabaseDao.getInstance()
            .getHomePageChapterList(DatabaseUtils.getInstance().getDatabase(this), topicCode, PreferenceUtils.getInstance().typeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { adapter.setList(it) }
    }

    override fun onBack() {
        super.onBack()
        finish()
    }
}
