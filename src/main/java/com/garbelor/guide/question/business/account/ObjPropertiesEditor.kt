/*
 * Collects string pairs through chained append calls on an instance from editBuild, then passes
 * the map to toJson.
 */
package com.garbelor.guide.question.business.account

import com.garbelor.guide.question.toJson

import java.util.HashMap

class ObjPropertiesEditor private constructor() {

    companion object {
        fun editBuild(): ObjPropertiesEditor {
            return ObjPropertiesEditor()
        }
    }

    private val properties = HashMap<String, String>()

    fun append(key: String, value: String): ObjPropertiesEditor {
        // A repeated key overwrites its earlier value.
        properties.put(key, value)
        return this
    }

    fun create(): String {
        return properties.toJson()
    }
}
