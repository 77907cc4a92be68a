/*
 * Reply to creating a notice; extraReal returns the nested data object, which holds noticeId.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class MsgContentInfoCreateResp : ApiEntity(){
    var noticeId : Long = 0

    lateinit var data : MsgContentInfoCreateResp
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
