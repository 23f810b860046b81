package com.ellevik.mangochat.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Local message cache. The implementation is the shipped [AppDatabase_Impl], which Room finds by
 * name, so no annotation processing is needed; a schema version change drops the cache.
 */
@Database(entities = [MessageEntity::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One database per process, built on first use. */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "mangochat.db")
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}
