/*
 * Shows one question page of the answering screen. It loads the question from the question
 * database and this user's collection and notes from the business database, all off the main
 * thread, and draws options A, B, C… from a JSON list. A tap counts only when the host activity's
 * current record belongs to this question and has no answer yet. The answer is then saved, counted
 * in the chapter statistics and marked on the options. In resolve mode the page shows a stored
 * answer and ignores taps, and the host saves or drops the collection through collectionQuestion
 * and removeCollection.
 */
package com.miviro.kangfuw.view.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.business.room.BusinessDatabase
import com.miviro.kangfuw.database.business.room.entity.Collection
import com.miviro.kangfuw.database.business.room.entity.Notes
import com.miviro.kangfuw.database.business.room.entity.Records
import com.miviro.kangfuw.database.question.room.dao.QuestionDatabaseDao
import com.miviro.kangfuw.database.question.room.entity.Question
import com.miviro.kangfuw.databinding.FragmentAnswerQuestionBinding
import com.miviro.kangfuw.utils.AESUtils
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.utils.TimeUtils
import com.miviro.kangfuw.view.activity.AnswerQuestionActivity
import com.miviro.kangfuw.view.base.BaseFragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * 一道题：题干、选项、作答、答案解析、收藏与笔记
 */
class AnswerQuestionFragment : BaseFragment<FragmentAnswerQuestionBinding>() {
    private var questionId = 0
    private var total = 0
    /**
     * True when the page is opened to review answers. Taps are then ignored and the answer area
     * opens as soon as the question loads.
     */
    private var answerResolveFlag = false
    private var typeCode = ""
    private var chapterCode = ""
    private var userAnswer = ""
    /**
     * Stays null until the query in initData delivers. Answering, marking and collecting all
     * return early before then.
     */
    private var question: Question? = null

    /** 本题的收藏，未收藏时为 null */
    var collectionBean: Collection? = null
        private set

    /**
     * Only valid while attached to an AnswerQuestionActivity, since the cast fails for any other
     * host.
     */
    private val host get() = requireActivity() as AnswerQuestionActivity
    private val userId get() = PreferenceUtils.getInstance().userId
    private val database get() = BusinessDatabase.getInstance(requireContext())

    override fun setLayoutViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentAnswerQuestionBinding.inflate(inflater, container, false)

    override fun initData() {
        requireArguments().let {
            questionId = it.getInt(KEY_QUESTION_ID)
            total = it.getInt(KEY_TOTAL)
            answerResolveFlag = it.getBoolean(KEY_ANSWER_RESOLVE_FLAG)
            // A missing or empty type code falls back to the subject code cached in preferences.
            typeCode = it.getString(KEY_TYPE_CODE).orEmpty().ifEmpty { PreferenceUtils.getInstance().cacheKeMuCode }
            chapterCode = it.getString(KEY_CHAPTER_CODE).orEmpty()
            userAnswer = it.getString(KEY_USER_ANSWER).orEmpty()
        }
        binding.tvQuestionAnswerAddNote.setOnClickListener(this)
        // The question comes from the host's question database. The result is delivered on the
        // main thread, because showQuestion builds views.
        QuestionDatabaseDao.getInstance().queryQuestionById(host.database, questionId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showQuestion(it) }
        // Only a found collection sets collectionBean, and errors are ignored. The host's
        // collection button is updated only when this page is the resumed one, because all pages
        // share that single button.
        database.collectionDao.getCollection(questionId.toLong(), userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                collectionBean = it
                if (isResumed) host.setCollectionStyle(true)
            }) {}
        loadNotes()
    }

    override fun onResume() {
        super.onResume()
        // 只有当前页处于 resumed：同步收藏按钮，并显示已恢复的作答
        host.setCollectionStyle(collectionBean != null)
        showRecordAnswer()
    }

    private fun showQuestion(question: Question) {
        this.question = question
        binding.tvQuestionAnswerTitle.text = "单选题（共${total}题）"
        binding.tvQuestionStem.text = AESUtils.decode(question.question)
        // Options are stored as a JSON array of strings. Index i gets the letter 'A' + i, so three
        // options become A, B and C.
        val options: List<String> = Gson().fromJson(question.options, object : TypeToken<List<String>>() {}.type)
        binding.llQuestionOptions.removeAllViews()
        options.forEachIndexed { i, content ->
            val option = layoutInflater.inflate(R.layout.item_question_option, binding.llQuestionOptions, false)
            val letter = ('A' + i).toString()
            option.findViewById<TextView>(R.id.tvItemOptionTitle).text = letter
            option.findViewById<TextView>(R.id.tvItemOptionContent).text = content
            // Each option passes its letter, and answer compares that letter with question.answer,
            // so stored answers must use the same letters.
            option.setOnClickListener { answer(letter) }
            binding.llQuestionOptions.addView(option)
        }
        binding.tvQuestionRightAnswerText.text = "正确答案：" + question.answer
        binding.tvQuestionAnswerResolveContent.text = question.resolve
        if (answerResolveFlag) {
            // Single-question pages take the answer from their arguments, and other pages take it
            // from the host's history. An empty answer shows "未作答".
            showAnswer(if (host.questionSingle == "single") userAnswer else host.getUserAnswerByHistoryRecord(questionId).orEmpty())
        } else if (isResumed) {
            showRecordAnswer()
        }
    }

    private fun showRecordAnswer() {
        // Both a loaded question and answering mode are needed. In resolve mode the answer was
        // already shown by showQuestion.
        if (question == null || answerResolveFlag) return
        val record = host.currentAnswerQuestionRecord
        // Shows an answer already given in the host's current record, for example when returning
        // to a question answered earlier.
        if (record?.questionId == questionId && !record.userAnswer.isNullOrEmpty()) {
            showAnswer(record.userAnswer!!)
        }
    }

    /**
     * 作答：记入本页记录、保存作答记录、更新章节统计；刷题模式答对后进入下一题
     */
    private fun answer(letter: String) {
        val question = question ?: return
        if (answerResolveFlag) return
        val record = host.currentAnswerQuestionRecord
        // Taps are ignored unless the host's current record is this question's and still
        // unanswered, so a record takes only one answer.
        if (record == null || record.questionId != questionId || !record.userAnswer.isNullOrEmpty()) {
            return
        }
        val right = letter == question.answer
        record.userAnswer = letter
        record.isRight = right
        // The record is saved in the background with errors ignored, and the page does not wait
        // for the save.
        subscribe(database.recordsDao.addRecord(Records(userId = userId.toLong(), questionId = questionId.toLong(),
            typeCode = typeCode, itemCode = chapterCode, userAnswer = letter, isRight = if (right) 1 else 0,
            rawAddTime = TimeUtils.millisecondConvertFullDate(System.currentTimeMillis()))))
        // Updates both the chapter's counts and, when present, its parent chapter's. readyNum
        // rises by one for every answer and errorNum by one for each wrong one. For example, a
        // wrong tap turns 5 and 2 into 6 and 3.
        listOfNotNull(host.listNum, host.parentChapterListNum).forEach {
            it.readyNum++
            if (!right) it.errorNum++
        }
        showAnswer(letter)
        // The page moves on only on a right answer in practise mode. A wrong answer stays so the
        // marks can be seen.
        if (right && host.questionMode == AnswerQuestionActivity.MODE_PRACTISE_PRACTICE) {
            host.skipNextQuestionPage()
        }
    }

    private fun showAnswer(answer: String) {
        val question = question ?: return
        binding.tvQuestionUserAnswerText.text = "你的答案：" + answer.ifEmpty { "未作答" }
        // Marks the correct letter as right and a different chosen letter as an error, leaving the
        // rest normal. With correct C and chosen B, C turns right and B turns error. With chosen
        // C, only the right mark shows.
        for (i in 0 until binding.llQuestionOptions.childCount) {
            val title = binding.llQuestionOptions.getChildAt(i).findViewById<TextView>(R.id.tvItemOptionTitle)
            val letter = title.text.toString()
            title.setBackgroundResource(when {
                letter == question.answer -> R.mipmap.question_options_right
                letter == answer -> R.mipmap.question_options_error
                else -> R.mipmap.question_options_normal
            })
        }
        binding.llQuestionAnswerArea.visibility = View.VISIBLE
    }

    /**
     * 生成本题的收藏，由答题页保存
     */
    fun collectionQuestion(): Collection? {
        // Returns null until the question has loaded. Otherwise it builds a collection stamped
        // with the current time and keeps it as collectionBean, but saving it is left to the
        // caller.
        if (question == null) return null
        return Collection(userId.toLong(), questionId.toLong(), typeCode, chapterCode,
            TimeUtils.millisecondConvertFullDate(System.currentTimeMillis())).also { collectionBean = it }
    }

    fun removeCollection() {
        // Clears only this page's reference, without touching the database.
        collectionBean = null
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.tvQuestionAnswerAddNote) {
            val input = EditText(requireContext())
            AlertDialog.Builder(requireContext())
                .setTitle("添加笔记")
                .setView(input)
                .setPositiveButton("保存") { _, _ ->
                    val content = input.text.toString().trim()
                    // Input is trimmed, and blank input saves nothing. Once the save completes,
                    // the notes are reloaded so the new one appears.
                    if (content.isNotEmpty()) {
                        subscribe(database.notesDao.addNote(Notes(userId = userId.toLong(), questionId = questionId.toLong(),
                            typeCode = typeCode, content = content,
                            rawAddTime = TimeUtils.millisecondConvertFullDate(System.currentTimeMillis()))), ::loadNotes)
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun loadNotes() {
        database.notesDao.getNotesByQuestionId(questionId.toLong(), userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ notes ->
                binding.tvQuestionAnswerNoteContent.text = if (notes.isEmpty()) "暂无笔记" else notes.joinToString("\n") { it.content }
            }) {}
    }

    /**
     * Runs the write on the io scheduler and calls onComplete on the main thread. Errors are
     * dropped.
     */
    private fun subscribe(completable: Completable, onComplete: () -> Unit = {}) {
        completable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(onComplete) {}
    }

    companion object {
        private const val KEY_QUESTION_ID = "questionId"
        private const val KEY_TOTAL = "total"
        private const val KEY_ANSWER_RESOLVE_FLAG = "answerResolveFlag"
        private const val KEY_TYPE_CODE = "typeCode"
        private const val KEY_CHAPTER_CODE = "chapterCode"
        private const val KEY_USER_ANSWER = "userAnswer"

        /**
         * Arguments are read back in initData, which runs only after the view is created.
         */
        fun newInstance(questionId: Int, total: Int, answerResolveFlag: Boolean, typeCode: String, chapterCode: String,
                        sourceType: Int, userAnswer: String) = AnswerQuestionFragment().apply {
            arguments = bundleOf(KEY_QUESTION_ID to questionId, KEY_TOTAL to total, KEY_ANSWER_RESOLVE_FLAG to answerResolveFlag,
                KEY_TYPE_CODE to typeCode, KEY_CHAPTER_CODE to chapterCode, KEY_USER_ANSWER to userAnswer)
        }
    }
}
