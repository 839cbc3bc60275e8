/*
 * Keeps meter readings in a local SQLite table that works as a first-in, first-out queue. add
 * inserts a row, take reads the oldest rows in id order, and remove deletes rows by id. take does
 * not delete anything, so callers must pass the taken ids to remove, or the same rows come back on
 * the next take. count reports how many rows are still queued.
 */
package cz.miratro.counter

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LocalReadingQueue(context: Context) : SQLiteOpenHelper(context, "counter-readings.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE q(id INTEGER PRIMARY KEY AUTOINCREMENT,meter_id TEXT NOT NULL,epoch INTEGER NOT NULL,value REAL NOT NULL,confidence INTEGER NOT NULL,sequence INTEGER NOT NULL)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    data class Item(val id: Long, val meterId: String, val epoch: Long, val value: Double, val confidence: Int, val sequence: Long)
    fun add(meterId: String, epoch: Long, value: Double, confidence: Int, sequence: Long) {
        writableDatabase.insert("q", null, ContentValues().apply {
            put("meter_id", meterId); put("epoch", epoch); put("value", value); put("confidence", confidence); put("sequence", sequence)
        })
    }
    fun take(limit: Int = 50): List<Item> = mutableListOf<Item>().apply {
        readableDatabase.rawQuery("SELECT id,meter_id,epoch,value,confidence,sequence FROM q ORDER BY id LIMIT ?", arrayOf(limit.toString())).use { c ->
            while (c.moveToNext()) add(Item(c.getLong(0), c.getString(1), c.getLong(2), c.getDouble(3), c.getInt(4), c.getLong(5)))
        }
    }
    fun remove(ids: List<Long>) {
        // An empty list returns early, because "id IN ()" is not valid SQL.
        if (ids.isEmpty()) return
        // Builds one placeholder per id, so three ids give "id IN (?,?,?)" and the ids are bound
        // as arguments instead of being spliced into the SQL text.
        val where = "id IN (${ids.joinToString(",") { "?" }})"
        writableDatabase.delete("q", where, ids.map { it.toString() }.toTypedArray())
    }
    fun count(): Long = readableDatabase.rawQuery("SELECT count(*) FROM q", null).use { c -> c.moveToFirst(); c.getLong(0) }
}
