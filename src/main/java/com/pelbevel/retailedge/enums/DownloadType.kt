package com.pelbevel.retailedge.enums

/**
 * Specifies download types.
 */
enum class DownloadType {
    /**
     * Indicates a module is downloaded.
     */
    Module,
    /**
     * Indicates an offline asset is downloaded.
     */
    OfflineAsset
}
