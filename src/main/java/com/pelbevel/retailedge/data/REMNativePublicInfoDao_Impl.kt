/*
 * Room DAO for the rem_npi table, which holds one user's last push time per userId. Each write
 * goes through performBlocking with read-only false and a transaction, and binds the entity
 * through a reusable adapter built from a fixed SQL statement. get runs read-only without a
 * transaction and maps at most one row back into REMNativePublicInfo. Every call blocks the
 * calling thread until the database work finishes.
 */
package com.pelbevel.retailedge.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site")
class REMNativePublicInfoDao_Impl(
    private val __db: RoomDatabase,
) : REMNativePublicInfoDao {
    /**
     * The adapters are created once and reused for every call; each holds only its SQL and binding
     * logic.
     */
    private val __insertAdapterOfREMNativePublicInfo: EntityInsertAdapter<REMNativePublicInfo> =
        object : EntityInsertAdapter<REMNativePublicInfo>() {
            // OR REPLACE, as the DAO's insert asks: a row with the same userId is replaced.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `rem_npi` (`userId`,`lastPushDateUtc`) VALUES (?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: REMNativePublicInfo,
            ) {
                // Bind indexes are 1-based and follow the column order in the INSERT text.
                statement.bindText(1, entity.userId)
                statement.bindLong(2, entity.lastPushDateUtc)
            }
        }

    /**
     * Deleting an entity whose userId matches no row changes nothing and does not throw.
     */
    private val __deleteAdapterOfREMNativePublicInfo: EntityDeleteOrUpdateAdapter<REMNativePublicInfo> =
        object : EntityDeleteOrUpdateAdapter<REMNativePublicInfo>() {
            protected override fun createQuery(): String = "DELETE FROM `rem_npi` WHERE `userId` = ?"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: REMNativePublicInfo,
            ) {
                statement.bindText(1, entity.userId)
            }
        }

    private val __updateAdapterOfREMNativePublicInfo: EntityDeleteOrUpdateAdapter<REMNativePublicInfo> =
        object : EntityDeleteOrUpdateAdapter<REMNativePublicInfo>() {
            // OR ABORT makes a constraint violation abort this statement and throw. A userId with
            // no row updates nothing.
            protected override fun createQuery(): String = "UPDATE OR ABORT `rem_npi` SET `userId` = ?,`lastPushDateUtc` = ? WHERE `userId` = ?"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: REMNativePublicInfo,
            ) {
                statement.bindText(1, entity.userId)
                statement.bindLong(2, entity.lastPushDateUtc)
                // userId is bound to both the SET and the WHERE placeholders, so an update can
                // never move a row to a new userId.
                statement.bindText(3, entity.userId)
            }
        }

    override fun insert(remNativePublicInfo: REMNativePublicInfo) {
        // The arguments are the database, isReadOnly = false and inTransaction = true, so a failed
        // write is rolled back.
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfREMNativePublicInfo.insert(_connection, remNativePublicInfo)
        }
    }

    override fun delete(remNativePublicInfo: REMNativePublicInfo) {
        performBlocking(__db, false, true) { _connection ->
            __deleteAdapterOfREMNativePublicInfo.handle(_connection, remNativePublicInfo)
        }
    }

    override fun update(remNativePublicInfo: REMNativePublicInfo) {
        performBlocking(__db, false, true) { _connection ->
            __updateAdapterOfREMNativePublicInfo.handle(_connection, remNativePublicInfo)
        }
    }

    override fun get(userId: String): REMNativePublicInfo? {
        val _sql: String = "SELECT * FROM rem_npi WHERE userId == ?"
        // Read-only, with no transaction, since this is a single SELECT.
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, userId)
                // Indexes are looked up by name, and a missing column throws instead of reading
                // the wrong one.
                val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
                val _columnIndexOfLastPushDateUtc: Int = getColumnIndexOrThrow(_stmt, "lastPushDateUtc")
                val _result: REMNativePublicInfo?
                if (_stmt.step()) {
                    val _tmpUserId: String
                    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
                    val _tmpLastPushDateUtc: Long
                    _tmpLastPushDateUtc = _stmt.getLong(_columnIndexOfLastPushDateUtc)
                    _result =
                        REMNativePublicInfo(
                            userId = _tmpUserId,
                            lastPushDateUtc = _tmpLastPushDateUtc,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                // Runs even when binding or reading throws, so the prepared statement is never
                // left open.
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * No type converters are needed: every column maps to a String or Long.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
