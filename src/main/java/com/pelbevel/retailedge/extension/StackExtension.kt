/*
 * Pops as many elements as the stack held at the call, top first, passing each to action.
 */
package com.pelbevel.retailedge.extension

import java.util.Stack

fun <T> Stack<T>.popAll(action: (T) -> Unit) {
    repeat(this.size) {
        action(pop())
    }
}
