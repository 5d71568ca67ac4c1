/*
 * Raw SQL over the question bank for the specials of one subject and for the list of all
 * second-level subjects. Each query maps its rows one by one into beans and runs lazily inside
 * Observable.fromCallable.
 */
package com.miviro.kangfuw.database.question.room.dao

import android.database.sqlite.SQLiteDatabase
import com.miviro.kangfuw.database.question.room.entity.Special
import com.miviro.kangfuw.entity.KeMuBean
import io.reactivex.rxjava3.core.Observable

/**
 * 科目与专项查询
 */
class SpecialDataBaseDao private constructor() {

    fun getHomePageSpecialList(database: SQLiteDatabase?, keMuCode: String): Observable<ArrayList<Special>> =
        Observable.fromCallable {
            // Rows come in id order; a subject with no specials gives an empty list rather than an
            // error.
            database!!.rawQuery("SELECT type_code, type_name, type_id FROM special WHERE ke_mu_code = ? ORDER BY id",
                arrayOf(keMuCode)).use {
                val list = ArrayList<Special>()
                while (it.moveToNext()) {
                    list.add(Special(it.getString(0), it.getString(1), it.getInt(2)))
                }
                list
            }
        }

    /**
     * 全部二级科目
     */
    fun getSecondKeMuList(database: SQLiteDatabase?): Observable<List<KeMuBean>> = Observable.fromCallable {
        // The query takes no arguments, so null is passed for selectionArgs; rows are ordered by
        // type_code as text.
        database!!.rawQuery("SELECT type_code, type_desc FROM ke_mu ORDER BY type_code", null).use {
            val list = ArrayList<KeMuBean>()
            while (it.moveToNext()) {
                list.add(KeMuBean(it.getString(0), it.getString(1)))
            }
            list
        }
    }

    companion object {
        private val instance = SpecialDataBaseDao()

        fun getInstance() = instance
    }
}
