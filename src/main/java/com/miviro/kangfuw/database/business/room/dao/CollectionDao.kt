/*
 * Room queries for a user's collected questions: looking one up, listing a subject's collection
 * newest first, and adding or removing entries.
 */
package com.miviro.kangfuw.database.business.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.miviro.kangfuw.database.business.room.entity.Collection
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

@Dao
interface CollectionDao {

    @Query("SELECT * FROM Collection WHERE questionId = :questionId AND userId = :userId")
    fun getCollection(questionId: Long, userId: Int): Single<Collection?>

    /**
     * rawAddTime is a string, so newest first means reverse text order.
     */
    @Query("SELECT * FROM Collection WHERE userId = :userId AND typeCode = :typeCode ORDER BY rawAddTime DESC")
    fun getCollectionList(userId: Int, typeCode: String): Single<MutableList<Collection>>

    /**
     * A Collection's key is userId plus questionId, so collecting the same question again replaces
     * its row and refreshes rawAddTime.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addCollection(collection: Collection): Completable

    @Delete
    fun removeCollection(vararg collection: Collection): Completable
}
