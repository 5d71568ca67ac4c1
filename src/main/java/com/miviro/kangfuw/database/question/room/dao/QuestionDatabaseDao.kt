/*
 * Loads one question row by id from the question bank, lazily on subscription; fields are returned
 * as stored, without decryption.
 */
package com.miviro.kangfuw.database.question.room.dao

import android.database.sqlite.SQLiteDatabase
import com.miviro.kangfuw.database.question.room.entity.Question
import io.reactivex.rxjava3.core.Observable

/**
 * 题目查询
 */
class QuestionDatabaseDao private constructor() {

    fun queryQuestionById(database: SQLiteDatabase?, questionId: Int): Observable<Question> = Observable.fromCallable {
        database!!.rawQuery("SELECT id, question, options, answer, resolve FROM question WHERE id = ?",
            arrayOf(questionId.toString())).use {
            // If no row matches, moveToFirst returns false and reading column 0 throws, which the
            // Observable delivers as onError.
            it.moveToFirst()
            Question(it.getInt(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4))
        }
    }

    companion object {
        private val instance = QuestionDatabaseDao()

        fun getInstance() = instance
    }
}
