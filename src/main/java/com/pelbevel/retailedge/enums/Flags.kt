package com.pelbevel.retailedge.enums

/**
 * Represents an object with bitmask flags.
 */
interface Flags {

    /**
     * Gets a value guaranteed to be a power of 2
     * which acts as flag.
     */
    val bit: Long

    /**
     * Converts this value to a bitmask.
     *
     * @return mask with this bit as a flag
     */
    fun toBitMask(): BitMask = BitMask(bit)
}
