// Stand-in for the VPN core (not built: the tunnel).
package com.vpn.core.database

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.vpn.core.Core
import com.vpn.core.profile.Profile

/** A setting on its way into a store. */
class KeyValuePair(val key: String) {
    var value = 0L
        private set

    fun put(value: Long) = apply { this.value = value }
}

/** The profiles, in SQLite in device storage (each row's profile as JSON). */
object PrivateDatabase {
    // One helper per Application: a host may run several, one after another, in one process.
    private var helper: Helper? = null
    private val db: SQLiteDatabase
        @Synchronized get() = (helper?.takeIf { it.app === Core.app } ?: Helper().also { helper = it }).writableDatabase

    val profileDao = ProfileDao()

    class ProfileDao internal constructor() {
        fun nextOrder(): Long? = db.rawQuery("SELECT MAX(userOrder) + 1 FROM profiles", null).use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }

        fun create(profile: Profile): Long = db.insertOrThrow("profiles", null, ContentValues().apply {
            put("userOrder", profile.userOrder)
            put("data", Gson().toJson(profile))
        })

        fun get(id: Long): Profile? =
            db.rawQuery("SELECT data FROM profiles WHERE id = ?", arrayOf(id.toString())).use {
                if (it.moveToFirst()) Gson().fromJson(it.getString(0), Profile::class.java).apply { this.id = id } else null
            }
    }

    private class Helper(val app: Application = Core.app) : SQLiteOpenHelper(Core.deviceStorage, "profile.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) =
            db.execSQL("CREATE TABLE profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, userOrder INTEGER, data TEXT)")

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }
}
