/*
 * Renders each item, which is a whole list of specials, as one grid. It inflates one text entry
 * per special, and a click on an entry passes that special's type name and the special itself to
 * the listener.
 */
package com.miviro.kangfuw.view.adapter

import android.view.LayoutInflater
import android.widget.GridLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.question.room.entity.Special

/**
 * 首页专项入口：一个条目以网格放下全部专项
 */
class HomePageSpecialAdapter(layoutId: Int) : BaseQuickAdapter<ArrayList<Special>, BaseViewHolder>(layoutId) {
    private var specialClickListener: ((String, Special) -> Unit)? = null

    fun setSpecialClickerListener(listener: (String, Special) -> Unit) {
        specialClickListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: ArrayList<Special>) {
        val grid = holder.getView<GridLayout>(R.id.glItemHomePageSpecial)
        // Clearing first stops a recycled holder from stacking the new entries onto the ones from
        // an earlier bind.
        grid.removeAllViews()
        item.forEach { special ->
            val entry = LayoutInflater.from(context).inflate(R.layout.item_home_page_special, grid, false) as TextView
            entry.text = special.typeName
            // The listener is looked up on click, so it may be set after the grid is built.
            entry.setOnClickListener { specialClickListener?.invoke(special.typeName, special) }
            grid.addView(entry)
        }
    }
}
