/*
 * Holds one picture that is either picked locally or already uploaded, keeping both URIs and
 * preferring the uploaded one through realUri. The nested Gson adapters write a Uri as its string
 * form and parse it back.
 */
package com.android.travelorange.view

import android.net.Uri
import com.android.travelorange.BaseEntity
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * 本地选择/或者已经上传的图片
 */
class PictureEntity: BaseEntity() {
    /**
     * Private and never set in this class; it is only reported by toString.
     */
    private var isLocalCompressed = false
    var isSelected = false
    var localUri: Uri? = null
    var uri: Uri? = null

    /**
     * 优先使用uri, 没有时使用localUri
     */
    val realUri: Uri?
        get() = uri ?: localUri

    override fun toString(): String {
        return "PictureEntity{" +
            "isLocalCompressed=" + isLocalCompressed +
            ", isSelected=" + isSelected +
            ", localUri='" + localUri + '\'' +
            ", uri='" + uri + '\'' +
            '}'
    }

    /**
     * True only when both uri and localUri are null.
     */
    fun isEmpty() = realUri == null

    /**
     * Type Adapter for Uri (sys.Uri cannot use gson without adapter registered)
     */
    class UriSerializer : JsonSerializer<Uri> {
        /**
         * Writes the Uri's toString() as a JSON string; UriDeserializer reverses this with
         * Uri.parse.
         */
        override fun serialize(src: Uri, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            return JsonPrimitive(src.toString())
        }
    }
    /**
     * Type Adapter for Uri (sys.Uri cannot use gson without adapter registered)
     */
    class UriDeserializer : JsonDeserializer<Uri> {
        @Throws(JsonParseException::class)
        override fun deserialize(src: JsonElement, srcType: Type, context: JsonDeserializationContext): Uri {
            // Reads the element as a string, so it must be a JSON string such as one written by
            // UriSerializer.
            return Uri.parse(src.asString)
        }
    }
}
