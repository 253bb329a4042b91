/*
 * Declares the Room database over Download and REMNativePublicInfo rows and hands out one shared
 * instance, built on first request.
 */
package com.pelbevel.retailedge.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Download::class, REMNativePublicInfo::class], version = 4)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao
    abstract fun remNativePublicInfoDao(): REMNativePublicInfoDao

    companion object {
        private var database: AppDatabase? = null
        /**
         * Locked on the companion so concurrent first calls build one instance; a schema version
         * change drops and recreates tables, losing stored rows.
         */
        @Synchronized
        fun getDatabase(context: Context): AppDatabase{
            if(database == null)
                database = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "db")
                    .fallbackToDestructiveMigration()
                    .build()
            if(database != null)
                return database!!
            throw Exception()
        }
    }
}
