/*
 * One screen lists the user's collected questions, notes or wrong-answer records, chosen by
 * typeListNum from the intent and limited to chapterCode. The title-bar button toggles a delete
 * mode in the shared adapter. In that mode taps don't open questions, and the delete button
 * removes the selected rows from the business database and then from the list. Outside delete mode
 * a tap opens that single question in AnswerQuestionActivity. Loading, deleting and opening all
 * branch on typeListNum, which initData sets first.
 */
package com.miviro.kangfuw.view.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.business.room.BusinessDatabase
import com.miviro.kangfuw.database.business.room.entity.Collection
import com.miviro.kangfuw.database.business.room.entity.Notes
import com.miviro.kangfuw.database.business.room.entity.Records
import com.miviro.kangfuw.database.question.DatabaseUtils
import com.miviro.kangfuw.databinding.ActivityListNumBinding
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.view.adapter.CommonRecordListAdapter
import com.miviro.kangfuw.view.base.BaseActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * 我的收藏（typeListNum 1）、我的笔记（2）、我的错题（3）；标题栏右侧进入删除模式
 */
class ListNumActivity : BaseActivity<ActivityListNumBinding>() {
    private lateinit var adapter: CommonRecordListAdapter<Any>
    /**
     * 1 selects collections, 2 notes, and any other value records; a missing extra gives 0, which
     * falls into the records branch.
     */
    private var typeListNum = 0
    private var chapterCode = ""

    override fun setLayoutViewBinding() = ActivityListNumBinding.inflate(layoutInflater)

    override fun initData() {
        typeListNum = intent.getIntExtra("typeListNum", 0)
        chapterCode = intent.getStringExtra("chapterCode") ?: ""
        initTitleBar(intent.getStringExtra("pageTitle"), true, true)
        findViewById<TextView>(R.id.tvTitleBarRight).apply {
            text = "管理"
            setOnClickListener(this@ListNumActivity)
        }
        binding.tvListNumDelete.setOnClickListener(this)
        adapter = CommonRecordListAdapter(R.layout.item_common_record_list, DatabaseUtils.getInstance().getDatabase(this))
        // A tap opens a question only while delete mode is off.
        adapter.setOnItemClickListener { _, _, position -> if (!adapter.isReadyDeleteStatus()) skipToQuestion(adapter.getItem(position)) }
        binding.rvListNum.layoutManager = LinearLayoutManager(this)
        binding.rvListNum.adapter = adapter
        val userId = PreferenceUtils.getInstance().userId
        val database = BusinessDatabase.getInstance(this)
        // Single<out List<Any>> lets the three DAOs' differently typed lists share one pipeline
        // into the adapter.
        val rows: Single<out List<Any>> = when (typeListNum) {
            1 -> database.collectionDao.getCollectionList(userId, chapterCode)
            2 -> database.notesDao.getNotesList(userId, chapterCode)
            else -> database.recordsDao.getRecordList(userId, 0, chapterCode)
        }
        rows.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adapter.setList(it) }) {}
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.tvTitleBarRight -> setDeleteMode(!adapter.isReadyDeleteStatus())
            R.id.tvListNumDelete -> deleteSelectedItems()
        }
    }

    private fun setDeleteMode(delete: Boolean) {
        // Clearing the selection on every switch keeps rows picked in an earlier delete session
        // from being deleted later.
        adapter.getSelectedItems().clear()
        adapter.setReadyDeleteItems(delete)
        binding.tvListNumDelete.visibility = if (delete) View.VISIBLE else View.GONE
    }

    private fun deleteSelectedItems() {
        // A copy is taken, so later changes to the adapter's selection don't alter what gets
        // deleted or removed from the list.
        val selected = adapter.getSelectedItems().toList()
        val database = BusinessDatabase.getInstance(this)
        val remove: Completable = when (typeListNum) {
            // filterIsInstance keeps only rows of the current type, so each DAO gets a typed
            // vararg array; an empty selection passes an empty array.
            1 -> database.collectionDao.removeCollection(*selected.filterIsInstance<Collection>().toTypedArray())
            2 -> database.notesDao.removeNotes(*selected.filterIsInstance<Notes>().toTypedArray())
            else -> database.recordsDao.removeRecords(*selected.filterIsInstance<Records>().toTypedArray())
        }
        remove.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Rows leave the list only after the database delete completes; on error the list
                // and delete mode stay as they were.
                selected.forEach { adapter.remove(it) }
                setDeleteMode(false)
            }) {}
    }

    /**
     * 单独打开这道题，错题带上当时的作答
     */
    private fun skipToQuestion(item: Any) {
        val questionIntent = Intent(this, AnswerQuestionActivity::class.java)
        questionIntent.putExtra(AnswerQuestionActivity.KEY_QUESTION_SINGLE, "single")
        // Rows are expected to be Collection, Notes or Records; any other type fails at the cast.
        questionIntent.putExtra(AnswerQuestionActivity.KEY_QUESTION_ID, when (item) {
            is Collection -> item.questionId
            is Notes -> item.questionId
            else -> (item as Records).questionId
        })
        questionIntent.putExtra("topicCode", chapterCode)
        questionIntent.putExtra("topicTitle", intent.getStringExtra("pageTitle"))
        // Only wrong-answer records carry the earlier answer; the other types send an empty
        // string.
        questionIntent.putExtra("userAnswer", (item as? Records)?.userAnswer ?: "")
        startActivity(questionIntent)
    }

    override fun onBack() {
        super.onBack()
        finish()
    }
}
