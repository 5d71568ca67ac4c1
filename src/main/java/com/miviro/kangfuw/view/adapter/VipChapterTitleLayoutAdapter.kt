/*
 * Binds two row kinds on the home page. Type 1 shows VIP status read from preferences, and type 2
 * shows the current answering mode read from a global in ConstantUtils. Both are read at bind
 * time, so updateCurrentModeText only needs to rebind every row after either value changes.
 */
package com.miviro.kangfuw.view.adapter

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miviro.kangfuw.R
import com.miviro.kangfuw.entity.HomePageMultiItem
import com.miviro.kangfuw.utils.ConstantUtils
import com.miviro.kangfuw.utils.PreferenceUtils
import com.miviro.kangfuw.widget.dialog.QuestionModeDialog

/**
 * 首页会员条（类型 1）与章节练习标题栏（类型 2，显示当前做题模式）
 */
class VipChapterTitleLayoutAdapter(data: List<HomePageMultiItem>) :
    BaseMultiItemQuickAdapter<HomePageMultiItem, BaseViewHolder>(data.toMutableList()) {

    init {
        addItemType(1, R.layout.item_home_page_vip)
        addItemType(2, R.layout.item_home_page_category_title)
        // Taps on these ids go to the adapter's child click listener, not to the row click.
        addChildClickViewIds(R.id.btnItemVipBuy, R.id.buyLayOut, R.id.tvItemCategoryTitleQuestionMode)
    }

    override fun convert(holder: BaseViewHolder, item: HomePageMultiItem) {
        if (item.itemType == 1) {
            holder.setText(R.id.tvItemVipTitle, if (PreferenceUtils.getInstance().isVip) "会员有效期至：" + PreferenceUtils.getInstance().vipDueDateStr else "开通会员，解锁全部题库")
        } else {
            // Mode values start at 1 while MODE_NAMES starts at 0. Mode 2 therefore shows index 1,
            // "刷题模式".
            holder.setText(R.id.tvItemCategoryTitleQuestionMode, QuestionModeDialog.MODE_NAMES[ConstantUtils.DEFAULT_QUESTION_TYPE_CURRENT_MODE - 1])
        }
    }

    fun updateCurrentModeText() {
        notifyDataSetChanged()
    }
}
