package com.pelbevel.retailedge

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.pelbevel.retailedge.setting.Root
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * The application: sets up Firebase from the app's own resource values, provides WorkManager's
 * configuration (library manifests and their start-up providers are not relied on), and holds the
 * shared Moshi instance and the settings read from assets/settings.json.
 */
class RetailEdge : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        FirebaseApp.initializeApp(this)
    }

    companion object {
        private lateinit var instance: RetailEdge

        val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

        // Read once, on first use.
        private val settings: Root by lazy {
            instance.assets.open("settings.json").bufferedReader().use {
                moshi.adapter(Root::class.java).fromJson(it.readText())!!
            }
        }

        fun config(): Root = settings
    }
}
