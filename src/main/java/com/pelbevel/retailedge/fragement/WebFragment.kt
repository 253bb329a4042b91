/*
 * Shows a web page inside a WebView and links it to the app through cookies, headers, injected
 * scripts and activity callbacks. The WebView is configured in initWebView during onCreateView,
 * and the URL from the arguments is loaded later in onStart or onResume. The WebViewClient fetches
 * main-frame HTML GET requests through an OkHttp client so that app-control response headers can
 * change back handling and the bottom navigation. That client shares cookies with the WebView's
 * CookieManager. After each page finishes, a background coroutine reads the modules on disk and
 * pushes their data and scripts into the page. The WebChromeClient handles file choosing and
 * fullscreen custom views: onShowFileChooser stores a callback that onActivityResult completes.
 */
package com.pelbevel.retailedge.fragement

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.pelbevel.retailedge.BuildConfig
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.RetailEdge
import com.pelbevel.retailedge.activity.BaseActivity
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.common.isActiveNetworkMetered
import com.pelbevel.retailedge.common.isConnected
import com.pelbevel.retailedge.common.networkConnectivity
import com.pelbevel.retailedge.common.requestCameraPermission
import com.pelbevel.retailedge.common.wifiLinkSpeed
import com.pelbevel.retailedge.companion.REM
import com.pelbevel.retailedge.companion.RXT
import com.pelbevel.retailedge.databinding.FragmentWebBinding
import com.pelbevel.retailedge.enums.Connectivity
import com.pelbevel.retailedge.extension.cultureCode
import com.pelbevel.retailedge.extension.getModulesDirectory
import com.pelbevel.retailedge.extension.getOfflineModule
import com.pelbevel.retailedge.extension.log
import com.pelbevel.retailedge.extension.safeLet
import com.pelbevel.retailedge.extension.userToken
import com.pelbevel.retailedge.model.OfflineModule
import com.pelbevel.retailedge.web.AndroidWebInterface

import com.squareup.moshi.Types

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date

class WebFragment : BaseFragment() {

    /**
     * Pending file-chooser callback from onShowFileChooser; onActivityResult answers it once and
     * then clears it, and a new chooser request first answers any older one with null.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the temp file given to the camera as EXTRA_OUTPUT; onActivityResult returns
     * it when a successful result carries no data string.
     */
    private var photoUri: Uri? = null
    private lateinit var customViewContainer: FrameLayout

    /**
     * Non-null only while a fullscreen custom view is shown; onShowCustomView uses it to reject a
     * second view, and onHideCustomView returns early when it is null.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Used only by shouldInterceptRequest for main-frame HTML; redirects are not followed, so a
     * 3xx response comes back to be handed to the page as a script redirect.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .cookieJar(object : CookieJar {
            // Writes each response cookie into the WebView CookieManager under the response URL,
            // then flushes, so later WebView requests send the same cookies.
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                val cookieManager = CookieManager.getInstance()
                for (cookie in cookies)
                    cookieManager.setCookie(url.toString(), cookie.toString())
                cookieManager.flush()
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                // getCookie returns one header-style string such as "a=1; b=2"; splitting on ";"
                // and "," and trimming gives "a=1" and "b=2", each parsed against url, with
                // unparsable pieces dropped; a null cookie string yields an empty list.
                val cookies = sequence {
                    CookieManager.getInstance().getCookie(url.toString())
                        ?.split(",", ";")
                        ?.map { it.trim() }
                        ?.forEach {
                            yield(it)
                        }
                }
                    .mapNotNull { Cookie.parse(url, it) }
                    .toList()

                return cookies
            }
        })
        .build()

    /**
     * Started in onStart and stopped inside the onPageFinished coroutine; the stop call is wrapped
     * in try because it runs after every page finish.
     */
    private val webViewTrace = FirebasePerformance.getInstance().newTrace("webview")

    lateinit var webView: WebView
    lateinit var loadingView: ConstraintLayout
    lateinit var binding : FragmentWebBinding
    /**
     * One-shot flag set from outside; the next onPageFinished clears the WebView history and
     * resets it to false.
     */
    var clearHistoryOnPageFinish = false

    /**
     * webView is assigned only in onCreateView, so callers can check this before touching it.
     */
    val isWebViewInitialized: Boolean get() = this::webView.isInitialized

    companion object {
        private const val FILECHOOSER_RESULTCODE = 1

        const val EXTRA_URL = "EXTRA_URL"
        const val EXTRA_ANIMATION = "EXTRA_ANIMATION"


        /**
         * Holds only the app token until initWebView replaces it with the WebView's full
         * user-agent string plus that token.
         */
        var userAgent: String = "IREP.App.Android/${BuildConfig.VERSION_NAME}"

        @JvmOverloads
        fun create(url: String, showAnimation: Boolean = true): WebFragment {
            val args = Bundle().apply {
                putString(EXTRA_URL, url)
                putBoolean(EXTRA_ANIMATION, showAnimation)
            }

            val fragment = WebFragment()
            fragment.arguments = args
            return fragment
        }
    }
    override val layout: Int
        get() = R.layout.fragment_web


    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // A successful result with a data string gives that single URI; a successful result
            // without one gives photoUri, because the camera writes to EXTRA_OUTPUT; any other
            // result gives null, which cancels the page's file input.
            val results = when {
                resultCode == Activity.RESULT_OK -> {
                    val dataString = data?.dataString
                    if (dataString == null)
                        photoUri?.let { arrayOf(it) }
                    else
                        arrayOf(Uri.parse(dataString))
                }
                else -> null
            }

            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The views come from the binding root; the loading animation defaults to visible when no
     * arguments were set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentWebBinding.inflate(inflater, container, false)
        val view = binding.root
        webView = view.findViewById(R.id.webView)
        loadingView = view.findViewById(R.id.loading_view)
        customViewContainer = view.findViewById(R.id.custom_view_container)

        val showAnimation = arguments?.getBoolean(EXTRA_ANIMATION) ?: true
        loadingView.also {
            // Loads the bundled GIF from the app assets into the loading view's image.
            Glide.with(it.context)
                .asGif()
                .load(Uri.parse("file:///android_asset/loading_animation.gif"))
                .into(it.findViewById<ImageView>(R.id.imageView))
            it.visibility = if (showAnimation) View.VISIBLE else View.GONE
        }

        // Must run before onStart so the settings and clients are in place before any URL is
        // loaded.
        initWebView()

        return view
    }

    private fun initWebView() = webView.apply {
        settings.also {
            it.javaScriptEnabled = true
            it.domStorageEnabled = true
            it.builtInZoomControls = true
            it.displayZoomControls = false
            it.minimumFontSize = 1
            it.minimumLogicalFontSize = 1
            it.cacheMode = WebSettings.LOAD_DEFAULT
            it.setSupportMultipleWindows(true)
            // Appends the app token to the WebView's default user agent and copies the result to
            // the companion userAgent.
            it.userAgentString = "${it.userAgentString} IREP.App.Android/${BuildConfig.VERSION_NAME}"
            userAgent = it.userAgentString
            it.allowFileAccess = true
            it.allowFileAccessFromFileURLs = true
            it.allowUniversalAccessFromFileURLs = true
            it.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // For each download the WebView hands over, this guesses a file name, enqueues the file
        // with DownloadManager, and registers a one-off receiver that opens the file once the
        // download succeeds.
        this.setDownloadListener { url, _, contentDisposition, mimeType, _ ->

            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val downloadManager = requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                // Sends the user token as the PaxUID header, the same header that intercepted HTML
                // requests carry.
                addRequestHeader("PaxUID", requireActivity().userToken())
                addRequestHeader("User-Agent", "IREP.App.Android/${BuildConfig.VERSION_NAME}")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(false)
                setTitle(fileName)
                // File(fileName).name keeps only the last path segment of the guessed name for the
                // target in Downloads.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, File(fileName).name)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setMimeType(mimeType)
                allowScanningByMediaScanner()
            }
            // The receiver captures this ID so that completion broadcasts for other downloads are
            // ignored.
            val downloadID = downloadManager.enqueue(request)

            val onComplete = object : BroadcastReceiver() {

                // Acts only on the matching ID with a WebActivity context. It queries for that ID
                // with a successful status; if a row is found, it shows a toast and opens the file
                // with ACTION_VIEW. The receiver then unregisters itself.
                override fun onReceive(ctx: Context, intent: Intent) {
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    if (downloadID == id) {
                        val activity = ctx as? WebActivity
                        if (activity != null) {
                            val query = DownloadManager.Query()
                            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL).setFilterById(id)
                            val cursor = downloadManager.query(query)
                            if (cursor.moveToFirst()) {
                                Toast.makeText(ctx, "Download complete. Opening $fileName", Toast.LENGTH_SHORT).show()
                                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
                                // COLUMN_LOCAL_URI holds a file URI; its path is wrapped by
                                // FileProvider, using the package name as the authority, so the
                                // viewer app gets a readable content URI.
                                val fileUri = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI).let {
                                    cursor.getString(it)
                                }
                                val path = Uri.parse(fileUri).path!!


                                val fileDownloaded = FileProvider.getUriForFile(activity, activity.packageName, File(path))

                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                                    // The MIME type for the viewer comes from the extension of the
                                    // original download URL.
                                    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
                                    if (extension != null) {
                                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                                        setDataAndType(fileDownloaded, type)
                                    }
                                }

                                // When no installed app handles the type, a long toast is shown
                                // instead of crashing.
                                try {
                                    activity.startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    Toast.makeText(activity.applicationContext, "Cannot open $fileName. None of your apps can open this file type", Toast.LENGTH_LONG).show()
                                }
                            }
                            cursor.close()
                            activity.unregisterReceiver(this)
                        }
                    }
                }
            }

            // On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED; older
            // versions use the overload without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireActivity().registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_NOT_EXPORTED)
            } else {
                requireActivity().registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            }
            // shouldOverrideUrlLoading hid the WebView before the download URL was requested, and
            // no page finishes for a download, so the page is shown again here.
            loadingView.visibility = View.GONE
            webView.visibility = View.VISIBLE
            Toast.makeText(context.applicationContext, "Downloading $fileName", Toast.LENGTH_SHORT).show()
        }

        // Exposes an AndroidWebInterface, built from the activity cast to WebActivity and this
        // WebView, to page scripts as the object "android".
        safeLet(activity, this) { activity, view ->
            this.addJavascriptInterface(AndroidWebInterface(activity as WebActivity, view), "android")
        }

        this.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // The request-based overload delegates to the String overload so that both share
                // one set of rules.
                return if (request != null) {
                    val url =request.url.toString()
                    shouldOverrideUrlLoading(view, url)
                } else
                    super.shouldOverrideUrlLoading(view, request as WebResourceRequest?)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                // mailto links go to an ACTION_SENDTO intent, and the WebView does not load them.
                if (url.startsWith("mailto:", true)) {
                    activity?.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                    return true
                }

                // The MIME type is derived from the URL's extension. For example, ".../photo.png"
                // gives "png", then "image/png", so the URL opens in a custom tab through
                // WebActivity and the WebView does not navigate.
                val extension = MimeTypeMap.getFileExtensionFromUrl(url)
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                if (mimeType?.startsWith("image/") == true) {
                    (activity as? WebActivity)?.launchCustomTab(url)
                    return true
                }

                // Any other navigation shows the loading view until onPageFinished swaps it back.
                loadingView.visibility = View.VISIBLE
                webView.visibility = View.GONE

                return super.shouldOverrideUrlLoading(view, url)
            }

            // WebView calls this off the UI thread, so the blocking OkHttp call below is allowed,
            // and view changes go through runOnUiThread.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Any URL containing cordova.js is answered with the bundled offline.js asset.
                if ("${request?.url}".contains("cordova.js")) {
                    return WebResourceResponse("text/javascript", "utf-8", activity?.assets?.open("offline.js"))
                }
                // The custom loader URL is answered with the bundled loading GIF.
                if ("${request?.url}".equals("irep-loader://loading", true)) {
                    return WebResourceResponse("image/gif", "utf-8", activity?.assets?.open("loading_animation.gif"))
                }
                // Fonts ending in .woff are served from assets/webview/font under the lowercased
                // last path segment. A missing asset is logged and the request continues to the
                // checks below, as it does when there is no activity.
                if ("${request?.url}".endsWith(".woff")) {
                    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("woff")

                    try {
                        activity?.also {
                            return WebResourceResponse(
                                type,
                                Charsets.UTF_8.name(),
                                it.applicationContext.assets?.open("webview/font/${request!!.url.lastPathSegment!!.lowercase()}")
                            )
                        }
                    } catch (e: FileNotFoundException) {
                        FirebaseCrashlytics.getInstance().log("W/WebFragment: Missing Font Asset ${request?.url}")
                    }
                }

                // Only main-frame GET requests over http or https that carry request headers are
                // fetched again here; everything else loads normally.
                if (request == null || !request.isForMainFrame || request.method?.equals("GET", true) != true) {
                    return super.shouldInterceptRequest(view, request)
                }

                if (request.url.scheme?.startsWith("http", true) != true) {
                    return super.shouldInterceptRequest(view, request)
                }
                val requestHeaders = request.requestHeaders
                if (requestHeaders == null || requestHeaders.isEmpty()) {
                    return super.shouldInterceptRequest(view, request)
                }

                // The Accept header is found by a case-insensitive name match, because header name
                // casing is not fixed.
                val accepts = requestHeaders.entries.find {
                    it.key.equals("Accept", true)
                }?.value

                // HTML pages are fetched here so the app control headers of the response can be read
                if (accepts?.contains("text/html", true) == true) {
                    // Copies the WebView's request headers and adds the PaxUID token; the
                    // CookieJar supplies the cookies.
                    val httpRequest = Request.Builder()
                        .url(request.url.toString())
                        .headers(requestHeaders.toHeaders())
                        .addHeader("PaxUID", requireActivity().userToken())
                        .get()
                        .build()

                    try {
                        val response = client.newCall(httpRequest).execute()
                        // Only whether a header is present counts, not its value.
                        // Mobile-App-Disable-Back sets pageBackPrevention to an empty lambda and
                        // its absence clears it; Mobile-App-Hide-Nav-Bar hides the bottom
                        // navigation and its absence shows it again.
                        if (activity != null && response.headers.size > 0) {
                            if (response.header("Mobile-App-Disable-Back") != null) {
                                (activity as WebActivity).pageBackPrevention = { }
                            } else {
                                (activity as WebActivity).pageBackPrevention = null
                            }
                            if (response.header("Mobile-App-Hide-Nav-Bar") != null) {
                                // The navigation view must be changed on the UI thread, and this
                                // method runs on a WebView worker thread.
                                requireActivity().runOnUiThread {
                                    requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)
                                        ?.apply {
                                            visibility = View.GONE
                                        }
                                }
                            } else {
                                requireActivity().runOnUiThread {

                                    requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)
                                        ?.apply {
                                            visibility = View.VISIBLE
                                        }
                                }
                            }
                        }

                        // Because the client does not follow redirects, a 3xx response with a
                        // Location header is swapped for a small page that sets location.href. The
                        // WebView then navigates itself, and the target goes through this
                        // interception again. JSONObject.quote turns the location into a quoted
                        // JavaScript string literal.
                        val location = response.header("Location")
                        if (response.isRedirect && location != null) {
                            response.close()
                            val html = "<script>location.href = ${JSONObject.quote(location)}</script>"
                            return WebResourceResponse(
                                "text/html", "UTF-8", html.byteInputStream()
                            )
                        }

                        // Splits Content-Type on ";" and "=". For example, "text/html;
                        // charset=ISO-8859-1" gives ["text/html","charset","ISO-8859-1"], so the
                        // MIME type is text/html and the encoding is ISO-8859-1.
                        // "application/json" alone gives one item, so the encoding falls back to
                        // UTF-8, and a missing header uses the given default.
                        val (mimeType, encoding) = response
                            .header("Content-Type", "text/html;charset=UTF-8")!!
                            .split(";", "=")
                            .map { it.trim() }
                            .let { list ->
                                Pair(
                                    if (0 < list.size) list[0] else "text/html",
                                    if (2 < list.size) list[2] else "UTF-8"
                                )
                            }

                        // WebResourceResponse takes one value per header name, so repeated values
                        // are joined with ", ".
                        val headers = response.headers.toMultimap()
                            .mapValues { it.value.joinToString(", ") }


                        val statusCode    = response.code
                        // WebResourceResponse rejects an empty reason phrase, so "OK" is used when
                        // the server sends none.
                        val reasonPhrase  = response.message.ifEmpty { "OK" }
                        return WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, headers, response.body?.byteStream())
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                return super.shouldInterceptRequest(view, request)
            }

            // Shows the WebView, consumes the clear-history flag, then moves the module work to a
            // background coroutine.
            override fun onPageFinished(view: WebView?, url: String?) {
                loadingView.visibility = View.GONE
                webView.visibility = View.VISIBLE

                if(clearHistoryOnPageFinish) {
                    clearHistoryOnPageFinish =false
                    webView.clearHistory()
                }

                GlobalScope.launch(Dispatchers.Default) {
                    // Reading the modules directory touches the disk, so it runs on
                    // Dispatchers.Default.
                    val (trainings, rxtModule, remModule) = getOfflineModules()

                    // On offline.html the three module values are serialized with Moshi and put
                    // into the offline template's placeholders in the order trainings, rxtModule,
                    // then remModule.
                    if (url?.contains("offline.html") == true){
                        val trainingsJSON = RetailEdge.moshi.adapter<List<OfflineModule>>(
                            Types.newParameterizedType(
                                List::class.java,
                                OfflineModule::class.java
                            )
                        ).toJson(trainings)
                        val rxtModuleJSON = RetailEdge.moshi.adapter(OfflineModule::class.java).toJson(rxtModule)
                        val remModuleJSON = RetailEdge.moshi.adapter(OfflineModule::class.java).toJson(remModule)


                        withContext(Dispatchers.Main) {
                            view?.evaluateJavascript(
                                String.format(
                                    getOfflineJavascriptString(),
                                    trainingsJSON, rxtModuleJSON, remModuleJSON
                                )
                            ) {}
                        }

                    }


                    // The list of downloaded codes holds the training codes plus the rxtModule
                    // code when one exists; the remModule code is not included.
                    val modules = trainings.map { it.code }.toMutableList()
                    rxtModule?.let {
                        modules.add(it.code)
                    }

                    val modulesJSON = RetailEdge.moshi.adapter<List<String>>(
                        Types.newParameterizedType(
                            List::class.java,
                            String::class.java
                        )
                    ).toJson(modules)




                    withContext (Dispatchers.Main) {
                        val baseActivity = activity as? BaseActivity
                        // ready is true only when connected (or the activity is not a
                        // BaseActivity) and the page is neither offline.html nor login.html; the
                        // translation script is injected only when ready is false.
                        val ready = (baseActivity == null || baseActivity.isConnected())
                            && url?.contains("offline.html") != true
                            && url?.contains("login.html") != true

                        if (!ready) {
                            view?.evaluateJavascript(
                                String.format(getTranslationJavascriptString(), activity?.cultureCode())
                            ) { }
                        }

                        // Resolves the page's modulesDownloaded object when it exists, and also
                        // assigns the same JSON to the page global text1.
                        view?.evaluateJavascript(
                            "if (mobileApp.modulesDownloaded) { mobileApp.modulesDownloaded.resolve(${modulesJSON}); }"
                        ) {}

                        view?.evaluateJavascript(
                            "text1=${modulesJSON}"
                        ) {}
                    }

                    // offline.js is read on the background thread and evaluated on the main thread
                    // after every page finish.
                    activity?.assets?.open("offline.js")?.bufferedReader(Charsets.UTF_8)?.use {
                        val script = it.readText()
                        withContext (Dispatchers.Main) {
                            view?.evaluateJavascript(script) {}
                        }
                    }

                    try {
                        // Any exception from stopping the trace is ignored, because this runs on
                        // every page finish while the trace is started only in onStart.
                        webViewTrace.stop()
                    } catch (ex: Exception){

                    }
                }

                super.onPageFinished(view, url)
                // Records the last finished URL as a Crashlytics key, using an empty string when
                // it is null.
                FirebaseCrashlytics.getInstance().setCustomKey("current_url", url ?: "")
            }

            // Only an error for the document the WebView is showing, where its URL equals the
            // failed request's URL, opens the configured error page; errors for subresources are
            // only passed to the superclass.
            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                val url = webView.url
                if (url == request?.url?.toString()) {
                    activity?.also {
                        (it as WebActivity).launchUrl(
                            "${RetailEdge.config().wwwRoot}${RetailEdge.config().error}", allowRotation = true, bottomNavVisible = true
                        )
                    }
                }

                super.onReceivedError(view, request, error)
            }
        }

        this.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {

                uploadMessage?.onReceiveValue(null)
                uploadMessage = filePathCallback

                activity?.also {
                    val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    val photoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                    try {
                        if (photoIntent.resolveActivity(it.packageManager) != null) {
                            // The photo file is created in the external cache and shared through
                            // FileProvider; an IOException is only logged, and then the photo
                            // intent has no output URI.
                            photoUri = createExternalImageFile()
                            photoIntent.putExtra("PhotoPath", photoUri)
                            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                            photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }
                    } catch (e: IOException) {
                        e.log()
                    }

                    requestCameraPermission(R.string.rxt_camera_access) { granted ->
                        var intents = arrayOf<Intent>()
                        if (granted) {
                            intents = intents.plus(photoIntent)
                            if (fileChooserParams?.acceptTypes?.contains("video/*") == true) {
                                intents = intents.plus(videoIntent)
                            }
                        }

                        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                            putExtra(Intent.EXTRA_INTENT, fileChooserParams!!.createIntent())
                            putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                            if (intents.isNotEmpty()) {
                                putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
                            }
                        }

                        this@WebFragment.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE)
                    }
                }

                return true
            }

            // The deprecated overload ignores the orientation and forwards to the two-argument
            // version.
            @Deprecated("Deprecated in Java")
            override fun onShowCustomView(
                view: View,
                requestedOrientation: Int,
                callback: CustomViewCallback
            ) {
                onShowCustomView(view, callback)
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {

                // While one custom view is shown, another request is refused at once by calling
                // its onCustomViewHidden.
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }

                // Shows the custom view fullscreen: it hides the WebView and the activity's bottom
                // navigation, then puts the view in the container and keeps the callback for
                // onHideCustomView.
                customView = view
                webView.visibility = View.GONE
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

                val activityBinding = (activity as WebActivity).binding
                activityBinding.bottomNavigation.visibility = View.GONE
                customViewContainer.visibility = View.VISIBLE
                customViewContainer.addView(view)
                customViewCallback = callback
            }

            override fun onHideCustomView() {
                super.onHideCustomView()

                // Reverses onShowCustomView: it restores the window flags, the bottom navigation
                // and the WebView, removes the view, notifies the stored callback, and clears
                // customView so a new view can be shown.
                if (customView == null) return

                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                val activityBinding = (activity as WebActivity).binding
                activityBinding.bottomNavigation.visibility = View.VISIBLE
                webView.visibility = View.VISIBLE

                customViewContainer.visibility = View.GONE
                customView?.visibility = View.GONE
                customViewContainer.removeView(customView)
                customViewCallback?.onCustomViewHidden()
                customView = null
            }
        }
    }



    override fun onStart() {
        super.onStart()

        val url = arguments?.getString(EXTRA_URL)

        // A WebView that already has a URL is taken as restored, so onStart neither reloads it nor
        // tags the trace with the URL.
        val isPageRestored = webView.url != null
        try {
            val path = url?.let { Uri.parse(it)?.path }
            if (path != null) {
                webViewTrace.start()
                if (!isPageRestored)
                    webViewTrace.putAttribute("url", path)
            }
        } catch (ex: Exception){

        }


        // Counts as connected only on Wi-Fi with wifiLinkSpeed of at least 400; every other
        // connectivity value gives false.
        val isConnected = when ((activity as BaseActivity).networkConnectivity()) {
            Connectivity.Wifi -> (activity as BaseActivity).wifiLinkSpeed() >= 400
            else -> false
        }

        // Loads here only on such Wi-Fi when the network is not metered and nothing is restored;
        // onResume loads the URL when the WebView still has none.
        if (url != null && isConnected && !(activity as BaseActivity).isActiveNetworkMetered() && !isPageRestored)
            webView.loadUrl(url)
    }

    override fun onResume() {
        webView.onResume()
        super.onResume()
        (activity as WebActivity).onFragmentResumed(this)
        // Loads the argument URL when the WebView has no URL yet, which covers the cases that
        // onStart skipped.
        if ( isWebViewInitialized && webView.url == null && arguments != null) {
            val url = requireArguments().getString(EXTRA_URL)
            if (url != null){
                webView.loadUrl(url)
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the chrome client when the view is destroyed, so file-chooser and custom-view
        // callbacks stop reaching this fragment.
        webView.webChromeClient = null
    }

    /**
     * Calls the page's deleteTraining on the UI thread, with the code placed inside single quotes.
     */
    fun notifyModuleDeletion(code: String) {
        activity?.apply {
            runOnUiThread {
                webView.evaluateJavascript("mobileApp.deleteTraining('$code');") { }
            }
        }
    }

    /**
     * Reports progress to the page on the UI thread as a plain number argument.
     */
    fun notifyModuleDownloadProgress(code: String, progress: Byte) {
        activity?.runOnUiThread {
            webView.evaluateJavascript("mobileApp.downloadProgress('$code', $progress);") { }
        }
    }

    /**
     * The user token is inserted when the string is built, while the three %s placeholders are
     * filled by String.format in onPageFinished.
     */
    @Suppress("NO_REFLECTION_IN_CLASS_PATH")
    internal fun getOfflineJavascriptString() = """
irep.ready(function () {
    irep.options.user.currentUID = '${context?.userToken()}';
    var offline = new IREP.Offline();
    offline.setupOfflinePage({
      "trainings" : %s,
      "rxtModule" : %s,
      "remremrem" : %s
    })
});
        """.trimIndent()

    @Suppress("NO_REFLECTION_IN_CLASS_PATH")
    internal fun getTranslationJavascriptString() = """
        irep.ready(function(){
            clearText();
            localize("%s");
        });
    """.trimIndent()

    /**
     * Lists the modules directory: plain files are logged and deleted, and each folder name is
     * looked up with the current culture code. The modules whose code matches RXT.ACTIVITY_CODE or
     * REM.CODE are returned separately, with later matches replacing earlier ones, and all others
     * become trainings. A null context or an unreadable directory gives an empty list.
     */
    internal fun getOfflineModules(): Triple<List<OfflineModule>, OfflineModule?, OfflineModule?> {
        context?.also {

            val cultureCode = it.cultureCode()
            val trainingModules = mutableListOf<OfflineModule>()
            var rxtModule: OfflineModule? = null
            var remModule: OfflineModule? = null

            File(it.getModulesDirectory()).listFiles()?.onEach { file ->
                if (!file.isDirectory) {
                    FirebaseCrashlytics.getInstance().log("W/WebFragment: File is not a folder: ${file.name}")
                    file.delete()
                } else it.getOfflineModule(file.name, cultureCode)?.let { module ->
                    when (module.code) {
                        RXT.ACTIVITY_CODE -> {
                            rxtModule = module
                        }
                        REM.CODE -> {
                            remModule = module
                        }
                        else -> {
                            trainingModules.add(module)
                        }
                    }
                }
            }

            return Triple(trainingModules.toList(), rxtModule, remModule)
        }

        return Triple(emptyList(), null, null)
    }

    @Throws(IOException::class)
    private fun createExternalImageFile(): Uri {
        // The name starts with a yyyyMMdd_HHmmss timestamp; createTempFile adds a unique part and
        // the .jpg suffix in the external cache directory.
        val timeStamp = DateFormat.format("yyyyMMdd_HHmmss", Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = requireContext().externalCacheDir

        val image =
            File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        )

        // Uses the package name as the FileProvider authority, as the download receiver does.
        return FileProvider.getUriForFile(requireContext(), requireContext().packageName, image)
    }

    /**
     * Adds a CodeScannerFragment to the view with the webView ID through the child fragment
     * manager, on the UI thread. It goes on the back stack under this fragment's tag, so Back
     * removes it.
     */
    fun launchCodeScanner(resultHandler: String, errorHandler: String, resultReplacement: String, errorReplacement: String) {
        requireActivity().runOnUiThread {
            val fragment = CodeScannerFragment.newInstance(resultHandler, errorHandler, resultReplacement, errorReplacement)
            childFragmentManager.beginTransaction()
                .add(R.id.webView, fragment, tag)
                .addToBackStack(tag)
                .commit()
        }
    }

}
