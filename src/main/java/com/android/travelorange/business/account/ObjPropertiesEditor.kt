/*
 * Gathers string pairs through chained append calls, a repeated key keeping its last value, and
 * create hands the map to toJson.
 */
package com.android.travelorange.business.account

import com.android.travelorange.toJson
import java.util.HashMap

class ObjPropertiesEditor private constructor(){
    private val properties = HashMap<String, String>()
    fun append(key: String, value: String) : ObjPropertiesEditor {
        properties[key] = value
        return this
    }
    fun create() : String = toJson(properties)

    companion object{
        // Sole way to get an instance, since the constructor is private.
        fun editBuild() : ObjPropertiesEditor = ObjPropertiesEditor()
    }
}
