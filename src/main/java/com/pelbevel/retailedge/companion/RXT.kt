/*
 * Tracks the RXT offline module's update state and decides whether a fresh download is needed, in
 * the same way as REM but with a 180-day window. The timestamp and a Float version are stored in
 * the retailedge shared-preferences file, not the public one REM uses. expirationDaysLeft reads
 * rxtLastUpdate, expirationStatus classifies the result, and isOfflineDownloadRequired either
 * calls the update callback at once or asks the server with only the stored version. Outside the
 * warning range, the status is None rather than Available.
 */
package com.pelbevel.retailedge.companion

import android.content.Context
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.api.RetailEdgeApi
import com.pelbevel.retailedge.enums.OfflineModuleUpdateStatus
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RXT {
    companion object {
        const val ACTIVITY_CODE = "201903html-RXTappTool"
        const val MLModel = "rxt_trained_model"
        /**
         * A stored timestamp 175 days old leaves 180 - 175 = 5 days, which falls in the Warning
         * range.
         */
        private const val updateExpiration = 180


        fun expirationDaysLeft(context: Context) : Long{
            val last = rxtLastUpdate(context)
            // Never updated: treat as expired instead of overflowing the difference
            if (last == Long.MIN_VALUE) return 0
            // Subtracting a future timestamp gives a negative diff, which produces more than 180
            // days left and so the status None.
            val diff = System.currentTimeMillis() - last
            val daysSince = TimeUnit.MILLISECONDS.toDays(diff)
            val daysLeft = updateExpiration - daysSince
            return if (daysLeft < 0) 0 else daysLeft
        }

        fun expirationStatus(context: Context): OfflineModuleUpdateStatus {
            val expirationDaysLeft = expirationDaysLeft(context)
            return when {
                // Negative values were already clamped to 0, so 0 is the only expired case.
                expirationDaysLeft == 0L -> OfflineModuleUpdateStatus.Required
                expirationDaysLeft in 1..10 -> OfflineModuleUpdateStatus.Warning
                else -> OfflineModuleUpdateStatus.None
            }
        }

        /**
         * Because expirationDaysLeft subtracts this value from currentTimeMillis, it must be epoch
         * milliseconds.
         */
        fun rxtLastUpdate(context: Context, timestamp: Long)  {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            with (pref.edit()) {
                putLong(context.getString(R.string.preference_key_rxt_last_update), timestamp)
                apply()
            }
        }

        fun rxtLastUpdate(context: Context): Long {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            // Long.MIN_VALUE is the never-updated sentinel that expirationDaysLeft checks before
            // subtracting.
            return pref.getLong(context.getString(R.string.preference_key_rxt_last_update), Long.MIN_VALUE)
        }

        fun rxtCurrentOfflineVersion(context: Context, version: Float)  {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            with (pref.edit()) {
                putFloat(context.getString(R.string.preference_key_rxt_current_version), version)
                apply()
            }
        }

        /**
         * Defaults to 0f, so an install without a stored version reports 0 to the server.
         */
        fun rxtCurrentOfflineVersion(context: Context): Float {
            val pref = context.getSharedPreferences(context.getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            return pref.getFloat(context.getString(R.string.preference_key_rxt_current_version), 0f)
        }

        // Expired modules always update; otherwise the server decides, and failures continue offline
        fun isOfflineDownloadRequired(context: Context, continueCallback: () -> Unit, updateCallback: () -> Unit) {
            when (expirationStatus(context)) {
                // updateCallback runs synchronously here, with no network call.
                OfflineModuleUpdateStatus.Required -> updateCallback()
                else -> {
                    RetailEdgeApi.create()
                            .rxtUpdateRequired(rxtCurrentOfflineVersion(context))
                            .enqueue(object : Callback<Boolean> {
                                override fun onFailure(call: Call<Boolean>, t: Throwable) {
                                    continueCallback()
                                }

                                override fun onResponse(call: Call<Boolean>, response: Response<Boolean>) {
                                    // The server's answer is used only on a 2xx response with a
                                    // body of true; any other outcome, including a network
                                    // failure, calls continueCallback.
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
    }
}
