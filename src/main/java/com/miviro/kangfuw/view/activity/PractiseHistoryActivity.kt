/*
 * Lists the user's practice records from the business database. Each row shows whether the record
 * was handed in, the answered and total counts, the correct count and the time it was added. The
 * list reloads in onResume, so a record changed on the answering screen shows its new state on
 * return. Tapping a record reopens it by its id, for review once handed in and to continue
 * otherwise.
 */
package com.miviro.kangfuw.view.activity

import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.business.room.BusinessDatabase
import com.miviro.kangfuw.database.business.room.entity.MKQuestion
import com.miviro.kangfuw.databinding.ActivityPractiseHistoryBinding
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.view.base.BaseActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * 练题历史：已交卷的查看解析（sourceType 1），未完成的继续练习（sourceType 3）
 */
class PractiseHistoryActivity : BaseActivity<ActivityPractiseHistoryBinding>() {
    private val adapter = object : BaseQuickAdapter<MKQuestion, BaseViewHolder>(R.layout.item_practise_history) {
        override fun convert(holder: BaseViewHolder, item: MKQuestion) {
            holder.setText(R.id.tvItemPractiseHistoryTitle, item.itemName)
            holder.setText(R.id.tvItemPractiseHistoryInfo,
                (if (item.submit == 1) "已交卷" else "未完成") + "  已答${item.alreadyNum}/${item.totalNum}  答对${item.rightNum}")
            holder.setText(R.id.tvItemPractiseHistoryTime, item.addTime)
        }
    }

    override fun setLayoutViewBinding() = ActivityPractiseHistoryBinding.inflate(layoutInflater)

    override fun initData() {
        initTitleBar("练题历史", true, false)
        binding.rvPractiseHistory.layoutManager = LinearLayoutManager(this)
        binding.rvPractiseHistory.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // The record's mkType is reused as the study mode, and no parent chapter code is
            // passed.
            AnswerQuestionActivity.skipToAnswerQuestionPage(this, item.itemCode, item.totalNum, item.mkType, item.itemName,
                if (item.submit == 1) 1 else 3, "", item.id, "all", "")
        }
    }

    override fun onResume() {
        super.onResume()
        // The empty error handler keeps the previous list if the query fails.
        BusinessDatabase.getInstance(this).mkQuestionDao
            .getPractiseHistoryList(PreferenceUtils.getInstance().userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adapter.setList(it) }) {}
    }

    override fun onBack() {
        super.onBack()
        finish()
    }
}
