/*
 * Declares the Room data-access operations for RePublishMsg rows: insert, delete and update of one
 * entity, lookup by id, and a listing of all rows.
 */
package com.pellera.lmt.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.pellera.lmt.entity.RePublishMsg;

import java.util.List;

@Dao
public interface RePublishMsgDao {
    /**
     * A row that breaks a constraint is skipped without an error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(RePublishMsg msg);

    @Delete
    void delete(RePublishMsg msg);

    @Update
    void update(RePublishMsg msg);

    @Query("SELECT * from RePublishMsg WHERE id = :id")
    RePublishMsg getItem(int id);

    @Query("select * from RePublishMsg order by time desc")
    List<RePublishMsg> getAll();
}
