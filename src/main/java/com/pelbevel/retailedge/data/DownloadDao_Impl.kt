/*
 * Stores, reads and removes Download rows in the download table of a Room database, implementing
 * DownloadDao. Three adapters, built once per instance, hold the insert, delete and update SQL and
 * bind a Download's fields to its placeholders; insert, delete and update pass the entity to them.
 * The read methods prepare a SELECT, look up each column by name, copy row values into new
 * Download objects and close the statement in a finally block. Every method runs through
 * performBlocking, so the caller's thread waits for the database work; writes ask for a writable
 * transaction and reads for a read-only connection without one.
 */
package com.pelbevel.retailedge.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Each instance is tied to one RoomDatabase, which every method uses to get its connection.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site")
class DownloadDao_Impl(
    private val __db: RoomDatabase,
) : DownloadDao {
    /**
     * bind fills placeholders 1 to 5 in the same order as the column list in createQuery, so
     * adding a column means changing both together.
     */
    private val __insertAdapterOfDownload: EntityInsertAdapter<Download> =
        object : EntityInsertAdapter<Download>() {
            // OR ABORT means a row that clashes on a primary key or unique constraint makes the
            // insert fail, as the DAO states.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `download` (`id`,`downloadId`,`code`,`progress`,`type`) VALUES (?,?,?,?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: Download,
            ) {
                val _tmpId: Long? = entity.id
                // A null id is bound as SQL NULL; if id is an INTEGER PRIMARY KEY, SQLite then
                // assigns a new key to the row.
                if (_tmpId == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindLong(1, _tmpId)
                }
                statement.bindLong(2, entity.downloadId)
                statement.bindText(3, entity.code)
                // Progress is a Byte widened to Long for SQLite, so -5 is stored as -5; the read
                // methods narrow it back with toByte.
                statement.bindLong(4, entity.progress.toLong())
                statement.bindText(5, entity.type)
            }
        }

    /**
     * Matches rows only by id and ignores every other field, so even a stale copy of a Download
     * deletes its row.
     */
    private val __deleteAdapterOfDownload: EntityDeleteOrUpdateAdapter<Download> =
        object : EntityDeleteOrUpdateAdapter<Download>() {
            protected override fun createQuery(): String = "DELETE FROM `download` WHERE `id` = ?"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: Download,
            ) {
                val _tmpId: Long? = entity.id
                // With a null id the WHERE clause becomes id = NULL, which is never true in SQL,
                // so nothing is deleted.
                if (_tmpId == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindLong(1, _tmpId)
                }
            }
        }

    /**
     * Rewrites every column of the row with a matching id; placeholder 1 sets id and placeholder 6
     * selects the row, and both come from entity.id, so this adapter never changes a row's key.
     */
    private val __updateAdapterOfDownload: EntityDeleteOrUpdateAdapter<Download> =
        object : EntityDeleteOrUpdateAdapter<Download>() {
            protected override fun createQuery(): String = "UPDATE OR ABORT `download` SET `id` = ?,`downloadId` = ?,`code` = ?,`progress` = ?,`type` = ? WHERE `id` = ?"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: Download,
            ) {
                val _tmpId: Long? = entity.id
                if (_tmpId == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindLong(1, _tmpId)
                }
                statement.bindLong(2, entity.downloadId)
                statement.bindText(3, entity.code)
                statement.bindLong(4, entity.progress.toLong())
                statement.bindText(5, entity.type)
                // entity.id is read again for the WHERE placeholder; a null id matches no row, so
                // updating an unsaved Download changes nothing.
                val _tmpId_1: Long? = entity.id
                if (_tmpId_1 == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmpId_1)
                }
            }
        }

    /**
     * Runs in a writable transaction; because of OR ABORT, a key clash makes this call throw
     * rather than overwrite the existing row.
     */
    override fun insert(download: Download) {
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfDownload.insert(_connection, download)
        }
    }

    override fun delete(download: Download) {
        // handle returns the number of rows removed, but that count is dropped, so callers cannot
        // tell whether a row existed.
        performBlocking(__db, false, true) { _connection ->
            __deleteAdapterOfDownload.handle(_connection, download)
        }
    }

    override fun update(download: Download) {
        // As in delete, the affected-row count is discarded; a Download whose id matches no row
        // leaves the table unchanged without an error.
        performBlocking(__db, false, true) { _connection ->
            __updateAdapterOfDownload.handle(_connection, download)
        }
    }

    override fun getAll(): List<Download> {
        val _sql: String = "SELECT * FROM download"
        // Read-only and outside a transaction; an empty table gives an empty list, and rows come
        // in whatever order SQLite yields because the query has no ORDER BY.
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column positions are found by name once, before the loop; a missing column
                // throws here instead of reading the wrong field.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
                val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
                val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _result: MutableList<Download> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Download
                    // id is the only nullable column, so it is checked with isNull before getLong;
                    // the other columns are read directly.
                    val _tmpId: Long?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmpId = null
                    } else {
                        _tmpId = _stmt.getLong(_columnIndexOfId)
                    }
                    val _tmpDownloadId: Long = _stmt.getLong(_columnIndexOfDownloadId)
                    val _tmpCode: String = _stmt.getText(_columnIndexOfCode)
                    // toByte keeps the low 8 bits, so a stored 100 reads back as 100, while a
                    // value such as 200 written outside this DAO would read as -56.
                    val _tmpProgress: Byte = _stmt.getLong(_columnIndexOfProgress).toByte()
                    val _tmpType: String = _stmt.getText(_columnIndexOfType)
                    _item =
                        Download(
                            id = _tmpId,
                            downloadId = _tmpDownloadId,
                            code = _tmpCode,
                            progress = _tmpProgress,
                            type = _tmpType,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally frees the prepared statement even when a column lookup or
                // read throws.
                _stmt.close()
            }
        }
    }

    override fun get(id: Long): Download? {
        // In SQLite == means the same as =; at most one row is read, and null is returned when no
        // row has this id.
        val _sql: String = "SELECT * FROM download WHERE id == ?"
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // SQLite numbers placeholders from 1.
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
                val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
                val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _result: Download?
                if (_stmt.step()) {
                    val _tmpId: Long?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmpId = null
                    } else {
                        _tmpId = _stmt.getLong(_columnIndexOfId)
                    }
                    val _tmpDownloadId: Long
                    _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
                    val _tmpCode: String
                    _tmpCode = _stmt.getText(_columnIndexOfCode)
                    val _tmpProgress: Byte
                    _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toByte()
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    _result =
                        Download(
                            id = _tmpId,
                            downloadId = _tmpDownloadId,
                            code = _tmpCode,
                            progress = _tmpProgress,
                            type = _tmpType,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override fun getByCode(code: String): Download? {
        // Only the first matching row is read; if several rows share a code, the one returned is
        // not fixed because the query has no ORDER BY.
        val _sql: String = "SELECT * FROM download WHERE code = ?"
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, code)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
                val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
                val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _result: Download?
                if (_stmt.step()) {
                    val _tmpId: Long?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmpId = null
                    } else {
                        _tmpId = _stmt.getLong(_columnIndexOfId)
                    }
                    val _tmpDownloadId: Long
                    _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
                    val _tmpCode: String
                    _tmpCode = _stmt.getText(_columnIndexOfCode)
                    val _tmpProgress: Byte
                    _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toByte()
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    _result =
                        Download(
                            id = _tmpId,
                            downloadId = _tmpDownloadId,
                            code = _tmpCode,
                            progress = _tmpProgress,
                            type = _tmpType,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override fun getByDownloadId(downloadId: Long): Download? {
        // As in getByCode, a single row is returned even when several share this downloadId, and
        // null means none matched.
        val _sql: String = "SELECT * FROM download WHERE downloadId = ?"
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, downloadId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDownloadId: Int = getColumnIndexOrThrow(_stmt, "downloadId")
                val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
                val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _result: Download?
                if (_stmt.step()) {
                    val _tmpId: Long?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmpId = null
                    } else {
                        _tmpId = _stmt.getLong(_columnIndexOfId)
                    }
                    val _tmpDownloadId: Long
                    _tmpDownloadId = _stmt.getLong(_columnIndexOfDownloadId)
                    val _tmpCode: String
                    _tmpCode = _stmt.getText(_columnIndexOfCode)
                    val _tmpProgress: Byte
                    _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toByte()
                    val _tmpType: String
                    _tmpType = _stmt.getText(_columnIndexOfType)
                    _result =
                        Download(
                            id = _tmpId,
                            downloadId = _tmpDownloadId,
                            code = _tmpCode,
                            progress = _tmpProgress,
                            type = _tmpType,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override fun deleteAll() {
        val _sql: String = "DELETE FROM download"
        // Removes every row with one statement in a writable transaction; step runs the DELETE,
        // and its boolean result is ignored because a DELETE yields no rows.
        performBlocking(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Empty because every column binds directly as a Long or text, so no type converter is
         * needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
