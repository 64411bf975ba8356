/*
 * Declares the Room database over four entity tables and hands out one shared instance, created
 * lazily under double-checked locking; callers reach each table only through its DAO accessor.
 */
package com.dravelix.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        SharedListItemDetailEntity::class,
        InterruptedCallEntity::class,
        CallHistoryEntity::class,
        ChatMessageEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sharedListItemDetailDao(): SharedListItemDetailDao
    abstract fun interruptedCallDao(): InterruptedCallDao
    abstract fun callHistoryDao(): CallHistoryDao
    abstract fun chatMessageDao(): ChatMessageDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                // The builder takes applicationContext so no Activity is retained. With
                // fallbackToDestructiveMigration, a version change that has no migration drops and
                // recreates the tables, so cached rows are lost.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "connector.db",
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
        }
    }
}
