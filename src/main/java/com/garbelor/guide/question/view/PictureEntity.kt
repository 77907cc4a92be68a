/*
 * Describes one picked picture by the URI of its source and the URI of an optional compressed
 * copy, plus a selection flag. It also carries Gson adapters that turn a Uri into its string form
 * and back.
 */
package com.garbelor.guide.question.view

import android.net.Uri
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.garbelor.guide.question.BaseEntity
import java.lang.reflect.Type

class PictureEntity : BaseEntity() {
    private var isLocalCompressed = false  // 是否是压缩过的本地图片
    var isSelected = false
    var localUri: Uri? = null  // 选择的源图片本地地址
    var uri: Uri? = null  // 压缩过的本地图片地址

    /**
     * Prefers the compressed uri and falls back to localUri; the result is null only when both are
     * null, which is the case isEmpty reports.
     */
    val realUri: Uri?
        get() = if (uri != null) uri else localUri

    override fun toString(): String {
        return "PictureEntity{" +
                "isLocalCompressed=" + isLocalCompressed +
                ", isSelected=" + isSelected +
                ", localUri='" + localUri + '\''.toString() +
                ", uri='" + uri + '\''.toString() +
                '}'.toString()
    }

    fun isEmpty(): Boolean {
        return realUri == null
    }

    class UriSerializer : JsonSerializer<Uri> {
        override fun serialize(src: Uri, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            return JsonPrimitive(src.toString())
        }
    }

    class UriDeserializer : JsonDeserializer<Uri> {
        override fun deserialize(
          src: JsonElement,
          srcType: Type,
          context: JsonDeserializationContext
        ): Uri {
            // Rebuilds the Uri from the JSON string; a JSON element that is not a string makes
            // asString throw.
            return Uri.parse(src.asString)
        }
    }
}
