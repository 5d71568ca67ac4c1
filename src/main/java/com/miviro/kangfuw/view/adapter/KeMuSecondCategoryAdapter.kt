/*
 * Lists second-level subject categories with a checkbox icon and tracks the checked ones in
 * selectedKeMuList. A row counts as checked when any selected entry has the same typeCode. A tap
 * adds or removes the item, flips the icon at once, then rebinds every row through
 * notifyDataSetChanged. setSelectedKeMuList replaces the whole selection.
 */
package com.miviro.kangfuw.view.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miviro.kangfuw.R
import com.miviro.kangfuw.entity.KeMuBean

/**
 * 科目二级分类列表
 */
class KeMuSecondCategoryAdapter(layoutId: Int) :
    BaseQuickAdapter<KeMuBean, BaseViewHolder>(layoutId) {

    //所有选中项集合
    private val selectedKeMuList = arrayListOf<KeMuBean>()

    override fun convert(holder: BaseViewHolder, item: KeMuBean) {
        //设置数据
        holder.setText(R.id.tvItemKeMuCategoryName, "  ${item.typeDesc}")
        //设置是否选中
        val isSelected = isSelected(item)
        holder.setImageResource(R.id.ivItemKeMuCategoryIcon, if (isSelected) R.mipmap.ke_mu_selected else R.mipmap.ke_mu_un_selected)
        // isSelected is captured at bind time; this is correct only because each tap rebinds the
        // rows and recomputes it.
        holder.itemView.setOnClickListener {
            //处理逻辑
            if (isSelected) {
                //已选中
                selectedKeMuList.remove(item)
            } else {
                //未被选中
                selectedKeMuList.add(item)
            }
            // Flips the icon at once, ahead of the full rebind.
            holder.setImageResource(R.id.ivItemKeMuCategoryIcon, if (isSelected) R.mipmap.ke_mu_un_selected else R.mipmap.ke_mu_selected)
            //通知刷新列表
            notifyDataSetChanged()
        }
    }

    /**
     * 获取所有选中项
     */
    fun getSelectedKeMuList() = this.selectedKeMuList

    fun setSelectedKeMuList(arrayList: ArrayList<KeMuBean>) {
        //复制到已有集合中
        this.selectedKeMuList.clear()
        // Copies into the existing list, so a caller's list is not shared; no refresh is
        // triggered, and rows keep their icons until the next bind.
        this.selectedKeMuList.addAll(arrayList)
    }

    private fun isSelected(item: KeMuBean): Boolean {
        for (i in 0 until selectedKeMuList.size) {
            // TextUtils.equals treats two null typeCodes as equal.
            if (TextUtils.equals(item.typeCode, selectedKeMuList[i].typeCode)) {
                return true
            }
        }
        return false
    }


}
