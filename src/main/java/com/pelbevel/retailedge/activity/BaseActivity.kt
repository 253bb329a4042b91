/*
 * Abstract activity base: it inflates the layout resource each subclass supplies during onCreate,
 * answers ConnectivityHelper's context with the application context, and lets subclasses check
 * whether Google Play services can be used.
 */
package com.pelbevel.retailedge.activity

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.pelbevel.retailedge.common.ConnectivityHelper

abstract class BaseActivity : AppCompatActivity(), ConnectivityHelper {
    protected abstract val layout: Int

    override val context: Context
        get() = applicationContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layout)
    }

    protected fun isGooglePlayServicesAvailable(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(this)
        // Any status other than SUCCESS counts as unavailable, including ones the user could still
        // resolve, such as an outdated install.
        return status == ConnectionResult.SUCCESS
    }
}
