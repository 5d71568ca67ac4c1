/*
 * Runs end-to-end checks of the home banner and the My tab against a test server and the business
 * database. They cover login, logout, account closing, database upload, server errors, statistics,
 * record lists and info pages. Each screen load is asynchronous, so assertions follow waitFor
 * calls rather than reading views right away.
 */
package com.miviro.kangfuw

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.miviro.kangfuw.database.business.room.BusinessDatabase
import com.miviro.kangfuw.database.business.room.entity.Collection
import com.miviro.kangfuw.database.business.room.entity.ListNum
import com.miviro.kangfuw.database.business.room.entity.Notes
import com.miviro.kangfuw.database.business.room.entity.Records
import com.miviro.kangfuw.view.activity.*
import com.miviro.kangfuw.view.adapter.BannerAdapter
import org.junit.Assert.*
import org.junit.Test
import java.io.File

class AccountTest : AppTest() {
    private val db get() = BusinessDatabase.getInstance(app)

    /**
     * Robolectric shadow of the application, used to check which activity, if any, was started.
     */
    private fun shadowApp() = org.robolectric.Shadows.shadowOf(app)

    @Test
    fun homeBannerComesFromServerAndOpensMemberCentre() {
        val main = start()
        val rv = main.findViewById<RecyclerView>(R.id.rvHomePage)
        // The banner is the first adapter in the home list's ConcatAdapter. Two items are expected
        // from the server.
        val banner = (rv.adapter as ConcatAdapter).adapters[0] as BannerAdapter
        waitFor { banner.data.size == 2 }
        // Image URLs are built on the test server's base URL, for example base plus
        // "img/banner1.png".
        assertEquals(listOf("banner1", "banner2").map { server.baseUrl() + "img/$it.png" }, banner.data.map { it!!.imageUrl })
        rv.row(0).performClick()
        assertEquals(MemberCenterActivity::class.java.name, startedIntent().component!!.className)
    }

    @Test
    fun loginFromMyTabRefusesEmptyPhoneThenFillsPrefsAndTellsTheTab() {
        val main = my()
        assertEquals("登录注册", main.text(R.id.tvTabMyUserName))
        main.click(R.id.clMyLogin)
        val page = next<LoginActivity>()
        page.findViewById<EditText>(R.id.etLoginCode).setText("1234")
        page.click(R.id.btnLogin)
        // A code with no phone number must be refused with a toast, leaving the user logged out
        // and the page open.
        waitFor { lastToast() == "请输入手机号" }
        assertFalse(prefs.isLogin || page.isFinishing)
        page.findViewById<EditText>(R.id.etLoginPhone).setText("13900000000")
        page.click(R.id.btnLogin)
        waitFor { prefs.isLogin }
        assertTrue(page.isFinishing)
        with(prefs) {
            // After login, preferences hold the server's values: the phone as name, login id "u1",
            // user id 1, no VIP and an empty due date.
            assertEquals(listOf("13900000000", "u1", 1, false, ""), listOf(userName, loginUserId, userId, isVip, vipDueDateStr))
            assertTrue(loginToken.length > 10)
        }
        assertEquals("13900000000", main.text(R.id.tvTabMyUserName))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnTabMyLoginOut).visibility)
        main.click(R.id.clMyLogin)
        // Once logged in, tapping the login area starts no activity.
        assertNull(shadowApp().nextStartedActivity)
    }

    @Test
    fun logoutAndCloseAccountClearPrefsAsTheTabSays() {
        val main = my()
        login()
        prefs.isVip = true; prefs.vipDueDateStr = "2030-01-01"
        main.click(R.id.btnTabMyLoginOut); ok()
        with(prefs) {
            // Logout clears the login flag, name, login id, token and VIP fields but leaves userId
            // at 1.
            assertEquals(listOf(false, "", "", "", false, ""), listOf(isLogin, userName, loginUserId, loginToken, isVip, vipDueDateStr))
            assertEquals(1, userId)
        }
        assertEquals("登录注册", main.text(R.id.tvTabMyUserName))
        assertEquals(View.GONE, main.findViewById<View>(R.id.btnTabMyLoginOut).visibility)

        login()
        prefs.isVip = true; prefs.vipDueDateStr = "2030-01-01"
        val token = prefs.loginToken
        main.click(R.id.itemViewMyCloseAccount); ok()
        // Closing the account clears the login flag, name and login id, but keeps the token and
        // the VIP fields.
        with(prefs) { assertEquals(listOf(false, "", "", token, true, "2030-01-01"), listOf(isLogin, userName, loginUserId, loginToken, isVip, vipDueDateStr)) }
        assertEquals("登录注册", main.text(R.id.tvTabMyUserName))
        assertEquals(View.GONE, main.findViewById<View>(R.id.itemViewMyCloseAccount).visibility)
    }

    @Test
    fun syncUploadsTheBusinessDatabaseFile() {
        // A row inserted before the sync must be found again in the uploaded copy.
        db.listNumDao.addListNum(ListNum(userId = 1, typeCode = "KFS_C1", studyType = 2, readyNum = 3)).io()
        val main = my()
        login()
        main.click(R.id.itemViewSynchronized); ok()
        waitFor { server.upload(1) != null }
        // The uploaded bytes must equal the database file on disk.
        assertArrayEquals(File(app.dataDir, "databases/kangfuw.db").readBytes(), server.upload(1))
        // the uploaded copy alone holds the user's rows
        val copy = File(app.cacheDir, "up.db").apply { writeBytes(server.upload(1)) }
        SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).rawQuery("SELECT readyNum FROM ListNum WHERE userId = 1", null)
            .use { assertTrue(it.moveToFirst() && it.getInt(0) == 3) }
        // With the server stopped, the next sync must end in the network failure toast.
        server.stop()
        main.click(R.id.itemViewSynchronized); ok()
        waitFor { lastToast() == "网络连接失败，请检查网络" }
    }

    @Test
    fun serverErrorReachesOnFailWithItsMessage() {
        // The login flag is set without a token, so the server refuses the order and its "请先登录"
        // message must reach the toast through onFail.
        prefs.isLogin = true // no token the server knows
        val main = my()
        main.click(R.id.itemViewMyVipCenter)
        val centre = next<MemberCenterActivity>()
        // Waits for four member options before pressing buy.
        waitFor { centre.findViewById<ViewGroup>(R.id.llMemberCenterContainer).childCount == 4 }
        centre.click(R.id.btnSureMemberCenter)
        waitFor { lastToast() == "请先登录" }
        assertNull(shadowApp().nextStartedActivity)
    }

    @Test
    fun myTabShowsSubjectModeTotalAndCountsOfValidChaptersOnly() {
        // Only rows for user 0, mode 2 and valid chapters count. That gives 5 + 4 = 9 answered, 2
        // + 1 = 3 wrong, so 6 right.
        for ((code, mode, user, ready, error) in listOf(
            listOf("KFS_C1", 2, 0, 5, 2), listOf("KFS_C2_1", 2, 0, 4, 1), // counted: 9 answered, 6 right
            listOf("KFS_C2", 2, 0, 6, 1), // group chapter, flag 0
            listOf("KFS_C1", 1, 0, 7, 0), listOf("KFS_C1", 2, 5, 7, 0), // other mode, other user
        )) db.listNumDao.addListNum(ListNum(userId = (user as Int).toLong(), typeCode = code as String, studyType = mode as Int,
            readyNum = ready as Int, errorNum = error as Int)).io()
        val main = my()
        val shown = { listOf(R.id.tvMyCurrentKeMuName, R.id.tvMyCurrentStudyMode, R.id.tvMyTotalQuestionCount, R.id.tvMyAlreadyQuestionCount,
            R.id.tvMyRightQuestionCount, R.id.tvMyRightPercent, R.id.tvTabMyUserName).map { main.text(it) } }
        // "37 %" matches 6 right out of the 16 questions: 37.5 shown without its fraction.
        val expected = listOf("康复医学治疗技术（士）", "刷题模式", "16", "9", "6", "37 %", "登录注册")
        // runCatching lets a timed-out wait pass, so the assertEquals below reports the actual
        // mismatch.
        runCatching { waitFor { shown() == expected } } // the three loads arrive in any order
        assertEquals(expected, shown())
    }

    @Test
    fun listPagesShowDecodedQuestionsDeleteSelectedAndOpenOneQuestion() {
        // Question 1 answered B and question 2 answered C are wrong, and question 3 answered A is
        // right, so only the first two are mistakes.
        for ((q, a) in listOf(1L to "B", 2L to "C", 3L to "A")) db.recordsDao.addRecord(Records(questionId = q, typeCode = "KFS",
            itemCode = "KFS_C1", userAnswer = a, isRight = if (a == "A") 1 else 0, rawAddTime = "2024-05-0$q")).io() // A: right, no mistake
        db.collectionDao.addCollection(Collection(questionId = 3, typeCode = "KFS")).io()
        db.notesDao.addNote(Notes(questionId = 2, typeCode = "KFS", content = "n")).io()
        val main = my()
        val titles = listOf("康复医学的主要服务对象是", "国际功能、残疾和健康分类的英文缩写是", "残疾一级预防的主要内容是")
        main.click(R.id.tvTabMyMistakes)
        val mistakes = next<ListNumActivity>()
        val rv = mistakes.findViewById<RecyclerView>(R.id.rvListNum)
        waitFor { rv.adapter!!.itemCount == 2 && rv.row(1).texts()[0].isNotEmpty() }
        // Mistakes are listed newest first, so question 2 comes before question 1.
        assertEquals(listOf(titles[1], "2024-05-02", "你的答案：C"), rv.row(0).texts())
        assertEquals(listOf(titles[0], "2024-05-01", "你的答案：B"), rv.row(1).texts())
        mistakes.click(R.id.tvTitleBarRight)
        assertEquals(View.VISIBLE, mistakes.findViewById<View>(R.id.tvListNumDelete).visibility)
        // Selecting the first row and deleting it removes question 2's record, leaving only
        // question 1. The delete button then hides again.
        rv.row(0).findViewById<View>(R.id.ivItemCommonRecordListEndIcon).performClick()
        mistakes.click(R.id.tvListNumDelete)
        waitFor { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf(1L), db.recordsDao.getRecordList(0, 0, "KFS").io().map { it.questionId })
        assertEquals(View.GONE, mistakes.findViewById<View>(R.id.tvListNumDelete).visibility)
        // Tapping the remaining row opens a single-question page for question 1 with the stored
        // answer B.
        rv.row(0).performClick()
        startedIntent().run {
            assertEquals(AnswerQuestionActivity::class.java.name, component!!.className)
            assertEquals(listOf("single", 1L, "B"), listOf(getStringExtra("questionSingle"), getLongExtra("questionId", 0), getStringExtra("userAnswer")))
        }

        // The collection list shows question 3 and the notes list shows question 2. Neither list
        // shows an answer line.
        for ((tab, title) in listOf(R.id.tvTabMyCollection to titles[2], R.id.tvTabMyNotes to titles[1])) {
            main.click(tab)
            val list = next<ListNumActivity>().findViewById<RecyclerView>(R.id.rvListNum)
            waitFor { list.adapter!!.itemCount == 1 && list.row(0).texts()[0].isNotEmpty() }
            assertEquals(title, list.row(0).texts()[0])
            assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.tvItemCommonRecordListAnswer).visibility)
        }
    }

    @Test
    fun aboutContactFeedbackAndCoursesOpenFromMyTab() {
        val main = my()
        fun page(id: Int): Activity { main.click(id); return next() }
        assertTrue(page(R.id.itemViewMyAboutUs).window.decorView.texts().any { it.startsWith("康复医学治疗技术题库是") })
        assertTrue(page(R.id.itemViewMyContactService).window.decorView.texts().any { it.startsWith("客服工作时间") })
        val feedback = page(R.id.itemViewMyFeedback)
        // An empty submission is refused with a toast and the page stays open.
        feedback.click(R.id.btnFeedbackSubmit)
        waitFor { lastToast() == "请输入反馈内容" }
        assertFalse(feedback.isFinishing)
        // Surrounding spaces are trimmed before the text is sent, so the server receives "题目有误".
        feedback.findViewById<EditText>(R.id.etFeedbackContent).setText(" 题目有误 ")
        feedback.click(R.id.btnFeedbackSubmit)
        waitFor { feedback.isFinishing }
        assertEquals(listOf("题目有误"), server.feedbacks())
        main.click(R.id.itemViewMyCourses)
        assertEquals(MyCoursesActivity::class.java.name, startedIntent().component!!.className)
    }
}
