package com.elnevel.app.model.helper

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.elnevel.app.model.Location
import com.elnevel.app.model.Type

object DatabaseHelper {

    private const val TABLE_TRACKS = "tracks"
    private const val TABLE_KEYS = "returnKeys"
    private var openHelper: TrackDbHelper? = null

    /**
     * Version 1. onUpgrade drops both tables, so raising the version discards every stored track
     * and key.
     */
    private class TrackDbHelper(context: Context) : SQLiteOpenHelper(context, "NeoTrack.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $TABLE_TRACKS (id INTEGER PRIMARY KEY AUTOINCREMENT, clientId TEXT, type TEXT, ti INTEGER, lat REAL, lon REAL, sp INTEGER, di REAL, co INTEGER, returnBackKey INTEGER)")
            db.execSQL("CREATE TABLE $TABLE_KEYS (name TEXT PRIMARY KEY, returnBackKey INTEGER)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_TRACKS")
            db.execSQL("DROP TABLE IF EXISTS $TABLE_KEYS")
            onCreate(db)
        }
    }

    /**
     * Any Exception is logged and replaced by default, so callers see no exception. That includes
     * the null helper before initDB runs.
     */
    private fun <T> withDb(default: T, block: (SQLiteDatabase) -> T): T {
        return try {
            block(openHelper!!.writableDatabase)
        } catch (e: Exception) {
            Log.d(Constants.TAG, "${Constants.DatabaseError} - $e")
            default
        }
    }

    /**
     * Holds the application context, so this long-lived object keeps no activity alive.
     */
    fun initDB(context: Context) {
        if (openHelper == null) openHelper = TrackDbHelper(context.applicationContext)
    }

    fun clearDatabase(context: Context) {
        initDB(context)
        withDb(Unit) { db ->
            db.delete(TABLE_TRACKS, null, null)
            db.delete(TABLE_KEYS, null, null)
        }
    }

    /**
     * Returns -1 when the name was never stored or the read failed.
     */
    fun getReturnKey(key: String): Long {
        return withDb(-1L) { db ->
            db.rawQuery("SELECT returnBackKey FROM $TABLE_KEYS WHERE name = ?", arrayOf(key)).use {
                if (it.moveToFirst()) it.getLong(0) else -1L
            }
        }
    }

    fun addReturnBackKeyToDb(returnBackKey: Long, key: String) {
        withDb(Unit) { db ->
            val values = ContentValues()
            values.put("name", key)
            values.put("returnBackKey", returnBackKey)
            // name is the primary key, so saving the same name again replaces the earlier key.
            db.insertWithOnConflict(TABLE_KEYS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    fun addLocationDataToDb(locations: ArrayList<Location>, clientId: String, type: Type, returnBackKey: Long, returnBackKeyName: String) {
        withDb(Unit) { db ->
            db.beginTransaction()
            try {
                for (location in locations) {
                    val values = ContentValues()
                    values.put("clientId", clientId)
                    values.put("type", type.name)
                    values.put("ti", location.ti)
                    values.put("lat", location.lat)
                    values.put("lon", location.lon)
                    values.put("sp", location.sp)
                    values.put("di", location.di)
                    values.put("co", location.co)
                    values.put("returnBackKey", returnBackKey)
                    // This throws instead of returning -1. A bad row then skips
                    // setTransactionSuccessful, rolls back the batch, and its key is not recorded.
                    db.insertOrThrow(TABLE_TRACKS, null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // the key says the tracks up to it are kept: recorded only once they are
            addReturnBackKeyToDb(returnBackKey, returnBackKeyName)
        }
    }

    // Tracks of the client and type recorded at or after startingTime (epoch ms), oldest first
    fun getTracks(clientId: String, type: Type, startingTime: Long): ArrayList<Location> {
        // Returns an empty list on any failure.
        return withDb(ArrayList()) { db ->
            val tracks = ArrayList<Location>()
            db.rawQuery(
                "SELECT ti, lat, lon, sp, di, co, returnBackKey FROM $TABLE_TRACKS WHERE clientId = ? AND type = ? AND ti >= ? ORDER BY ti, id",
                arrayOf(clientId, type.name, startingTime.toString())
            ).use {
                while (it.moveToNext()) {
                    // The column indexes follow the SELECT order: ti, lat, lon, sp, di, co,
                    // returnBackKey.
                    tracks.add(Location(it.getLong(0), it.getDouble(1), it.getDouble(2), it.getInt(3), it.getFloat(4), it.getInt(5), type, it.getLong(6)))
                }
            }
            tracks
        }
    }

    /**
     * Drops older tracks of every type. clearTracks limits this to one type.
     */
    fun deleteTracks(clientId: String, startingTime: Long) {
        withDb(Unit) { db -> db.delete(TABLE_TRACKS, "clientId = ? AND ti < ?", arrayOf(clientId, startingTime.toString())) }
    }

    fun clearTracks(clientId: String, type: Type, startingTime: Long) {
        withDb(Unit) { db ->
            db.delete(TABLE_TRACKS, "clientId = ? AND type = ? AND ti < ?", arrayOf(clientId, type.name, startingTime.toString()))
        }
    }

    /**
     * Only tracks are removed; the stored return keys stay.
     */
    fun deleteData(clientId: String) {
        withDb(Unit) { db -> db.delete(TABLE_TRACKS, "clientId = ?", arrayOf(clientId)) }
    }
}
