/*
 * Accepts a string only if its first and last characters are matching braces or brackets and it
 * then parses; parse errors are logged and give false.
 */
package com.pelbevel.retailedge.extension

import org.json.JSONArray
import org.json.JSONObject

val String.isValidJson: Boolean
    get() {
    try {
        if (this.startsWith('{') && this.endsWith('}')) {
            JSONObject(this)
        } else if (this.startsWith('[') && this.endsWith(']')) {
            JSONArray(this)
        } else {
            return false
        }
    } catch (e: Exception) {
        e.log()
        return false
    }
    return true
}
