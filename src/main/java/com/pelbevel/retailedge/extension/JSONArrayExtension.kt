/*
 * Lets a JSONArray be iterated as JSONObjects; a non-object element throws ClassCastException when
 * reached.
 */
package com.pelbevel.retailedge.extension

import org.json.JSONArray
import org.json.JSONObject

operator fun JSONArray.iterator(): Iterator<JSONObject> {
    return (0 until this.length())
        .asSequence()
        .map { this[it] as JSONObject }
        .iterator()
}

/**
 * Removals act on a copied set and leave the array unchanged.
 */
fun JSONArray.mutableIterator(): MutableIterator<JSONObject> {
    return (0 until this.length())
        .asSequence()
        .map { this[it] as JSONObject }
        .toMutableSet()
        .iterator()
}
