/*
 * Response entity whose extraReal returns data.instructions, a list of this same type, each
 * carrying an id, a type and nullable text.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class InstructionInfo : ApiEntity() {

    override fun extraReal(): Any {
        return data.instructions
    }

    lateinit var id: String
    lateinit var type: String
    var instructions: String? = null
    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var instructions: List<InstructionInfo>
    }
}
