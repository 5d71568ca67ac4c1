/*
 * Shows a course's chapters as expandable sections of video rows, fetched by course id, and sends
 * each row either to playback in the host activity or to a purchase flow. initData reads the id,
 * name and price that newInstance stored and requests the course detail. setCourseList then
 * rebuilds the whole list and auto-plays the first video if it is bought. Tapping an unbought row
 * runs buyCourse, which asks guests to log in and otherwise creates an order and opens the payment
 * page through activityResultLauncher. A successful payment triggers initData again, so the rows
 * show updated purchase states.
 */
package com.miviro.kangfuw.view.fragment

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.miviro.kangfuw.R
import com.miviro.kangfuw.databinding.FragmentCourseListBinding
import com.miviro.kangfuw.network.NetworkRequestUtils
import com.miviro.kangfuw.network.api.APIService
import com.miviro.kangfuw.network.base.BaseObserver
import com.miviro.kangfuw.network.entity.CourseBean
import com.miviro.kangfuw.network.entity.CourseDetailBean
import com.miviro.kangfuw.network.entity.OrderBean
import com.miviro.kangfuw.network.entity.base.BaseBean
import com.miviro.kangfuw.network.exception.HandleHttpException
import com.miviro.kangfuw.utils.ConstantUtils
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.utils.toast
import com.miviro.kangfuw.view.activity.CourseDetailActivity
import com.miviro.kangfuw.view.activity.WaitToPaymentOrderActivity
import com.miviro.kangfuw.view.base.BaseActivity
import com.miviro.kangfuw.view.base.BaseFragment
import com.miviro.kangfuw.view.helper.OrderHelper
import top.androidman.SuperButton

class CourseListFragment : BaseFragment<FragmentCourseListBinding>() {


    companion object {
        private const val KEY_COURSE_ID = "courseId"
        private const val KEY_COURSE_NAME = "courseName"
        private const val KEY_COURSE_PRICE = "coursePrice"
        /**
         * Stores the three values in the arguments bundle rather than in fields, so initData can
         * read them back when the fragment is recreated.
         */
        fun newInstance(courseId: String, courseName: String, price: String) : CourseListFragment {
            val fragment = CourseListFragment()
            val bundle = Bundle()
            bundle.putString(KEY_COURSE_ID, courseId)
            bundle.putString(KEY_COURSE_NAME, courseName)
            bundle.putString(KEY_COURSE_PRICE, price)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Filled from the arguments in initData and later used by generateCourseOrder for the order
     * title, id and price. getString can return null, so each field stays nullable.
     */
    private var courseId: String? = ""
    private var price: String? = ""
    private var courseName:String?= null

    override fun setLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ) = FragmentCourseListBinding.inflate(inflater, container, false)


    /**
     * Does nothing when arguments are missing. The request is tied to the host activity, and the
     * observer handles the reply: success rebuilds the list, while failure prints the stack trace
     * and toasts the message. activityResultLauncher calls this again after a payment.
     */
    override fun initData() {
        arguments?.let {
            courseId = it.getString(KEY_COURSE_ID)
            price = it.getString(KEY_COURSE_PRICE)
            courseName = it.getString(KEY_COURSE_NAME)
            NetworkRequestUtils
                .getInstance()
                .relationActivity(requireActivity() as BaseActivity<*>?)
                .getService(APIService::class.java)
                .getCourseDetail(courseId)
                .compose(NetworkRequestUtils.getInstance().schedulersTransform(object :
                    BaseObserver<BaseBean<MutableList<CourseDetailBean>>>() {
                    override fun onSuccess(t: BaseBean<MutableList<CourseDetailBean>>) {
                        setCourseList(t)
                    }

                    override fun onFail(e: HandleHttpException.ResponseException) {
                        e.printStackTrace()
                        toast(e.msg)
                    }
                }))
        }
    }

    private fun setCourseList(response: BaseBean<MutableList<CourseDetailBean>>?) {

        // Clearing first stops a reload from appending a second copy of every section, since
        // initData can run more than once.
        binding.llCourseListContent.removeAllViews()
        //播放第一个视频
        response?.let {

            val data = it.data

            // Auto-play only uses the first video of the first sub-list of the first section.
            // playVideo skips it unless that video is bought, so nothing plays when the opening
            // video is unpaid.
            if (activity != null && data.isNotEmpty()) {
                val detailBean = data[0]

                val fourClassifyIdDtoList = detailBean.fourClassifyIdDtoList

                if (!fourClassifyIdDtoList.isNullOrEmpty()) {
                    val dictVideoInfoIdDtoList = fourClassifyIdDtoList[0].dictVideoInfoIdDtoList
                    if (!dictVideoInfoIdDtoList.isNullOrEmpty()) {
                        playVideo(dictVideoInfoIdDtoList[0])
                    }
                }
            }

            // Builds one section per detail entry, titled with threeClassifyName; its inner
            // container holds the video rows.
            data.forEach { detail ->

                val content = layoutInflater.inflate(
                    R.layout.item_course_detail_course,
                    binding.llCourseListContent,
                    false
                )

                val tvItemCourseTitle = content.findViewById<TextView>(R.id.tvItemCourseTitle)
                tvItemCourseTitle.text = detail.threeClassifyName
                val llItemCourseListContent =
                    content.findViewById<LinearLayout>(R.id.llItemCourseListContent)

                // Tapping the title flips the inner list between VISIBLE and GONE, so each section
                // expands and collapses on its own.
                tvItemCourseTitle.setOnClickListener {
                    llItemCourseListContent.visibility =
                        if (llItemCourseListContent.visibility == View.VISIBLE) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                }

                // Only the first entry of fourClassifyIdDtoList supplies rows and later entries
                // are ignored. A null or empty list leaves the section with no rows.
                detail.fourClassifyIdDtoList?.let { list ->

                    if (list.isNotEmpty()) {
                        llItemCourseListContent.removeAllViews()
                        list[0].dictVideoInfoIdDtoList?.forEach { course ->
                            val courseDetailCourseList = layoutInflater.inflate(
                                R.layout.item_course_detail_course_list,
                                llItemCourseListContent,
                                false
                            )
                            val tvItemCourseListCourseName =
                                courseDetailCourseList.findViewById<TextView>(R.id.tvItemCourseListCourseName)
                            tvItemCourseListCourseName.text = course.videoName

                            courseDetailCourseList.findViewById<TextView>(R.id.tvItemCourseListCourseTime).text =
                                "时长：" + course.videoHms

                            val btnItemCourseListBuy =
                                courseDetailCourseList.findViewById<SuperButton>(R.id.btnItemCourseListBuy)

                            // The buy button shows only on unbought videos, but the click is taken
                            // by the whole row, not just the button.
                            btnItemCourseListBuy.visibility =
                                if (course.isBuy) View.GONE else View.VISIBLE

                            // A bought video plays in the host activity; an unbought one opens the
                            // login or purchase dialog.
                            courseDetailCourseList.setOnClickListener {
                                if (course.isBuy) {
                                    playVideo(course)
                                } else {
                                    buyCourse()
                                }
                            }

                            llItemCourseListContent.addView(courseDetailCourseList)
                        }
                    }
                }

                binding.llCourseListContent.addView(content)

            }
        }
    }

    /**
     * Guests who are not logged in get a dialog whose positive button hands over to
     * CourseDetailActivity's login screen, and the method returns without offering a purchase.
     * Logged-in users get a purchase confirmation instead.
     */
    private fun buyCourse() {
        val preferenceUtils = PreferenceUtils.getInstance()

        if (!preferenceUtils.isLogin()) { //游客
            AlertDialog
                .Builder(requireContext())
                .setTitle("您当前为游客登录")
                .setMessage("为保证您的权益，方便您购买课程进行同步，建议您进行登录/注册")
                .setPositiveButton("登录/注册") { dialog, _ ->
                    activity?.let {
                        (it as CourseDetailActivity).skipToLoginActivity()
                    }
                    dialog.dismiss()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
            return
        }
        // The dialog is passed to generateCourseOrder rather than dismissed here, so it stays open
        // until the order has been created.
        AlertDialog
            .Builder(requireContext())
            .setTitle("该章节为付费内容，请购买后观看")
            .setMessage("购买后再有效期内容可以无限制观看此课程")
            .setPositiveButton("购买") { dialog, _ ->
                generateCourseOrder(dialog)
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Creates an order titled with TITLE_ORDER_PREFIX plus the course name, for the course id and
     * stored price, with type 3, which is also passed to the payment page. Only success is
     * handled: it closes the dialog and opens WaitToPaymentOrderActivity through
     * activityResultLauncher, so the payment result comes back here.
     */
    private fun generateCourseOrder(dialog: DialogInterface) {
        val orderHelper = OrderHelper()

        orderHelper.generateOrder(
            ConstantUtils.TITLE_ORDER_PREFIX + courseName,
            "",
            courseId.toString(),
            courseName ?: "",
            3,
            price,
            object : OrderHelper.IOrderListener {
                override fun onGenerateOrderSuccess(order: OrderBean) {
                    dialog.dismiss()
                    WaitToPaymentOrderActivity.skipToWaitToPaymentOrderPage(
                        activityResultLauncher, context, 3, order
                    )
                }

            })
    }


    /**
     * Ignores unbought videos and a missing activity, so callers may pass any CourseBean.
     */
    private fun playVideo(bean: CourseBean) {
        if (activity != null && bean.isBuy) {
            (activity as CourseDetailActivity).startPlayVideo(bean.videoUrl, bean.videoName)
        }
    }

    /**
     * This is a property initializer, so the launcher is registered before the fragment is
     * created, as registerForActivityResult requires. Only RESULT_OK with a true
     * orderPaymentResultFlag extra reloads the list; a cancelled result or a missing flag leaves
     * it unchanged.
     */
    val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    if (data.getBooleanExtra("orderPaymentResultFlag", false)) {
                        initData()
                    }
                }
            }
    }
}
