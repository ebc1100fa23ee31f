/*
 * A Room database holding one message table, reached through a single static instance that getDb
 * builds lazily from the application context.
 */
package com.pellera.lmt;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.pellera.common.utils.MyLog;
import com.pellera.lmt.dao.RePublishMsgDao;

public abstract class AppDb extends RoomDatabase {
    public static AppDb db;

    public static AppDb getDb(Context context){
        try {


            if(db==null){
                // With destructive fallback, a version change that has no migration drops and
                // recreates the tables, so stored rows are lost.
                db =
                    Room.databaseBuilder(context.getApplicationContext(),
                            AppDb.class, "app_database")
                            .fallbackToDestructiveMigration()
                            .build();
            }
        }catch (Exception e){
            // If building fails, the error is only logged, and null is returned when no instance
            // was set before.
            MyLog.e("AppDataBase","get db error:"+ Log.getStackTraceString(e));
        }
        return db;
    }


    public abstract RePublishMsgDao getRepublishMsgDao();
}
