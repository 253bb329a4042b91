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

/**
 * Removes a flag from a mask.
 *
 * @param v the flag to remove
 * @return new mask without the removed flag
 */
infix fun BitMask.remove(v: Flags) = BitMask(value and v.bit.inv())

/**
 * Adds a flag to a mask.
 *
 * @param v the flag to add
 * @return new mask with the specified flag
 */
infix fun BitMask.or(v: Flags) = BitMask(value or v.bit)

/**
 * Adds a flag to a mask.
 *
 * @param v the flag to add
 * @return new mask with the specified flag
 */
infix fun BitMask.add(v: Flags) = BitMask(value or v.bit)

/**
 * Toggles a flag in a mask.
 *
 * @param v the flag to toggle
 * @return new mask with the toggled flag
 */
infix fun BitMask.xor(v: Flags) = BitMask(value xor v.bit)

/**
 * Toggles a flag to a mask.
 *
 * @param v the flag to toggle
 * @return new mask with the toggled flag
 */
fun BitMask.toggle(v: Flags) = BitMask(value xor v.bit)

/**
 * Adds a flag to a mask.
 *
 * @param v the flag to add
 * @return new mask with the specified flag
 */
infix fun <T : Flags> Flags.or(v: T) = BitMask(bit or v.bit)

/**
 * Adds a flag to a mask.
 *
 * @param v the flag to add
 * @return new mask with the specified flag
 */
infix fun <T : Flags> Flags.add(v: T) = BitMask(bit or v.bit)

/**
 * Toggles a flag in a mask.
 *
 * @param v the flag to toggle
 * @return new mask with the toggled flag
 */
infix fun <T : Flags> Flags.xor(v: T) = BitMask(bit xor v.bit)

/**
 * Toggles a flag to a mask.
 *
 * @param v the flag to toggle
 * @return new mask with the toggled flag
 */
infix fun <T : Flags> Flags.toggle(v: T) = BitMask(bit xor v.bit)

/**
 * Removes a flag from a mask.
 *
 * @param v the flag to remove
 * @return new mask without the removed flag
 */
infix fun <T : Flags> Flags.remove(v: T) = BitMask(bit and v.bit.inv())

/**
 * Appends a mask to a mask.
 *
 * @param v the mask to add
 * @return new mask with the specified flag
 */
operator fun BitMask.plus(v: BitMask) = BitMask(value or v.value)

/**
 * Adds a flag to a mask.
 *
 * @param v the flag to add
 * @return new mask with the specified flag
 */
operator fun BitMask.plus(v: Flags) = or(v)

/**
 * Creates a mask from this bit and the specified bit.
 *
 * @param v the mask to add
 * @return new mask with the specified flag
 */
operator fun Flags.plus(v: Flags) = or(v)

/**
 * Gets the flags which are enabled in the mask.
 *
 * @param mask the mask to check
 * @return list of flags that are enabled in mask
 */
inline fun <reified T> enabledValues(mask: BitMask): List<T> where T : Enum<T>, T : Flags {
    // Results follow the enum's declaration order. An empty mask yields an empty list, because
    // hasFlag rejects a zero mask.
    return enumValues<T>().filter { mask.hasFlag(it) }
}

/**
 * Checks if this mask has the flag.
 *
 * @param which to check if included in this mask
 * @return true if this mask has the specified flag; false otherwise
 */
infix fun <T : Flags> BitMask.hasFlag(which: T): Boolean {
    // A zero mask never has a flag, and a positive mask never has a zero bit. Otherwise every bit
    // of the flag must be set: mask 6 (binary 110) has bit 4, since 6 and 4 is 4, but lacks bit 1,
    // since 6 and 1 is 0.
    return value != 0L && (value <= 0L || which.bit != 0L) && (value and which.bit) == which.bit
}
