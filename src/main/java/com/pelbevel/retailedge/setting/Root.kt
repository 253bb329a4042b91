/*
 * Holds one immutable set of named string settings, such as host, api, projectId, cookieName,
 * urlLogin and urlOffline.
 */
package com.pelbevel.retailedge.setting

data class Root(
    val host: String,
    val api: String,
    val projectId: String,
    val home: String,
    val learn: String,
    val community: String,
    val offline: String,
    val more: String,
    val cookieName: String,
    val downloadActivity: String,
    val wwwRoot: String,
    val urlLogin: String,
    val urlOffline: String,
    val noInternet: String,
    val error: String
)
