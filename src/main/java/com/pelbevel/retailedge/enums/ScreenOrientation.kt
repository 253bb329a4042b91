package com.pelbevel.retailedge.enums

/**
 * Specifies screen orientation  types.
 */
enum class ScreenOrientation {
    /**
     * Indicates a default screen orientation which reset the screen orientation.
     */
    Default,
    /**
     * Indicates a portrait screen orientation.
     */
    Portrait,
    /**
     * Indicates a landscape screen orientation.
     */
    Landscape
}
