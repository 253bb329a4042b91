package com.pelbevel.retailedge.enums

/**
 * Specifies what kind of network connection is available.
 */
enum class Connectivity {
    /**
     * Reordering entries changes the ordinal of every entry after the move.
     */
    None,
    Unknown,
    TwoG,
    ThreeG,
    FourG,
    FiveG,
    Wifi,
    Metered,
    Mobile
}
