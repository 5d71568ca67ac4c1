/*
 * Room access to question notes: a question's notes oldest first, a subject's notes newest first,
 * plus adding and deleting notes.
 */
package com.miviro.kangfuw.database.business.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.miviro.kangfuw.database.business.room.entity.Notes
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

@Dao
interface NotesDao {

    @Query("SELECT * FROM Notes WHERE questionId = :questionId AND userId = :userId ORDER BY id")
    fun getNotesByQuestionId(questionId: Long, userId: Int): Single<MutableList<Notes>>

    @Query("SELECT * FROM Notes WHERE userId = :userId AND typeCode = :typeCode ORDER BY id DESC")
    fun getNotesList(userId: Int, typeCode: String): Single<MutableList<Notes>>

    /**
     * An id left at 0 lets Room generate a new one, so each call adds a note rather than replacing
     * an existing one.
     */
    @Insert
    fun addNote(notes: Notes): Completable

    @Delete
    fun removeNotes(vararg notes: Notes): Completable
}
