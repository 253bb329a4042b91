/*
 * Rewrites the JSON read from a Moshi reader as the value of one key inside a new object, and can
 * merge another JSON stream's top-level fields into that object. copyNext moves one token from
 * reader to writer, while readNext consumes a token without writing anything. Flush and close pass
 * through to the wrapped writer and reader.
 */
package com.pelbevel.retailedge.web

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.io.Closeable
import java.io.Flushable
import java.io.InputStream
import java.io.PushbackInputStream
import okio.buffer
import okio.source

class JSONCopier(
    private val jsonReader: JsonReader,
    private val jsonWriter: JsonWriter
) : Flushable, Closeable {

    // Writes the reader's document as the value of [key] in a new object; if a non-empty
    // addendum is given, its top-level fields (except [key]) are appended to that object.
    fun copyIntoKey(key: String, addendum: InputStream? = null) {
        jsonWriter.beginObject()
        jsonWriter.name(key)
        // One token per pass, so {"a":1} takes four passes: begin object, name, number and end
        // object.
        while (jsonReader.peek() != JsonReader.Token.END_DOCUMENT) {
            copyNext()
        }
        val stream = addendum?.let { PushbackInputStream(it) }
        // Reading one byte tells an empty addendum apart, and unread puts it back so the JSON
        // reader sees the whole stream.
        val firstByte = stream?.read()
        if (stream != null && firstByte != null && firstByte > -1) {
            stream.unread(firstByte)
            JsonReader.of(stream.source().buffer()).use { reader ->
                while (reader.peek() != JsonReader.Token.END_DOCUMENT) {
                    // At the root path, the addendum's opening brace is consumed without being
                    // written, so its fields land in the still-open wrapper. Its closing brace
                    // arrives at a deeper path and closes the wrapper.
                    if (reader.path == "\$") {
                        readNext(reader)
                    } else {
                        copyNext(reader) {
                            // Only a top-level field named key is dropped. With key "data", the
                            // addendum {"data":1,"x":2} adds just "x":2.
                            it == "\$.${key}"
                        }
                    }
                }
            }
        } else {
            // With no addendum, the wrapper object is closed here.
            jsonWriter.endObject()
        }
    }

    private fun readNext(reader: JsonReader = jsonReader) {
        when (reader.peek()) {
            JsonReader.Token.NAME -> reader.nextName()
            JsonReader.Token.END_OBJECT -> reader.endObject()
            JsonReader.Token.BEGIN_OBJECT -> reader.beginObject()
            JsonReader.Token.END_ARRAY -> reader.endArray()
            JsonReader.Token.BEGIN_ARRAY -> reader.beginArray()
            JsonReader.Token.STRING -> reader.nextString()
            JsonReader.Token.NUMBER -> reader.nextDouble()
            JsonReader.Token.NULL -> reader.nextNull<Any>()
            JsonReader.Token.BOOLEAN -> reader.nextBoolean()
            else -> reader.skipValue()
        }
    }

    private fun copyNext(
        reader: JsonReader = jsonReader,
        ignoreName: ((String) -> Boolean)? = null
    ) {
        when (reader.peek()) {
            JsonReader.Token.NAME -> {
                val name = reader.nextName()
                if (ignoreName?.invoke(reader.path) == true) {
                    // skipValue drops the whole value, including nested objects and arrays.
                    reader.skipValue()
                } else {
                    jsonWriter.name(name)
                }
            }
            JsonReader.Token.END_OBJECT -> {
                jsonWriter.endObject()
                reader.endObject()
            }
            JsonReader.Token.BEGIN_OBJECT -> {
                jsonWriter.beginObject()
                reader.beginObject()
            }
            JsonReader.Token.END_ARRAY -> {
                jsonWriter.endArray()
                reader.endArray()
            }
            JsonReader.Token.BEGIN_ARRAY -> {
                jsonWriter.beginArray()
                reader.beginArray()
            }
            JsonReader.Token.STRING -> jsonWriter.value(reader.nextString())
            JsonReader.Token.NUMBER -> {
                // Numbers are narrowed to Int, then Long, then Double, so integers keep their
                // integer form. "3000000000" overflows Int and is written as a Long, and "1.5" is
                // written as a Double.
                val n = reader.nextString()
                jsonWriter.value(
                    n.toIntOrNull()
                        ?: n.toLongOrNull()
                        ?: n.toDouble()
                )
            }
            JsonReader.Token.NULL -> {
                jsonWriter.nullValue()
                reader.nextNull<Any>()
            }
            JsonReader.Token.BOOLEAN -> jsonWriter.value(reader.nextBoolean())
            else -> reader.skipValue()
        }
    }

    override fun flush() {
        jsonWriter.flush()
    }

    /**
     * Closes both the reader and the writer, the reader first.
     */
    override fun close() {
        jsonReader.close()
        jsonWriter.close()
    }
}
