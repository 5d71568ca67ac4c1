/*
 * Runs a question-answering screen in which each question is an AnswerQuestionFragment page in a
 * ViewPager. The screen has a single-question mode and a practice mode. In practice mode the
 * question list comes from one of several places: the everyday list, an unfinished stored
 * practice, a chosen stored practice, or records generated from this user's history. setFragments
 * builds one page and one AnswerQuestionRecordBean per question, keyed by page index.
 * initPractiseRecordReport then loads or creates the MKQuestion practiseRecord, hands the pages to
 * the adapter and jumps to the saved index. Collection toggles change the ListNum counters in
 * memory and walk up the chapter tree. Submitting or leaving folds the answers into
 * practiseRecord, counts them, saves it and returns a result.
 */
package com.miviro.kangfuw.view.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.business.room.BusinessDatabase
import com.miviro.kangfuw.database.business.room.entity.Collection
import com.miviro.kangfuw.database.business.room.entity.ListNum
import com.miviro.kangfuw.database.business.room.entity.MKQuestion
import com.miviro.kangfuw.database.business.room.entity.Records
import com.miviro.kangfuw.database.question.DatabaseUtils
import com.miviro.kangfuw.database.question.room.dao.ListBeanDatabaseDao
import com.miviro.kangfuw.database.question.room.entity.ListQuestionRelation
import com.miviro.kangfuw.databinding.ActivityAnswerQuestionBinding
import com.miviro.kangfuw.entity.AnswerQuestionRecordBean
import com.miviro.kangfuw.network.CommonNetworkRequestUtils
import com.miviro.kangfuw.network.base.BaseObserver
import com.miviro.kangfuw.network.exception.HandleHttpException
import com.miviro.kangfuw.utils.LogUtils
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.utils.ResourceUtils
import com.miviro.kangfuw.utils.TimeUtils
import com.miviro.kangfuw.utils.toast
import com.miviro.kangfuw.view.adapter.AnswerQuestionAdapter
import com.miviro.kangfuw.view.base.BaseActivity
import com.miviro.kangfuw.view.fragment.AnswerQuestionFragment
import com.miviro.kangfuw.view.helper.ACommonConfirmCancel
import com.miviro.kangfuw.view.helper.ACommonConfirmMode
import com.miviro.kangfuw.widget.dialog.AnswerQuestionCardDialog
import com.miviro.kangfuw.widget.dialog.ModeSettingDialog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import kotlin.math.min

/**
 * Every database call below is subscribed on the io scheduler. All but generateQuestionIds and
 * doUpdateListNum observe on the main thread, so their callbacks may touch views and fields. The
 * fragments list, the keys of answerQuestionRecordMap and the ViewPager positions share one index
 * space.
 */
class AnswerQuestionActivity : BaseActivity<ActivityAnswerQuestionBinding>() {

    /**
     * Defaults to -1 when the extra is absent. Values 1 and 3 reopen all of a stored practice's
     * questions, and other values reopen only its wrong ones. Values -1 and 3 make leaving with
     * new answers ask for confirmation.
     */
    private var sourceType = 0
    private lateinit var title: String
    /**
     * Taken from the questionTotalCount extra. setFragments passes it to each page only as the
     * fallback for an empty list.
     */
    private var count = 0
    /**
     * Zero means no stored practice was chosen, so the latest unfinished one is looked up instead.
     * Single mode never reads this extra, so it stays 0 there.
     */
    private var mkQuestionId: Long = 0
    private lateinit var adapter: AnswerQuestionAdapter
    /**
     * The stored practice row being resumed or built. It is replaced whole when a stored row is
     * found, and refreshPractiseRecord fills in its JSON and counts before it is saved.
     */
    private var practiseRecord = MKQuestion()
    /**
     * Maps a page index to that page's answer record. Insertion order matches page order, so
     * serializing the values gives the records in page order. setFragments replaces the whole map.
     */
    private var answerQuestionRecordMap = LinkedHashMap<Int, AnswerQuestionRecordBean>()
    /**
     * Page i of the ViewPager is fragments[i]. Casts to AnswerQuestionFragment elsewhere rely on
     * every element being that type.
     */
    private val fragments = ArrayList<Fragment>()
    private var currentQuestionMode = MODE_PRACTISE_STUDY
    /**
     * Comma-joined question ids of the current pages, for example "4,9". It is assigned in
     * setFragments before initPractiseRecordReport can reach generatePractiseRecord, which reads
     * it.
     */
    private lateinit var allQuestionIds: String
    private var questionCount = 0
    /**
     * The exact value "single" selects single-question mode. Any other value, including an empty
     * string, selects practice mode.
     */
    private var single: String = ""
    /**
     * True only when the source type extra is 1 or 2. It is passed to every page and to the answer
     * card dialog.
     */
    private var answerResolveFlag = false
    /**
     * Net count of collects minus removals made on this screen. onBack uses only its sign.
     */
    private var collectChange = 0
    /**
     * The question database handle. Single mode sets it in initData, and practice mode sets it in
     * initRelationData. getChapterList and the question-list queries read it.
     */
    var database: SQLiteDatabase? = null
        private set

    override fun setLayoutViewBinding(): ActivityAnswerQuestionBinding {
        return ActivityAnswerQuestionBinding.inflate(layoutInflater)
    }

    override fun initData() {
        // The single-mode extra and the topicCode extra are required. `!!` throws if either is
        // missing, and skipToAnswerQuestionPage always puts both.
        single = intent.getStringExtra(KEY_QUESTION_SINGLE)!!
        if (single == "single") {
            database = DatabaseUtils.getInstance().getDatabase(this)
            val questionId = intent.getLongExtra(KEY_QUESTION_ID, 0)
            code = intent.getStringExtra("topicCode")!!
            this.title = intent.getStringExtra("topicTitle") ?: ""
            parentChapterCode = intent.getStringExtra(KEY_PARENT_CHAPTER_CODE) ?: ""
            // Single mode builds exactly one page and never calls setFragments, so
            // answerQuestionRecordMap stays empty. The setting button gets no listener here.
            initTitleBar(title, true, true)
            initViewPager()
            initListNumData()
            val userAnswer = intent.getStringExtra("userAnswer") ?: ""
            initQuestionData(questionId.toInt(), userAnswer)
            // recordingTime is still 0 here, so the chronometer starts at zero.
            // showTimerPauseDialog uses the same base formula to resume after a pause.
            binding.tvAnswerTime.base = SystemClock.elapsedRealtime() - recordingTime
            binding.tvAnswerTime.format = "%s"
            binding.tvAnswerTime.start()
            binding.tvAnswerCard.setOnClickListener(this)
            binding.tvAnswerTime.setOnClickListener(this)
            binding.tvAnswerCollection.setOnClickListener(this)
        } else {
            // This resets the once-only gate checked in generateQuestionIds. The value "1" is
            // written again when a stored practice opens or resumes, and by generateQuestionIds.
            PreferenceUtils.getInstance().execTime = "0"
            code = intent.getStringExtra("topicCode")!!
            mkQuestionId = intent.getLongExtra(KEY_MK_QUESTION_ID, 0)
            count = intent.getIntExtra("questionTotalCount", 0)
            currentQuestionMode = intent.getIntExtra(KEY_TYPE_QUESTION_RECORD_MODE, MODE_PRACTISE_STUDY)
            // The source type is read twice. An absent extra gives -1, which leaves the flag
            // false.
            answerResolveFlag = intent.getIntExtra(KEY_SOURCE_TYPE, -1) == 1
                    || intent.getIntExtra(KEY_SOURCE_TYPE, -1) == 2
            this.title = intent.getStringExtra("topicTitle") ?: ""
            this.parentChapterCode = intent.getStringExtra(KEY_PARENT_CHAPTER_CODE) ?: ""
            sourceType = intent.getIntExtra(KEY_SOURCE_TYPE, -1)
            initTitleBar(title, true, true)
            initViewPager()
            // The ListNum lookups and the question-list lookup run independently. The collection
            // callbacks need listNum and parentChapterListNum, which are null until their lookups
            // finish.
            initListNumData()
            initRelationData()
            binding.tvAnswerTime.base = SystemClock.elapsedRealtime() - recordingTime
            binding.tvAnswerTime.format = "%s"
            binding.tvAnswerTime.start()
            binding.tvAnswerCard.setOnClickListener(this)
            binding.tvAnswerTime.setOnClickListener(this)
            binding.tvAnswerSetting.setOnClickListener(this)
            binding.tvAnswerCollection.setOnClickListener(this)
        }
    }

    /**
     * Wraps the one question in a page whose total is 1. The page is handed straight to the
     * adapter, with no practice record and no entry in answerQuestionRecordMap.
     */
    private fun initQuestionData(questionId: Int, userAnswer: String) {
        val fragment: AnswerQuestionFragment = AnswerQuestionFragment.newInstance(questionId, 1, true, "", "", -1, userAnswer)
        fragments.add(fragment)
        adapter.setFragments(fragments)
    }

    override fun onClick(v: View) {
        // Only the timer, answer card, setting and collection views are handled here. The setting
        // view has a listener only in practice mode.
        super.onClick(v)
        when (v.id) {
            R.id.tvAnswerTime -> showTimerPauseDialog()
            R.id.tvAnswerCard -> showAnswerCardDialog()
            R.id.tvAnswerSetting -> showAnswerSetting()
            R.id.tvAnswerCollection -> {
                // getChapterList changes ancestor counts only while optType is "collect". Setting
                // it here, before either branch, is what enables those updates.
                optType = "collect"
                // The page's collectionBean is non-null when its question is already collected. So
                // the same button adds a collection for an uncollected question and removes it for
                // a collected one.
                val collectionBean = (fragments[currentIndex] as AnswerQuestionFragment).collectionBean
                if (collectionBean == null) {
                    doCollection()
                } else {
                    doRemoveCollection(collectionBean)
                }
            }
        }
    }

    private fun getSystemDate(): String {
        return SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))
    }

    private var optType = ""
    private lateinit var code: String
    private lateinit var parentChapterCode: String

    /**
     * Chooses where practice mode gets its question list. All paths end in setFragments, either
     * directly or through generateQuestionIds.
     */
    private fun initRelationData() {
        database = DatabaseUtils.getInstance().getDatabase(this)
        // Everyday mode reads its list straight from the question database, keyed by code. Stored
        // answers are not restored on this path, and an error only shows its message as a toast.
        if (currentQuestionMode == MODE_PRACTISE_EVERYDAY) {
            LogUtils.logInfo("********新数据**********")
            ListBeanDatabaseDao.getInstance()
                    .getEverydayQuestionList(database, code)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ data: MutableList<ListQuestionRelation> -> setFragments(data) }) { throwable: Throwable ->
                        throwable.message?.let {
                            toast(it)
                        }
                    }
        } else {
            // An mkQuestionId of 0 means "resume the latest unfinished practice for this mode,
            // code and user". Any other value opens that specific stored practice.
            if (mkQuestionId == 0L) {
                // Looks up this user's unfinished practice for the current mode and code. If the
                // lookup errors, the list is generated from records instead.
                BusinessDatabase.getInstance(this).mkQuestionDao
                        .getUncompletedPractiseHistory(currentQuestionMode, code, PreferenceUtils.getInstance().userId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : SingleObserver<MKQuestion?> {
                            override fun onSubscribe(d: Disposable) {}
                            override fun onSuccess(mkQuestion: MKQuestion?) {
                                // The stored allJson holds AnswerQuestionRecordBean records. Gson
                                // fills a ListQuestionRelation from it by matching field names,
                                // such as questionId.
                                val data: MutableList<ListQuestionRelation> = Gson().fromJson(mkQuestion?.allJson,
                                        object : TypeToken<MutableList<ListQuestionRelation>>() {}.type)
                                // setFragments runs first because it rebuilds
                                // answerQuestionRecordMap. Restoring answers before it would be
                                // lost.
                                setFragments(data)
                                val answerRecordData: MutableList<AnswerQuestionRecordBean> = Gson().fromJson(mkQuestion?.allJson,
                                        object : TypeToken<MutableList<AnswerQuestionRecordBean>>() {}.type)
                                // Restore answers already given for the same questions
                                answerRecordData.forEach { record: AnswerQuestionRecordBean ->
                                    answerQuestionRecordMap.forEach { (index, pageRecord) ->
                                        if (pageRecord.questionId == record.questionId && !TextUtils.isEmpty(record.userAnswer)) {
                                            // Only values of keys already in the map are replaced,
                                            // so page order and size stay the same. For example,
                                            // stored [q12 "A", q15 ""] over pages {0:q12, 1:q15}
                                            // replaces only entry 0.
                                            answerQuestionRecordMap[index] = record
                                        }
                                    }
                                }
                            }

                            override fun onError(e: Throwable) {
                                generateQuestionIds()
                                e.message?.let {
                                    LogUtils.logInfo("未完成练题历史记录： $it")
                                }
                            }
                        })
            } else {
                // Setting the gate to "1" keeps any pending generateQuestionIds result from
                // replacing this practice's pages.
                PreferenceUtils.getInstance().execTime = "1"
                BusinessDatabase.getInstance(this).mkQuestionDao
                        .getMkQuestionPractiseHistory(mkQuestionId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : SingleObserver<MKQuestion?> {
                            override fun onSubscribe(d: Disposable) {}
                            override fun onSuccess(mkQuestion: MKQuestion?) {
                                val data: MutableList<ListQuestionRelation>
                                // For example, sourceType 2 reopens only the questions saved in
                                // errorJson. That JSON also holds AnswerQuestionRecordBean records
                                // and is read through the shared field names.
                                if (sourceType == 1 || sourceType == 3) {
                                    data = Gson().fromJson(mkQuestion?.allJson,
                                            object : TypeToken<MutableList<ListQuestionRelation>>() {}.type)
                                    setFragments(data)
                                } else {
                                    data = Gson().fromJson(mkQuestion?.errorJson,
                                            object : TypeToken<MutableList<ListQuestionRelation>>() {}.type)
                                    setFragments(data)
                                }
                            }

                            // On error no pages are built, so the pager stays empty.
                            override fun onError(e: Throwable) {}
                        })
            }
        }
    }

    /**
     * Called by setFragments once the pages exist. It settles practiseRecord, then shows the pages
     * and moves to the saved index practiseRecord.idx. Every path, including both error paths
     * through generatePractiseRecord, hands the fragments to the adapter.
     */
    private fun initPractiseRecordReport() {
        if (mkQuestionId == 0L) {
            BusinessDatabase.getInstance(this)
                    .mkQuestionDao
                    .getUncompletedPractiseHistory(currentQuestionMode, code, PreferenceUtils.getInstance().userId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<MKQuestion?> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onSuccess(it: MKQuestion?) {
                            // A new record is created only when the source type extra was absent
                            // and no unfinished practice exists. Other source types adopt whatever
                            // was found, or keep the current practiseRecord.
                            if (sourceType == -1 && it == null) {
                                generatePractiseRecord(null)
                            } else {
                                it?.let {
                                    // Resuming a stored practice closes the once-only gate that
                                    // generateQuestionIds checks.
                                    PreferenceUtils.getInstance().execTime = "1"
                                    practiseRecord = it
                                }
                                adapter.setFragments(fragments)
                                binding.viewPagerAnswerQuestion.currentItem = practiseRecord.idx
                            }
                        }

                        override fun onError(e: Throwable) {
                            generatePractiseRecord(null)
                            e.message?.let {
                                LogUtils.logInfo("未完成练题历史记录： $it")
                            }
                        }
                    })
        } else {
            BusinessDatabase.getInstance(this).mkQuestionDao.getMkQuestionPractiseHistory(mkQuestionId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<MKQuestion?> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onSuccess(it: MKQuestion?) {
                            it?.let {
                                // When the chosen stored practice is found, its idx, id and JSON
                                // replace the defaults. A null result keeps the current
                                // practiseRecord.
                                practiseRecord = it
                            }
                            adapter.setFragments(fragments)
                            binding.viewPagerAnswerQuestion.currentItem = practiseRecord.idx
                            // Restores stored answers onto the freshly built page records. This
                            // runs after the pages are already in the adapter.
                            val answers: MutableList<AnswerQuestionRecordBean> = Gson().fromJson(practiseRecord.allJson,
                                    object : TypeToken<MutableList<AnswerQuestionRecordBean>>() {}.type)
                            answers.forEach { record: AnswerQuestionRecordBean ->
                                answerQuestionRecordMap.forEach { (index, pageRecord) ->
                                    if (pageRecord.questionId == record.questionId && !TextUtils.isEmpty(record.userAnswer)) {
                                        answerQuestionRecordMap[index] = record
                                    }
                                }
                            }
                        }

                        override fun onError(e: Throwable) {
                            generatePractiseRecord(null)
                            e.message?.let {
                                LogUtils.logInfo("未完成练题历史记录： $it")
                            }
                        }
                    })
        }
    }

    /**
     * Loads two counter rows for this user and mode: one for the current chapter code and one for
     * the parent chapter code. A missing row or a failed lookup leads to a new row being inserted.
     */
    private fun initListNumData() {
        BusinessDatabase.getInstance(this)
                .listNumDao
                .getListNumByChapterCode(code, currentQuestionMode, PreferenceUtils.getInstance().userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<ListNum?> {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onSuccess(it: ListNum?) {
                        generateListNum(it)
                    }

                    override fun onError(e: Throwable) {
                        generateListNum(null)
                        e.message?.let {
                            LogUtils.logInfo("列表做题错题记录：$it")
                        }
                    }
                })

        BusinessDatabase.getInstance(this)
                .listNumDao
                .getListNumByChapterCode(parentChapterCode, currentQuestionMode, PreferenceUtils.getInstance().userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<ListNum?> {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onSuccess(t: ListNum?) {
                        generateParentChapterListNum(t)
                    }

                    override fun onError(e: Throwable) {
                        generateParentChapterListNum(null)
                        e.message?.let {
                            LogUtils.logInfo("列表做题错题记录：$it")
                        }
                    }
                })
    }

    private fun initViewPager() {
        // The adapter is created empty. Pages are given to it later through setFragments calls on
        // it.
        adapter = AnswerQuestionAdapter(supportFragmentManager)
        binding.viewPagerAnswerQuestion.adapter = adapter
        binding.viewPagerAnswerQuestion.offscreenPageLimit = adapter.count
        // Tracks the page position so that dragging past the last page opens the answer card. It
        // also keeps the collection button in step with the selected page.
        binding.viewPagerAnswerQuestion.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Both edge flags start false and change only in onPageSelected, so they describe the
            // page reached by the last selection.
            var isLastPage = false
            var isFirstPage = false
            var isDragPage = false
            // Limits the answer card to one opening per gesture. onPageScrollStateChanged sets it
            // back to true.
            var isShowFlag = true
            var mCurrentPage = 0
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // These two checks only log the scroll direction and keep mCurrentPage current.
                if (position > mCurrentPage) {
                    mCurrentPage = position
                    LogUtils.logInfo("******右滑*********")
                }
                if (position < mCurrentPage) {
                    mCurrentPage = position
                    LogUtils.logInfo("******左滑*********")
                }
                // Dragging past the last page opens the answer card
                if (isLastPage && isDragPage && positionOffsetPixels == 0) {
                    if (isShowFlag) {
                        isShowFlag = false
                        showAnswerCardDialog()
                    }
                }
                if (isFirstPage && isDragPage && positionOffsetPixels == 0) {
                    if (isShowFlag) {
                        isShowFlag = false
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                // adapter.count is read at selection time, so it reflects the pages currently
                // loaded.
                isLastPage = position == adapter.count - 1
                isFirstPage = position == 0
                // skipNextQuestionPage counts from this value.
                currentItemIndex = position
                // Reads the selected page's collection state to set the button's text and icon.
                val collectionBean = (fragments[position] as AnswerQuestionFragment).collectionBean
                setCollectionStyle(collectionBean != null)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Every state change re-arms the answer card trigger.
                isShowFlag = true
                // Only a user drag sets isDragPage. Settling or idle states clear it.
                isDragPage = state == ViewPager.SCROLL_STATE_DRAGGING
            }
        })
    }

    /**
     * The counter row for the current chapter. Collection toggles change collectNum in memory, and
     * doUpdateListNum writes the row on submit or back.
     */
    var listNum: ListNum? = null
        private set
    /**
     * Milliseconds shown on the chronometer at the last pause. Setting the base to now minus this
     * value resumes from the same reading.
     */
    private var recordingTime: Long = 0
    /**
     * A null result builds a new row for this user, code and mode, inserts it and stores the
     * returned id. The in-memory row is usable before the insert completes.
     */
    private fun generateListNum(data: ListNum?) {
        if (data == null) {
            listNum = ListNum()
            // userId is read from preferences and converted with toLong, which throws if it is not
            // a number.
            listNum!!.userId = PreferenceUtils.getInstance().userId.toLong()
            listNum!!.typeCode = code
            listNum!!.studyType = currentQuestionMode
            BusinessDatabase.getInstance(this)
                    .listNumDao
                    .addListNum(listNum!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<Long?> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onSuccess(it: Long?) {
                            it?.let {
                                listNum!!.id = it
                            }
                            LogUtils.logInfo("列表做题错题记录添加成功")
                        }

                        override fun onError(e: Throwable) {
                            e.message?.let {
                                LogUtils.logInfo("列表做题错题记录添加失败： $it")
                            }
                        }
                    })
        } else {
            // An existing row is used as loaded, keeping its current counts.
            listNum = data
        }
    }

    var parentChapterListNum: ListNum? = null
        private set
    /**
     * Same steps as generateListNum, but for the row keyed by parentChapterCode.
     */
    private fun generateParentChapterListNum(data: ListNum?) {
        if (data == null) {
            parentChapterListNum = ListNum()
            parentChapterListNum!!.userId = PreferenceUtils.getInstance().userId.toLong()
            parentChapterListNum!!.typeCode = parentChapterCode
            parentChapterListNum!!.studyType = currentQuestionMode
            BusinessDatabase.getInstance(this)
                    .listNumDao
                    .addListNum(parentChapterListNum!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<Long?> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onSuccess(it: Long?) {
                            it?.let {
                                parentChapterListNum!!.id = it
                            }
                            LogUtils.logInfo("列表做题错题记录添加成功")
                        }

                        override fun onError(e: Throwable) {
                            e.message?.let {
                                LogUtils.logInfo("列表做题错题记录添加失败： $it")
                            }
                        }
                    })
        } else {
            parentChapterListNum = data
        }
    }

    /**
     * Reads this user's records for code, with 1 as the second argument. No observeOn is applied,
     * so the callback runs on the io scheduler. Errors are swallowed.
     */
    private fun generateQuestionIds() {
        BusinessDatabase.getInstance(this)
                .recordsDao
                .getQuestionListByItemCode(PreferenceUtils.getInstance().userId, 1, code)
                .subscribeOn(Schedulers.io())
                .subscribe({ data: MutableList<Records> ->
                    if (PreferenceUtils.getInstance().execTime == "0") {
                        processQuestionIds(data)
                        PreferenceUtils.getInstance().execTime = "1"
                    }
                }) {

                }
    }

    /**
     * Joins the record question ids and loads the matching question relations for code. For
     * example, records for q3, q7 and q9 give "3,7,9". A null list does nothing.
     */
    private fun processQuestionIds(data: MutableList<Records>?) {
        var questionIds: String
        val sb = StringBuffer()
        data?.let {
            questionIds = if (it.isNotEmpty()) {
                it.forEach { records: Records ->
                    sb.append(records.questionId)
                    sb.append(",")
                }
                // Drops the trailing comma left by the loop above.
                sb.substring(0, sb.length - 1)
            } else {
                ""
            }
            LogUtils.logInfo("questionIds = $questionIds")
            // queryQuestionRelationList runs before Observable.just is called, on whichever thread
            // called this method.
            Observable.just(
                    ListBeanDatabaseDao.getInstance().queryQuestionRelationList(database, code,
                            questionIds))
                    .compose(CommonNetworkRequestUtils.getInstance().schedulersTransform(object : BaseObserver<MutableList<ListQuestionRelation>>() {
                        override fun onSuccess(data: MutableList<ListQuestionRelation>?) {
                            data?.let {
                                // An empty result builds no pages and only shows a toast.
                                if (it.isEmpty()) {
                                    toast("该章节已做完，是否重新做题？")
                                } else {
                                    setFragments(data)
                                }
                            }
                        }

                        override fun onFail(e: HandleHttpException.ResponseException) {}
                    }))
        }
    }

    /**
     * With null, builds a new practice row from the current state. At this point every answer in
     * allJson is still empty. The row is inserted, and its id is set when the insert returns. Both
     * branches then show the pages at practiseRecord.idx.
     */
    private fun generatePractiseRecord(data: MKQuestion?) {
        if (data == null) {
            practiseRecord = MKQuestion()
            practiseRecord.itemCode = code
            practiseRecord.itemName = title
            practiseRecord.mkType = currentQuestionMode
            practiseRecord.userId = PreferenceUtils.getInstance().userId.toLong()
            // Called after setFragments, so this equals the number of questions loaded.
            practiseRecord.totalNum = fragments.size
            // typeCode comes from a preference value, not from code.
            practiseRecord.typeCode = PreferenceUtils.getInstance().cacheKeMuCode
            practiseRecord.submit = 0
            practiseRecord.all = 0
            practiseRecord.allJson = Gson().toJson(answerQuestionRecordMap.values)
            LogUtils.logInfo("全部做题记录json： " + Gson().toJson(answerQuestionRecordMap.values))
            practiseRecord.questionIds = allQuestionIds
            practiseRecord.addTime = TimeUtils.millisecondConvertFullDate(System.currentTimeMillis())
            BusinessDatabase.getInstance(this)
                    .mkQuestionDao
                    .addPractiseHistory(practiseRecord)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<Long?> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onSuccess(it: Long?) {
                            it?.let {
                                LogUtils.logInfo("练题历史记录添加成功")
                                practiseRecord.id = it
                            }
                        }

                        override fun onError(e: Throwable) {
                            e.message?.let {
                                LogUtils.logInfo("添加练题历史记录： $it")
                            }
                        }
                    })
        } else {
            practiseRecord = data
        }
        adapter.setFragments(fragments)
        binding.viewPagerAnswerQuestion.currentItem = practiseRecord.idx
    }

    /**
     * Called once per ancestor by getChapterList when a question is uncollected. Completion and
     * errors are both ignored.
     */
    private fun updateParentCodeCollectNumByItemCode(parentCode: String) {
        BusinessDatabase.getInstance(this)
                .listNumDao
                .updateCollectionCountByDeleteQuestionParent(parentCode, 1, PreferenceUtils.getInstance().userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onComplete() {}
                    override fun onError(e: Throwable) {}
                })
    }

    /**
     * Called once per ancestor by getChapterList when a question is collected. Completion and
     * errors are both ignored.
     */
    private fun updateParentCodeCollectNumByItemCodeAdd(parentCode: String) {
        BusinessDatabase.getInstance(this)
                .listNumDao
                .updateCollectionCountByAddQuestionParent(parentCode, 1, PreferenceUtils.getInstance().userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onComplete() {}
                    override fun onError(e: Throwable) {}
                })
    }

    /**
     * Deletes the collection row. On success it updates the page, the button and both in-memory
     * counters.
     */
    private fun doRemoveCollection(collection: Collection) {
        BusinessDatabase.getInstance(this)
                .collectionDao
                .removeCollection(collection)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onComplete() {
                        toast("取消收藏成功")
                        // Single mode relies on this net value in onBack, because its toggles
                        // never walk the tree.
                        collectChange--
                        (fragments[currentIndex] as AnswerQuestionFragment).removeCollection()
                        setCollectionStyle(false)
                        // The counters are not lowered below zero. Both rows must already be
                        // loaded, because `!!` throws on null.
                        if (listNum!!.collectNum > 0) {
                            listNum!!.collectNum = listNum!!.collectNum - 1
                        }
                        if (parentChapterListNum!!.collectNum > 0) {
                            parentChapterListNum!!.collectNum = parentChapterListNum!!.collectNum - 1
                        }
                        // A non-zero mkQuestionId means the practice belongs to a chapter tree, so
                        // the ancestors' counts are updated too.
                        if (mkQuestionId != 0L) {
                            // getChapterList starts from the parent code, so the first update
                            // lands on the parent's own parent. The parent itself is counted
                            // through parentChapterListNum.
                            getChapterList(parentChapterCode, "")
                        }
                    }

                    override fun onError(e: Throwable) {
                        toast("取消收藏失败")
                    }
                })
    }

    /**
     * Asks the current page for the question to collect. A null question means nothing is written
     * and no counter changes.
     */
    private fun doCollection() {
        val question = (fragments[currentIndex] as AnswerQuestionFragment).collectionQuestion()
        if (question != null) {
            BusinessDatabase.getInstance(this)
                    .collectionDao
                    .addCollection(question)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CompletableObserver {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onComplete() {
                            toast("收藏成功")
                            setCollectionStyle(true)
                            collectChange++
                            listNum!!.collectNum = listNum!!.collectNum + 1
                            parentChapterListNum!!.collectNum = parentChapterListNum!!.collectNum + 1
                            if (mkQuestionId != 0L) {
                                getChapterList(parentChapterCode, "add")
                            }
                        }

                        override fun onError(e: Throwable) {
                            toast("收藏失败")
                            e.message?.let {
                                LogUtils.logInfo(it)
                            }
                        }
                    })
        }
    }

    /**
     * Reflects the current page's state on the collection button: its text and a top drawable.
     */
    fun setCollectionStyle(isCollection: Boolean) {
        binding.tvAnswerCollection.text = if (isCollection) "已收藏" else "收藏"
        binding.tvAnswerCollection.setCompoundDrawablesRelativeWithIntrinsicBounds(0, if (isCollection) R.mipmap.collection_selected else R.mipmap.collection, 0, 0)
    }

    private fun showAnswerSetting() {
        // Confirm switches to a light page with colored bars and gray text. Cancel switches
        // everything to the #242424 background with white text.
        ModeSettingDialog.create(this)
                .setListener(object : ACommonConfirmMode() {
                    override fun onConfirm() {
                        super.onConfirm()
                        binding.viewPagerAnswerQuestion.setBackgroundColor(Color.WHITE)
                        binding.tvAnswerCard.setBackgroundColor(Color.parseColor("#2b7ce8"))
                        binding.tvAnswerCollection.setBackgroundColor(Color.parseColor("#2b7ce8"))
                        binding.tvAnswerSetting.setBackgroundColor(Color.parseColor("#2b7ce8"))
                        binding.tvAnswerTime.setBackgroundColor(Color.parseColor("#2b7ce8"))
                        binding.questionTabBar.setBackgroundColor(Color.parseColor("#2b7ce8"))
                        setBackColor(Color.GRAY)
                    }

                    override fun onCancel() {
                        super.onCancel()
                        binding.viewPagerAnswerQuestion.setBackgroundColor(Color.parseColor("#242424"))
                        binding.tvAnswerCard.setBackgroundColor(Color.parseColor("#242424"))
                        binding.tvAnswerCollection.setBackgroundColor(Color.parseColor("#242424"))
                        binding.tvAnswerSetting.setBackgroundColor(Color.parseColor("#242424"))
                        binding.tvAnswerTime.setBackgroundColor(Color.parseColor("#242424"))
                        binding.questionTabBar.setBackgroundColor(Color.parseColor("#242424"))
                        setBackColor(Color.WHITE)
                    }
                }).show()
    }

    /**
     * findViewById on the ViewPager returns the first matching view in its hierarchy. So only one
     * page's text is recolored, and at least one page view must be attached for these non-null
     * declarations to hold.
     */
    private fun setBackColor(color: Int) {
        val title: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionAnswerTitle)
        val stem: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionStem)
        val rightAnswer: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionRightAnswerText)
        val userAnswer: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionUserAnswerText)
        val resolveTitle: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionAnswerResolveTitle)
        val resolve: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionAnswerResolveContent)
        val answerFeedback: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionAnswerFeedbackTitle)
        val feedback: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionAnswerFeedback)
        val noteTitle: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionAnswerNoteTitle)
        val addNote: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionAnswerAddNote)
        val note: TextView = binding.viewPagerAnswerQuestion.findViewById(R.id.tvQuestionAnswerNoteContent)
        val options: LinearLayout = binding.viewPagerAnswerQuestion.findViewById(R.id.llQuestionOptions)
        // Each option row in llQuestionOptions must contain both a title and a content TextView.
        for (i in 0 until options.childCount) {
            val optionTitle: TextView = options.getChildAt(i).findViewById(R.id.tvItemOptionTitle)
            optionTitle.setTextColor(color)
            val optionContent: TextView = options.getChildAt(i).findViewById(R.id.tvItemOptionContent)
            optionContent.setTextColor(color)
        }
        title.setTextColor(color)
        stem.setTextColor(color)
        rightAnswer.setTextColor(color)
        userAnswer.setTextColor(color)
        resolveTitle.setTextColor(color)
        resolve.setTextColor(color)
        answerFeedback.setTextColor(color)
        feedback.setTextColor(color)
        noteTitle.setTextColor(color)
        addNote.setTextColor(color)
        note.setTextColor(color)
    }

    private fun showTimerPauseDialog() {
        // The chronometer is stopped before the elapsed time is captured, so the dialog shows the
        // paused reading.
        binding.tvAnswerTime.stop()
        recordingTime = SystemClock.elapsedRealtime() - binding.tvAnswerTime.base
        val dialog = AlertDialog.Builder(this)
                .setTitle("休息一下")
                .setMessage("已用时：" + binding.tvAnswerTime.text)
                .setNegativeButton("继续") { di, _ ->
                    di.dismiss()
                    // Resetting the base excludes the pause. For example, 90000 ms recorded before
                    // the pause sets the base to now minus 90000, so the display continues from
                    // one and a half minutes.
                    binding.tvAnswerTime.base = SystemClock.elapsedRealtime() - recordingTime
                    binding.tvAnswerTime.start()
                }
                .create()
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
        // AlertDialog creates its buttons only when shown, so the button is styled after show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ResourceUtils.getColor(R.color.black))
    }

    /**
     * Practice mode passes every page's record as JSON. Single mode passes the question id and no
     * data. In both modes, picking a question moves the pager and confirming goes to the result
     * flow. Showing the card stops the chronometer.
     */
    private fun showAnswerCardDialog() {
        if (single != "single") {
            val dialog = AnswerQuestionCardDialog.create(this)
            dialog.setSwitchQuestionListener { i: Int ->
                binding.viewPagerAnswerQuestion.currentItem = i
                dialog.dismiss()
            }
                    .setListener(object : ACommonConfirmCancel() {
                        override fun onConfirm() {
                            super.onConfirm()
                            skipToExamResultPage()
                        }
                    })
                    .setAnswerResolveFlag(answerResolveFlag)
                    .setData(Gson().toJson(answerQuestionRecordMap.values))
                    .show()
            binding.tvAnswerTime.stop()
        } else {
            val dialog = AnswerQuestionCardDialog.create(this)
            dialog.setSwitchQuestionListener { i: Int ->
                binding.viewPagerAnswerQuestion.currentItem = i
                dialog.dismiss()
            }
                    .setListener(object : ACommonConfirmCancel() {
                        override fun onConfirm() {
                            super.onConfirm()
                            skipToExamResultPage()
                        }
                    })
                    .setAnswerResolveFlag(answerResolveFlag)
                    .setQuestionId(intent.getLongExtra(KEY_QUESTION_ID, 0))
                    .setData(null)
                    .show()
            binding.tvAnswerTime.stop()
        }
    }

    /**
     * Rebuilds every page from the relation list. For example, [q4, q9] gives two fragments,
     * records {0:q4, 1:q9} and allQuestionIds "4,9". A null list only clears fragments and resets
     * the map. A non-empty or empty list goes on to initPractiseRecordReport.
     */
    private fun setFragments(data: MutableList<ListQuestionRelation>?) {
        fragments.clear()
        data?.let {
            questionCount = data.size
        }
        // A new map is made rather than cleared, so answers from an earlier list never carry over.
        answerQuestionRecordMap = LinkedHashMap()
        val ids = StringBuilder()
        data?.let {
            for (i in data.indices) {
                val questionRelation = data[i]
                val fragment = AnswerQuestionFragment.newInstance(questionRelation.questionId,
                        if (data.isNotEmpty()) data.size else count, answerResolveFlag, questionRelation.typeCode, code, sourceType, "")
                fragments.add(fragment)
                // Each record starts with only its questionId, so it counts as unanswered until
                // the page fills in an answer.
                val record = AnswerQuestionRecordBean(questionId = questionRelation.questionId)
                answerQuestionRecordMap[i] = record
                ids.append(questionRelation.questionId)
                if (i != it.size - 1) {
                    ids.append(",")
                }
            }
            allQuestionIds = ids.toString()
            initPractiseRecordReport()
        }
    }

    /**
     * The pager's current item, used as the index into fragments and answerQuestionRecordMap.
     */
    val currentIndex: Int
        get() = binding.viewPagerAnswerQuestion.currentItem

    val questionSingle: String
        get() = single

    /**
     * Updated in onPageSelected. Before any selection it is 0, so the next call moves to page 1.
     */
    private var currentItemIndex = 0
    fun skipNextQuestionPage() {
        // ViewPager clamps the target, so calling this on the last page stays on the last page.
        binding.viewPagerAnswerQuestion.currentItem = currentItemIndex + 1
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            super.onKeyDown(keyCode, event)
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Guests only get a prompt to log in. Logged-in users submit, after a confirmation if any page
     * is unanswered. For example, 10 pages with 7 answers shows the confirmation. In single mode
     * the record map is empty, so the count is always 0 and the confirmation always appears.
     */
    fun skipToExamResultPage() {
        if (!PreferenceUtils.getInstance().isLogin) {
            AlertDialog.Builder(this)
                    .setTitle("您当前为游客登录")
                    .setMessage("为保证您的权益，方便您购买课程进行同步，建议您进行登录/注册")
                    .setPositiveButton("登录/注册") { di, _ ->
                        LoginActivity.skipToLoginActivityPage(this)
                        di.dismiss()
                    }.setNegativeButton("取消") { di, _ ->
                        di.dismiss()
                    }.create()
                    .show()
        } else {
            var count = 0
            answerQuestionRecordMap.forEach { (_, record) ->
                if (!TextUtils.isEmpty(record.userAnswer)) {
                    count++
                }
            }
            if (count < fragments.size) {
                AlertDialog.Builder(this)
                        .setMessage("您还有题目未做完，确定交卷吗")
                        .setPositiveButton("确定") { _, _ ->
                            submitReport()
                        }.setNegativeButton("取消") { di, _ ->
                            di.dismiss()
                        }.create()
                        .show()
            } else {
                submitReport()
            }
        }
    }

    /**
     * The counter rows are written first. In practice mode the record is then folded with submit
     * set to 1 and saved, which also sets the result and calls finish. ExamResultActivity receives
     * the chapter, mode, title, record id and parent code.
     */
    fun submitReport() {
        doUpdateListNum()
        if (single != "single") {
            refreshPractiseRecord(true)
            doUpdatePractiseHistory()
        }
        val intent = Intent(this, ExamResultActivity::class.java)
        intent.putExtra("chapterCode", chapterCode)
        intent.putExtra("studyMode", questionMode)
        intent.putExtra("topicTitle", title)
        // The id is whatever practiseRecord holds now. For a new record, that is the value set by
        // the insert callback.
        intent.putExtra(KEY_MK_QUESTION_ID, practiseRecord.id)
        intent.putExtra(KEY_PARENT_CHAPTER_CODE, parentChapterCode)
        startActivity(intent)
        finish()
    }

    val chapterCode: String
        get() = code

    val questionMode: Int
        get() = currentQuestionMode

    /**
     * Null in single mode, or before the pages are built, because the map has no entry for the
     * index.
     */
    val currentAnswerQuestionRecord: AnswerQuestionRecordBean?
        get() = answerQuestionRecordMap[currentIndex]

    /**
     * Searches the stored allJson, not the in-memory records. It returns the saved answer for
     * questionId, or an empty string when allJson is empty or has no record for that id.
     */
    fun getUserAnswerByHistoryRecord(questionId: Int): String? {
        if (practiseRecord.allJson.isNotEmpty()) {
            val records: MutableList<AnswerQuestionRecordBean> = Gson().fromJson(practiseRecord.allJson,
                    object : TypeToken<MutableList<AnswerQuestionRecordBean>>() {}.type)
            for (record in records) {
                if (record.questionId == questionId) {
                    return record.userAnswer
                }
            }
        }
        return ""
    }

    override fun onBack() {
        super.onBack()
        // The counter rows are saved before either mode leaves or asks to leave.
        doUpdateListNum()
        if (single != "single") {
            var count = 0
            answerQuestionRecordMap.forEach { (_, record) ->
                if (!TextUtils.isEmpty(record.userAnswer)) {
                    count++
                }
            }
            // Asks before leaving when the answered count differs from the saved alreadyNum, for
            // example 3 new answers on a fresh record. This applies only for source types -1 and
            // 3, and returning here keeps the screen open.
            if (count != practiseRecord.alreadyNum && (sourceType == -1 || sourceType == 3)) {
                showExitDialog()
                return
            }
            // A stored row that still has no answers counted in alreadyNum is deleted rather than
            // kept.
            if (practiseRecord.alreadyNum == 0) {
                BusinessDatabase.getInstance(this)
                        .mkQuestionDao
                        .removeMKQuestion(practiseRecord)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : CompletableObserver {
                            override fun onSubscribe(d: Disposable) {}
                            override fun onComplete() {}
                            override fun onError(e: Throwable) {}
                        })
            }
            finish()
        } else {
            // A single question's ancestors follow the net collection change made on this page.
            if (collectChange != 0) {
                // In single mode mkQuestionId stays 0, so collection toggles never walked the
                // tree. It is done once here from the net sign. For example, collect, remove,
                // collect gives 1 and one "add" per ancestor.
                getChapterList(parentChapterCode, if (collectChange > 0) "add" else "")
            }
            finish()
        }
    }

    /**
     * Only "yes" leaves. It saves the practice as unsubmitted, sets the result and finishes.
     */
    private fun showExitDialog() {
        AlertDialog.Builder(this)
                .setMessage("是否需要退出本次练习")
                .setNegativeButton("否") { di, _ -> di.dismiss() }
                .setPositiveButton("是") { di, _ ->
                    doExit()
                    di.dismiss()
                }
                .create()
                .show()
    }

    private fun doExit() {
        if (single != "single") {
            refreshPractiseRecord(false)
        }
        doUpdatePractiseHistory()
    }

    /**
     * Folds the in-memory answers into practiseRecord without writing it. It updates errorJson,
     * allJson, the resume index, the counts, the wrong question ids, the submit flag and the
     * elapsed seconds. Callers save it afterwards.
     */
    private fun refreshPractiseRecord(submit: Boolean) {
        val errorQuestionList: MutableList<AnswerQuestionRecordBean> = ArrayList()
        // On the first save, errorJson gets only records that are not right and do have an answer.
        // Later saves keep the stored answered wrong records and append in-memory answered wrong
        // records whose questionId is not already in the list.
        if (TextUtils.isEmpty(practiseRecord.errorJson)) {
            answerQuestionRecordMap.forEach { (_, record) ->
                if (!record.isRight) {
                    if (record.userAnswer != "") {
                        errorQuestionList.add(record)
                    }
                }
            }
            practiseRecord.errorJson = Gson().toJson(errorQuestionList)
        } else {
            val storedErrors: MutableList<AnswerQuestionRecordBean> = Gson().fromJson(practiseRecord.errorJson,
                    object : TypeToken<MutableList<AnswerQuestionRecordBean>>() {}.type)
            storedErrors.forEach { record: AnswerQuestionRecordBean ->
                if (!record.isRight) {
                    if (record.userAnswer != "") {
                        errorQuestionList.add(record)
                    }
                }
            }
            answerQuestionRecordMap.forEach { (_, record) ->
                if (!record.isRight && record.userAnswer != "") {
                    var flag = false
                    for (answerQuestionRecord in errorQuestionList) {
                        if (answerQuestionRecord.questionId == record.questionId) {
                            flag = true
                            break
                        }
                    }
                    if (!flag) {
                        errorQuestionList.add(record)
                    }
                }
            }
            practiseRecord.errorJson = Gson().toJson(errorQuestionList)
        }
        if (TextUtils.isEmpty(practiseRecord.allJson)) {
            // On the first save, allJson is simply the page records in page order.
            practiseRecord.allJson = Gson().toJson(answerQuestionRecordMap.values)
        } else {
            // On later saves, a stored non-empty answer replaces the in-memory record for the same
            // question. The merged page records are then saved.
            val answers: MutableList<AnswerQuestionRecordBean> = Gson().fromJson(practiseRecord.allJson,
                    object : TypeToken<MutableList<AnswerQuestionRecordBean>>() {}.type)
            answers.forEach { record: AnswerQuestionRecordBean ->
                answerQuestionRecordMap.forEach { (index, pageRecord) ->
                    if (pageRecord.questionId == record.questionId && !TextUtils.isEmpty(record.userAnswer)) {
                        answerQuestionRecordMap[index] = record
                    }
                }
            }
            practiseRecord.allJson = Gson().toJson(answerQuestionRecordMap.values)
        }
        // rightCount counts records marked right. alreadyCount counts records with a non-empty
        // answer.
        var rightCount = 0
        var alreadyCount = 0
        // Smallest unanswered index other than 0, used to resume the practice
        var idx = 0
        answerQuestionRecordMap.forEach { (i: Int, answerQuestionRecord: AnswerQuestionRecordBean) ->
            if (!answerQuestionRecord.isRight) {
                if (!TextUtils.isEmpty(answerQuestionRecord.userAnswer)
                        && errorQuestionList.none { it.questionId == answerQuestionRecord.questionId }) {
                    errorQuestionList.add(answerQuestionRecord)
                }
            } else {
                rightCount++
            }
            // For example, with answers only on pages 0 and 1 of 4, idx becomes 2. When every page
            // except page 0 is answered, idx stays 0.
            if (TextUtils.isEmpty(answerQuestionRecord.userAnswer)) {
                if (i != 0) {
                    if (idx == 0) {
                        idx = i
                    }
                    idx = min(idx, i)
                }
            } else {
                alreadyCount++
            }
        }
        practiseRecord.idx = idx
        // Joins the wrong question ids in list order, for example "5,8", with no trailing comma.
        val questionIds = StringBuilder()
        for (i in errorQuestionList.indices) {
            questionIds.append(errorQuestionList[i].questionId)
            if (i != errorQuestionList.size - 1) {
                questionIds.append(",")
            }
        }
        practiseRecord.errorQuestionIds = questionIds.toString()
        practiseRecord.rightNum = rightCount
        practiseRecord.alreadyNum = alreadyCount
        practiseRecord.submit = if (submit) 1 else 0
        // Stored in whole seconds, parsed from the chronometer text.
        practiseRecord.yTime = totalTime
    }

    /**
     * Writes whichever counter rows are loaded. Completion and errors are ignored, and callers do
     * not wait for the writes.
     */
    private fun doUpdateListNum() {
        listNum?.let {
            BusinessDatabase.getInstance(this)
                    .listNumDao
                    .updateListNum(it)
                    .subscribeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CompletableObserver {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onComplete() {}
                        override fun onError(e: Throwable) {}
                    })
        }
        parentChapterListNum?.let {
            BusinessDatabase.getInstance(this)
                    .listNumDao
                    .updateListNum(it)
                    .subscribeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CompletableObserver {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onComplete() {}
                        override fun onError(e: Throwable) {}
                    })
        }
    }

    /**
     * Writes practiseRecord and returns the answered count and topic code to the caller as
     * RESULT_OK. The screen finishes without waiting for the write.
     */
    private fun doUpdatePractiseHistory() {
        BusinessDatabase.getInstance(this)
                .mkQuestionDao
                .updatePractiseHistory(practiseRecord)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onComplete() {}
                    override fun onError(e: Throwable) {}
                })
        val intent = Intent()
        intent.putExtra(KEY_PRACTISE_ALREADY_COUNT, practiseRecord.alreadyNum)
        intent.putExtra("topicCode", chapterCode)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Parses the chronometer text into seconds. "1:02:03", length 7, gives 3600 + 120 + 3 = 3723.
     * "12:34", length 5, gives 754. Any other length gives 0.
     */
    private val totalTime: Int
        get() {
            var total = 0
            val time = binding.tvAnswerTime.text.toString()
            if (time.length == 7) {
                val times = time.split(":")
                total += times[0].toInt() * 60 * 60
                total += times[1].toInt() * 60
                total += times[2].toInt()
            } else if (time.length == 5) {
                val times = time.split(":")
                total += times[0].toInt() * 60
                total += times[1].toInt()
            }
            return total
        }

    // Walks up the chapter tree, updating the collection count of each ancestor
    private fun getChapterList(itemCode: String, opt: String) {
        // Each level looks up the chapter by code and updates its parentId's collection count,
        // then recurses with that parent code. The walk stops at the first code whose lookup
        // returns no chapter, and each level runs asynchronously.
        ListBeanDatabaseDao.getInstance().getChapterListByCode(database, itemCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { lists ->
                    if (lists.size > 0) {
                        val parentCode = lists[0].parentId
                        // Nothing is counted unless a collection toggle set optType, but the walk
                        // still continues upward.
                        if (optType == "collect") {
                            if (opt == "add") {
                                updateParentCodeCollectNumByItemCodeAdd(parentCode)
                            } else {
                                updateParentCodeCollectNumByItemCode(parentCode)
                            }
                        }
                        getChapterList(parentCode, opt)
                    }
                }
    }

    /**
     * Intent keys shared with callers and result readers, plus the numeric study modes passed as
     * questionRecordMode.
     */
    companion object {
        const val KEY_MK_QUESTION_ID = "mkQuestionId"
        const val KEY_PARENT_CHAPTER_CODE = "parentChapterCode"
        const val KEY_PRACTISE_ALREADY_COUNT = "alreadyCount"
        const val KEY_QUESTION_ID = "questionId"
        const val KEY_QUESTION_SINGLE = "questionSingle"
        const val KEY_SOURCE_TYPE = "sourceType"
        const val KEY_TYPE_QUESTION_RECORD_MODE = "questionRecordMode"
        const val MODE_PRACTISE_EVERYDAY = 6
        const val MODE_PRACTISE_MISTAKE = 5
        const val MODE_PRACTISE_PRACTICE = 2
        const val MODE_PRACTISE_STUDY = 1
        /**
         * Puts every extra that practice mode reads. The single argument chooses the mode, and
         * mkQuestionId 0 asks to resume the latest unfinished practice.
         */
        fun skipToAnswerQuestionPage(c: Context, chapterCode: String, questionTotalCount: Int, questionRecordMode: Int,
                                     title: String, sourceType: Int, parentChapterCode: String, mkQuestionId: Long, single: String, userAnswer: String) {
            val intent = Intent(c, AnswerQuestionActivity::class.java)
            intent.putExtra("topicCode", chapterCode)
            intent.putExtra("questionTotalCount", questionTotalCount)
            intent.putExtra(KEY_TYPE_QUESTION_RECORD_MODE, questionRecordMode)
            intent.putExtra("topicTitle", title)
            intent.putExtra(KEY_PARENT_CHAPTER_CODE, parentChapterCode)
            intent.putExtra(KEY_SOURCE_TYPE, sourceType)
            intent.putExtra(KEY_MK_QUESTION_ID, mkQuestionId)
            intent.putExtra(KEY_QUESTION_SINGLE, single)
            intent.putExtra("userAnswer", userAnswer)
            c.startActivity(intent)
        }
    }
}
