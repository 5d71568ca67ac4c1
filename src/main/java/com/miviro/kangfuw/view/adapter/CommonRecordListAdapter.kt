/*
 * Lists Collection, Records or Notes rows with one layout. It binds the time, an answer line that
 * only Records show, and a title loaded from the question database by questionId on an IO thread
 * and decoded on the main thread. In delete mode, set through setReadyDeleteItems, the end icon
 * becomes a checkbox, and tapping it toggles the item in listSelectedItems. Each change to the
 * mode or the selection calls notifyDataSetChanged, so every row rebinds and redraws its icon from
 * that shared state.
 */
package com.miviro.kangfuw.view.adapter

import android.database.sqlite.SQLiteDatabase
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.miviro.kangfuw.R
import com.miviro.kangfuw.database.business.room.entity.Collection
import com.miviro.kangfuw.database.business.room.entity.Notes
import com.miviro.kangfuw.database.business.room.entity.Records
import com.miviro.kangfuw.database.question.room.dao.QuestionDatabaseDao
import com.miviro.kangfuw.utils.AESUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * 收藏、记录、笔记通用列表适配器
 */
class CommonRecordListAdapter<T>(layoutId: Int, var database: SQLiteDatabase? = null) : BaseQuickAdapter<T, BaseViewHolder>(layoutId) {


    //手指点击删除按钮，标识当前有 item 是处于准备删除状态
    private var isReadyDeleteItems = false

    //已经选中的item集合
    private val listSelectedItems = arrayListOf<T>()


    /**
     * The title query starts first and fills in later; the rest of the binding runs synchronously.
     */
    override fun convert(holder: BaseViewHolder, item: T) {
        //根据 questionId 去查询数据库，取题目
        getQuestionTitle(item, holder)
        //设置时间值
        var rawAddTime: String = when(item){
            is Collection->{
                item.rawAddTime
            }
            is Records->{
                item.rawAddTime
            }
            is Notes->{
                item.rawAddTime
            }
            else->{
                ""
            }
        }
        // Items of any other type get an empty time string.
        holder.setText(R.id.tvItemCommonRecordListTime,rawAddTime)
        if (item is Records){
            holder.setText(R.id.tvItemCommonRecordListAnswer,"你的答案："+item.userAnswer)
            // Both branches set visibility because recycled rows may come from a row of the other
            // type.
            holder.setGone(R.id.tvItemCommonRecordListAnswer,false)
        }else{
            holder.setGone(R.id.tvItemCommonRecordListAnswer,true)
        }
        //根据当前item的状态设置“更多”图标的样式
        holder.setImageResource(
            R.id.ivItemCommonRecordListEndIcon,
            if (isReadyDeleteItems) {
                // contains compares with the item type's equals, so an equal but different
                // instance also shows as selected.
                if (listSelectedItems.contains(item)) R.mipmap.ke_mu_selected else R.mipmap.ke_mu_un_selected
            } else {
                R.mipmap.icon_more
            }
        )
        //item结尾处图标点击监听
        holder.getView<ImageView>(R.id.ivItemCommonRecordListEndIcon).setOnClickListener {

            // Outside delete mode the tap does nothing in this adapter.
            if (isReadyDeleteItems) {
                if (listSelectedItems.contains(item)) {
                    //item已经包含，取消选中
                    listSelectedItems.remove(item)
                } else {
                    //item未被选中，选中
                    listSelectedItems.add(item)
                }
                //刷新列表
                notifyDataSetChanged()
            }
        }
    }

    private fun getQuestionTitle(item: T, holder: BaseViewHolder) {
        // -1 marks an item type with no question; no query runs for it.
        val questionId: Long = when (item) {
            is Collection -> item.questionId

            is Records -> item.questionId

            is Notes -> item.questionId

            else -> -1L
        }
        if (questionId != -1L) {
            // The row's title view is tagged with the id, so a late result for an item the
            // recycled row no longer shows is dropped.
            val title = holder.getView<TextView>(R.id.tvItemCommonRecordListTitle)
            title.tag = questionId
            //查询题目
            QuestionDatabaseDao.getInstance().queryQuestionById(database, questionId.toInt())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (title.tag == questionId) title.text = AESUtils.decode(it.question)
                }
        }
    }

    /**
     * 设置是否处于准备删除状态
     */
    fun setReadyDeleteItems(isDeleteItem: Boolean) {
        // Switching the mode rebinds every row so the icons change between the more icon and the
        // checkbox; the selection list is not cleared here.
        this.isReadyDeleteItems = isDeleteItem
        notifyDataSetChanged()
    }

    fun isReadyDeleteStatus() = this.isReadyDeleteItems

    /**
     * 添加到已选中列表
     */
    fun addSelectedItem(item: T) {
        // No duplicate check: adding an item twice means a single remove leaves it selected.
        listSelectedItems.add(item)
        notifyDataSetChanged()
    }

    /**
     * 从已选中列表中移除
     */
    fun removeSelectedItem(item: T) {
        listSelectedItems.remove(item)
        notifyDataSetChanged()
    }

    /**
     * 查询当前item是否已选中
     */
    fun isItemSelected(item: T) = listSelectedItems.contains(item)

    /**
     * Returns the live list rather than a copy; changes made through it do not refresh the rows.
     */
    fun getSelectedItems() = listSelectedItems


}
