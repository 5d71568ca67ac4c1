/*
 * Binds each banner row by loading its image URL into the row's image view with Glide. Row clicks
 * go to a listener set through setBannerClickerListener.
 */
package com.miviro.kangfuw.view.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miviro.kangfuw.R
import com.miviro.kangfuw.network.entity.BannerBean

/**
 * 首页 Banner
 */
class BannerAdapter(layoutId: Int) : BaseQuickAdapter<BannerBean?, BaseViewHolder>(layoutId) {
    private var bannerClickListener: ((BannerBean) -> Unit)? = null

    fun setBannerClickerListener(listener: (BannerBean) -> Unit) {
        bannerClickListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: BannerBean?) {
        val imageView = holder.getView<ImageView>(R.id.ivItemBanner)
        Glide.with(imageView).load(item?.imageUrl).into(imageView)
        // A null item or an unset listener makes the click do nothing. The listener is read at
        // click time, so one set after binding still works.
        holder.itemView.setOnClickListener { item?.let { bannerClickListener?.invoke(it) } }
    }
}
