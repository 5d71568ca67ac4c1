/*
 * Room access to practice sessions. It finds the latest unsubmitted session for a mode and chapter
 * so it can be resumed, loads one by id, lists all of a user's sessions newest first, and inserts,
 * updates or deletes sessions.
 */
package com.miviro.kangfuw.database.business.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.miviro.kangfuw.database.business.room.entity.MKQuestion
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

@Dao
interface MKQuestionDao {

    /**
     * Only rows with submit = 0 qualify; when several are open, the highest generated id, which is
     * the latest insert, wins.
     */
    @Query("SELECT * FROM MKQuestion WHERE mkType = :mode AND itemCode = :code AND userId = :userId AND submit = 0 ORDER BY id DESC LIMIT 1")
    fun getUncompletedPractiseHistory(mode: Int, code: String, userId: Int): Single<MKQuestion?>

    @Query("SELECT * FROM MKQuestion WHERE id = :id")
    fun getMkQuestionPractiseHistory(id: Long): Single<MKQuestion?>

    @Query("SELECT * FROM MKQuestion WHERE userId = :userId ORDER BY id DESC")
    fun getPractiseHistoryList(userId: Int): Single<List<MKQuestion>>

    @Insert
    fun addPractiseHistory(mkQuestion: MKQuestion): Single<Long>

    @Update
    fun updatePractiseHistory(mkQuestion: MKQuestion): Completable

    @Delete
    fun removeMKQuestion(mkQuestion: MKQuestion): Completable
}
