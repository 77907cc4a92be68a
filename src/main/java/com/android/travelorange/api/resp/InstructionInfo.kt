/*
 * Instruction responses nest a Wrapper in data, and extraReal returns its instructions list, whose
 * items carry type, id and optional text.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class InstructionInfo : ApiEntity() {
    lateinit var type: String
    lateinit var id: String
    var instructions: String? = null

    /**
     * Must be assigned before extraReal runs, since reading an unset lateinit property throws.
     */
    lateinit var data: InstructionInfo.Wrapper

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.instructions
    }

    class Wrapper : BaseEntity() {
        lateinit var instructions: List<InstructionInfo>
    }
}
