package com.pelbevel.retailedge.enums

/**
 * Specifies what kind of network connection is available. Reordering entries changes the ordinal
 * of every entry after the move.
 */
enum class Connectivity {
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
