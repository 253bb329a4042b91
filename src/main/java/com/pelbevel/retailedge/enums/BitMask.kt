package com.pelbevel.retailedge.enums

/**
 * Represents a bit mask composed of flags.
 *
 * Use the following operators to work with BitMasks:
 * ```
 * mask.hasFlag(flag)
 * mask.add(flag)
 * mask.remove(flag)
 * ```
 * ```
 * val mask = BitMask(0) + flag1
 * val mask = flag1 + flag2
 * val mask = BitMask(0)
 * mask = mask or flag1
 * mask = mask add flag1 /// use add and xor infix functions
 * mask = mask add flag2
 * mask = mask remove flag2
 * mask = mask.toggle(flag)
 * mask = mask.toggle(flag2)
 * mask = mask.toggle(flag)
 * ```
 */
class BitMask(val value: Long)
