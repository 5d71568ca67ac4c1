/*
 * Drives the answer-question screen end to end: each test starts the app through AppTest.start,
 * opens chapter KFS_C1 or a home special entry, clicks option rows, and then checks the pager, the
 * answer texts and the Room tables for records, practice history, collections and notes. Right and
 * wrong letters come from the question bank itself, so no answer is hard-coded. The helpers build
 * on each other: chapter or special opens a screen, ready waits for a bound page, and answer
 * clicks an option and settles. The dialog helpers act on the latest dialog, so each must follow
 * the click that opened it. Mode 2 from AppTest applies unless a test overrides
 * ConstantUtils.DEFAULT_QUESTION_TYPE_CURRENT_MODE.
 */
package com.miviro.kangfuw

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.room.rxjava3.EmptyResultSetException
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.miviro.kangfuw.database.business.room.BusinessDatabase
import com.miviro.kangfuw.database.business.room.entity.Records
import com.miviro.kangfuw.database.question.DatabaseUtils
import com.miviro.kangfuw.entity.AnswerQuestionRecordBean
import com.miviro.kangfuw.utils.AESUtils
import com.miviro.kangfuw.utils.ConstantUtils
import com.miviro.kangfuw.view.activity.AnswerQuestionActivity
import com.miviro.kangfuw.view.activity.ExamResultActivity
import com.miviro.kangfuw.view.activity.LoginActivity
import com.miviro.kangfuw.view.activity.MainActivity
import com.miviro.kangfuw.view.activity.PractiseHistoryActivity
import com.miviro.kangfuw.view.adapter.ChapterListAdapter
import com.miviro.kangfuw.view.fragment.AnswerQuestionFragment
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AnswerTest : AppTest() {
    private val db get() = BusinessDatabase.getInstance(app)
    /**
     * Runs raw SQL on the question bank and returns column 0 of the first row as a string; use
     * closes the cursor. The result of moveToFirst is ignored, so a query with no rows fails in
     * getString.
     */
    private fun bank(sql: String) = DatabaseUtils.getInstance().getDatabase(app).rawQuery(sql, null).use { it.moveToFirst(); it.getString(0) }
    private fun ans(q: Int) = bank("SELECT answer FROM question WHERE id = $q")
    /**
     * A wrong letter for question q: "B" when the answer is "A", otherwise "A"; for an answer "C"
     * it gives "A".
     */
    private fun bad(q: Int) = if (ans(q) == "A") "B" else "A"
    /**
     * Advances the main looper's clock by s seconds and runs the delayed tasks that fall due,
     * which is what moves the answer timer.
     */
    private fun idle(s: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun press(which: Int) = clickDialogButton(which).also { settle() }
    /**
     * Reads a text view in the latest dialog, by default its message; tests pass the alert title
     * id for titled dialogs.
     */
    private fun say(id: Int = android.R.id.message) = dialog.findViewById<TextView>(id).text.toString()
    /**
     * Marks user 1 as logged in straight in preferences, without going through the login page.
     */
    private fun login() = prefs.run { isLogin = true; setUserId(1) }

    private val AnswerQuestionActivity.pager get() = findViewById<ViewPager>(R.id.viewPagerAnswerQuestion)
    private val AnswerQuestionActivity.count get() = pager.adapter!!.count
    /**
     * single fails unless exactly one AnswerQuestionFragment is resumed, so this relies on the
     * pager resuming only its current page.
     */
    private val AnswerQuestionActivity.page
        get() = supportFragmentManager.fragments.filterIsInstance<AnswerQuestionFragment>().single { it.isResumed }
    private val AnswerQuestionFragment.qid get() = requireArguments().getInt("questionId")
    private fun AnswerQuestionFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private val AnswerQuestionFragment.shown get() = text(R.id.tvQuestionUserAnswerText)
    /**
     * Sets the pager position directly and returns the activity for chaining, e.g. go(0).ready().
     */
    private fun AnswerQuestionActivity.go(i: Int) = apply { pager.currentItem = i }

    /** Robolectric keeps windows hidden; show the timer's, so it ticks as on a device. */
    private fun AnswerQuestionActivity.shown() = findViewById<View>(R.id.tvAnswerTime).dispatchWindowVisibilityChanged(View.VISIBLE)

    private fun AnswerQuestionActivity.ready() = apply {
        // Polls until some resumed page has inflated its option rows; before that, page or answer
        // could find no fragment or no child to click.
        waitFor { supportFragmentManager.fragments.any { it is AnswerQuestionFragment && it.isResumed && it.binding.llQuestionOptions.childCount > 0 } }
    }

    private fun AnswerQuestionActivity.answer(right: Boolean) {
        val p = ready().page
        // The option row index is the first letter of the chosen answer minus 'A': an answer "C"
        // clicks child 2. settle then lets the record writes and any page change finish.
        p.binding.llQuestionOptions.getChildAt((if (right) ans(p.qid) else bad(p.qid))[0] - 'A').performClick()
        settle()
    }

    /** Taps the home tab's chapter KFS_C1, as its row does. */
    private fun chapter(main: MainActivity, ready: Boolean = true): AnswerQuestionActivity {
        val rv = main.findViewById<RecyclerView>(R.id.rvHomePage)
        // The home list is a ConcatAdapter; exactly one of its child adapters is the
        // ChapterListAdapter.
        val a = (rv.adapter as ConcatAdapter).adapters.filterIsInstance<ChapterListAdapter>().single()
        waitFor { a.data.isNotEmpty() }
        // Calls the row's click listener directly with the position of KFS_C1, skipping layout and
        // touch; indexOfFirst gives -1 if the row is absent.
        a.getOnItemClickListener()!!.onItemClick(a, rv, a.data.indexOfFirst { it.code == "KFS_C1" })
        // Pass ready = false when the chapter is expected to build no pages, since ready would
        // then time out.
        return next<AnswerQuestionActivity>().let { if (ready) it.ready() else it }
    }

    private fun special(main: MainActivity, name: String) {
        // The grid is looked up again on each call because it only exists once the home list has
        // bound its row.
        val g = { main.findViewById<GridLayout?>(R.id.glItemHomePageSpecial) }
        waitFor { (g()?.childCount ?: 0) > 0 }
        (0 until g()!!.childCount).map { g()!!.getChildAt(it) as TextView }.single { it.text == name }.performClick()
    }

    /**
     * Fires the adapter's item click listener for pos directly, so the row need not be laid out.
     */
    private fun RecyclerView.tap(pos: Int) = (adapter as BaseQuickAdapter<*, *>).let { it.getOnItemClickListener()!!.onItemClick(it, this, pos) }

    /**
     * Opens the answer card dialog and returns its list of question cells.
     */
    private fun AnswerQuestionActivity.card(): RecyclerView = click(R.id.tvAnswerCard).let { dialog.findViewById(R.id.rvAnswerQuestionCard) }

    /**
     * Submitting is done from inside the answer card dialog, so the card is opened first.
     */
    private fun AnswerQuestionActivity.submit() = card().also { dialog.findViewById<View>(R.id.tvAnswerQuestionCardSubmit).performClick() }

    @Test
    fun answeringMarksStoresCountsAndMovesOnAfterARightAnswer() {
        val a = chapter(start())
        val p = a.page
        // The first page's title counts five single-choice questions and the pager holds the same
        // five pages.
        assertEquals("单选题（共5题）" to 5, p.text(R.id.tvQuestionAnswerTitle) to a.count)
        assertEquals(AESUtils.decode(bank("SELECT question FROM question WHERE id = 1")), p.text(R.id.tvQuestionStem))
        assertEquals(4, p.binding.llQuestionOptions.childCount)
        a.answer(true)
        // In mode 2 a right answer moves on to page 1, while the first page keeps showing the
        // recorded answer.
        assertEquals(1 to "你的答案：" + ans(1), a.pager.currentItem to p.shown)
        a.answer(false)
        // A wrong answer does not move on: the pager stays on question 2 and the record holds the
        // wrong letter.
        assertEquals(1, a.pager.currentItem)
        assertEquals(AnswerQuestionRecordBean(2, bad(2), false), a.currentAnswerQuestionRecord)
        with(a.page) {
            assertEquals(View.VISIBLE, binding.llQuestionAnswerArea.visibility)
            assertEquals("正确答案：${ans(2)}你的答案：${bad(2)}", text(R.id.tvQuestionRightAnswerText) + shown)
            assertTrue(text(R.id.tvQuestionAnswerResolveContent).isNotEmpty())
        }
        // With these arguments the first query returns only question 1, answered right, and the
        // second only question 2, answered wrong, under subject KFS.
        assertEquals(listOf(1L), db.recordsDao.getQuestionListByItemCode(0, 1, "KFS_C1").io().map { it.questionId })
        assertEquals(listOf(2L to "KFS"), db.recordsDao.getRecordList(0, 0, "KFS").io().map { it.questionId to it.typeCode })
        // The chapter's counter and its parent chapter's counter agree: 2 answered, 1 wrong.
        for (n in listOf(a.listNum!!, a.parentChapterListNum!!)) assertEquals(2 to 1, n.readyNum to n.errorNum)
    }

    @Test
    fun studyModeStaysOnARightAnswerAndAnAnsweredQuestionIsFinal() {
        // Set before the chapter opens so that the activity reads mode 1.
        ConstantUtils.DEFAULT_QUESTION_TYPE_CURRENT_MODE = 1
        val a = chapter(start())
        a.answer(true)
        a.answer(false)
        // In mode 1 a right answer stays on page 0, and the second click on the answered question
        // changes nothing.
        assertEquals(0 to "你的答案：" + ans(1), a.pager.currentItem to a.page.shown)
        // Only one record is written and one question counted.
        assertEquals(1 to 1, db.recordsDao.getQuestionListByItemCode(0, 1, "KFS_C1").io().size to a.listNum!!.readyNum)
    }

    @Test
    fun submittingShowsTheResultWhichReopensAllOrWrongOnesWithResolve() {
        // A logged-in user submits to the result page instead of the guest prompt.
        login()
        val a = chapter(start())
        a.answer(true)
        a.answer(false)
        a.shown()
        // The timer only runs once its view is visible; 65 seconds become the 01:05 on the result
        // page.
        idle(65)
        val rv = a.card()
        // The card has one cell per question; tapping cell 3 jumps the pager there and closes the
        // dialog.
        assertEquals(5, rv.adapter!!.itemCount)
        rv.tap(3)
        assertEquals(3 to false, a.pager.currentItem to dialog.isShowing)
        a.submit()
        // Two of five questions are answered, so submitting first asks for confirmation.
        assertEquals("您还有题目未做完，确定交卷吗", say())
        press(BUTTON_POSITIVE)
        val r = next<ExamResultActivity>()
        waitFor { r.text(R.id.tvExamResultRight).isNotEmpty() }
        assertEquals(listOf("答对：1题", "已答：2题", "总题数：5题", "用时：01:05"),
            listOf(R.id.tvExamResultRight, R.id.tvExamResultAlready, R.id.tvExamResultTotal, R.id.tvExamResultTime).map { r.text(it) })
        r.click(R.id.btnExamResultAll)
        // The all-questions button reopens all five pages with the stored answers; go(0) moves
        // back to question 1 to read its answer.
        val all = next<AnswerQuestionActivity>().ready().go(0)
        assertEquals(5 to "你的答案：" + ans(1), all.count to all.page.shown)
        r.click(R.id.btnExamResultError)
        val wrong = next<AnswerQuestionActivity>().ready()
        // The wrong-answers button reopens only question 2, still showing the wrong letter.
        assertEquals(Triple(1, 2, "你的答案：" + bad(2)), Triple(wrong.count, wrong.page.qid, wrong.page.shown))
    }

    @Test
    fun aGuestIsAskedToLogInAndAFullyAnsweredPracticeSubmitsAtOnce() {
        val a = chapter(start())
        // All five questions are answered right, so only the guest check stands between submit and
        // the result.
        repeat(5) { a.answer(true) }
        a.submit()
        assertEquals("您当前为游客登录", say(androidx.appcompat.R.id.alertTitle))
        press(BUTTON_POSITIVE)
        // Confirming the guest prompt starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, startedIntent().component!!.className)
        login()
        // Once logged in and with nothing left unanswered, submit goes straight to the result with
        // no confirmation dialog.
        a.submit()
        val r = next<ExamResultActivity>()
        waitFor { r.text(R.id.tvExamResultRight) == "答对：5题" }
    }

    @Test
    fun backAsksAndSavesAnUnfinishedPracticeWhichResumes() {
        login()
        val main = start()
        var a = chapter(main)
        a.answer(true)
        a.onBackPressed()
        assertEquals("是否需要退出本次练习", say())
        // Confirming the exit prompt saves the practice as unfinished instead of discarding it.
        press(BUTTON_POSITIVE)
        val saved = db.mkQuestionDao.getUncompletedPractiseHistory(2, "KFS_C1", 1).io()!!
        // The saved row has one answered question, position 1 and not submitted.
        assertEquals(listOf(1, 1, 0), listOf(saved.alreadyNum, saved.idx, saved.submit))
        a = chapter(main)
        // Reopening the chapter resumes the saved practice at page 1, and question 1 keeps its
        // answer.
        waitFor { a.pager.currentItem == 1 }
        assertEquals(5 to "你的答案：" + ans(1), a.count to a.go(0).ready().page.shown)
        // once resumed, the wrong ones reviewed are those answered wrong, not the unanswered
        a.go(1).answer(false)
        a.submit()
        press(BUTTON_POSITIVE)
        next<ExamResultActivity>().also { r -> waitFor { r.text(R.id.tvExamResultRight).isNotEmpty() } }.click(R.id.btnExamResultError)
        // The review holds only question 2, the one answered wrong.
        assertEquals(1, next<AnswerQuestionActivity>().ready().count)
    }

    @Test
    fun leavingWithNothingAnsweredDeletesThePractice() {
        val a = chapter(start())
        // Opening a chapter writes a practice history row at once.
        waitFor { db.mkQuestionDao.getPractiseHistoryList(0).io().size == 1 }
        a.onBackPressed()
        settle()
        assertTrue(a.isFinishing)
        // Leaving with nothing answered asks nothing, finishes the screen and deletes that row.
        assertEquals(0, db.mkQuestionDao.getPractiseHistoryList(0).io().size)
    }

    @Test
    fun aChapterAnsweredRightThroughoutBuildsNoPagesAndBackLeaves() {
        // Seeds right-answer records for all five questions of KFS_C1 before the chapter opens.
        for (q in 1..5) db.recordsDao.addRecord(Records(questionId = q.toLong(), typeCode = "KFS", itemCode = "KFS_C1",
            userAnswer = ans(q), isRight = 1)).io()
        val a = chapter(start(), ready = false)
        // With every question already answered right, the screen shows a toast and builds no
        // pages, so the pager count is 0.
        waitFor { lastToast() == "该章节已做完，是否重新做题？" }
        assertEquals(0, a.count)
        a.onBackPressed()
        settle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun collectAndUncollect() {
        val a = chapter(start())
        a.click(R.id.tvAnswerCollection)
        settle()
        // The label flips to the collected text, a collection row for question 1 is stored under
        // KFS_C1, and the chapter's collect count rises to 1.
        assertEquals("已收藏", a.text(R.id.tvAnswerCollection))
        assertEquals("KFS_C1", db.collectionDao.getCollection(1, 0).io()!!.itemCode)
        assertEquals(1, a.listNum!!.collectNum)
        a.click(R.id.tvAnswerCollection)
        settle()
        assertEquals("收藏" to 0, a.text(R.id.tvAnswerCollection) to a.listNum!!.collectNum)
        // After uncollecting, the Room RxJava Single for the row fails with
        // EmptyResultSetException because no row matches.
        db.collectionDao.getCollection(1, 0).subscribeOn(Schedulers.io()).test().await().assertError(EmptyResultSetException::class.java)
    }

    @Test
    fun aNoteIsStoredAndShownUnderTheQuestion() {
        val a = chapter(start())
        assertEquals("暂无笔记", a.page.text(R.id.tvQuestionAnswerNoteContent))
        a.page.binding.tvQuestionAnswerAddNote.performClick()
        (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom).getChildAt(0) as EditText).setText(" 先评定再治疗 ")
        press(BUTTON_POSITIVE)
        // The note is trimmed before it is shown and stored, and it is stored with subject KFS.
        assertEquals("先评定再治疗", a.page.text(R.id.tvQuestionAnswerNoteContent))
        assertEquals(listOf("先评定再治疗" to "KFS"), db.notesDao.getNotesByQuestionId(1, 0).io().map { it.content to it.typeCode })
    }

    @Test
    fun nightAndDayModesAndThePauseDialogKeepTheTime() {
        val a = chapter(start())
        a.shown()
        a.click(R.id.tvAnswerSetting)
        // The negative button of the setting dialog gives white question text on a dark pager
        // background.
        press(BUTTON_NEGATIVE)
        assertEquals(Color.WHITE, a.page.binding.tvQuestionStem.currentTextColor)
        assertEquals(Color.parseColor("#242424"), (a.pager.background as ColorDrawable).color)
        a.click(R.id.tvAnswerSetting)
        // The positive button switches back, and the first option title becomes gray.
        press(BUTTON_POSITIVE)
        assertEquals(Color.GRAY, a.page.binding.llQuestionOptions.getChildAt(0).findViewById<TextView>(R.id.tvItemOptionTitle).currentTextColor)
        idle(5)
        a.click(R.id.tvAnswerTime)
        // After 5 seconds, clicking the timer pauses it and shows the elapsed time.
        assertEquals("已用时：00:05", say())
        idle(30)
        press(BUTTON_NEGATIVE)
        idle(1)
        // The 30 seconds spent in the pause dialog are not counted: after resuming and one more
        // second the timer reads 00:06.
        assertEquals("00:06", a.text(R.id.tvAnswerTime))
    }

    @Test
    fun historyListsThePracticesAndReopensThem() {
        login()
        val main = start()
        var a = chapter(main)
        // The first practice is submitted with a wrong answer; startedIntent consumes the result
        // page's intent.
        a.answer(false)
        a.submit()
        press(BUTTON_POSITIVE)
        startedIntent()
        a = chapter(main)
        // The second practice is left unfinished with a right answer.
        a.answer(true)
        a.onBackPressed()
        press(BUTTON_POSITIVE)
        main.click(R.id.tvTabMyPractiseHistory)
        // The history tab starts the history page directly; the special entry is then used to open
        // it.
        assertEquals(PractiseHistoryActivity::class.java.name, startedIntent().component!!.className)
        special(main, "练题历史")
        val rv = next<PractiseHistoryActivity>().findViewById<RecyclerView>(R.id.rvPractiseHistory)
        waitFor { rv.adapter!!.itemCount == 2 }
        // Row 0 is the unfinished practice, reopened with sourceType 3 and the right answer; row 1
        // is the submitted one, reopened with sourceType 1 and the wrong answer.
        for ((row, source, shown) in listOf(Triple(0, 3, ans(1)), Triple(1, 1, bad(1)))) {
            rv.tap(row)
            val h = next<AnswerQuestionActivity>(startedIntent().also { assertEquals(source, it.getIntExtra("sourceType", 0)) })
            // Both reopen at page 1, so go(0) returns to question 1 to read its answer.
            waitFor { h.pager.currentItem == 1 }
            assertEquals("你的答案：$shown", h.go(0).ready().page.shown)
        }
    }

    @Test
    fun everydayPracticeIsTenQuestionsOfTheSubject() {
        special(start(), "每日一练")
        val a = next<AnswerQuestionActivity>().ready()
        // The daily practice opens in mode 6 with its own title.
        assertEquals(6 to "每日一练", a.questionMode to a.text(R.id.tvTitleBarTitle))
        val ids = (a.card().adapter as BaseQuickAdapter<*, *>).data.map { (it as AnswerQuestionRecordBean).questionId }
        // The card holds ten distinct question ids, all in the range 1 to 16.
        assertEquals(10, ids.filter { it in 1..16 }.toSet().size)
    }

    @Test
    fun aMistakeOpensAloneWithTheGivenAnswer() {
        val main = start()
        // Answering question 1 wrong puts it in the mistakes list.
        chapter(main).answer(false)
        special(main, "我的错题")
        val rv = next<android.app.Activity>().findViewById<RecyclerView>(R.id.rvListNum)
        waitFor { rv.adapter!!.itemCount == 1 }
        rv.tap(0)
        val s = next<AnswerQuestionActivity>().ready()
        // A mistake opens alone, as a single page in "single" mode.
        assertEquals("single" to 1, s.questionSingle to s.count)
        s.answer(true)
        // Answering it again does not replace the given answer, which stays the wrong letter.
        assertEquals(1 to "你的答案：" + bad(1), s.page.qid to s.page.shown)
        assertEquals(1, s.card().adapter!!.itemCount)
        // The answer card lists only this question and hides its submit button.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tvAnswerQuestionCardSubmit).visibility)
    }
}
