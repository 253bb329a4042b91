/*
 * Tracks the REM offline module's state and decides whether a fresh download is needed. The last
 * update time and version numbers live in the public shared-preferences file, and native info is
 * stored per user through the database DAO. expirationDaysLeft turns the stored timestamp into
 * days left out of 30, and expirationStatus maps that count to a status. isOfflineDownloadRequired
 * then calls the update callback at once or asks the server. Until lastUpdate(context, timestamp)
 * is first written, the status stays Required.
 */
package com.pelbevel.retailedge.companion

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.api.RetailEdgeApi
import com.pelbevel.retailedge.data.AppDatabase
import com.pelbevel.retailedge.data.REMNativePublicInfo
import com.pelbevel.retailedge.enums.OfflineModuleUpdateStatus
import com.pelbevel.retailedge.extension.userToken
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class REM {
    companion object {
        const val CODE = "remremrem"
        const val SYNC_INTERVAL = 5L
        /**
         * The same Mutex instance is shared by every caller through the companion object; a
         * coroutine Mutex is not reentrant, so a coroutine that holds it must not lock it again.
         */
        val syncMutex = Mutex()
        val fileMutex = Mutex()
        /**
         * Counted in whole days and compared against the days elapsed since the stored lastUpdate
         * timestamp.
         */
        private const val updateExpiration = 30


        /**
         * The timestamp is compared against System.currentTimeMillis, so it must be epoch
         * milliseconds; apply() writes to disk asynchronously.
         */
        fun lastUpdate(context: Context, timestamp: Long)  {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_file_retailedge_public), Context.MODE_PRIVATE)
            with (pref.edit()) {
                putLong(context.getString(R.string.preference_key_rem_last_update), timestamp)
                apply()
            }
        }

        private fun lastUpdate(context: Context): Long {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_file_retailedge_public), Context.MODE_PRIVATE)
            // Long.MIN_VALUE is the sentinel for never updated, which expirationDaysLeft checks
            // for.
            return pref.getLong(context.getString(R.string.preference_key_rem_last_update), Long.MIN_VALUE)
        }

        fun expirationDaysLeft(context: Context) : Long{
            val last = lastUpdate(context)
            // Never updated: treat as expired instead of overflowing the difference
            if (last == Long.MIN_VALUE) return 0
            val diff = System.currentTimeMillis() - last
            // toDays truncates, so 29.9 days elapsed counts as 29 and leaves 1 day.
            val daysSince = TimeUnit.MILLISECONDS.toDays(diff)
            // For example, an update 25 days ago gives 30 - 25 = 5, and one 31 days ago gives -1,
            // which is clamped to 0. A timestamp in the future makes diff negative, which yields
            // more than 30 days left.
            val daysLeft = updateExpiration - daysSince
            return if (daysLeft < 0) 0 else daysLeft
        }

        fun expirationStatus(context: Context): OfflineModuleUpdateStatus {
            val expirationDaysLeft = expirationDaysLeft(context)
            return when {
                // Only 0 maps to Required, because expirationDaysLeft clamps negative values to 0.
                expirationDaysLeft == 0L -> OfflineModuleUpdateStatus.Required
                // With the 30-day window, this covers updates made 20 to 29 days ago; anything
                // newer is Available.
                expirationDaysLeft in 1..10 -> OfflineModuleUpdateStatus.Warning
                else -> OfflineModuleUpdateStatus.Available
            }
        }

        fun currentOfflineVersion(context: Context): Int {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_file_retailedge_public), Context.MODE_PRIVATE)
            // Defaults to 0 when no version has been stored, and this value is sent to the server
            // as the installed version.
            return pref.getInt(context.getString(R.string.preference_key_rem_current_version), 0)
        }

        fun currentOfflineVersion(context: Context, version: Int)  {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_file_retailedge_public), Context.MODE_PRIVATE)
            with (pref.edit()) {
                putInt(context.getString(R.string.preference_key_rem_current_version), version)
                apply()
            }
        }

        fun getNativePublicInfo(context: Context, userId: String) : REMNativePublicInfo? {
            // The DAO is always built from the application context, so any Context passed in
            // works; the result is null-typed for users without a stored row.
            return AppDatabase.getDatabase(context.applicationContext).remNativePublicInfoDao().get(userId)
        }

        fun setNativePublicInfo(context: Context, value: REMNativePublicInfo) {
            AppDatabase.getDatabase(context.applicationContext).remNativePublicInfoDao().insert(value)
        }

        // Expired modules always update; otherwise the server decides, and failures continue offline
        fun isOfflineDownloadRequired(context: Context, continueCallback: () -> Unit, updateCallback: () -> Unit) {
            // For Required, updateCallback runs synchronously before this method returns;
            // otherwise exactly one callback runs later, when the enqueued call completes.
            when (expirationStatus(context)) {
                OfflineModuleUpdateStatus.Required -> updateCallback()
                else -> {
                    RetailEdgeApi.create()
                            .remUpdateRequired(context.userToken(), currentOfflineVersion(context))
                            .enqueue(object : Callback<Boolean> {
                                override fun onFailure(call: Call<Boolean>, t: Throwable) {
                                    continueCallback()
                                }

                                override fun onResponse(call: Call<Boolean>, response: Response<Boolean>) {
                                    // A non-2xx status, a null body or false all fall through to
                                    // continueCallback.
                                    if (response.isSuccessful && response.body() == true) {
                                        updateCallback()
                                    } else {
                                        continueCallback()
                                    }
                                }
                            })
                }
            }
        }

        fun userFacingVersion(context: Context): String {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_file_retailedge_public), Context.MODE_PRIVATE)
            // The elvis operator covers the case where getString returns null, so callers always
            // get a string, "0" by default.
            return pref.getString(context.getString(R.string.preference_key_rem_user_facing_version), "0")
                    ?: "0"
        }

        fun userFacingVersion(context: Context, version: String) {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_file_retailedge_public), Context.MODE_PRIVATE)
            with (pref.edit()) {
                putString(context.getString(R.string.preference_key_rem_user_facing_version), version)
                apply()
            }
        }

        @Throws(IOException::class, GeneralSecurityException::class)
        fun encryptedFile(context: Context, unencryptedFile: File): EncryptedFile{
            // A MasterKey is built on every call rather than cached; building it can throw
            // GeneralSecurityException or IOException, as the @Throws annotation declares.
            val mainKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
            // AES256_GCM_HKDF_4KB encrypts the file as a stream in 4 KB segments; when writing
            // through EncryptedFile, the target file must not already exist.
            return EncryptedFile.Builder(context.applicationContext, unencryptedFile,
                    mainKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()
        }
    }
}
