/*
 * Exposes native operations to JavaScript running in a WebView through @JavascriptInterface
 * methods: navigation, child fragments, fullscreen, downloads, result uploads, sharing,
 * biometrics, location, cache clearing and encrypted state storage. Every exposed method runs
 * inside runBlocking and first calls assertCallerIsTrusted, which reads the WebView's current URL
 * on the main thread and throws SecurityException unless it starts with one of the trustedDomains
 * prefixes. Methods that return data to the page take a JavaScript snippet and a placeholder
 * string, replace the placeholder with the value, and evaluate the snippet on the UI thread. Saved
 * results are uploaded when connected and otherwise written to sync files for
 * ActivitySyncJobService, while REM state writes run on IO coroutines serialized by REM.fileMutex
 * and REM.syncMutex.
 */
package com.pelbevel.retailedge.web

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.pelbevel.retailedge.BuildConfig
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.RetailEdge
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.api.RetailEdgeApi
import com.pelbevel.retailedge.common.getCanAccessBiometric
import com.pelbevel.retailedge.common.getLocationPermission
import com.pelbevel.retailedge.common.isConnected
import com.pelbevel.retailedge.common.networkConnectivity
import com.pelbevel.retailedge.common.requestLocationUpdates
import com.pelbevel.retailedge.companion.REM
import com.pelbevel.retailedge.companion.RXT
import com.pelbevel.retailedge.enums.DownloadType
import com.pelbevel.retailedge.enums.ScreenOrientation
import com.pelbevel.retailedge.extension.cultureCode
import com.pelbevel.retailedge.extension.countryCode
import com.pelbevel.retailedge.extension.geo
import com.pelbevel.retailedge.extension.getModulesDirectory
import com.pelbevel.retailedge.extension.getOfflineAsset
import com.pelbevel.retailedge.extension.getOfflineAssetsDirectory
import com.pelbevel.retailedge.extension.getREMDataDirectory
import com.pelbevel.retailedge.extension.getREMDataFile
import com.pelbevel.retailedge.extension.getREMImageFile
import com.pelbevel.retailedge.extension.getREMSyncFile
import com.pelbevel.retailedge.extension.getRXTSyncDirectory
import com.pelbevel.retailedge.extension.getRXTSyncFile
import com.pelbevel.retailedge.extension.getSyncDirectory
import com.pelbevel.retailedge.extension.getSyncFile
import com.pelbevel.retailedge.extension.isValidJson
import com.pelbevel.retailedge.extension.log
import com.pelbevel.retailedge.extension.userToken
import com.pelbevel.retailedge.fragement.WebFragment
import com.pelbevel.retailedge.model.LocationLatLong
import com.pelbevel.retailedge.service.ActivitySyncJobService
import com.pelbevel.retailedge.service.REMSyncer
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import okio.buffer
import okio.sink
import okio.source
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the hosting WebActivity, which does most of the real work, and the WebView whose current
 * URL gates every call; page callbacks arrive as plain strings, so each call carries its own
 * callback.
 */
class AndroidWebInterface(private val activity: WebActivity, private val webView: WebView) {
    companion object {
        const val MENU_MORE_POSITION = 4
        const val TAG = "AndroidWebInterface"
        const val USE_DIRECT_DOWNLOAD = false
    }

    /**
     * Receives the logout, share, sync_upload and sync_queue events logged below, each with an
     * empty bundle.
     */
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    /**
     * Prefixes compared against the page URL by matchesPrefix. They are computed once, when this
     * object is constructed, so later changes to RetailEdge.config() or the modules directory are
     * not picked up.
     */
    private val trustedDomains: Set<String> = setOf(
        RetailEdge.config().host,
        RetailEdge.config().wwwRoot,
        "file://" + activity.getModulesDirectory()
    )

    /**
     * Looked up again on every access rather than cached; every use below sets visibility inside
     * runOnUiThread, because view changes must happen on the UI thread and bridge calls arrive on
     * another thread.
     */
    private val bottomNavigation: BottomNavigationView
        get() = activity.findViewById(R.id.bottomNavigation)

    /**
     * WebView.getUrl must be read on the main thread, hence withContext(Main). A WebView with no
     * loaded page has a null url, which counts as not valid.
     */
    private suspend fun isValidHost(): Boolean {
        return withContext(Main) {
            val url = webView.url ?: return@withContext false
            trustedDomains.any { matchesPrefix(url, it) }
        }
    }

    private fun matchesPrefix(url: String, base: String): Boolean {
        if (!url.startsWith(base, true)) return false
        if (url.length == base.length || base.endsWith("/")) return true
        return url[base.length] in "/?#"
    }

    /**
     * The thrown SecurityException leaves runBlocking and ends the bridge call, so nothing after
     * this call runs in the caller.
     */
    private suspend fun assertCallerIsTrusted() {
        if (!isValidHost()) {
            throw SecurityException()
        }
    }

    /**
     * Branch order matters: mailto links go to a mail app, a bare query string replaces the
     * current page's query, anything not starting with h or H is treated as host-relative, and the
     * rest is launched as an absolute URL.
     */
    @JavascriptInterface
    fun pushView(url: String) = runBlocking {
        assertCallerIsTrusted()

        when {
            url.startsWith("mailto:", true) -> {          // open mail app if URL is mailto
                val intent = Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse(url) }
                activity.startActivity(intent)
            }
            url.startsWith("?", true) && webView.url != null -> { // add searchParams to current URL
                activity.runOnUiThread {
                    val baseUrl = webView.url!!.substringBefore('?')
                    activity.launchUrl("$baseUrl$url", allowRotation = true, bottomNavVisible = true)
                }
            }
            // For example, /modules/a/index.html becomes the configured host followed by that
            // path. Both http and https URLs start with h and fall through to the absolute branch.
            !url.startsWith("h", true) ->                 // launch relative url
                activity.launchUrl("${RetailEdge.config().host}$url", allowRotation = true, bottomNavVisible = true)
            else ->                                       // launch absolute URL
                activity.launchUrl(url, allowRotation = true, bottomNavVisible = true)
        }
    }

    /**
     * Hands the credentials straight to the activity without inspecting them.
     */
    @JavascriptInterface
    fun login(username: String, password: String) = runBlocking {
        assertCallerIsTrusted()

        activity.login(username = username, password = password)
    }

    /**
     * Clears stored preferences and all cookies before launching the login page, so that page
     * starts without the previous session's values.
     */
    @JavascriptInterface
    fun logout() = runBlocking {
        assertCallerIsTrusted()

        activity
            .getSharedPreferences(activity.getString(R.string.preference_file_retailedge), Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()

        CookieManager.getInstance().removeAllCookies(null)

        // Set before launchLogin so the flag is already in place when the login page finishes
        // loading.
        activity.currentWebFragment.clearHistoryOnPageFinish = true

        activity.launchLogin()

        firebaseAnalytics.logEvent("logout", Bundle.EMPTY)
    }

    /**
     * Hides the bottom navigation bar; showNav below undoes it.
     */
    @JavascriptInterface
    fun hideNav() = runBlocking {
        assertCallerIsTrusted()

        activity.runOnUiThread { bottomNavigation.visibility = View.GONE }
    }

    @JavascriptInterface
    fun showNav() = runBlocking {
        assertCallerIsTrusted()

        activity.runOnUiThread { bottomNavigation.visibility = View.VISIBLE }
    }

    /**
     * Unlike pushView, the URL gets no mailto, query or relative-path handling and is passed
     * unchanged to launchCustomTab.
     */
    @JavascriptInterface
    fun openExternal(url: String) = runBlocking {
        assertCallerIsTrusted()

        activity.launchCustomTab(url)
    }

    /**
     * Navigates through pushView first, which repeats the host check, then on the UI thread
     * records the lock location, hides navigation and sets the orientation.
     */
    @JavascriptInterface
    fun openFullscreen(
        // url is without host name, for example: /modules/aaaa-bbbb-cccc-dddd/index.html
        // it can be absolute url, for example: https://google.com
        url: String,
        orientation: String
    ) = runBlocking {
        assertCallerIsTrusted()

        pushView(url)

        activity.runOnUiThread {
            // Read when the UI block runs, from the fragment that is current at that moment.
            activity.fullScreenLockingLocation = activity.currentWebFragment.webView.originalUrl
            bottomNavigation.visibility = View.GONE

            // valueOf is case-sensitive, so orientation must be exactly Default, Portrait or
            // Landscape. Default maps to the user's rotation preference and Landscape allows
            // either landscape direction.
            activity.requestedOrientation = when (ScreenOrientation.valueOf(orientation)) {
                ScreenOrientation.Default -> ActivityInfo.SCREEN_ORIENTATION_USER
                ScreenOrientation.Portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ScreenOrientation.Landscape -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
    }

    /**
     * The four handler strings are passed unchanged to the fragment's scanner. Navigation is
     * hidden through a UI-thread post, while the scanner launch is called directly on this thread.
     */
    @JavascriptInterface
    fun codeScanner(resultHandler: String, errorHandler: String, resultReplacement: String, errorReplacement: String) = runBlocking {
        assertCallerIsTrusted()

        activity.runOnUiThread {
            bottomNavigation.visibility = View.GONE
        }
        activity.currentWebFragment.launchCodeScanner(resultHandler, errorHandler, resultReplacement, errorReplacement)
    }

    /**
     * Keeps at most one child fragment tagged m1. If one exists and is not being removed, it is
     * shown again and the url argument is ignored; otherwise a new WebFragment for url is added
     * over R.id.webView.
     */
    @JavascriptInterface
    fun openFragment(
        // url is without host name, for example: /modules/aaaa-bbbb-cccc-dddd/index.html
        // it can be absolute url, for example: https://google.com
        url: String
    ): Unit = runBlocking {
        assertCallerIsTrusted()

        activity.currentWebFragment.childFragmentManager.findFragmentByTag("m1")?.apply {
            if (!isRemoving) {
                this@AndroidWebInterface.activity.currentWebFragment.childFragmentManager
                    .beginTransaction()
                    .show(this)      // use 'show' instead of 'add' because it is containered by addToBackStack
                    .commit()

                return@runBlocking
            }
        }

        val newFragment = WebFragment.create(url)
        val curWebFragment = activity.currentWebFragment

        // addToBackStack("m1") lets a back press pop the overlay without calling closeFragment.
        curWebFragment.childFragmentManager
            .beginTransaction()
            .add(R.id.webView, newFragment, "m1")
            .addToBackStack("m1")
            .commit()
    }

    /**
     * Removes the m1 child from whichever fragment owns it, and does nothing if none is found.
     */
    @JavascriptInterface
    fun closeFragment(): Unit = runBlocking {
        assertCallerIsTrusted()

        val curWebFragment = activity.currentWebFragment
        // When the overlay itself is current, currentWebFragment is first moved to its parent, so
        // the lookup below searches the parent's childFragmentManager, where openFragment added
        // the overlay.
        if (curWebFragment.tag == "m1") {
            activity.currentWebFragment = curWebFragment.parentFragment as WebFragment  // will CRASH here if it is not WebFragment
        }

        activity.currentWebFragment.childFragmentManager
            .findFragmentByTag("m1")?.let { fragment ->
                activity.currentWebFragment.childFragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .commit()
            }
    }

    /**
     * Same as the two-argument form with orientation Default, which maps to
     * SCREEN_ORIENTATION_USER.
     */
    @JavascriptInterface
    fun openFullscreen(
        // url is without host name, for example: /modules/aaaa-bbbb-cccc-dddd/index.html
        // it can be absolute url, for example: https://google.com
        url: String
    ) = runBlocking {
        assertCallerIsTrusted()

        openFullscreen(url, "Default")
    }

    @JavascriptInterface
    fun closeFullscreen() = runBlocking {
        assertCallerIsTrusted()

        // Cleared before leaving fullscreen, so a back handler installed by preventBack no longer
        // applies.
        activity.pageBackPrevention = null
        activity.closeFullscreen()
    }

    @JavascriptInterface
    fun download(code: String): Long = runBlocking {
        assertCallerIsTrusted()

        return@runBlocking download(
            code,
            "${RetailEdge.config().host}${RetailEdge.config().downloadActivity}/${code}"
        )
    }

    @JavascriptInterface
    fun download(code: String, url: String): Long = runBlocking {
        assertCallerIsTrusted()

        // For RXT.MLModel no download starts: -1 is returned and the page's
        // willDownloadRXTModelPromise is rejected. The page must define that global for the script
        // to run.
        if (code == RXT.MLModel) {
            // reject the pending RXT model download promise on the page
            activity.runOnUiThread {
                webView.evaluateJavascript("willDownloadRXTModelPromise.reject();", null)
            }

            return@runBlocking -1
        }

        // Any other code returns whatever Long activity.download produces.
        return@runBlocking activity.download(code, url)
    }

    /**
     * REM.CODE and RXT.ACTIVITY_CODE have dedicated launchers; every other code goes to
     * activity.launchModule.
     */
    @JavascriptInterface
    fun launchModule(code: String) = runBlocking {
        assertCallerIsTrusted()

        if (code == REM.CODE) {
            activity.launchREM()
        } else if (code == RXT.ACTIVITY_CODE) {
            activity.launchRXT()
        } else {
            activity.launchModule(code)
        }
    }

    /**
     * Delegates with an empty module code.
     */
    @JavascriptInterface
    fun save(syncUid: String, results: String) = runBlocking {
        assertCallerIsTrusted()

        save(syncUid, results, "")
    }

    @JavascriptInterface
    fun save(syncUid: String, results: String, code: String) = runBlocking {
        assertCallerIsTrusted()

        //check to see if there is a connection established and go straight to upload do sync if that is the case
        val isConnected = activity.isConnected()
        // Connectivity is checked once. When the upload is refused or fails, uploadSync falls back
        // to queueSync, so an offline save and a failed upload end up in the same queue.
        if (isConnected) uploadSync(syncUid, results, code) else queueSync(syncUid, results, code)
    }

    @JavascriptInterface
    fun goOffline() = runBlocking {
        assertCallerIsTrusted()

        // Sends a back press on the UI thread, so any back handling in the activity, including
        // pageBackPrevention, applies.
        activity.runOnUiThread {
            activity.onBackPressed()
        }
    }

    /**
     * Delegates with no subject.
     */
    @JavascriptInterface
    fun share(title: String, text: String) = runBlocking {
        assertCallerIsTrusted()

        share(title, text, null)
    }

    @JavascriptInterface
    fun share(title: String, text: String, subject: String?) = runBlocking {
        assertCallerIsTrusted()

        // A plain-text ACTION_SEND shown in a chooser titled with title. The subject extra is
        // added only when subject is neither null nor blank.
        Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)

            //if subject is provided, add it
            if (!(subject.isNullOrBlank())) putExtra(Intent.EXTRA_SUBJECT, subject)
        }.let { activity.startActivity(Intent.createChooser(it, title)) }

        //post a firebase analytics event for this share
        firebaseAnalytics.logEvent("share", Bundle.EMPTY)
    }

    /**
     * Hands the code to displayPanelInfo on the UI thread.
     */
    @JavascriptInterface
    fun promptInfo(code: String) = runBlocking {
        assertCallerIsTrusted()

        activity.runOnUiThread {
            activity.displayPanelInfo(code)
        }
    }

    @JavascriptInterface
    fun loginFbSso() = runBlocking {
        assertCallerIsTrusted()
    }

    @JavascriptInterface
    fun loginGoogleSso() = runBlocking {
        assertCallerIsTrusted()

        activity.launchGoogleSso()
    }

    @JavascriptInterface
    fun loginAppleSso() = runBlocking {
        assertCallerIsTrusted()

        activity.launchAppleSso()
    }

    /**
     * Returns the build's version code synchronously to the page as a number.
     */
    @JavascriptInterface
    fun appVersionCode(): Int = runBlocking {
        assertCallerIsTrusted()

        BuildConfig.VERSION_CODE
    }

    /**
     * Sends results unchanged to rxtResultsSync for RXT.ACTIVITY_CODE and to quizResultsSync for
     * anything else. The call is enqueued asynchronously, so this returns before the outcome is
     * known, and syncUid is used only to name the fallback queue file.
     */
    private fun uploadSync(syncUid: String, results: String, moduleCode: String) {
        firebaseAnalytics.logEvent("sync_upload", Bundle.EMPTY)

        RetailEdgeApi.create().run {
            if (moduleCode == RXT.ACTIVITY_CODE) rxtResultsSync(results) else quizResultsSync(results)
        }.enqueue(object : Callback<ResponseBody> {
            // A refused or failed upload is queued like an offline save.
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (!response.isSuccessful) queueSync(syncUid, results, moduleCode)
            }

            // Network or conversion failures are logged, then queued like a refused response.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                t.log()
                queueSync(syncUid, results, moduleCode)
            }
        })
    }

    /**
     * Writes the results to a file named from syncUid: RXT results go to the RXT sync directory
     * and all others to the general sync directory. Saving again with the same syncUid overwrites
     * the file, since writeText truncates it even when createNewFile returns false.
     */
    private fun queueSync(syncUid: String, results: String, moduleCode: String) {
        firebaseAnalytics.logEvent("sync_queue", Bundle.EMPTY)

        try {
            if (moduleCode == RXT.ACTIVITY_CODE) {
                // The directory must exist before createNewFile, which throws IOException when the
                // parent is missing.
                File(activity.getRXTSyncDirectory()).mkdirs()
                File(activity.getRXTSyncFile(syncUid)).apply {
                    createNewFile()
                    writeText(results)
                }
            } else {
                File(activity.getSyncDirectory()).mkdirs()
                File(activity.getSyncFile(syncUid)).apply {
                    createNewFile()
                    writeText(results)
                }
            }
            // Runs only after the file write succeeded; an exception above skips the scheduling
            // and is only logged.
            ActivitySyncJobService.schedule(activity)
        } catch (e: Exception) {
            Log.e("AndroidInterface", "Err: $e", e)
        }
    }

    @JavascriptInterface
    fun saveOfflineAsset(serverUri: String): Unit = runBlocking {
        assertCallerIsTrusted()

        Uri.parse(serverUri).path!!.also { Log.e(TAG, "::saveOfflineAsset -- $it") }

        val serverPath = Uri.parse(serverUri).path!!
        activity.download(serverPath, serverUri, DownloadType.OfflineAsset)
    }

    @JavascriptInterface
    fun dispatchREMIsBioMetricReady(jsCallback: String, payload: String) = runBlocking {
        assertCallerIsTrusted()

        // The biometric check's result is turned into text with "$it" and substituted into the
        // callback. String.replace substitutes every literal occurrence of payload: cb(__P__) with
        // payload __P__ and result true becomes cb(true).
        activity.currentWebFragment.getCanAccessBiometric {
            activity.runOnUiThread {
                // invoke the passed-in jsCallback with the payload
                webView.evaluateJavascript(jsCallback.replace(payload, "$it"), null)
            }
        }
    }

    @JavascriptInterface
    fun dispatchREMAccessBioMetrics(jsCallback: String, payload: String) = runBlocking {
        assertCallerIsTrusted()

        // Built on the UI thread with the main executor, so the callbacks already run on the main
        // thread and call evaluateJavascript without another runOnUiThread.
        activity.runOnUiThread {
            val executor = ContextCompat.getMainExecutor(activity.applicationContext)
            val biometricPrompt = BiometricPrompt(
                activity.currentWebFragment,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // Only success sends true and only a terminal error sends false;
                    // onAuthenticationFailed is not overridden, so a non-matching attempt sends
                    // nothing while the prompt stays open.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        webView.evaluateJavascript(jsCallback.replace(payload, "true"), null)
                    }

                    // Dismissing the prompt or pressing its negative button also arrives here, so
                    // the page receives false.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        webView.evaluateJavascript(jsCallback.replace(payload, "false"), null)
                    }
                }
            )
            // A negative button text is required when device-credential fallback is not enabled;
            // build() throws without one.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.bioMetric_title))
                .setSubtitle(activity.getString(R.string.bioMetric_subtitle))
                .setNegativeButtonText(activity.getString(R.string.bioMetric_cancel))
                .build()

            biometricPrompt.authenticate(promptInfo)
        }
    }

    @JavascriptInterface
    fun dispatchOfflineAssetDirectory(jsCallback: String, payload: String): Unit = runBlocking {
        assertCallerIsTrusted()

        Uri.fromFile(File(activity.getOfflineAssetsDirectory())).also {
            activity.runOnUiThread {
                webView.evaluateJavascript(jsCallback.replace(payload, "'$it'"), null)
            }
        }
    }

    @JavascriptInterface
    fun dispatchREMDataDirectory(jsCallback: String, payload: String): Unit = runBlocking {
        assertCallerIsTrusted()

        // Same quoting as dispatchOfflineAssetDirectory, applied to the REM data directory.
        Uri.fromFile(File(activity.getREMDataDirectory())).also {
            activity.runOnUiThread {
                webView.evaluateJavascript(jsCallback.replace(payload, "'$it'"), null)
            }
        }
    }

    /**
     * Hands the code to activity.deleteModule.
     */
    @JavascriptInterface
    fun deleteModule(code: String) = runBlocking {
        assertCallerIsTrusted()

        activity.deleteModule(code)
    }

    @JavascriptInterface
    fun deleteOfflineAsset(path: String): Boolean = runBlocking {
        assertCallerIsTrusted()

        // Returns false when the resolved file does not exist, otherwise the result of
        // File.delete.
        return@runBlocking File(activity.getOfflineAsset(path)).let { file -> if (file.exists()) file.delete() else false }
    }

    /**
     * Delegates with an empty label.
     */
    @JavascriptInterface
    fun showMapWithLabel(latitude: Float, longitude: Float)= runBlocking {
        assertCallerIsTrusted()

        showMapWithLabel(latitude, longitude, "")
    }

    @JavascriptInterface
    fun showMapWithLabel(latitude: Float, longitude: Float, label: String): Unit = runBlocking {
        assertCallerIsTrusted()

        Intent(Intent.ACTION_VIEW).apply {
            // For 1.5, 2.5 and label Shop this builds geo:1.5,2.5?q=1.5,2.5(Shop); the label is
            // inserted without encoding. When no app resolves the intent nothing happens and the
            // page is not told.
            data = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude($label)")
            if (resolveActivity(activity.packageManager) != null) activity.startActivity(this)
        }
    }

    /**
     * Dispatches the closest location to the specified [jsCallback] substituting the json payload of the location with the specified [payload]
     * This is a one shot dispatch. If you want dispatches at intervals, consider using [dispatchCoordinatesAtInterval]
     */
    @JavascriptInterface
    fun dispatchCoordinates(jsCallback: String, payload: String) = runBlocking {
        assertCallerIsTrusted()

        // One update, requested immediately, with a 10000 ms expiration. If no fix arrives before
        // expiry the callback never runs and the page receives nothing.
        val request = LocationRequest().apply {
            numUpdates = 1
            interval = 0
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            setExpirationDuration(10000)                      //we are only permitting 10 seconds to sample location
        }

        val callback = object: LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                //obtain the coordinates
                val location = locationResult.lastLocation
                // A missing location is sent as the bare text null, otherwise as the Moshi JSON of
                // LocationLatLong, so the callback gets either null or an object literal.
                val locationLatLng = if(location == null) "null" else LocationLatLong(location.latitude, location.longitude).let { latLng ->
                    RetailEdge.moshi.adapter(LocationLatLong::class.java).toJson(latLng)
                }

                //dispatch the coordinates
                activity.runOnUiThread {
                    webView.evaluateJavascript(jsCallback.replace(payload, locationLatLng), null)
                }
            }
        }

        activity.currentWebFragment.requestLocationUpdates(request, callback)
    }

    @JavascriptInterface
    fun dispatchCoordinatesAtInterval(
        jsCallback: String,
        payload: String,
        intervalSeconds: Long
    ) = runBlocking {
        assertCallerIsTrusted()

        // Unlike dispatchCoordinates, sets neither numUpdates nor an expiration, so every
        // delivered update evaluates the callback again. intervalSeconds 30 becomes 30000 ms.
        val request = LocationRequest().apply {
            this.interval = TimeUnit.SECONDS.toMillis(intervalSeconds)
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }

        val callback = object: LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                //obtain the coordinates
                val location = locationResult.lastLocation
                // Same null-or-JSON substitution as dispatchCoordinates.
                val locationLatLng = if(location == null) "null" else LocationLatLong(location.latitude, location.longitude).let { latLng ->
                    RetailEdge.moshi.adapter(LocationLatLong::class.java).toJson(latLng)
                }

                //dispatch the coordinates
                activity.runOnUiThread {
                    webView.evaluateJavascript(jsCallback.replace(payload, locationLatLng), null)
                }
            }
        }

        activity.currentWebFragment.requestLocationUpdates(request, callback)
    }

    @JavascriptInterface
    fun dispatchUserData(jsCallback: String, payload: String) = runBlocking {
        assertCallerIsTrusted()

        // org.json drops a key whose value is null, so any of these four values that is null is
        // missing from the object. The object's string form is substituted as a literal.
        val userData = JSONObject().apply {
            put("paxUid", activity.applicationContext.userToken())
            put("cultureCode", activity.applicationContext.cultureCode())
            put("countryCode", activity.applicationContext.countryCode())
            put("geoCode", activity.applicationContext.geo())
        }

        activity.runOnUiThread {
            webView.evaluateJavascript(jsCallback.replace(payload, "$userData"), null)
        }
    }

    @JavascriptInterface
    fun dispatchREMInfo(jsCallback: String, payload: String) = runBlocking {
        assertCallerIsTrusted()

        val context = activity.applicationContext
        // Null when no public info is stored, in which case lastSyncDateUtc is left out of the
        // JSON by put.
        val lastSyncTime = REM.getNativePublicInfo(context, activity.userToken())?.lastPushDateUtc
        val remInfo = JSONObject().apply {
            put("lastSyncDateUtc", lastSyncTime)

            // The version code is a number and the version name a string in the resulting JSON.
            put("nativeVersion", BuildConfig.VERSION_CODE)
            put("nativeName", BuildConfig.VERSION_NAME)
            put("version", REM.currentOfflineVersion(activity.applicationContext))
            put("name", REM.userFacingVersion(activity.applicationContext))
        }

        activity.runOnUiThread {
            webView.evaluateJavascript(jsCallback.replace(payload, "$remInfo"), null)
        }
    }

    @JavascriptInterface
    fun dispatchLocationPermission(jsCallback: String, payload: String) = runBlocking {
        assertCallerIsTrusted()

        // The permission result is substituted through its string form, like the biometric check.
        activity.currentWebFragment.getLocationPermission {
            activity.runOnUiThread {
                // invoke the passed-in jsCallback with the payload
                webView.evaluateJavascript(jsCallback.replace(payload, "$it"), null)
            }
        }
    }

    @JavascriptInterface
    fun dispatchConnectivity(jsCallback: String, payload: String) = runBlocking {
        assertCallerIsTrusted()

        activity.runOnUiThread {
            // The connectivity value is read on the UI thread and quoted so it reaches the page as
            // a string.
            webView.evaluateJavascript(jsCallback.replace(payload, "'${activity.networkConnectivity()}'"), null)
        }
    }

    /**
     * A null jsCallback clears pageBackPrevention. Otherwise each back press evaluates jsCallback;
     * if it returns true, the handler removes itself and replays the back press, which then goes
     * through.
     */
    @JavascriptInterface
    fun preventBack(jsCallback: String?) = runBlocking {
        assertCallerIsTrusted()

        activity.runOnUiThread {
            activity.pageBackPrevention = (
                jsCallback?.let {
                    {
                        activity.runOnUiThread {
                            webView.evaluateJavascript(it) { obj: String? ->
                                if (obj.toBoolean()) {
                                    activity.pageBackPrevention = null
                                    activity.onBackPressed()
                                }
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Reports true when the REM sync file exists and its text is longer than two characters, false
     * when it is missing or shorter.
     */
    @JavascriptInterface
    fun dispatchREMSyncPending(jsCallback: String, payload: String) = runBlocking {
        assertCallerIsTrusted()

        // read the queue file
        val queueFile = activity.getREMSyncFile()

        // check if there are entries in the queue file
        val pending = if (!queueFile.exists())
            false
        else
            queueFile.readText().length > 2 // "{}" is the minimum length of content when the queue is effectively empty

        activity.runOnUiThread {
            // invoke the passed-in jsCallback with result as payload
            webView.evaluateJavascript(jsCallback.replace(payload, "$pending"), null)
        }
    }

    /**
     * The push runs on the activity's lifecycleScope, so it is cancelled if the activity is
     * destroyed. The regular job is scheduled right away, without waiting for that push.
     */
    @JavascriptInterface
    fun forceSync() = runBlocking {
        assertCallerIsTrusted()

        // asynchronously perform the push/pull
        activity.lifecycleScope.launch(IO) {
            // immediately push everything
            val syncer = REMSyncer(activity, WeakReference(activity))
            syncer.doREMWork()
        }

        // schedule the regular sync job
        ActivitySyncJobService.schedule(activity)
    }

    @JavascriptInterface
    fun dispatchREMLastPushDate(jsCallback: String, payload: String) = runBlocking {
        assertCallerIsTrusted()

        //obtain the last push date
        val context = activity.applicationContext
        val publicInfo = REM.getNativePublicInfo(context, activity.userToken())

        activity.runOnUiThread {
            // Falls back to 0 when no public info exists, so the page always receives a number.
            webView.evaluateJavascript(jsCallback.replace(payload, "${publicInfo?.lastPushDateUtc ?: 0}"), null)
        }
    }

    @JavascriptInterface
    fun clearExternalCache(): Unit = runBlocking {
        assertCallerIsTrusted()

        // deleteRecursively removes the directory itself along with its contents. externalCacheDir
        // is null when external storage is unavailable, making this a no-op.
        activity.externalCacheDir?.deleteRecursively()
    }

    @JavascriptInterface
    fun clearCache(): Unit = runBlocking {
        assertCallerIsTrusted()

        // Also removes temporary files that remSaveState creates in cacheDir.
        activity.cacheDir?.deleteRecursively()
    }

    /**
     * Substitutes replacingName with the quoted key first, then replacingPayload with the data.
     * With callback f(N,P) and key cart, a missing file gives f('cart',null) right away.
     */
    @JavascriptInterface
    fun dispatchREMStateSlice(key: String, jsCallback: String, replacingName: String, replacingPayload: String): Unit = runBlocking {
        assertCallerIsTrusted()

        val file = activity.getREMDataFile(key)
        if (!file.exists()) {
            activity.runOnUiThread {
                webView.evaluateJavascript(jsCallback.replace(replacingName, "'$key'").replace(replacingPayload, "null"), null)
            }

            return@runBlocking
        }

        // The read runs on a new IO scope, so the bridge call returns before the data is delivered
        // to the page.
        CoroutineScope(IO).launch {
            // fileMutex is also held by the unqueued write in remSaveState, so a read never
            // overlaps a write to the same data files.
            REM.fileMutex.withLock {
                REM.encryptedFile(activity, file).openFileInput().use { fis ->
                    fis.readBytes().toString(Charsets.UTF_8).also { dataString ->
                        activity.runOnUiThread {
                            // The decrypted text is inserted raw, so it must itself be a valid
                            // JavaScript expression; data saved through remSaveState has passed
                            // the JSON check.
                            webView.evaluateJavascript(jsCallback.replace(replacingName, "'$key'").replace(replacingPayload, dataString), null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves straight to the data file, with no queueing and no push.
     */
    @JavascriptInterface
    fun remSaveState(key: String, dataString: String) = runBlocking {
        assertCallerIsTrusted()

        // invoke the main function but with queueing set to false
        remSaveState(key, dataString, false)
    }

    /**
     * Same as the four-argument form with forcePush false.
     */
    @JavascriptInterface
    fun remSaveState(key: String, dataString: String, queue: Boolean) = runBlocking {
        assertCallerIsTrusted()

        // invoke the main function for a non-forcePush mode
        remSaveState(key, dataString, queue, false)
    }

    @JavascriptInterface
    fun remSaveState(key: String, dataString: String, queue: Boolean, forcePush: Boolean): Unit = runBlocking {
        assertCallerIsTrusted()

        // Invalid JSON is only logged; nothing is written and the page is not told.
        if (!dataString.isValidJson)
            return@runBlocking IllegalArgumentException("::remSaveState -- invalid json -- key: $key, dataString: $dataString").log()

        try {
            when {
                // Unqueued mode replaces the key's own encrypted data file. This branch returns
                // before invokeOnCompletion is attached, so forcePush has no effect here.
                !queue -> {
                    // (asynchronously) write the state to its encrypted data file
                    CoroutineScope(IO).launch {
                        REM.fileMutex.withLock {
                            File(activity.getREMDataDirectory()).mkdirs()
                            // Deleting first means the encrypted output is always opened on a
                            // fresh file rather than an existing one.
                            activity.getREMDataFile(key).delete()
                            REM.encryptedFile(activity, activity.getREMDataFile(key)).openFileOutput().use { fos ->
                                fos.write(dataString.toByteArray())
                                fos.flush()
                            }
                        }
                    }
                    return@runBlocking
                }
                else -> CoroutineScope(IO).launch {
                    // syncMutex serializes every merge into the one REM sync file. Two keys saved
                    // close together are merged one after the other, so neither merge replaces the
                    // other's result.
                    REM.syncMutex.withLock {
                        // check if we indeed have a REMSync file
                        activity.getREMSyncFile().apply {
                            // Creates the parent directory when it is missing, then drops a file
                            // of two bytes or less, so an effectively empty queue is treated as
                            // absent below.
                            if (parentFile != null) {
                                if (!parentFile!!.exists())
                                    parentFile!!.mkdirs()
                            }

                            //drop an effectively empty file (2 bytes or less)
                            if (length() <= 2) delete()
                        }.also { file ->
                            // create a temp file to write to
                            val tempFile = File.createTempFile("remSaveState", ".json", activity.cacheDir)

                            // The merge goes into a temp file first; the old sync file is deleted
                            // only after the merge has finished, so a failure during merging
                            // leaves it in place.
                            try {
                                // the writer targets the temp file, the reader streams the new data
                                val writer = JsonWriter.of(tempFile.sink().buffer())
                                // The reader streams the new dataString as UTF-8, the default
                                // charset of toByteArray.
                                val reader = ByteArrayInputStream(dataString.toByteArray()).source().buffer().let { JsonReader.of(it) }

                                // it is possible that we will (not) find the remSync file -- if we don't find it, we will create one
                                file.takeIf { it.exists() }
                                    ?.also {
                                        // there is an existing remSync file for us to parse
                                        REM.encryptedFile(activity, file).openFileInput().use { fis ->
                                            JSONCopier(reader, writer).use { copier -> copier.copyIntoKey(key, fis) }
                                        }
                                    }
                                    ?: run {
                                        // there is no existing remSync file
                                        JSONCopier(reader, writer).use { copier -> copier.copyIntoKey(key) }
                                    }

                                // delete the old remSync file if it exists
                                file.delete()

                                // write the merged content into a fresh encrypted remSync file
                                REM.encryptedFile(activity, file).openFileOutput().use { fos ->
                                    fos.write(tempFile.readBytes())
                                    // Flushed before use closes the stream, so the whole merged
                                    // content is written to the new encrypted file.
                                    fos.flush()
                                }
                            } finally {
                                // delete the temp file
                                tempFile.delete()
                            }
                        }
                    }
                }.invokeOnCompletion {
                    // check if we are in forcePush mode, and IMMEDIATELY push if so
                    forcePush.takeIf { it }?.also {
                        // invokeOnCompletion runs on any completion, including a failed or
                        // cancelled merge, so forcePush starts a push in either case.
                        activity.lifecycleScope.launch(IO) {
                            REMSyncer(activity, WeakReference(activity)).doREMWork()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.log()
        }
    }

    @JavascriptInterface
    fun remSaveImage(key: String, dataString: String): Unit = runBlocking {
        assertCallerIsTrusted()

        // Same JSON check as remSaveState; invalid data is logged and not written.
        if (!dataString.isValidJson)
            return@runBlocking IllegalArgumentException("::remSaveImageFile -- invalid json -- key: $key, dataString: $dataString").log()

        try {
            File(activity.getREMDataDirectory()).mkdirs()
            // Written directly with writeText on the bridge thread, replacing any earlier image
            // for the same key.
            File(activity.getREMImageFile(key)).apply {
                createNewFile()
                writeText(dataString)
            }
        } catch (e: Exception) {
            e.log()
        }
    }

    @JavascriptInterface
    fun remRemoveImage(key: String): Boolean = runBlocking {
        assertCallerIsTrusted()

        // False when the file is missing or cannot be deleted.
        return@runBlocking File(activity.getREMImageFile(key)).delete()
    }
}
