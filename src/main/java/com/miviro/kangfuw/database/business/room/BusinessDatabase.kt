/*
 * Declares the Room database that holds per-user practice counts, practice history, answer
 * records, collections and notes. It hands out one shared instance whose DAOs do all reads and
 * writes on these tables.
 */
package com.miviro.kangfuw.database.business.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.miviro.kangfuw.database.business.room.dao.CollectionDao
import com.miviro.kangfuw.database.business.room.dao.ListNumDao
import com.miviro.kangfuw.database.business.room.dao.MKQuestionDao
import com.miviro.kangfuw.database.business.room.dao.NotesDao
import com.miviro.kangfuw.database.business.room.dao.RecordsDao
import com.miviro.kangfuw.database.business.room.entity.Collection
import com.miviro.kangfuw.database.business.room.entity.ListNum
import com.miviro.kangfuw.database.business.room.entity.MKQuestion
import com.miviro.kangfuw.database.business.room.entity.Notes
import com.miviro.kangfuw.database.business.room.entity.Records

/**
 * 业务数据库 kangfuw.db：做题统计、练题历史、作答记录、收藏与笔记
 */
@Database(entities = [ListNum::class, MKQuestion::class, Records::class, Collection::class, Notes::class], version = 1, exportSchema = false)
abstract class BusinessDatabase : RoomDatabase() {
    abstract val listNumDao: ListNumDao
    abstract val mkQuestionDao: MKQuestionDao
    abstract val recordsDao: RecordsDao
    abstract val collectionDao: CollectionDao
    abstract val notesDao: NotesDao

    companion object {
        const val DATABASE_NAME = "kangfuw.db"

        @Volatile
        private var instance: BusinessDatabase? = null

        /**
         * Double-checked locking: the volatile field is read without a lock and checked again
         * under the lock only when empty, so concurrent first callers build one database. The
         * application context is used so that the singleton holds no Activity.
         */
        fun getInstance(context: Context): BusinessDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, BusinessDatabase::class.java, DATABASE_NAME)
                .setJournalMode(JournalMode.TRUNCATE) // 同步数据上传的是 kangfuw.db 本身，数据不能留在 -wal 文件里
                .build().also { instance = it }
        }
    }
}
