package com.pelbevel.retailedge.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _downloadDao: Lazy<DownloadDao> = lazy {
    DownloadDao_Impl(this)
  }

  private val _rEMNativePublicInfoDao: Lazy<REMNativePublicInfoDao> = lazy {
    REMNativePublicInfoDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "b4f28361f71714268799b1e0f2d80066", "c7683f8c2fe184860d7d7e7e90a6b1e6") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `download` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `downloadId` INTEGER NOT NULL, `code` TEXT NOT NULL, `progress` INTEGER NOT NULL, `type` TEXT NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_download_downloadId` ON `download` (`downloadId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_download_code` ON `download` (`code`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rem_npi` (`userId` TEXT NOT NULL, `lastPushDateUtc` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_rem_npi_userId` ON `rem_npi` (`userId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b4f28361f71714268799b1e0f2d80066')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `download`")
        connection.execSQL("DROP TABLE IF EXISTS `rem_npi`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDownload: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDownload.put("id", TableInfo.Column("id", "INTEGER", false, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownload.put("downloadId", TableInfo.Column("downloadId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownload.put("code", TableInfo.Column("code", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownload.put("progress", TableInfo.Column("progress", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownload.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownload: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownload: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDownload.add(TableInfo.Index("index_download_downloadId", true,
            listOf("downloadId"), listOf("ASC")))
        _indicesDownload.add(TableInfo.Index("index_download_code", true, listOf("code"),
            listOf("ASC")))
        val _infoDownload: TableInfo = TableInfo("download", _columnsDownload, _foreignKeysDownload,
            _indicesDownload)
        val _existingDownload: TableInfo = read(connection, "download")
        if (!_infoDownload.equals(_existingDownload)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |download(com.pelbevel.retailedge.data.Download).
              | Expected:
              |""".trimMargin() + _infoDownload + """
              |
              | Found:
              |""".trimMargin() + _existingDownload)
        }
        val _columnsRemNpi: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemNpi.put("userId", TableInfo.Column("userId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRemNpi.put("lastPushDateUtc", TableInfo.Column("lastPushDateUtc", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemNpi: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemNpi: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRemNpi.add(TableInfo.Index("index_rem_npi_userId", true, listOf("userId"),
            listOf("ASC")))
        val _infoRemNpi: TableInfo = TableInfo("rem_npi", _columnsRemNpi, _foreignKeysRemNpi,
            _indicesRemNpi)
        val _existingRemNpi: TableInfo = read(connection, "rem_npi")
        if (!_infoRemNpi.equals(_existingRemNpi)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |rem_npi(com.pelbevel.retailedge.data.REMNativePublicInfo).
              | Expected:
              |""".trimMargin() + _infoRemNpi + """
              |
              | Found:
              |""".trimMargin() + _existingRemNpi)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "download", "rem_npi")
  }

  public override fun clearAllTables() {
    super.performClear(false, "download", "rem_npi")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>,
      List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(DownloadDao::class, DownloadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(REMNativePublicInfoDao::class,
        REMNativePublicInfoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun downloadDao(): DownloadDao = _downloadDao.value

  public override fun remNativePublicInfoDao(): REMNativePublicInfoDao = _rEMNativePublicInfoDao.value
}
