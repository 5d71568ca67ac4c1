/*
 * Fills each course row with the bean's name, introduction and add time as given, with no
 * reformatting. It then loads the course image URL into the row's image view with Glide.
 */
package com.miviro.kangfuw.view.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miviro.kangfuw.R
import com.miviro.kangfuw.network.entity.MyCourseBean

/**
 * 我的课程列表
 */
class MyCoursesListAdapter(layoutId: Int) : BaseQuickAdapter<MyCourseBean, BaseViewHolder>(layoutId) {
    override fun convert(holder: BaseViewHolder, item: MyCourseBean) {
        holder.setText(R.id.tvItemMyCoursesName, item.className)
        holder.setText(R.id.tvItemMyCoursesIntroduce, item.classIntroduce)
        holder.setText(R.id.tvItemMyCoursesTime, item.addTime)
        val imageView = holder.getView<ImageView>(R.id.ivItemMyCoursesImg)
        Glide.with(imageView).load(item.classImg).into(imageView)
    }
}
