/*
 * Shows the user's tab: login state, VIP expiry, current subject, study mode and practice
 * statistics, and sends each tapped entry to its screen or dialog. initData runs on every
 * onResume. It registers the fragment with LoginSingleton, which onDestroy undoes, fills the
 * labels, then starts three Rx queries: the chapter list for currentKeMuCode, the total question
 * count, and the answer rows for the study mode and user. generateListData keeps only answer rows
 * of valid chapters, and setQuestionCount sums them against the total held in
 * tvMyTotalQuestionCount. Logout, account closing and cloud sync each go through a confirmation
 * dialog that edits PreferenceUtils or uploads the business database file.
 */
package com.miviro.kangfuw.view.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.business.room.BusinessDatabase
import com.miviro.kangfuw.database.business.room.entity.ListNum
import com.miviro.kangfuw.database.question.DatabaseUtils
import com.miviro.kangfuw.database.question.room.dao.ListBeanDatabaseDao
import com.miviro.kangfuw.database.question.room.entity.ListBean
import com.miviro.kangfuw.databinding.FragmentTabMyBinding
import com.miviro.kangfuw.entity.KeMuBean
import com.miviro.kangfuw.network.NetworkRequestUtils
import com.miviro.kangfuw.network.api.APIService
import com.miviro.kangfuw.network.base.BaseObserver
import com.miviro.kangfuw.network.entity.UserBean
import com.miviro.kangfuw.network.exception.HandleHttpException
import com.miviro.kangfuw.utils.ConstantUtils
import com.miviro.kangfuw.utils.LogUtils
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.utils.generateStudyMode
import com.miviro.kangfuw.utils.toast
import com.miviro.kangfuw.view.activity.AboutUsActivity
import com.miviro.kangfuw.view.activity.ContactServiceActivity
import com.miviro.kangfuw.view.activity.FeedbackActivity
import com.miviro.kangfuw.view.activity.ListNumActivity
import com.miviro.kangfuw.view.activity.LoginActivity
import com.miviro.kangfuw.view.activity.MainActivity
import com.miviro.kangfuw.view.activity.MemberCenterActivity
import com.miviro.kangfuw.view.activity.MyCoursesActivity
import com.miviro.kangfuw.view.activity.MyOrderActivity
import com.miviro.kangfuw.view.activity.PractiseHistoryActivity
import com.miviro.kangfuw.view.activity.WebViewActivity
import com.miviro.kangfuw.view.base.BaseFragment
import com.miviro.kangfuw.view.helper.ILoginCallback
import com.miviro.kangfuw.view.helper.LoginSingleton

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Listens to MainActivity for subject changes and, as ILoginCallback, is told of logins through
 * LoginSingleton.
 */
class TabMyFragment : BaseFragment<FragmentTabMyBinding>(), ILoginCallback, MainActivity.IKeMuChangedListener {

    /**
     * Subject code used as the key of the chapter query. It stays empty until MainActivity reports
     * a current second subject or onSecondKeMuChanged sets one.
     */
    private var currentKeMuCode = ""
    /**
     * Latest result of the chapter query; null means it has not arrived since the last initData.
     */
    private var listChapterData: List<ListBean>? = null
    /**
     * Latest answer rows from BusinessDatabase; null until the first query returns.
     */
    private var listNumData: List<ListNum>? = null
    /**
     * Answer rows that passed the chapter filter. The same list is cleared and refilled on each
     * generateListData, and setQuestionCount reads it.
     */
    private val listFinallyData = arrayListOf<ListNum>()
    /**
     * Assigned in initData only when a context exists; both DAO queries read it.
     */
    private lateinit var database: SQLiteDatabase

    override fun setLayoutViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentTabMyBinding {
        return FragmentTabMyBinding.inflate(inflater, container, false)
    }

    override fun initData() {
        // The chapter and total-count queries below need this handle, so it must be set first.
        context?.let { database = DatabaseUtils.getInstance().getDatabase(it) }

        // Re-registers on every initData call, including the ones from onResume and logout.
        LoginSingleton.getInstance().setLoginCallback(this)

        // With an empty expiry date the remind text keeps its current value, which lets the logout
        // handler's welcome text survive the initData call it makes.
        if (!TextUtils.isEmpty(PreferenceUtils.getInstance().vipDueDateStr)) {
            binding.tvTabMyRemindText.text = "会员到期时间：" + PreferenceUtils.getInstance().vipDueDateStr
        }

        activity?.apply {
            // The host activity is cast to MainActivity, so this fragment only works inside it.
            val currentSecondKeMu = (this as MainActivity).getCurrentSecondKeMu()
            currentSecondKeMu?.let {
                with(binding) {
                    tvMyCurrentKeMuName.text = it.typeDesc
                    currentKeMuCode = it.typeCode

                }
            }
        }
        // Cleared before the query so that, if the answer rows arrive first, generateListData sees
        // no chapters and shows zeros until this result lands.
        listChapterData = null
        ListBeanDatabaseDao.getInstance()
            .getChapterListByTypeCode(database, currentKeMuCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                listChapterData = it
                // The answer rows may already be stored, so the filter is rerun here with both
                // lists.
                generateListData(listNumData, listChapterData)
            }
        // Mode 2 and any value not listed share the same label; 1 and 3 have their own.
        binding.tvMyCurrentStudyMode.text = when (ConstantUtils.DEFAULT_QUESTION_TYPE_CURRENT_MODE) {
            2 -> "刷题模式" // 刷题模式
            1 -> "自学模式" // 自学模式
            3 -> "背景模式" // 背景模式
            else -> "刷题模式" // 刷题模式
        }
        // Login-dependent views are refreshed on each pass, so they also follow logouts and
        // onResume.
        setStyleByLoginStatus()

        // Every listener is this fragment, so all taps arrive in onClick and are told apart by
        // view id.
        with(binding) {
            clMyLogin.setOnClickListener(this@TabMyFragment)
            itemViewMyContactService.setOnClickListener(this@TabMyFragment)
            itemViewMyAboutUs.setOnClickListener(this@TabMyFragment)
            itemViewMyFeedback.setOnClickListener(this@TabMyFragment)
            tvTabMyMistakes.setOnClickListener(this@TabMyFragment)
            tvTabMyCollection.setOnClickListener(this@TabMyFragment)
            tvTabMyNotes.setOnClickListener(this@TabMyFragment)
            tvTabMyPractiseHistory.setOnClickListener(this@TabMyFragment)
            itemViewMyCloseAccount.setOnClickListener(this@TabMyFragment)
            itemViewMyVipCenter.setOnClickListener(this@TabMyFragment)
            btnTabMyLoginOut.setOnClickListener(this@TabMyFragment)
            itemViewSynchronized.setOnClickListener(this@TabMyFragment)
            itemViewMyOrder.setOnClickListener(this@TabMyFragment)
            itemViewMyCourses.setOnClickListener(this@TabMyFragment)
            itemViewMyYhxy.setOnClickListener(this@TabMyFragment)
            itemViewMyYszc.setOnClickListener(this@TabMyFragment)
        }

        // All loads are asynchronous and arrive in any order; each one recomputes the counts, so
        // the last to arrive shows the total from tvMyTotalQuestionCount with the final data.
        getAllQuestionCount()
        getListNum()
    }

    @SuppressLint("CheckResult")
    private fun getAllQuestionCount() {
        // Counted by the cached subject code from preferences, not by currentKeMuCode.
        ListBeanDatabaseDao.getInstance()
            .getQuestionCount(database, PreferenceUtils.getInstance().cacheKeMuCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { integer ->
                LogUtils.logInfo("总题数： $integer")
                // The total is stored only as this label's text; setQuestionCount parses it back
                // to an Int.
                binding.tvMyTotalQuestionCount.text = integer.toString()
                // Recomputes the percentage with the new total, whether or not the filtered rows
                // have arrived.
                setQuestionCount()
            }
    }

    /**
     * 获取答题数据
     */
    @SuppressLint("CheckResult")
    private fun getListNum() {
        context?.let {
            // Rows are selected by the current study mode and the stored userId. The empty error
            // handler leaves listNumData as it was on failure.
            BusinessDatabase.getInstance(it)
                .listNumDao.getListNum(generateStudyMode(), PreferenceUtils.getInstance().userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    listNumData = data
                    // Recomputed again when the chapter query arrives, if it has not finished yet.
                    generateListData(listNumData, listChapterData)
                }) {

                }
        }
    }

    /**
     * 生成最终需要展示的列表数据
     */
    private fun generateListData(listData: List<ListNum>?, chapterData: List<ListBean>?) {
        // Starts from an empty list, so a null or empty input on either side ends with all-zero
        // statistics.
        listFinallyData.clear()
        if (listData != null && listData.isNotEmpty()) {
            if (chapterData != null && chapterData.isNotEmpty()) {
                for (item in listData) {
                    for (chapterItem in chapterData) {
                        // A row is kept once for each chapter whose code matches its typeCode and
                        // whose flag is 1. Two such chapters with the same code would add it
                        // twice.
                        if (TextUtils.equals(item.typeCode, chapterItem.code)) {
                            if (chapterItem.flag == 1) // 有效章节
                            {
                                listFinallyData.add(item)
                            }
                        }
                    }
                }
            }
        }
        setQuestionCount()
    }

    /**
     * 设置每个科目的做题数、正确数
     */
    private fun setQuestionCount() {
        // Example: rows with readyNum 25 and 15 and errorNum 4 and 6 give 40 done and 30 right.
        // With a total of 120 the percentage is 30 * 100 / 120 = 25. Integer division truncates,
        // so 31 right would also give 25.
        if (listFinallyData.isNotEmpty()) {
            var alreadyQuestionNum = 0
            var errorQuestionNum = 0
            for (item in listFinallyData) {
                errorQuestionNum += item.errorNum
                alreadyQuestionNum += item.readyNum
            }
            binding.tvMyAlreadyQuestionCount.text = alreadyQuestionNum.toString()
            val finalRightNum = alreadyQuestionNum - errorQuestionNum
            LogUtils.logInfo("做题数：11 $alreadyQuestionNum  正确数： $finalRightNum")
            // A negative right count, from more errors than answers, is shown as 0.
            binding.tvMyRightQuestionCount.text = if (finalRightNum >= 0) finalRightNum.toString() else "0"

            val totalQuestionCount = binding.tvMyTotalQuestionCount.text.toString().toInt() // 总题数
            // A total of 0 gives 0% and avoids a division by zero.
            val percent: Int = if (totalQuestionCount > 0) finalRightNum * 100 / totalQuestionCount else 0
            binding.tvMyRightPercent.text = "$percent %"
        } else {
            binding.tvMyAlreadyQuestionCount.text = "0"
            binding.tvMyRightQuestionCount.text = "0"
            binding.tvMyRightPercent.text = "0%"
        }
    }

    private fun setStyleByLoginStatus() {
        with(binding) {
            // The logout button and close-account item are shown only when logged in; otherwise
            // the name label holds the login prompt.
            btnTabMyLoginOut.visibility = if (PreferenceUtils.getInstance().isLogin) View.VISIBLE else View.GONE
            itemViewMyCloseAccount.visibility = if (!PreferenceUtils.getInstance().isLogin) View.GONE else View.VISIBLE
            tvTabMyUserName.text = if (PreferenceUtils.getInstance().isLogin) PreferenceUtils.getInstance().userName else "登录注册"
        }
    }

    override fun onClick(v: View) {
        // BaseFragment's handler runs first, then the cases below by view id.
        super.onClick(v)
        when (v.id) {
            R.id.clMyLogin ->
                login()

            R.id.tvTabMyMistakes -> // 我的错题
            {
                context?.let {
                    val intent = Intent(it, ListNumActivity::class.java)
                    intent.putExtra("pageTitle", "我的错题")
                    // All three list entries pass the cached subject code as chapterCode and
                    // differ only in title and typeListNum.
                    intent.putExtra("chapterCode", PreferenceUtils.getInstance().cacheKeMuCode)
                    intent.putExtra("typeListNum", 3) // 错题列表
                    startActivity(intent)
                }
            }

            R.id.tvTabMyCollection -> // 我的收藏
            {
                context?.let {
                    val intent = Intent(it, ListNumActivity::class.java)
                    intent.putExtra("pageTitle", "我的收藏")
                    intent.putExtra("chapterCode", PreferenceUtils.getInstance().cacheKeMuCode)
                    intent.putExtra("typeListNum", 1) // 收藏列表
                    startActivity(intent)
                }
            }

            R.id.tvTabMyNotes -> // 我的笔记
            {
                context?.let {
                    val intent = Intent(it, ListNumActivity::class.java)
                    intent.putExtra("pageTitle", "我的笔记")
                    intent.putExtra("chapterCode", PreferenceUtils.getInstance().cacheKeMuCode)
                    intent.putExtra("typeListNum", 2) // 笔记列表
                    startActivity(intent)
                }
            }

            R.id.tvTabMyPractiseHistory -> // 练习记录
            {
                context?.let {
                    startActivity(Intent(it, PractiseHistoryActivity::class.java))
                }
            }

            R.id.itemViewMyContactService -> // 联系客服
            {
                startActivity(Intent(requireActivity(), ContactServiceActivity::class.java))
            }

            R.id.itemViewMyAboutUs -> // 关于我们
            {
                startActivity(Intent(requireActivity(), AboutUsActivity::class.java))
            }

            R.id.itemViewMyFeedback -> // 问题反馈
            {
                startActivity(Intent(requireActivity(), FeedbackActivity::class.java))
            }

            R.id.itemViewMyCloseAccount -> // 注销账号
            {
                context?.let {
                    showCloseAccountDialog(it)
                }
            }

            R.id.itemViewMyVipCenter -> // 会员中心
            {
                context?.let {
                    startActivity(Intent(it, MemberCenterActivity::class.java))
                }
            }

            R.id.btnTabMyLoginOut -> // 退出登录
            {
                context?.let {
                    AlertDialog.Builder(it)
                        .setTitle("退出登录")
                        .setMessage("确定要退出登录吗？")
                        .setPositiveButton("确定") { dialog, _ ->
                            PreferenceUtils.getInstance().loginUserId = ""
                            PreferenceUtils.getInstance().loginToken = ""
                            PreferenceUtils.getInstance().isVip = false
                            PreferenceUtils.getInstance().vipDueDateStr = ""
                            PreferenceUtils.getInstance().isLogin = false
                            PreferenceUtils.getInstance().userName = ""
                            // Set before initData, which keeps this text because the expiry date
                            // was just emptied.
                            binding.tvTabMyRemindText.text = "您好，欢迎来到康复医学治疗技术题库软件"
                            setStyleByLoginStatus()
                            // Reruns the whole load so labels, listeners and statistics match the
                            // logged-out state.
                            initData()
                            dialog.dismiss()
                        }
                        .setNegativeButton("取消") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
                }
            }

            R.id.itemViewSynchronized -> { // 同步数据到云端
                synchronizedData()
            }

            R.id.itemViewMyOrder -> { // 我的订单
                context?.let {
                    // Orders open only when logged in; otherwise the login screen opens instead.
                    if (PreferenceUtils.getInstance().isLogin) {
                        startActivity(Intent(requireActivity(), MyOrderActivity::class.java))
                    } else {
                        startActivity(Intent(requireActivity(), LoginActivity::class.java))
                    }
                }
            }

            R.id.itemViewMyCourses -> { // 我的课程
                startActivity(Intent(requireActivity(), MyCoursesActivity::class.java))
            }

            R.id.itemViewMyYhxy -> { // 用户协议

                context?.let {
                    val intentHelp = Intent(it, WebViewActivity::class.java)
                    intentHelp.putExtra("webViewUrl", "https://terms.example/app/fwxy.html")
                    startActivity(intentHelp)
                }
            }

            R.id.itemViewMyYszc -> { // 隐私政策

                context?.let {
                    val intentHelp = Intent(it, WebViewActivity::class.java)
                    intentHelp.putExtra("webViewUrl", "https://terms.example/app/vvysxy.html")
                    // Only the privacy entry passes sourceCode; the agreement entry sends just the
                    // URL.
                    intentHelp.putExtra("sourceCode", "0")
                    startActivity(intentHelp)
                }
            }
        }
    }

    private fun synchronizedData() {
        context?.let {
            AlertDialog.Builder(it)
                .setTitle("同步数据")
                .setMessage("是否同步数据到云端？")
                .setPositiveButton("是") { dialog, _ ->
                    uploadUserData()
                    dialog.dismiss()
                }
                .setNegativeButton("否") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }
    }

    /**
     * 上传本地用户数据到云端
     */
    private fun uploadUserData() {
        // Builds <app data dir>/databases/<BusinessDatabase.DATABASE_NAME> by hand from the parent
        // of filesDir.
        val parentFile = requireContext().filesDir.parentFile
        // 数据库目录不存在时先创建
        val databaseDir = File(parentFile.path + "/databases")
        // Only the directory is created when missing; the database file itself is not checked
        // before it is read for upload.
        if (!databaseDir.exists()) {
            databaseDir.mkdir()
        }
        val databaseFile = File(databaseDir.path + "/" + BusinessDatabase.DATABASE_NAME)

        // The whole database file becomes a multipart part created without a form field name.
        val requestFile: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), databaseFile)
        val body: MultipartBody.Part = MultipartBody.Part.create(requestFile)
        // Sent with a fixed app identifier, the stored userId and a fixed file name. The transform
        // from NetworkRequestUtils delivers the result to the observer below.
        NetworkRequestUtils.getInstance().getService(
            APIService::class.java
        ).uploadUserDBFile("kangfuw", PreferenceUtils.getInstance().userId, "kangfuw_business.db", body).compose(
            NetworkRequestUtils.getInstance().schedulersTransform(object : BaseObserver<ResponseBody>() {
                // A successful upload gives no feedback on screen.
                override fun onSuccess(data: ResponseBody?) {

                }

                override fun onFail(e: HandleHttpException.ResponseException) {
                    // Failures are shown as a toast with the message from HandleHttpException.
                    toast(e.msg)
                }

            })
        )


    }

    private fun showCloseAccountDialog(c: Context) {
        // closeAccount runs only after the user confirms; cancel only dismisses the dialog.
        AlertDialog.Builder(c)
            .setTitle("您确定要注销此账号吗？")
            .setMessage("注销后数据将无法恢复！")
            .setPositiveButton("确定") { dialog, _ ->
                closeAccount()
                dialog.dismiss()
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }.create().show()
    }

    private fun closeAccount() {
        // Clears only the login flag, user name and login user id in preferences, then hides the
        // login-only views; no request is made here.
        PreferenceUtils.getInstance().isLogin = false
        PreferenceUtils.getInstance().userName = ""
        PreferenceUtils.getInstance().loginUserId = ""

        setStyleByLoginStatus()
    }

    private fun login() {
        // Tapping the header while logged in does nothing.
        if (!PreferenceUtils.getInstance().isLogin) {
            startActivity(Intent(requireActivity(), LoginActivity::class.java))
        }
    }

    override fun onLoginSuccess(user: UserBean) {
        // The phone is written first; setStyleByLoginStatus then sets the name label again from
        // the login preference.
        binding.tvTabMyUserName.text = user.phone
        setStyleByLoginStatus()
    }

    override fun onResume() {
        super.onResume()
        // Every return to the tab reloads labels and statistics, because initData holds all
        // loading.
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with setLoginCallback in initData, so LoginSingleton stops calling back into a
        // destroyed fragment.
        LoginSingleton.getInstance().destroy(this)
    }

    override fun onSecondKeMuChanged(keMuBean: KeMuBean?) {
        // A null subject is ignored.
        keMuBean?.let { mKeMuBean ->
            binding.tvMyCurrentKeMuName.text = mKeMuBean.typeDesc
            // Only the label and stored values change here; the chapter list is queried again on
            // the next initData.
            currentKeMuCode = mKeMuBean.typeCode
            // Stores the choice as the default subject code and name in preferences.
            PreferenceUtils.getInstance().defaultTypeCode = mKeMuBean.typeCode
            PreferenceUtils.getInstance().defaultTypeName = mKeMuBean.typeDesc
        }
    }
}
