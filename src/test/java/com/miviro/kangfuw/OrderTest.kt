/*
 * Exercises the membership and course purchase flows against the StubServer from AppTest: member
 * centre options, order creation, the payment page, my orders, my courses and the course detail.
 * Each purchase goes from an option or chapter click to a payment intent carrying an OrderBean,
 * then to WaitToPaymentOrderActivity. Whether a payment succeeds depends only on calling
 * server.markPaid before pay. Guests are sent to LoginActivity, so most tests log in first through
 * AppTest.login.
 */
package com.miviro.kangfuw

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.miviro.kangfuw.network.entity.KeMuCourseBean
import com.miviro.kangfuw.network.entity.OrderBean
import com.miviro.kangfuw.view.activity.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.androidman.SuperConstraintLayout

class OrderTest : AppTest() {
    /**
     * Option background colours: red marks the selected option and white the others, compared with
     * normalColor.
     */
    private val red get() = app.getColor(R.color.color_FE3E4F)
    private val white get() = app.getColor(R.color.white)

    /**
     * Polls with peek, which leaves the intent in place, then consumes it with startedIntent.
     */
    private fun waitStarted(): Intent { waitFor { shadowOf(app).peekNextStartedActivity() != null }; return startedIntent() }

    /**
     * Waits until the four options loaded from the server are shown.
     */
    private fun options(centre: Activity) = centre.findViewById<ViewGroup>(R.id.llMemberCenterContainer).also { c -> waitFor { c.childCount == 4 } }

    /**
     * The payment page receives the order as a serialized OrderBean under "orderData".
     */
    private fun order(intent: Intent) = intent.getSerializableExtra("orderData") as OrderBean

    /** Pays on the payment page and returns the result flag it sets for its launcher. */
    private fun pay(page: Activity, toast: String): Boolean {
        page.click(R.id.btnPaymentOrderPay)
        waitFor { lastToast() == toast }
        // Both a failed and a successful payment set RESULT_OK; only the boolean extra tells them
        // apart, and it counts as true when absent.
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        return shadowOf(page).resultIntent.getBooleanExtra("orderPaymentResultFlag", true)
    }

    private fun myOrderStates(main: Activity): List<String> {
        main.click(R.id.itemViewMyOrder)
        val rv = next<MyOrderActivity>().findViewById<RecyclerView>(R.id.rvMyOrder)
        waitFor { rv.adapter!!.itemCount == 1 }
        // The order row's texts, in order: title, price and payment state.
        return rv.row(0).texts()
    }

    @Test
    fun memberCentreListsServerOptionsPreselectsThirdSelectsAndPromptsGuests() {
        val main = my()
        main.click(R.id.itemViewMyOrder)
        // As a guest, my orders opens the login page instead.
        assertEquals(LoginActivity::class.java.name, startedIntent().component!!.className)
        main.click(R.id.itemViewMyVipCenter)
        val centre = next<MemberCenterActivity>()
        val items = options(centre).children.map { it as SuperConstraintLayout }.toList()
        assertEquals(listOf("1个月", "￥30.00", "12个月", "￥238.00"), items[0].texts() + items[3].texts())
        // The third option is selected when the centre opens.
        assertEquals(listOf(white, white, red, white), items.map { it.normalColor })
        items[0].performClick()
        assertEquals(listOf(red, white, white, white), items.map { it.normalColor })
        centre.click(R.id.btnSureMemberCenter)
        ok()
        // Confirming as a guest asks first, and accepting opens the login page.
        assertEquals(LoginActivity::class.java.name, startedIntent().component!!.className)
    }

    @Test
    fun orderOpensPaymentWhichReportsUnpaidThenPaidAndMyOrdersFollow() {
        val main = my()
        login()
        main.click(R.id.itemViewMyVipCenter)
        val centre = next<MemberCenterActivity>()
        options(centre).getChildAt(0).performClick()
        centre.click(R.id.btnSureMemberCenter)
        val payIntent = waitStarted()
        val order = order(payIntent)
        // Choosing the first option creates an unpaid order of type 2 for goods "1" at 30.00.
        assertEquals(listOf("康复医学治疗技术题库-1个月", "30.00", "1", 2, false), with(order) { listOf(title, price, goodsId, orderType, paid) })
        val page = next<WaitToPaymentOrderActivity>(payIntent)
        assertEquals(listOf("康复医学治疗技术题库-1个月", "￥30.00"), listOf(page.text(R.id.tvPaymentOrderTitle), page.text(R.id.tvPaymentOrderPrice)))
        assertFalse(pay(page, "支付未完成"))
        // Paying before the server marks the order paid reports failure and keeps the payment page
        // open.
        assertFalse(page.isFinishing)
        assertEquals(listOf(order.title, "￥30.00", "待支付"), myOrderStates(main))
        server.markPaid(order.orderId)
        // After markPaid, the same button reports success and finishes the page.
        assertTrue(pay(page, "支付成功"))
        assertTrue(page.isFinishing)
        assertEquals("已支付", myOrderStates(main)[2])
        prefs.isLogin = false
        login()
        // Logging in again loads the membership, with a due date in year-month-day form.
        assertTrue(prefs.isVip && prefs.vipDueDateStr.matches(Regex("\\d{4}-\\d\\d-\\d\\d")))
    }

    @Test
    fun offlineTheMemberCentreAndMyCoursesSayItAndCarryOn() {
        val main = my()
        login()
        // Stops the server so that every request after this fails.
        server.stop()
        main.click(R.id.itemViewMyVipCenter)
        val centre = next<MemberCenterActivity>()
        waitFor { lastToast() == "网络连接失败，请检查网络" }
        val toasts = ShadowToast.shownToastCount()
        centre.click(R.id.btnSureMemberCenter) // before any option has arrived
        // Confirming before any option has arrived shows one more toast and starts nothing.
        waitFor { ShadowToast.shownToastCount() == toasts + 1 }
        assertNull(shadowOf(app).nextStartedActivity)
        main.click(R.id.itemViewMyCourses)
        val courses = next<MyCoursesActivity>()
        // My courses falls back to the no-data view.
        waitFor { courses.findViewById<View>(R.id.includeNoData).visibility == View.VISIBLE }
    }

    private fun openCourse(main: Activity): Intent {
        main.click(R.id.itemViewMyCourses)
        val rv = next<MyCoursesActivity>().findViewById<RecyclerView>(R.id.rvMyCourses)
        // The logged-in user has two courses; the first row is checked by its texts and then
        // clicked.
        waitFor { rv.adapter!!.itemCount == 2 }
        assertTrue(rv.row(0).texts().containsAll(listOf("康复治疗技术精讲班", "系统讲解康复治疗技术考试要点")))
        rv.row(0).performClick()
        return waitStarted()
    }

    @Test
    fun myCoursesShowNoDataForGuestsAndOpenTheLoadedDetail() {
        val main = my()
        main.click(R.id.itemViewMyCourses)
        val guest = next<MyCoursesActivity>()
        // A guest gets the no-data view without a course list.
        waitFor { guest.findViewById<View>(R.id.includeNoData).visibility == View.VISIBLE }
        login()
        val intent = openCourse(main)
        assertEquals(CourseDetailActivity::class.java.name, intent.component!!.className)
        // The detail intent carries the course as a JSON string, parsed back here with Gson.
        val course = Gson().fromJson(intent.getStringExtra("courseDataJsonString"), KeMuCourseBean::class.java)
        assertEquals(listOf("1", "康复治疗技术精讲班", "199.00", "王老师"), with(course) { listOf(id, courseName, price, teachers[0].teacherName) })
    }

    @Test
    fun courseDetailPlaysFreeChapterSellsOthersAndReloadsAfterPaidResult() {
        val main = my()
        login()
        val detail = next<CourseDetailActivity>(openCourse(main))
        val sections = detail.findViewById<ViewGroup>(R.id.llCourseListContent)
        fun chapters() = sections.children.flatMap { it.findViewById<ViewGroup>(R.id.llItemCourseListContent).children }.toList()
        fun buyShown() = chapters().map { it.findViewById<View>(R.id.btnItemCourseListBuy).visibility == View.VISIBLE }
        // Three sections hold four chapters in all; the second of them is checked for its title
        // and duration.
        waitFor { chapters().size == 4 }
        assertEquals(listOf("第一章 康复评定", "第二章 物理治疗", "第三章 作业治疗"), sections.children.map { it.findViewById<TextView>(R.id.tvItemCourseTitle).text.toString() }.toList())
        assertEquals(listOf("关节活动度评定", "时长：00:15:10"), chapters()[1].texts().take(2))
        assertEquals("肌力评定", detail.text(R.id.tvCourseDetailVideoName))
        // Only the first chapter is free: it is loaded in the player and has no buy button.
        assertEquals(listOf(false, true, true, true), buyShown())

        prefs.isLogin = false
        chapters()[2].performClick()
        // A guest tapping a paid chapter is asked, and accepting leads to the login page.
        ok()
        assertEquals(LoginActivity::class.java.name, startedIntent().component!!.className)
        prefs.isLogin = true

        chapters()[2].performClick()
        ok()
        val payIntent = waitStarted()
        // Logged in, the same tap creates an order of type 3 for course "1" at 199.00.
        assertEquals(listOf("康复医学治疗技术题库-康复治疗技术精讲班", "199.00", "1", 3), with(order(payIntent)) { listOf(title, price, goodsId, orderType) })
        val page = next<WaitToPaymentOrderActivity>(payIntent)
        server.markPaid(order(payIntent).orderId)
        assertTrue(pay(page, "支付成功"))
        // Hands the payment page's result to the detail page as if it had returned, which makes
        // the detail reload the course.
        shadowOf(detail).receiveResult(payIntent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        // After the reload every chapter counts as bought, and tapping one loads it in the player.
        waitFor { buyShown() == listOf(false, false, false, false) }
        chapters()[2].performClick()
        assertEquals("关节松动术", detail.text(R.id.tvCourseDetailVideoName))

        detail.click(R.id.tvCourseDetailTabTeacher)
        settle()
        val teacher = detail.findViewById<ViewGroup>(R.id.llCourseTeacherContent)
        // The teacher tab hides the chapter list and shows the teacher's name and title.
        assertTrue(teacher.isShown && !sections.isShown)
        assertEquals(listOf("王老师", "康复医学科主任治疗师"), teacher.texts())
        // The photo loads asynchronously, so the test waits for a drawable.
        waitFor { teacher.findViewById<ImageView>(R.id.ivItemCourseTeacherPhoto).drawable != null }
    }
}
