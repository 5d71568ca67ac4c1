/*
 * Builds the home tab as one vertical list made of four stacked adapters: banners, special
 * entries, a header with mode and purchase controls, and the chapter list. A subject (KeMuBean) is
 * loaded when the host activity reports a change, or on resume if no subject code is stored yet.
 * Loading sets the title, fetches banners over the network, and queries the local SQLite database
 * on an IO thread for special rows and chapters, with results delivered on the main thread. Loads
 * read the lateinit database and adapters, so initData must have run first or Kotlin throws on
 * access. Click handlers open other activities, passing topic codes, titles and the answer mode as
 * intent extras.
 */
package com.miviro.kangfuw.view.fragment

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ConcatAdapter
import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.question.DatabaseUtils
import com.miviro.kangfuw.database.question.room.dao.ListBeanDatabaseDao
import com.miviro.kangfuw.database.question.room.dao.SpecialDataBaseDao
import com.miviro.kangfuw.database.question.room.entity.ListBean
import com.miviro.kangfuw.database.question.room.entity.Special
import com.miviro.kangfuw.databinding.FragmentTabQuestionBankBinding
import com.miviro.kangfuw.entity.HomePageMultiItem
import com.miviro.kangfuw.entity.KeMuBean
import com.miviro.kangfuw.network.CommonNetworkRequestUtils
import com.miviro.kangfuw.network.api.APIService
import com.miviro.kangfuw.network.base.BaseObserver
import com.miviro.kangfuw.network.entity.BannerBean
import com.miviro.kangfuw.network.entity.base.BaseBean
import com.miviro.kangfuw.network.exception.HandleHttpException
import com.miviro.kangfuw.utils.ConstantUtils
import com.miviro.kangfuw.utils.LogUtils
import com.miviro.kangfuw.utils.generateStudyMode
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.utils.toast
import com.miviro.kangfuw.view.activity.AnswerQuestionActivity
import com.miviro.kangfuw.view.activity.ChapterListActivity
import com.miviro.kangfuw.view.activity.ListNumActivity
import com.miviro.kangfuw.view.activity.MainActivity
import com.miviro.kangfuw.view.activity.MemberCenterActivity
import com.miviro.kangfuw.view.activity.PractiseHistoryActivity
import com.miviro.kangfuw.view.adapter.BannerAdapter
import com.miviro.kangfuw.view.adapter.ChapterListAdapter
import com.miviro.kangfuw.view.adapter.HomePageSpecialAdapter
import com.miviro.kangfuw.view.adapter.VipChapterTitleLayoutAdapter
import com.miviro.kangfuw.view.base.BaseActivity
import com.miviro.kangfuw.view.base.BaseFragment
import com.miviro.kangfuw.widget.dialog.QuestionModeDialog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Implements MainActivity.IKeMuChangedListener so the host activity can push a new second-level
 * subject through onSecondKeMuChanged.
 */
class TabHomePageFragment : BaseFragment<FragmentTabQuestionBankBinding>(),
    MainActivity.IKeMuChangedListener {
    private lateinit var specialQuestionListAdapter: HomePageSpecialAdapter
    private lateinit var chapterListAdapter: ChapterListAdapter
    private lateinit var bannerAdapter: BannerAdapter
    private lateinit var adapter: ConcatAdapter
    /**
     * Assigned in initData and passed to both DAO queries; it is never reassigned afterwards.
     */
    private lateinit var database: SQLiteDatabase
    private lateinit var vipChapterTitleAdapter: VipChapterTitleLayoutAdapter
    /**
     * Stays empty until the first load; onResume uses the empty check to start that load, and
     * daily practice passes this value as its subject code.
     */
    private var defaultSecondKeMuCode = ""
    /**
     * Registered in a field initializer so registration happens before the fragment starts, as
     * AndroidX requires. Only RESULT_OK redraws the chapter list; any other result leaves it
     * unchanged.
     */
    private val startToAnswerQuestion =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // 通知列表更新，处理返回结果
                chapterListAdapter.notifyDataSetChanged()
            }
        }

    override fun setLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): FragmentTabQuestionBankBinding {
        return FragmentTabQuestionBankBinding.inflate(inflater, container, false)
    }


    override fun initData() {
        binding.rlTabHomeTitleBar.setOnClickListener(this)
        initRecyclerView()
        // The adapters are built before the database is opened, so nothing in initRecyclerView may
        // query data.
        database = DatabaseUtils.getInstance().getDatabase(requireContext())
    }

    private fun initRecyclerView() {
        binding.rvHomePage.layoutManager = LinearLayoutManager(requireContext())
        bannerAdapter = BannerAdapter(R.layout.item_home_page_type_banner).apply {
            // Every banner click opens the member center whatever the banner holds; its params are
            // only logged.
            setBannerClickerListener {
                // 通过 Banner 跳转
                LogUtils.logInfo(it.params)
                this@TabHomePageFragment.context?.let { context -> startActivity(Intent(context,MemberCenterActivity::class.java)) }
            }
        }
        specialQuestionListAdapter =
            HomePageSpecialAdapter(R.layout.item_home_page_type_special_layout).apply {
                // Routing depends on exact title text, so the names appended in buildSpecialData
                // must match these branches.
                setSpecialClickerListener { title, special ->
                    when (title) {
                        "练题历史" -> {
                            skipToPractiseHistoryPage()
                        }

                        "每日一练" -> {
                            skipToEverydayPractisePage()
                        }

                        "我的错题" -> {
                            skipToMyMistakesPage()
                        }

                        "我的收藏" -> {
                            skipToMyCollectionPage()
                        }

                        "我的笔记" -> {
                            skipToMyNotesPage()
                        }

                        "会员中心" -> {
                            skipToVipCenterPage()
                        }

                        else -> {
                            // Every database special row reaches this branch, because its name
                            // matches none of the fixed entries.
                            skipToChapterPage(special)
                        }
                    }
                }
            }
        chapterListAdapter = ChapterListAdapter(R.layout.item_chapter_list)
        // Mode 1 maps to position 1 and every other mode to 2; for example, a current mode of 0
        // gives 2.
        val currentModePos =
            if (ConstantUtils.DEFAULT_QUESTION_TYPE_CURRENT_MODE == 1) 1 else 2
        chapterListAdapter.setAnswerQuestionMode(currentModePos)
        chapterListAdapter.setOnItemClickListener { adapter, view, position ->
            val item: ListBean = adapter.data[position] as ListBean
            // Positional destructuring; only components 2, 4, 7 and 8 are used, so reordering
            // ListBean's constructor would silently change these values.
            val (_, topicCode, _, topicTitle, _, _, typeId, questionTotalCount) = item
            // Resets the stored type id to the default before opening a chapter, replacing any id
            // set by buildSpecialData or a special click.
            PreferenceUtils.getInstance().setTypeId(PreferenceUtils.getInstance().defaultTypeId)
            val intent = Intent(
                requireContext(),
                if (typeId == 1) AnswerQuestionActivity::class.java else ChapterListActivity::class.java
            )
            intent.putExtra("topicCode", topicCode)
            intent.putExtra("topicTitle", topicTitle)
            intent.putExtra("questionTotalCount", questionTotalCount)
            intent.putExtra("questionSingle", "all")
            intent.putExtra("questionRecordMode", chapterListAdapter.getAnswerQuestionMode())
            startToAnswerQuestion.launch(intent)
        }
        // Two header rows with item types 1 and 2 and empty text; the adapter decides what each
        // type shows.
        val vipTitle = listOf(
            HomePageMultiItem("", 1),
            HomePageMultiItem("", 2)
        )
        vipChapterTitleAdapter = VipChapterTitleLayoutAdapter(vipTitle)
        vipChapterTitleAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.tvItemCategoryTitleQuestionMode -> {
                    // The dialog opens preset to the current count and mode constants.
                    QuestionModeDialog.create(requireContext())
                        .setDefaultCountType(ConstantUtils.DEFAULT_QUESTION_COUNT_TYPE_CURRENT_COUNT)
                        .setDefaultModeType(ConstantUtils.DEFAULT_QUESTION_TYPE_CURRENT_MODE)
                        .setSelectedListener {
                            // The header shows the selected mode and chapters open in it.
                            vipChapterTitleAdapter.notifyDataSetChanged()
                            // New chapter launches read this mode through getAnswerQuestionMode.
                            chapterListAdapter.setAnswerQuestionMode(generateStudyMode())
                        }.show()
                }
                // Both the buy button and the buy layout open the member center.
                R.id.btnItemVipBuy, R.id.buyLayOut -> {
                    startActivity(Intent(context, MemberCenterActivity::class.java))
                }
            }
        }
        // The adapters appear on screen in the order they are listed here.
        adapter =
            ConcatAdapter(
                bannerAdapter,
                specialQuestionListAdapter,
                vipChapterTitleAdapter,
                chapterListAdapter
            )
        binding.rvHomePage.adapter = adapter
    }

    /**
     * Stores the row's typeId before launching. It uses plain startActivity, so returning does not
     * redraw the chapter list.
     */
    private fun skipToChapterPage(special: Special) {
        context?.let {
            val intent = Intent(it, ChapterListActivity::class.java)
            intent.putExtra("topicCode", special.typeCode)
            intent.putExtra("topicTitle", special.typeName)
            PreferenceUtils.getInstance().setTypeId(special.typeId)
            startActivity(intent)
        }
    }

    private fun skipToEverydayPractisePage() {
        // Uses defaultSecondKeMuCode, which is empty if no subject has been loaded yet; the other
        // arguments are fixed values.
        context?.let { AnswerQuestionActivity.skipToAnswerQuestionPage(it, defaultSecondKeMuCode, 10, AnswerQuestionActivity.MODE_PRACTISE_EVERYDAY, "每日一练", -1, "a",  0L, "all","") }


    }

    private fun skipToVipCenterPage() {
        context?.let { startActivity(Intent(it, MemberCenterActivity::class.java)) }

    }

    /**
     * Collection, mistakes and notes all open ListNumActivity with the cached subject code and
     * differ only by typeListNum: 1, 3 and 2 respectively.
     */
    private fun skipToMyCollectionPage() {
        context?.let { ctx ->
            Intent(ctx, ListNumActivity::class.java).apply {
                putExtra("pageTitle", "我的收藏")
                putExtra("chapterCode",PreferenceUtils.getInstance().getCacheKeMuCode())
                putExtra("typeListNum", 1)
                startActivity(this)
            }
        }
    }

    private fun skipToMyMistakesPage() {
        context?.let { ctx ->
            Intent(ctx, ListNumActivity::class.java).apply {
                putExtra("pageTitle", "我的错题")
                putExtra("chapterCode",PreferenceUtils.getInstance().getCacheKeMuCode())
                putExtra("typeListNum", 3)
                startActivity(this)
            }
        }
    }

    private fun skipToMyNotesPage() {
        context?.let { ctx ->
            Intent(ctx, ListNumActivity::class.java).apply {
                putExtra("pageTitle", "我的笔记")
                putExtra("chapterCode",PreferenceUtils.getInstance().getCacheKeMuCode())
                putExtra("typeListNum", 2)
                startActivity(this)
            }
        }
    }

    private fun skipToPractiseHistoryPage() {
        context?.let { ctx ->
            startActivity(Intent(ctx, PractiseHistoryActivity::class.java))
        }
    }

    /**
     * The lock covers only the synchronous setup; both database queries and the banner request
     * finish after this method returns.
     */
    @Synchronized
    private fun getHomePageListData(secondKeMu: KeMuBean) {
        // Stored first so that a resume during loading does not start a second load.
        defaultSecondKeMuCode = secondKeMu.typeCode
        binding.tvTabStudyTitle.text = secondKeMu.typeDesc
        getHomePageBanner()
        getHomePageChapterList(secondKeMu)

        // Query results replace the special list through buildSpecialData on the main thread.
        SpecialDataBaseDao.getInstance().getHomePageSpecialList(database, secondKeMu.typeCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { specialList -> buildSpecialData(specialList) }

    }

    /**
     * Mutates the passed list in place, then wraps it in a single outer list so the adapter shows
     * every entry as one item. For example, 3 database rows give an inner list of 9 entries and an
     * outer list of size 1.
     */
    private fun buildSpecialData(specialList: ArrayList<Special>) {
        // The first subject row's typeId, if the subject has any rows, becomes the stored type id.
        // The six fixed entries are appended after the database rows, and their typeName strings
        // must match the branches in the special click listener exactly; any other name opens the
        // chapter page.
        specialList.firstOrNull()?.let { PreferenceUtils.getInstance().setTypeId(it.typeId) }
        specialList.add(Special(typeName = "练题历史"))
        specialList.add(Special(typeName = "每日一练"))
        specialList.add(Special(typeName = "我的错题"))
        specialList.add(Special(typeName = "我的收藏"))
        specialList.add(Special(typeName = "我的笔记"))
        specialList.add(Special(typeName = "会员中心"))
        val lists = ArrayList<ArrayList<Special>>()
        lists.add(specialList)
        specialQuestionListAdapter.setList(lists)
    }

    /**
     * Filters by subject code and the stored default type id, which is read when this method is
     * called.
     */
    private fun getHomePageChapterList(secondKeMu: KeMuBean) {
        ListBeanDatabaseDao.getInstance()
            .getHomePageChapterList(
                database,
                secondKeMu.typeCode,
                PreferenceUtils.getInstance().defaultTypeId
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { chapterList ->
                chapterListAdapter.setList(
                    chapterList
                )
            }
    }


    private fun getHomePageBanner() {
        // The host activity must extend BaseActivity, or the cast throws ClassCastException.
        CommonNetworkRequestUtils.getInstance().relationActivity(requireActivity() as BaseActivity<*>)
            .getService(APIService::class.java)
            .getBanner("kangfuw_home_banner")
            .compose(
                CommonNetworkRequestUtils.getInstance()
                    .schedulersTransform(object : BaseObserver<BaseBean<List<BannerBean>>>() {
                        override fun onSuccess(data: BaseBean<List<BannerBean>>?) {
                            // Only a response with success true replaces the banners; otherwise
                            // the previous banners stay.
                            if (data?.success == true) {
                                bannerAdapter.setList(data.data)
                            }
                        }

                        override fun onFail(e: HandleHttpException.ResponseException) {
                            // A failed request shows its message and leaves the banners unchanged.
                            toast(e.msg)
                        }
                    })
            )
    }


    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            // The title bar is registered for clicks, but this branch adds nothing beyond
            // super.onClick.
            R.id.rlTabHomeTitleBar -> {

            }
        }
    }

    override fun onSecondKeMuChanged(keMuBean: KeMuBean) {
        // The code is cached before loading, so list pages opened later read the new subject.
        PreferenceUtils.getInstance().setCacheKeMuCode(keMuBean.typeCode)
        getHomePageListData(keMuBean)
    }

    override fun onResume() {
        super.onResume()
        // 再判断一次
        if (TextUtils.isEmpty(defaultSecondKeMuCode)) {
            // The host must be MainActivity. A null subject loads nothing, and the check repeats
            // on the next resume.
            val currentKeMu = (requireActivity() as MainActivity).getCurrentSecondKeMu()
            currentKeMu?.let { getHomePageListData(it) }
        }
        // Runs on every resume, so a mode changed on another screen shows here when the user
        // returns.
        updateCurrentQuestionMode()
    }

    private fun updateCurrentQuestionMode() {
        // 切换练题模式后更新
        // 变化的只有模式
        vipChapterTitleAdapter.updateCurrentModeText()
    }

    companion object {
        const val KEY_CODE_SECOND_KE_MU = "codeSecondKeMu"
    }
}
