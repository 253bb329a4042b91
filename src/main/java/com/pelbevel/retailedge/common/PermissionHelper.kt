/*
 * Declares a coroutine scope that also exposes an Android context and its hosting BaseFragment.
 */
package com.pelbevel.retailedge.common

import android.content.Context

import com.pelbevel.retailedge.fragement.BaseFragment

import kotlinx.coroutines.CoroutineScope

interface PermissionHelper : CoroutineScope {
    val baseContext: Context
    val baseFragment: BaseFragment
}
