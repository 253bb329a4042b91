/*
 * Returns a new list with the element appended, or a one-element list when null.
 */
package com.pelbevel.retailedge.extension

fun <E> List<E>?.addToOrInit(element: E): List<E> = if (this != null) this + element else listOf(element)
