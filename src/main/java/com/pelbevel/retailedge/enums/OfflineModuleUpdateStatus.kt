package com.pelbevel.retailedge.enums

/**
 * Specifies status values of Offline Module Updates.
 */
enum class OfflineModuleUpdateStatus {
    /**
     * Indicates that no update is available.
     */
    None,

    /**
     * Indicates that an update is available but it is optional for the user to download it.
     */
    Available,

    /**
     * Indicates that a new version of module is preferred to download, it can be optional for user but can cause error later
     */
    Warning,

    /**
     * Indicates that new version of module is necessary to download and open, it can't be optional
     */
    Required;

    companion object {
        /**
         * Maps a raw ordinal back to a status, so 0 is None and 3 is Required. A negative or
         * out-of-range value returns null instead of throwing.
         */
        operator fun invoke(rawValue: Int): OfflineModuleUpdateStatus? {
          values().forEach { status ->
              if(status.ordinal == rawValue) {return status}
          }
          return null
        }
    }
}
