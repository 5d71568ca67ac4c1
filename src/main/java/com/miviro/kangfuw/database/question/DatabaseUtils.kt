/*
 * Opens the question bank database once and caches it. On first creation, detected by user version
 * 0, it runs every statement of the bundled SQL script inside one transaction and then sets the
 * version to 1.
 */
package com.miviro.kangfuw.database.question

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * 题库数据库：首次使用时由 assets/question_bank.sql 建立，之后一直使用同一个数据库
 */
class DatabaseUtils private constructor() {
    private var database: SQLiteDatabase? = null

    @Synchronized
    fun getDatabase(context: Context): SQLiteDatabase {
        database?.let { return it }
        val file = context.getDatabasePath(DATABASE_NAME)
        file.parentFile?.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        if (db.version == 0) {
            val sql = context.assets.open(SQL_FILE).bufferedReader().use { it.readText() }
            db.beginTransaction()
            try {
                // Statements must end with a semicolon and a newline. If any statement fails, the
                // transaction rolls back, the version stays 0, nothing is cached, and the next
                // call retries.
                sql.split(";\n").filter { it.isNotBlank() }.forEach { db.execSQL(it) }
                db.version = 1
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        database = db
        return db
    }

    companion object {
        private const val DATABASE_NAME = "question.db"
        private const val SQL_FILE = "question_bank.sql"
        private val instance = DatabaseUtils()

        fun getInstance() = instance
    }
}
