/*
 * Checks the home screen's subject chooser and how chapter rows route, starting the app through
 * AppTest.start and clicking views found by their text with clickText. Most checks read the intent
 * the app started without opening it; the chapter list page is opened with next only where its own
 * rows are clicked.
 */
package com.miviro.kangfuw

import android.view.View
import com.miviro.kangfuw.database.question.DatabaseUtils
import com.miviro.kangfuw.view.activity.AnswerQuestionActivity
import com.miviro.kangfuw.view.activity.ChapterListActivity
import com.miviro.kangfuw.view.activity.MemberCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {

    @Test
    fun subjectIsAskedForThenStoredAndSentToBothTabs() {
        // With no subject preset, the start shows the subject chooser.
        val main = start(keMuCode = null)
        val chooser = main.findViewById<View>(R.id.llMainKeMuChoose)
        assertEquals(View.VISIBLE, chooser.visibility)
        main.click(R.id.tvMainKeMuSure)
        // Confirming before a subject is picked only shows a toast.
        assertEquals("请选择科目", lastToast())
        // The subject label is matched with the two leading spaces it is shown with.
        clickText(chooser, "  康复医学治疗技术（师）")
        main.click(R.id.tvMainKeMuSure)
        settle()
        assertEquals(View.GONE, chooser.visibility)
        assertEquals("KFSH", main.getCurrentSecondKeMu()!!.typeCode)
        assertEquals("KFSH", prefs.cacheKeMuCode)
        assertEquals("康复医学治疗技术（师）", main.text(R.id.tvTabStudyTitle))
        // The chosen code is stored in preferences, and its name appears on both the study tab and
        // the my tab.
        assertEquals("康复医学治疗技术（师）", main.text(R.id.tvMyCurrentKeMuName))
        // the home lists follow the subject
        val home = main.findViewById<View>(R.id.rvHomePage)
        clickText(home, "第二章 康复评定")
        // The chapter codes now come from the new subject.
        assertEquals("KFSH_C2", startedIntent().getStringExtra("topicCode"))
    }

    @Test
    fun homeChaptersRouteByTypeAndHeaderChangesMode() {
        val main = start()
        val home = main.findViewById<View>(R.id.rvHomePage)
        // A chapter without sections opens the answer screen directly, in mode 2 as set in
        // AppTest.
        clickText(home, "第一章 康复医学概论")
        val leaf = startedIntent()
        assertEquals(AnswerQuestionActivity::class.java.name, leaf.component!!.className)
        assertEquals("KFS_C1", leaf.getStringExtra("topicCode"))
        assertEquals(2, leaf.getIntExtra(AnswerQuestionActivity.KEY_TYPE_QUESTION_RECORD_MODE, 0))
        clickText(home, "第二章 康复评定")
        // A chapter with sections opens the chapter list page instead.
        assertEquals(ChapterListActivity::class.java.name, startedIntent().component!!.className)

        clickText(home, "刷题模式")
        (dialog as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        settle()
        clickText(home, "自学模式")
        clickText(home, "第一章 康复医学概论")
        // The same chapter now opens in mode 1.
        assertEquals(1, startedIntent().getIntExtra(AnswerQuestionActivity.KEY_TYPE_QUESTION_RECORD_MODE, 0))
        clickText(home, "立即开通")
        assertEquals(MemberCenterActivity::class.java.name, startedIntent().component!!.className)
    }

    @Test
    fun chapterPageListsChildrenOfTheChapterOrSpecial() {
        val main = start()
        val home = main.findViewById<View>(R.id.rvHomePage)
        clickText(home, "第二章 康复评定")
        val chapters = next<ChapterListActivity>()
        settle()
        // A section's intent carries its own code, its parent chapter's code and its question
        // count, 3.
        clickText(chapters.findViewById(R.id.rvChapterList), "第二节 肌力评定")
        val child = startedIntent()
        assertEquals("KFS_C2_2", child.getStringExtra("topicCode"))
        assertEquals("KFS_C2", child.getStringExtra(AnswerQuestionActivity.KEY_PARENT_CHAPTER_CODE))
        assertEquals(3, child.getIntExtra("questionTotalCount", 0))

        clickText(home, "历年真题")
        val special = next<ChapterListActivity>()
        settle()
        // A special entry opens the same chapter list page, listing that special's children.
        clickText(special.findViewById(R.id.rvChapterList), "2023年真题")
        assertEquals("KFS_ZT_2023", startedIntent().getStringExtra("topicCode"))
    }

    @Test
    fun aSubjectWithoutSpecialsStillListsTheFixedEntries() {
        // Removes every special row for KFS from the question bank before the app starts.
        DatabaseUtils.getInstance().getDatabase(app).execSQL("DELETE FROM special WHERE ke_mu_code = 'KFS'")
        val main = start()
        clickText(main.findViewById(R.id.rvHomePage), "每日一练")
        // The fixed daily practice entry is still listed and opens with its title.
        assertEquals("每日一练", startedIntent().getStringExtra("topicTitle"))
    }
}
