/*
 * Raw SQL over the question bank for chapters and chapter questions. Chapter lookups all go
 * through queryChapters, which maps each row of the list table to a ListBean in id order. Question
 * lookups read list_question rows into pairs of question id and subject code. Most calls are
 * wrapped in Observable.fromCallable, so the query runs on subscription and a null database or SQL
 * error arrives as onError.
 */
package com.miviro.kangfuw.database.question.room.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.miviro.kangfuw.database.question.room.entity.ListBean
import com.miviro.kangfuw.database.question.room.entity.ListQuestionRelation
import io.reactivex.rxjava3.core.Observable

/**
 * 章节与章节题目查询
 */
class ListBeanDatabaseDao private constructor() {

    /**
     * parentCode 下属于题型分类 typeId 的章节（首页为科目编码下的章节）
     */
    fun getHomePageChapterList(database: SQLiteDatabase?, parentCode: String, typeId: Int): Observable<List<ListBean>> =
        queryChapters(database, "parent_id = ? AND special_type_id = ?", parentCode, typeId.toString())

    fun getChapterListByCode(database: SQLiteDatabase?, code: String): Observable<List<ListBean>> =
        queryChapters(database, "code = ?", code)

    fun getChapterListByTypeCode(database: SQLiteDatabase?, typeCode: String): Observable<List<ListBean>> =
        queryChapters(database, "type_code = ?", typeCode)

    /**
     * 科目总题数
     */
    fun getQuestionCount(database: SQLiteDatabase?, typeCode: String): Observable<Int> = Observable.fromCallable {
        // COUNT(*) always returns exactly one row, so moveToFirst succeeds; a subject with no
        // questions yields 0.
        database!!.rawQuery("SELECT COUNT(*) FROM list_question WHERE type_code = ?", arrayOf(typeCode)).use {
            it.moveToFirst()
            it.getInt(0)
        }
    }

    /**
     * 每日一练：科目中随机十道题
     */
    fun getEverydayQuestionList(database: SQLiteDatabase?, typeCode: String): Observable<MutableList<ListQuestionRelation>> =
        Observable.fromCallable {
            // Returns up to ten rows in a fresh random order on each subscription; a subject with
            // fewer questions returns all of them.
            relations(database!!.rawQuery(
                "SELECT question_id, type_code FROM list_question WHERE type_code = ? ORDER BY RANDOM() LIMIT 10",
                arrayOf(typeCode)))
        }

    /**
     * 章节中不在 questionIds（逗号分隔）里的题目
     */
    fun queryQuestionRelationList(database: SQLiteDatabase?, code: String, questionIds: String): MutableList<ListQuestionRelation> {
        // Runs synchronously, not as an Observable. Example: questionIds "3,,5" gives ids [3, 5],
        // the clause " AND question_id NOT IN (?,?)" and the arguments [code, "3", "5"]; an empty
        // string adds no clause.
        val ids = questionIds.split(",").filter { it.isNotEmpty() }
        val notIn = if (ids.isEmpty()) "" else " AND question_id NOT IN (" + ids.joinToString(",") { "?" } + ")"
        return relations(database!!.rawQuery(
            "SELECT question_id, type_code FROM list_question WHERE list_code = ?$notIn ORDER BY id",
            arrayOf(code) + ids))
    }

    private fun relations(cursor: Cursor): MutableList<ListQuestionRelation> = cursor.use {
        val list = ArrayList<ListQuestionRelation>()
        while (it.moveToNext()) {
            list.add(ListQuestionRelation(it.getInt(0), it.getString(1)))
        }
        list
    }

    private fun queryChapters(database: SQLiteDatabase?, where: String, vararg args: String): Observable<List<ListBean>> =
        Observable.fromCallable {
            // The column order here fixes the cursor indexes below and must match ListBean's
            // constructor order.
            database!!.rawQuery(
                "SELECT id, code, parent_id, title, type_code, flag, type_id, question_count FROM list WHERE $where ORDER BY id",
                args).use {
                val list = ArrayList<ListBean>()
                while (it.moveToNext()) {
                    list.add(ListBean(it.getInt(0), it.getString(1), it.getString(2), it.getString(3),
                        it.getString(4), it.getInt(5), it.getInt(6), it.getInt(7)))
                }
                list
            }
        }

    companion object {
        private val instance = ListBeanDatabaseDao()

        fun getInstance() = instance
    }
}
