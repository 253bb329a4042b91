/*
 * Resolves on-disk paths for modules, sync files and stored data, and reads and writes user
 * settings held in one private SharedPreferences file. Most paths are rooted at the app's internal
 * files directory, and the REM paths also depend on the token stored by userToken. The site, geo,
 * country code, culture code and tags setters copy their value into a Crashlytics custom key
 * before committing synchronously. The offline-module readers parse JSON with the shared Moshi
 * instance from RetailEdge, report failures to Crashlytics and return null instead of throwing.
 */
package com.pelbevel.retailedge.extension

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources

import androidx.core.content.edit
import androidx.core.os.ConfigurationCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.RetailEdge
import com.pelbevel.retailedge.companion.REM
import com.pelbevel.retailedge.companion.RXT
import com.pelbevel.retailedge.enums.OfflineModuleUpdateStatus
import com.pelbevel.retailedge.model.OfflineModule
import com.pelbevel.retailedge.model.OfflineModuleDetail
import com.pelbevel.retailedge.model.OfflineModuleInfo

import java.io.File
import java.io.FileNotFoundException
import java.util.HashSet
import java.util.Locale

/**
 * Root for every path below except the offline assets and the WebView cache.
 */
fun Context.getDataDirectory(): String = filesDir.path

fun Context.getModulesDirectory(): String = getDataDirectory() + "/modules"
/**
 * For activityCode "ABC" this gives <files>/modules/ABC, and getModuleImage gives
 * <files>/modules/ABC/offline/ABC_Thumb.jpg.
 */
fun Context.getModuleDirectory(activityCode: String): String = getModulesDirectory() + "/" + activityCode
fun Context.getModuleImage(activityCode: String): String = getModuleDirectory(activityCode) + "/offline/" + activityCode + "_Thumb.jpg"

fun Context.getSyncDirectory(): String {
    return getDataDirectory() + "/sync"
}

/**
 * For syncUid "x1" this gives <files>/sync/x1.json.
 */
fun Context.getSyncFile(syncUid: String): String = getSyncDirectory() + "/$syncUid.json"

fun Context.getRXTSyncDirectory(): String {
    return getDataDirectory() + "/rxt/sync"
}

fun Context.getRXTSyncFile(syncUid: String): String = getRXTSyncDirectory() + "/$syncUid.json"

/**
 * The file is named after the current user token, and the encrypted copy takes the same name with
 * a trailing "e" (.jsone). The encrypted path is returned whether or not that file exists yet.
 */
fun Context.getREMSyncFile(): File {
    val legacyFile = File(getDataDirectory() + "/remremrem/sync/" + userToken() + ".json")
    val file = File(legacyFile.parentFile, legacyFile.name + "e")

    // Move a plain legacy file into its encrypted counterpart
    if (legacyFile.exists()) {
        // The plain file is deleted only after the write block finishes, so if the encrypted write
        // throws, the exception propagates and the legacy file is kept for a later attempt.
        REM.encryptedFile(this, file).openFileOutput().use { it.write(legacyFile.readBytes()) }
        legacyFile.delete()
    }

    return file
}

/**
 * A non-null userToken argument overrides the stored token. This lets callers address another
 * user's directory.
 */
fun Context.getREMDataDirectory(userToken: String? = null): String {
    return getDataDirectory() + "/remremrem/data/" + (userToken ?: this.userToken())
}

/**
 * Returns the plain .json path with no encrypted migration, unlike getREMDataFile.
 */
fun Context.getREMImageFile(key: String): String = getREMDataDirectory() + "/$key.json"

/**
 * Same legacy-to-encrypted migration as getREMSyncFile, applied per key inside the current user's
 * REM data directory.
 */
fun Context.getREMDataFile(key: String): File {
    val legacyFile = File(getREMDataDirectory() + "/$key.json")
    val file = File(legacyFile.parentFile, legacyFile.name + "e")

    // Move a plain legacy file into its encrypted counterpart
    if (legacyFile.exists()) {
        REM.encryptedFile(this, file).openFileOutput().use { it.write(legacyFile.readBytes()) }
        legacyFile.delete()
    }

    return file
}

/**
 * Lives under noBackupFilesDir, which Android excludes from automatic backup.
 */
fun Context.getOfflineAssetsDirectory(): String {
    return this.noBackupFilesDir.toString() + "/assets"
}

fun Context.getOfflineAsset(key: String): String {
    // Leading slashes are stripped so a key like "/img/a.png" resolves to assets/img/a.png without
    // a double slash.
    return getOfflineAssetsDirectory() + "/" + key.trimStart('/')
}

/**
 * Lives under cacheDir, so the system may clear it when storage runs low.
 */
val Context.webViewCache: File
    get() = File(cacheDir.path + "/retailedge/content")

val Context.retailEdgeSharedPrefs: SharedPreferences
    get() = getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)

fun Context.firebaseToken(): String? =
        this.getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
                .getString(SharedPrefs.FIREBASE_TOKEN, null)

/**
 * Uses apply, which writes asynchronously, whereas the other setters here use commit = true and
 * block until the value is on disk.
 */
fun Context.firebaseToken(token: String) =
        this.getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
                .edit().putString(SharedPrefs.FIREBASE_TOKEN, token).apply()

/**
 * A missing key yields an empty string, never null.
 */
fun Context.userToken(): String =
        getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
                .getString(getString(R.string.preference_key_token), "") ?: ""

/**
 * The commit is synchronous, so functions that build paths from userToken() see the new token as
 * soon as this returns.
 */
fun Context.userToken(token: String) {
    getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            .edit(commit = true) {
                putString(getString(R.string.preference_key_token), token)
            }
}

fun Context.siteCollection(): String =
        getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
                .getString(getString(R.string.preference_key_site), "") ?: ""

fun Context.siteCollection(site: String) {
    // The Crashlytics key is set before the preference is written, so it is recorded even if the
    // commit fails.
    FirebaseCrashlytics.getInstance().setCustomKey("site_collection", site)

    getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            .edit(commit = true) {
                putString(getString(R.string.preference_key_site), site)
            }
}

fun Context.geo(): String =
        getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
                .getString(getString(R.string.preference_key_geo), "") ?: ""

fun Context.geo(geoCode: String) {
    FirebaseCrashlytics.getInstance().setCustomKey("geo", geoCode)

    getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            .edit(commit = true) {
                putString(getString(R.string.preference_key_geo), geoCode)
            }
}

fun Context.countryCode(): String =
        getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
                .getString(getString(R.string.preference_key_country_code), "") ?: ""

fun Context.countryCode(countryCode: String) {
    FirebaseCrashlytics.getInstance().setCustomKey("country_code", countryCode)

    getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            .edit(commit = true) {
                putString(getString(R.string.preference_key_country_code), countryCode)
            }
}

fun Context.cultureCode(): String {
    val value = getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            .getString(getString(R.string.preference_key_culture_code), "") ?: ""

    // A stored value that is missing, empty or only whitespace falls back to a code derived from
    // the device locale.
    return if (value.isBlank()) getFallbackCultureCode() else value
}

fun Context.cultureCode(cultureCode: String) {
    FirebaseCrashlytics.getInstance().setCustomKey("culture_code", cultureCode)

    getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            .edit(commit = true) {
                putString(getString(R.string.preference_key_culture_code), cultureCode)
            }
}

@Suppress("DEPRECATION")
private fun getFallbackCultureCode(): String {
    // The locale list's string form, for example "[en_GB,fr_FR]", becomes "en_GB,fr_FR". Because
    // startsWith is tested against the whole string, only the first locale decides the result.
    val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration).toString().replace("[", "").replace("]", "")

    return when {
        locales.startsWith("ar", false) -> "ar-SA"
        locales.startsWith("cs", false) -> "cs-CZ"
        locales.startsWith("de", false) -> "de-DE"
        locales.startsWith("el", false) -> "el-GR"
        // The first matching branch wins, so region-specific prefixes must stay above their bare
        // language prefix. For example, "es_ES" gives "es-ES", "es_AR" falls through to "es-MX",
        // and "de_AT" gives "de-DE".
        locales.startsWith("en_US", false) -> "en-US"
        locales.startsWith("en_GB", false) -> "en-GB"
        locales.startsWith("en_AU", false) -> "en-AU"
        locales.startsWith("en_IN", false) -> "en-AU"
        locales.startsWith("en", false) -> "en-US"
        locales.startsWith("es_ES", false) -> "es-ES"
        locales.startsWith("es", false) -> "es-MX"
        locales.startsWith("fr_CA", false) -> "en-US"
        locales.startsWith("fr", false) -> "fr-FR"
        locales.startsWith("hu", false) -> "hu-HU"
        locales.startsWith("id", false) -> "id-ID"
        locales.startsWith("it", false) -> "it-IT"
        locales.startsWith("ja", false) -> "ja-JP"
        locales.startsWith("ko", false) -> "ko-KR"
        locales.startsWith("nl", false) -> "nl-NL"
        locales.startsWith("pl", false) -> "pl-PL"
        locales.startsWith("pt_PT", false) -> "en-GB"
        locales.startsWith("pt", false) -> "pt-BR"
        locales.startsWith("ro", false) -> "ro-RO"
        locales.startsWith("ru", false) -> "ru-RU"
        locales.startsWith("th", false) -> "th-TH"
        locales.startsWith("tr", false) -> "tr-TR"
        locales.startsWith("vi", false) -> "vi-VN"
        locales.startsWith("zh_TW", false) -> "zh-TW"
        locales.startsWith("zh", false) -> "zh-CHS"
        else -> "en-US"
    }
}

/**
 * Returns an empty set when the key is missing.
 */
fun Context.tags(): Set<String> =
        getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
                .getStringSet(getString(R.string.preference_key_tags), HashSet()) ?: HashSet()

fun Context.tags(tags: Set<String>) {
    // joinToString separates the tags with ", ", so the Crashlytics key holds one readable string.
    FirebaseCrashlytics.getInstance().setCustomKey("tags", tags.joinToString())

    getSharedPreferences(getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            .edit(commit = true) {
                putStringSet(getString(R.string.preference_key_tags), tags)
            }
}

/**
 * The configuration is copied so the app's own resources keep their locale. A throwaway context
 * built for the requested locale resolves the text using the usual resource fallback for that
 * locale.
 */
fun Context.getLocaleStringResource(requestedLocale: Locale, resourceId: Int): String {
    val config = Configuration(resources.configuration)
    config.setLocale(requestedLocale)

    return createConfigurationContext(config).getText(resourceId).toString()
}

/**
 * Looks for js/info.js first and then info.json. If neither exists, the thrown exception is caught
 * and recorded, and null is returned.
 */
fun Context.getOfflineModuleInfo(code: String): OfflineModuleInfo? {
    return try {
        val moshi = RetailEdge.moshi

        val file = when {
            File(getModuleDirectory(code) + "/js/info.js").exists() -> File(getModuleDirectory(code) + "/js/info.js")
            File(getModuleDirectory(code) + "/info.json").exists() -> File(getModuleDirectory(code) + "/info.json")
            else -> throw Exception("No info file found")
        }

        val adapter = moshi.adapter(OfflineModuleInfo::class.java)
        // Skip any prefix before the JSON object
        val jsonData = file.readText().dropWhile { it != '{' }

        // This may be null when the adapter yields no object.
        return adapter.fromJson(jsonData)
    } catch(exception: Exception) {
        FirebaseCrashlytics.getInstance().recordException(exception)

        null
    }
}

fun Context.getOfflineModule(code: String, cultureCode: String): OfflineModule? {
    return try {
        val moshi = RetailEdge.moshi
        // The culture-specific details file is read without prefix stripping, so its whole text
        // must parse as JSON.
        val file = File(getModuleDirectory(code) + "/offline/details/" + cultureCode + ".js")

        file.bufferedReader().use {
            val adapter = moshi.adapter(OfflineModuleDetail::class.java)

            // Returning from inside the inline use block still closes the reader.
            val moduleDetail = adapter.fromJson(it.readText()) ?: return null

            var description = moduleDetail.description

            // An empty description is replaced with status text for the REM and RXT codes only.
            // Every other code gets an empty string.
            description = if (description.isNullOrEmpty()) {
                when (moduleDetail.activityCode) {
                    REM.CODE -> {
                        // Required shows the outdated message, and Warning puts the days left in
                        // place of "@@num@@" (5 days gives "...5..."). Available and None show the
                        // version for REM but nothing for RXT.
                        when (REM.expirationStatus(this)) {
                            OfflineModuleUpdateStatus.Required ->
                                this.resources.getString(R.string.rxt_version_outdated)

                            OfflineModuleUpdateStatus.Warning ->
                                this.resources.getString(R.string.rxt_expiration_warning)
                                        .replace("@@num@@", REM.expirationDaysLeft(this).toString())

                            OfflineModuleUpdateStatus.Available,
                            OfflineModuleUpdateStatus.None ->
                                this.resources.getString(R.string.version).replace("@@num@@", REM.userFacingVersion(this))
                        }
                    }

                    RXT.ACTIVITY_CODE -> {
                        when (RXT.expirationStatus(this)) {
                            OfflineModuleUpdateStatus.Required ->
                                this.resources.getString(R.string.rxt_version_outdated)

                            OfflineModuleUpdateStatus.Warning ->
                                this.resources.getString(R.string.rxt_expiration_warning)
                                        .replace("@@num@@", RXT.expirationDaysLeft(this).toString())

                            OfflineModuleUpdateStatus.None,
                            OfflineModuleUpdateStatus.Available -> ""
                        }
                    }

                    else -> ""
                }
            } else description

            OfflineModule(moduleDetail.activityCode, 0, "file://" + this.getModuleImage(moduleDetail.activityCode), moduleDetail.name, description)
        }
    } catch (exception: FileNotFoundException) {
        // Logs whether the module directory exists and what it contains before deleting it, so the
        // crash report keeps a record of the incomplete files.
        val exists = File(getModuleDirectory(code)).exists()
        val files = File(getModuleDirectory(code)).listFiles()
        FirebaseCrashlytics.getInstance().log("E/ContextExtension: { exists: $exists, files: ${files?.joinToString()} }")
        FirebaseCrashlytics.getInstance().recordException(exception)

        // The module files are incomplete, drop the directory
        File(getModuleDirectory(code)).deleteRecursively()

        null
    } catch (exception: Exception) {
        // Other failures, such as parse errors, are only logged and leave the module directory in
        // place. Only FileNotFoundException causes the directory to be deleted.
        FirebaseCrashlytics.getInstance().log("E/ContextExtension: { exists: ${File(getModuleDirectory(code)).exists()} }")
        FirebaseCrashlytics.getInstance().recordException(exception)

        null
    }
}
