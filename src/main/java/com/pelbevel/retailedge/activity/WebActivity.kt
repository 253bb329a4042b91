/*
 * Hosts the app's web screens as WebFragments inside a ViewPager and swaps between a login pager
 * and a bottom-navigation pager depending on whether a stored user token exists. Password, Google
 * and Apple sign-in all end in Retrofit calls that reach login(), which stores the user data,
 * refreshes push tags and rebuilds the landing pager. Offline modules are queued with
 * DownloadManager, recorded in the local download table, reported through progress broadcasts to
 * every WebFragment and opened as local file URLs. The shared state is currentWebFragment (set by
 * fragments as they resume), fullScreenLockingLocation (set by launchREM and cleared by
 * closeFullscreen) and pageBackPrevention, all of which the back handler reads. The network
 * callback and the progress receiver are registered in onResume and removed in onPause.
 */
package com.pelbevel.retailedge.activity

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pelbevel.retailedge.BuildConfig
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.RetailEdge
import com.pelbevel.retailedge.api.RetailEdgeApi
import com.pelbevel.retailedge.api.model.AuthRequest
import com.pelbevel.retailedge.api.model.AuthResponse
import com.pelbevel.retailedge.api.model.AuthSsoAppleTokenRequest
import com.pelbevel.retailedge.api.model.AuthSsoAppleTokenResponse
import com.pelbevel.retailedge.api.model.AuthSsoRequest
import com.pelbevel.retailedge.api.model.AuthSsoResponse
import com.pelbevel.retailedge.api.model.PostGoogleSsoRequest
import com.pelbevel.retailedge.api.model.PostGoogleSsoResponse
import com.pelbevel.retailedge.api.model.PushNotificationTagsResponse
import com.pelbevel.retailedge.api.model.SsoLinkRequest
import com.pelbevel.retailedge.api.model.SsoLinkResponse
import com.pelbevel.retailedge.common.isConnected
import com.pelbevel.retailedge.common.networkConnectivity
import com.pelbevel.retailedge.companion.REM
import com.pelbevel.retailedge.companion.RXT
import com.pelbevel.retailedge.data.AppDatabase
import com.pelbevel.retailedge.data.Download
import com.pelbevel.retailedge.data.DownloadDao
import com.pelbevel.retailedge.databinding.ActivityWebBinding
import com.pelbevel.retailedge.enums.Connectivity
import com.pelbevel.retailedge.enums.DownloadType
import com.pelbevel.retailedge.enums.OfflineModuleUpdateStatus
import com.pelbevel.retailedge.extension.cultureCode
import com.pelbevel.retailedge.extension.countryCode
import com.pelbevel.retailedge.extension.geo
import com.pelbevel.retailedge.extension.getModuleDirectory
import com.pelbevel.retailedge.extension.log
import com.pelbevel.retailedge.extension.siteCollection
import com.pelbevel.retailedge.extension.tags
import com.pelbevel.retailedge.extension.userToken
import com.pelbevel.retailedge.extension.validate
import com.pelbevel.retailedge.fragement.CodeScannerFragment
import com.pelbevel.retailedge.fragement.PanelInfoDialogFragment
import com.pelbevel.retailedge.fragement.WebFragment
import com.pelbevel.retailedge.navigation.BottomNavPagerAdapter
import com.pelbevel.retailedge.navigation.LoginPagerAdapter
import com.pelbevel.retailedge.notification.RegistrationIntentWorker
import com.pelbevel.retailedge.service.ActivitySyncJobService
import com.pelbevel.retailedge.service.DownloadObserver
import com.pelbevel.retailedge.service.REMWorker

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

import org.json.JSONObject

import com.auth0.android.jwt.JWT

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for the panel info dialog's buttons, and onClick reads the dialog
 * from panelInfo.
 */
class WebActivity : BaseActivity(), View.OnClickListener,
    GoogleApiClient.OnConnectionFailedListener {
    /**
     * Layout resource id given to BaseActivity; onCreate still inflates the view binding and sets
     * its root as the content view.
     */
    override val layout: Int get() = R.layout.activity_web

    /**
     * Holds the last dialog built by displayPanelInfo, so onClick always acts on the most recently
     * shown panel's module code; a failed create sets it back to null.
     */
    private var panelInfo: PanelInfoDialogFragment? = null
    /**
     * When set, the back handler invokes this instead of doing its own navigation, except in the
     * logged-out case where the WebView has no history.
     */
    var pageBackPrevention: (() -> Unit)? = null

    /**
     * Fragments report themselves here on resume, so launchUrl, the back handler, login and
     * onConnectionResume all work on the page the user is looking at.
     */
    fun onFragmentResumed(fragment: WebFragment) {
        this.currentWebFragment = fragment
    }

    lateinit var binding: ActivityWebBinding

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * As a lateinit it throws UninitializedPropertyAccessException if read before any fragment has
     * called onFragmentResumed.
     */
    lateinit var currentWebFragment: WebFragment

    /**
     * Created only by registerGoogleSso, which runs from launchLogin; until then launchGoogleSso
     * does nothing.
     */
    private var googleSignInClient: GoogleSignInClient? = null

    /**
     * URL of the page that was showing when launchREM opened its module; the back handler compares
     * it with the previous history entry, and closeFullscreen reloads it and resets it to null.
     */
    var fullScreenLockingLocation: String? = null

    /**
     * Built once on the first onResume and reused for every later register and unregister pair.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Registered on the downloads content URI in onCreate and unregistered in onDestroy.
     */
    private val downloadObserver = DownloadObserver(this, null)

    /**
     * Created on the first Apple sign-in and reused after that; onDestroy disposes it.
     */
    private var appleAuthService: AuthorizationService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Analytics must exist before the logged-in setup below runs, because initWhenLoggedIn
        // sets a user property on it.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The incoming intent goes through validate() before the base class sees it.
        intent?.validate()

        super.onCreate(savedInstanceState)

        // The layout is inflated after super.onCreate and shown through the binding, which every
        // later step uses.
        binding = ActivityWebBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The sync job is scheduled on every creation of the activity.
        ActivitySyncJobService.schedule(this)

        // With notifyForDescendants set to true, changes to individual download rows under this
        // URI also reach the observer; if registration throws, the error is logged and creation
        // carries on.
        try {
            contentResolver.registerContentObserver(
                Uri.parse("content://downloads/my_downloads"),
                true,
                downloadObserver
            )
        } catch (error: Exception) {
            error.log()
        }


        // Read once here; the back handler reads userToken() again because a login can change it
        // later.
        val token = userToken()

        // Deep link path: the pager is built straight away with EXTRA_URL as its first page, or ""
        // if that extra is missing. Without a token, an empty "login" entry is pushed onto the
        // back stack. With a token, only the logged-in setup runs, so the landing tab selection
        // done by launchLanding is skipped.
        if (intent.getBooleanExtra(EXTRA_DEEP_LINK, false)) {
            when (token.isNullOrBlank()) {
                true -> {
                    supportFragmentManager.beginTransaction().addToBackStack("login").commit()
                }
                false -> {
                    initWhenLoggedIn()
                }
            }

            // initViewPager picks the adapter from the token itself, so the same call gives the
            // login pager or the bottom-nav pager.
            initViewPager(intent.getStringExtra(EXTRA_URL) ?: "")
            runOnUiThread {
                binding.bottomNavigation.visibility = if (token.isNullOrBlank()) View.GONE
                else View.VISIBLE
            }
        } else {
            // The two conditions are complementary, so exactly one of login or landing runs.
            when {
                token.isNullOrBlank() -> launchLogin()
                !token.isNullOrBlank() -> launchLanding()
            }
        }

        // Tapping the tab that is already selected reloads that tab's root link, and the fragment
        // clears its history once the page finishes, so the tab starts fresh.
        binding.bottomNavigation.setOnNavigationItemReselectedListener {
            currentWebFragment.clearHistoryOnPageFinish = true
            if (binding.viewPager.adapter is BottomNavPagerAdapter) {
                launchUrl(
                    (binding.viewPager.adapter as BottomNavPagerAdapter)
                        .getItemLink(binding.viewPager.currentItem),
                    allowRotation = true,
                    bottomNavVisible = true
                )
            }
        }

        // Each menu id maps to the ordinal of a NavItem page, and any unknown id falls back to
        // Home. Passing false switches pages without animation, and returning true marks the item
        // as selected.
        binding.bottomNavigation.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.menu_home -> binding.viewPager.setCurrentItem(
                    BottomNavPagerAdapter.NavItem.Home.ordinal, false
                )
                R.id.menu_learn -> binding.viewPager.setCurrentItem(
                    BottomNavPagerAdapter.NavItem.Learn.ordinal, false
                )
                R.id.menu_community -> binding.viewPager.setCurrentItem(
                    BottomNavPagerAdapter.NavItem.Community.ordinal, false
                )
                R.id.menu_more -> binding.viewPager.setCurrentItem(
                    BottomNavPagerAdapter.NavItem.More.ordinal, false
                )
                R.id.menu_offline -> binding.viewPager.setCurrentItem(
                    BottomNavPagerAdapter.NavItem.Offline.ordinal, false
                )
                else -> binding.viewPager.setCurrentItem(
                    BottomNavPagerAdapter.NavItem.Home.ordinal, false
                )
            }
            true
        }

        // Rules are checked in this order: logged out with no WebView history returns to the login
        // pager; pageBackPrevention; no top fragment finishes the activity; leaving a full-screen
        // module; a scanner on top; a nested fragment; WebView history. The callback is always
        // enabled, so when none of these match, the press is consumed and nothing happens.
        onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (userToken().isNullOrBlank() && !currentWebFragment.webView.canGoBack()) {
                    currentWebFragment.clearHistoryOnPageFinish = true
                    launchLogin()
                    return
                } else {
                    if (pageBackPrevention != null) {
                        pageBackPrevention?.invoke()
                        return
                    } else {
                        val activeFragment = getFragmentOnTop()
                        if (null == activeFragment) {
                            finish()
                            return
                        }

                        // For example, if REM was opened from page A, the history is [A, module]
                        // with currentIndex 1, so entry 0's originalUrl equals
                        // fullScreenLockingLocation and closeFullscreen reloads A instead of
                        // calling goBack.
                        val history = currentWebFragment.webView.copyBackForwardList()
                        if (
                            activeFragment is WebFragment &&
                            history.currentIndex > 0 &&
                            fullScreenLockingLocation == history.getItemAtIndex(history.currentIndex - 1).originalUrl
                        ) {
                            closeFullscreen()
                            return
                        } else if (activeFragment is CodeScannerFragment && fullScreenLockingLocation == null) {
                            activeFragment.fragmentManager?.popBackStack()
                            runOnUiThread {
                                findViewById<View>(R.id.bottomNavigation).visibility = View.VISIBLE
                            }
                            return
                        } else if (null != activeFragment.parentFragment) {
                            (activeFragment.parentFragment as? WebFragment)?.let { currentWebFragment = it }
                            activeFragment.fragmentManager?.popBackStack()
                            return
                        } else if (currentWebFragment.webView.canGoBack()) {
                            runOnUiThread {
                                currentWebFragment.webView.goBack()
                            }
                            return
                        }

                    }

                }
            }
        })
    }

    /**
     * Each registration here has a matching unregistration in onPause.
     */
    override fun onResume() {
        super.onResume()

        LocalBroadcastManager.getInstance(this).registerReceiver(
            progressReceiver,
            IntentFilter("WEB_ACTIVITY_DOWNLOAD_PROGRESS")
        )

        // Only built the first time; later resumes register the same object again after onPause
        // has removed it.
        if (null == networkCallback) {
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    try {
                        onConnectionResume()
                    } catch (error: Exception) {
                        error.log()
                    }
                }
            }
        }

        val connectivityManager = getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

        // API 24 and above follow the default network. Older versions listen to networks that
        // match an empty builder request. Either way, onAvailable leads to onConnectionResume, and
        // any exception it throws is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
        } else {
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder().build(),
                networkCallback!!
            )
        }
    }

    /**
     * Receives local broadcasts with EXTRA_CODE (default "") and an EXTRA_PROGRESS byte (default
     * 0) and forwards both to every top-level WebFragment. When progress reaches 100, the Offline
     * page is recreated so it reflects the finished module.
     */
    private val progressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val code = intent.getStringExtra(EXTRA_CODE) ?: ""
            val progress = intent.getByteExtra(EXTRA_PROGRESS, 0)
            forEachWebFragment { it.notifyModuleDownloadProgress(code, progress) }
            if (progress.toInt() == 100) {
                if (binding.viewPager.adapter is BottomNavPagerAdapter) {
                    (binding.viewPager.adapter as BottomNavPagerAdapter).recreateNavItem(
                        BottomNavPagerAdapter.NavItem.Offline.ordinal
                    )
                }
            }
        }
    }

    /**
     * Apple sign-in result: the authorization code in the returned intent is exchanged by the
     * backend for a token. That token is read as a JWT, and its subject and "email" claim go to
     * ssoAuth with type "AP". A missing email claim becomes "", and a missing or empty subject
     * stops the flow silently.
     */
    private val startAppleSsoForResult =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    data.validate()

                    // fromIntent yields null when the intent carries no authorization response;
                    // that case, like a response without a code, ends the flow.
                    val resp: AuthorizationResponse? = AuthorizationResponse.fromIntent(data)
                    if (resp != null && resp.authorizationCode != null) {
                        val req = AuthSsoAppleTokenRequest(
                            authorizationCode = resp.authorizationCode!!
                        )

                        RetailEdgeApi.create().authSsoAppleToken(req).enqueue(object :
                            Callback<AuthSsoAppleTokenResponse> {
                            override fun onResponse(
                                call: Call<AuthSsoAppleTokenResponse>,
                                response: Response<AuthSsoAppleTokenResponse>
                            ) {
                                // A null body or a null token ends here with nothing shown to the
                                // user.
                                response.body()?.token?.let { token ->
                                    val jwt = JWT(token)
                                    if (jwt.subject?.isNotEmpty() == true) {
                                        ssoAuth(
                                            "AP",
                                            jwt.getClaim("email").asString() ?: "",
                                            jwt.subject!!,
                                            token
                                        )
                                    }
                                }
                            }

                            override fun onFailure(call: Call<AuthSsoAppleTokenResponse>, t: Throwable) {
                                t.log()
                            }
                        })
                    }
                }
            }
        }


    /**
     * Google sign-in result: on success, the account's email, id and server auth code are passed
     * with non-null assertions to authGoogleSso with type "GM". A cancelled or failed sign-in does
     * nothing.
     */
    private val startGoogleSsoForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    data.validate()

                    val signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                    if (signInResult != null && signInResult.isSuccess) {
                        authGoogleSso(
                            "GM",
                            signInResult.signInAccount?.email!!,
                            signInResult.signInAccount?.id!!,
                            signInResult.signInAccount?.serverAuthCode!!
                        )
                    }
                }
            }
        }


    /**
     * Runs on the network callback's thread. It only acts once the pager is laid out and the
     * fragment's WebView exists. If the current URL contains "error.html" or "nointernet.html"
     * (but not "errors.html", since the dot must follow directly), assigning the selected item id
     * to itself fires the reselect listener, which reloads the tab's link.
     */
    private fun onConnectionResume() {
        if (binding.viewPager.isLaidOut && currentWebFragment.isWebViewInitialized) {
            runOnUiThread {
                val url = currentWebFragment.webView.url
                if (null != url && "(error|nointernet)\\.html".toRegex().containsMatchIn(url)) {
                    binding.bottomNavigation.selectedItemId =
                        binding.bottomNavigation.selectedItemId
                }
            }
        }
    }

    /**
     * Only the part of the URL before '?' goes to the crash log, so query values such as paxuid
     * are not recorded. Orientation, navigation visibility and loading state are all set on the UI
     * thread before the load starts.
     */
    fun launchUrl(url: String, allowRotation: Boolean, bottomNavVisible: Boolean) {
        FirebaseCrashlytics.getInstance().log("I/WebActivity: launchUrl: ${url.substringBefore('?')}")
        runOnUiThread {
            requestedOrientation = if (allowRotation) {
                ActivityInfo.SCREEN_ORIENTATION_USER
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            binding.bottomNavigation.visibility =
                if (bottomNavVisible) View.VISIBLE else View.GONE

            currentWebFragment.loadingView.visibility = View.VISIBLE
            currentWebFragment.webView.visibility = View.GONE

            currentWebFragment.webView.loadUrl(url)
        }
    }

    /**
     * When the pager is not on page 0, it jumps to 0 and back without animation; for example, page
     * 3 goes to 0 and then back to 3. On page 0 nothing is done.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        runOnUiThread {
            val previous = binding.viewPager.currentItem
            if (previous != 0) {
                binding.viewPager.setCurrentItem(0, false)
                binding.viewPager.setCurrentItem(previous, false)
            }
        }
    }


    /**
     * networkCallback is non-null here because onResume always runs first and creates it.
     */
    override fun onPause() {
        val connectivityManager = getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(networkCallback!!)

        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver)

        super.onPause()
    }


    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        TODO("not implemented")
    }

    /**
     * Returns null and does nothing while no Google client has been registered.
     */
    fun launchGoogleSso() =
        googleSignInClient?.let {
            startGoogleSsoForResult.launch(it.signInIntent)
        }

    /**
     * Fetches the issuer's discovery configuration, then builds a code request whose redirect is
     * under the configured host and whose response mode is "query". A fetch error is logged; with
     * no configuration, no request is made.
     */
    fun launchAppleSso() {
        val issuer = Uri.parse("https://appleid.apple.com")
        AuthorizationServiceConfiguration.fetchFromIssuer(issuer) { config, error ->
            if (error != null) {
                error.log()
            }

            config?.let {

                val authRequest = AuthorizationRequest.Builder(
                    it,
                    "YOUR_APPLE_SERVICE_ID",
                    "code",
                    Uri.parse("${RetailEdge.config().host}/50/sso/apple/redirect")
                ).setResponseMode("query")
                    .build()
                startAppleSsoForResult.launch(
                    (appleAuthService ?: AuthorizationService(this@WebActivity).also { appleAuthService = it })
                        .getAuthorizationRequestIntent(authRequest)
                )
            }
        }
    }

    /**
     * The server auth code requested here is what the sign-in result later passes to authGoogleSso
     * for the backend exchange.
     */
    private fun registerGoogleSso() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID")
            .requestIdToken("YOUR_GOOGLE_SERVER_CLIENT_ID")
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)
    }


    /**
     * Opens the web login page with the SSO values in its query string; every value except type is
     * URL-encoded, so an idToken of "a b" becomes "a%20b". Rotation is locked and navigation
     * hidden. After a later password login, login() reads these same values back from the WebView
     * URL to link the accounts.
     */
    fun launchSsoLinkWindow(
        type: String,
        ssoEmail: String,
        idToken: String,
        accessToken: String
    ) {
        launchUrl(
            "${RetailEdge.config().wwwRoot}${RetailEdge.config().urlLogin}?idToken=" +
                    "${Uri.encode(idToken)}&accessToken=${Uri.encode(accessToken)}&type=$type&ssoEmail=${Uri.encode(ssoEmail)}", false, false
        )
    }

    /**
     * Walks down from currentWebFragment: it takes the last child fragment that does not carry
     * Glide's manager tag, and recurses while that child has its own back stack entries. For
     * example, a WebFragment whose only child is a scanner with an empty back stack gives the
     * scanner. With no children, the starting fragment is returned. If currentWebFragment is not
     * added, it is returned at once.
     */
    private fun getFragmentOnTop(currentFragment: Fragment? = currentWebFragment): Fragment? {
        if (!currentWebFragment.isAdded) {
            return currentWebFragment
        }

        val targetFragment = currentFragment?.let { parent ->
            parent.childFragmentManager.fragments
                .findLast { it.tag != "com.bumptech.glide.manager" }
        }

        if (targetFragment != null && targetFragment.childFragmentManager.backStackEntryCount > 0) {
            return getFragmentOnTop(targetFragment)
        }

        return targetFragment ?: currentFragment
    }

    /**
     * Only fragments held directly by the activity's manager are visited; WebFragments nested
     * inside other fragments are skipped.
     */
    fun forEachWebFragment(action: (WebFragment) -> Unit) {
        supportFragmentManager.fragments.forEach { if (it is WebFragment) action(it) }
    }

    /**
     * Acts only when a panel is showing and it has a module code, and after each handled button
     * the panel is dismissed.
     */
    override fun onClick(view: View) {
        panelInfo?.let {
            it.moduleCode?.also { code: String ->
                when (view.id) {
                    R.id.download_dev_build -> {
                        val downloadUrl: Any
                        if (code == REM.CODE) {
                            // For the REM code, the last URL segment is read from the "code" field
                            // of the bundled JSON asset; every other module uses its own code.
                            assets.open("modules/remremrem.json").use {
                                downloadUrl = JSONObject(
                                    it.bufferedReader().readText()
                                ).get("code")
                            }
                        } else {
                            downloadUrl = code
                        }

                        download(code, "${RetailEdge.config().host}${RetailEdge.config().downloadActivity}/${downloadUrl}")
                    }
                    R.id.delete -> {
                        // After the files are removed, every WebFragment is told about the
                        // deletion so it can update its list.
                        deleteModule(code)
                        forEachWebFragment { it.notifyModuleDeletion(code) }
                    }
                    R.id.update -> {
                        download(code,
                            "${RetailEdge.config().host}${RetailEdge.config().downloadActivity}/${code}")
                    }
                    R.id.launch -> {
                        // The two special codes go through their own launchers, which check their
                        // offline state first; all other codes open directly.
                        if (code == RXT.ACTIVITY_CODE) {
                            launchRXT()
                        } else if (code == REM.CODE) {
                            launchREM()
                        } else {
                            launchModule(code)
                        }
                    }
                }
                it.dismiss()
            }
        }
    }

    fun launchModule(code: String) {
        val paxuid = userToken()
        val culturecode = cultureCode()
        val collection = siteCollection()
        val directory = getModuleDirectory(code)
        launchUrl(
            "file://$directory/index.html?activityCode=$code&paxuid=$paxuid&siteCollection=$collection&culturecode=$culturecode&Geocode=$collection",
            true,
            true
        )
        firebaseAnalytics.logEvent("launch_module", Bundle().apply {
            putString("code", code)
        })
    }

    /**
     * The first callback launches the module. The second shows the outdated-version toast at the
     * top of the screen and opens this module's panel on the UI thread.
     */
    fun launchRXT() {
        RXT.isOfflineDownloadRequired(this, {
            launchModule(RXT.ACTIVITY_CODE)
        }, {
            val toast = Toast.makeText(this, getString(R.string.rxt_version_outdated), Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.show()
            runOnUiThread { displayPanelInfo(RXT.ACTIVITY_CODE) }
        })
    }

    /**
     * Same pattern as launchRXT, but after launching it records the page the WebView reports as
     * its originalUrl as the full-screen return point. It then hides the navigation and locks
     * portrait. This block is posted after launchModule's own UI update, so it overrides the
     * rotation and visibility that launchUrl set.
     */
    fun launchREM() {
        REM.isOfflineDownloadRequired(this, {
            launchModule(REM.CODE)
            runOnUiThread {
                fullScreenLockingLocation = currentWebFragment.webView.originalUrl
                binding.bottomNavigation.visibility = View.GONE
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

        }, {
            val toast = Toast.makeText(this, getString(R.string.rxt_version_outdated), Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.show()
            runOnUiThread { displayPanelInfo(REM.CODE) }
        })
    }

    /**
     * Queues the file with DownloadManager and returns its id at once. The request carries the
     * user token and app version as headers, allows Wi-Fi and mobile data including metered
     * networks but not roaming, and saves into the app's external Downloads directory. The
     * database and connectivity work then runs in the background.
     */
    fun download(code: String, url: String, type: DownloadType = DownloadType.Module): Long {
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url))
        request.addRequestHeader("PaxUID", userToken())
        request.addRequestHeader("User-Agent", "IREP.App.Android/${BuildConfig.VERSION_NAME}")
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setAllowedOverMetered(true)
        request.setAllowedOverRoaming(false)
        request.setTitle(getText(R.string.app_name))
        request.setVisibleInDownloadsUi(false)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        request.setDestinationInExternalFilesDir(this.applicationContext, Environment.DIRECTORY_DOWNLOADS, "")
        val downloadId = downloadManager.enqueue(request)
        GlobalScope.launch(Dispatchers.Default) {
            val context = this@WebActivity.applicationContext
            // Delete existing download if it exists
            AppDatabase.getDatabase(context).downloadDao().also { dao: DownloadDao ->
                dao.getByCode(code)?.also { dao.delete(it) }
                dao.insert(Download(null, downloadId, code, 0, type.name))
            }

            // Download addons
            downloadAddons(code)

            // Inform user when downloads are waiting on a better connection
            arrayOf(Connectivity.Unknown, Connectivity.None).also {
                // When connectivity is Unknown or None, a toast tells the user the download is
                // waiting; the toast is posted to the UI thread because this code runs on a
                // background dispatcher.
                if (it.contains(this@WebActivity.networkConnectivity())) {
                    runOnUiThread {
                        Toast.makeText(
                            context,
                            R.string.network_download_waiting,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
        firebaseAnalytics.logEvent("offline_download", Bundle().apply {
            putString("code", code)
        })
        return downloadId
    }

    private fun downloadAddons(module: String) {
        if (module == RXT.ACTIVITY_CODE) { }
    }

    /**
     * Chrome is chosen as the tab's package only when it is installed and enabled; otherwise the
     * intent has no package and the system picks a browser.
     */
    fun launchCustomTab(url: String) {
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder
            .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .build()

        try {
            if (packageManager.getApplicationInfo("com.android.chrome", 0).enabled) {
                customTabsIntent.intent.setPackage("com.android.chrome")
            }
        } catch (error: PackageManager.NameNotFoundException) {
            // Chrome is not installed, the default browser opens the tab
        }

        // CLEAR_TOP is added to the tab's intent before launching it.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        customTabsIntent.launchUrl(this, Uri.parse(url))
    }

    fun deleteModule(code: String) {
        val path = getModuleDirectory(code)
        // Removes the whole module directory tree; a directory that does not exist leaves nothing
        // to delete.
        File(path).deleteRecursively()
        firebaseAnalytics.logEvent("delete_module", Bundle().apply {
            putString("code", code)
        })
    }

    /**
     * REM and RXT compute their own expiration status; for every other code the caller's status is
     * used, defaulting to None.
     */
    fun displayPanelInfo(code: String, updateStatusParam: OfflineModuleUpdateStatus = OfflineModuleUpdateStatus.None) {
        val status = when(code) {
            REM.CODE -> REM.expirationStatus(applicationContext)
            RXT.ACTIVITY_CODE -> RXT.expirationStatus(baseContext)
            else -> updateStatusParam
        }

        panelInfo = PanelInfoDialogFragment.create(code, status)
        if (panelInfo != null) {
            panelInfo?.show(supportFragmentManager, panelInfo?.tag)
        }
    }

    /**
     * Session cookies are removed before the auth cookie, named from config, is set on the
     * configured host with the user token as its value.
     */
    private fun applyCookies(paxuid: String) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeSessionCookies(null)
        cookieManager.setAcceptCookie(true)
        cookieManager.setCookie(
            RetailEdge.config().host,
            "${RetailEdge.config().cookieName}=$paxuid"
        ) {}
    }

    /**
     * Sends the Google server auth code to the backend. A valid reply gives the backend's access
     * token, which then goes to ssoAuth in place of the Google code. An invalid reply or null body
     * does nothing, and a network failure is only logged.
     */
    private fun authGoogleSso(type: String, email: String, userId: String, accessToken: String) {
        val req = PostGoogleSsoRequest(accessToken = accessToken)

        RetailEdgeApi.create().authGoogleSso(req).enqueue(object :
            Callback<PostGoogleSsoResponse> {
            override fun onResponse(
                call: Call<PostGoogleSsoResponse>, response: Response<PostGoogleSsoResponse>
            ) {
                response.body()?.apply {
                    if (this.isValid) {
                        ssoAuth(type, email, userId, this.accessToken)
                    }
                }
            }

            override fun onFailure(call: Call<PostGoogleSsoResponse>, t: Throwable) {
                t.log()
            }
        })
    }

    /**
     * A valid reply logs in with the returned paxUid. The "login" event with this type is logged
     * as soon as that request is queued, before its result is known. An invalid reply opens the
     * account-link login page with the same SSO values.
     */
    fun ssoAuth(
        type: String,
        email: String,
        userId: String,
        accessToken: String
    ) {
        RetailEdgeApi.create().authSso(
            AuthSsoRequest(
                type = type, accessToken = accessToken, ssoUserId = userId, email = email
            )
        ).enqueue(object : Callback<AuthSsoResponse> {
            override fun onResponse(
                call: Call<AuthSsoResponse>,
                response: Response<AuthSsoResponse>
            ) {
                response.body()?.apply {
                    if (isValid) login(paxUid = paxUid!!)
                        .also {
                            firebaseAnalytics.logEvent("login", Bundle().apply {
                                putString("method", type)
                            })
                        }
                    else launchSsoLinkWindow(type, email, userId, accessToken)
                }
            }

            override fun onFailure(call: Call<AuthSsoResponse>, t: Throwable) {
                t.log()
            }
        })
    }


    /**
     * Takes either a paxUid from SSO or a username and password. On success it stores the client
     * token and user profile, refreshes push tags, links any pending SSO account and opens the
     * landing pager. A rejected login shows the first server error, or the default message, in a
     * snackbar of up to five lines. A network failure shows the offline message.
     */
    fun login(paxUid: String = "", username: String = "", password: String = "") {
        RetailEdgeApi.create()
            .authLogin(AuthRequest(username, password, "YOUR_CLIENT_ID", paxUid))
            .enqueue(object : Callback<AuthResponse> {
                override fun onResponse(
                    call: Call<AuthResponse>,
                    response: Response<AuthResponse>
                ) {
                    response.body()?.apply {
                        if (isValid) {
                            firebaseAnalytics.logEvent("login", Bundle().apply {
                                putString("method", "WEB")
                            })
                            // The token is stored before updatePushNotificationTags and
                            // launchLanding run, because both read userToken().
                            userToken(clientParticipantUID!!)
                            cultureCode(userData!!.cultureCode)
                            countryCode(userData.countryCode)
                            siteCollection(userData.site)
                            geo(userData.geoCode)
                            updatePushNotificationTags(userToken())

                            // The link only happens when the page URL carries all three SSO values
                            // that launchSsoLinkWindow added. For example,
                            // "...?idToken=i&accessToken=a&type=GM&ssoEmail=e" leads to
                            // ssoAuthLink("GM", "e", "i", "a", currentUID).
                            UrlQuerySanitizer(currentWebFragment.webView.url).also { url ->
                                val accessToken = url.getValue("accessToken")
                                val type = url.getValue("type")
                                val idToken = url.getValue("idToken")

                                if (!accessToken.isNullOrEmpty() && !type.isNullOrEmpty() && !idToken.isNullOrEmpty()) {
                                    ssoAuthLink(
                                        type,
                                        url.getValue("ssoEmail")!!,
                                        idToken,
                                        accessToken,
                                        userData.currentUID
                                    )
                                }
                            }

                            launchLanding()
                        } else {
                            Snackbar.make(
                                binding.viewPager,
                                if (errors.isNotEmpty()) errors[0]
                                else getString(R.string.login_password_incorrect),
                                Snackbar.LENGTH_LONG
                            ).also { snackbar ->
                                snackbar.view.findViewById<TextView>(R.id.snackbar_text).also {
                                    it.maxLines = 5
                                }
                            }.show()
                        }
                    }
                }

                override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                    Snackbar.make(
                        binding.viewPager,
                        getString(R.string.login_currently_offline),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Links the SSO identity to the logged-in account; both the response and any failure are
     * ignored.
     */
    private fun ssoAuthLink(
        type: String,
        ssoEmail: String,
        idToken: String,
        accessToken: String,
        currentUID: String
    ) {
        RetailEdgeApi.create().ssoLink(
            SsoLinkRequest(
                type, accessToken, idToken, ssoEmail, currentUID
            )
        ).enqueue(object : Callback<SsoLinkResponse> {
            override fun onResponse(
                call: Call<SsoLinkResponse>,
                response: Response<SsoLinkResponse>
            ) {
            }

            override fun onFailure(call: Call<SsoLinkResponse>, t: Throwable) {
            }
        })
    }


    /**
     * With no token, initViewPager builds the login pager. The Google client is recreated on each
     * call, which includes back presses that return to login.
     */
    fun launchLogin() {
        initViewPager()
        registerGoogleSso()
        runOnUiThread {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            binding.bottomNavigation.visibility = View.GONE
        }
    }

    /**
     * Every step reads userToken(), so this must run after the token is stored.
     */
    private fun initWhenLoggedIn() {
        FirebaseCrashlytics.getInstance().setUserId(userToken())
        updatePushNotificationTags(userToken())
        firebaseAnalytics.setUserProperty("siteCollection", siteCollection())
        applyCookies(userToken())
    }

    /**
     * The adapter is built on the calling thread and set on the UI thread. Five offscreen pages
     * keep the other tabs alive. Swiping is turned off so only the bottom navigation changes
     * pages, and with state saving off the pager does not restore its previous pages.
     */
    private fun initViewPager(initialUrl: String? = null) {
        val adapter = if (userToken().isNullOrBlank()) {
            LoginPagerAdapter.create(this, initialUrl)
        } else {
            BottomNavPagerAdapter.create(this, initialUrl)
        }

        runOnUiThread {
            binding.viewPager.adapter = adapter
            binding.viewPager.offscreenPageLimit = 5
            binding.viewPager.isUserInputEnabled = false
            binding.viewPager.visibility = View.VISIBLE

            binding.viewPager.isSaveEnabled = false
        }
    }

    /**
     * When offline, it opens the Offline page and marks the offline menu item. When online, it
     * selects Home only if Home is not already selected, and the selection listener moves the
     * pager.
     */
    fun launchLanding() {
        initWhenLoggedIn()
        initViewPager()

        runOnUiThread {
            if (!isConnected()) {
                binding.viewPager.setCurrentItem(BottomNavPagerAdapter.NavItem.Offline.ordinal, false)
                binding.bottomNavigation.selectedItemId = R.id.menu_offline
            } else if (binding.bottomNavigation.selectedItemId != R.id.menu_home) {
                binding.bottomNavigation.selectedItemId = R.id.menu_home
            }
            binding.bottomNavigation.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing unless a full-screen module is active. Otherwise the return page is reloaded
     * with rotation and navigation restored, and the fragment clears its history after the load.
     * The location is cleared afterwards; launchUrl has already received the URL as its argument.
     */
    fun closeFullscreen() {
        if (fullScreenLockingLocation == null) {
            return
        } else runOnUiThread {
            currentWebFragment.clearHistoryOnPageFinish = true
            launchUrl(fullScreenLockingLocation!!, allowRotation = true, bottomNavVisible = true)
            fullScreenLockingLocation = null
        }
    }

    /**
     * Retrieve list of push notification tags associated to user and register them so proper
     * push notifications can be sent to user.
     */
    fun updatePushNotificationTags(userToken: String) {
        RetailEdgeApi.create().pushNotificationTags(userToken).enqueue(object:
            Callback<PushNotificationTagsResponse> {
            override fun onResponse(
                call: Call<PushNotificationTagsResponse>,
                response: Response<PushNotificationTagsResponse>
            ) {
                // The tags are stored locally, then passed as a string array under EXTRA_TAGS to a
                // unique registration job. REPLACE means a newer tag list overrides any pending
                // one.
                response.body()?.also {
                    tags(it.tags)

                    val inputData = Data.Builder().apply {
                        mapOf(RegistrationIntentWorker.EXTRA_TAGS to it.tags.toTypedArray()).forEach { extra ->
                            put(extra.key, extra.value)
                        }
                    }.build()
                    val tagsRequest = OneTimeWorkRequest.Builder(RegistrationIntentWorker::class.java)
                        .setInputData(inputData)
                        .build()

                    WorkManager.getInstance(context).enqueueUniqueWork(
                        RegistrationIntentWorker.WORK_NAME,
                        ExistingWorkPolicy.REPLACE,
                        tagsRequest
                    )
                }
            }

            override fun onFailure(call: Call<PushNotificationTagsResponse>, t: Throwable) {
                // Failure is ignored
            }
        })
    }

    /**
     * Each stop queues a REMWorker run that waits for a connected network; REPLACE keeps only the
     * latest one pending.
     */
    override fun onStop() {
        val workRequest =
            OneTimeWorkRequest.Builder(REMWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(REMWorker.WORK_NAME, ExistingWorkPolicy.REPLACE, workRequest)
        super.onStop()
    }

    /**
     * Releases what onCreate and launchAppleSso acquired before the base class is destroyed.
     */
    override fun onDestroy() {
        contentResolver.unregisterContentObserver(downloadObserver)
        appleAuthService?.dispose()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // The user token is sent as the event's item_id.
        firebaseAnalytics.logEvent("low_memory", bundleOf("item_id" to userToken()))
    }

    /**
     * Keys for the launch intent's extras and for the download progress broadcast, which
     * progressReceiver reads with the action "WEB_ACTIVITY_DOWNLOAD_PROGRESS".
     */
    companion object {
        const val EXTRA_URL = "EXTRA_URL"
        const val EXTRA_DEEP_LINK = "EXTRA_DEEP_LINK"
        const val EXTRA_CODE = "EXTRA_CODE"
        const val EXTRA_PROGRESS = "EXTRA_PROGRESS"
    }
}
