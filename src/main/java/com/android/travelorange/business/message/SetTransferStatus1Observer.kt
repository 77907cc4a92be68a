/*
 * On a successful request, sets the given group-update item's transfer status to 1 and redraws its
 * row. The row is located with indexOf, so if the item is no longer listed, only the object
 * changes.
 */
package com.android.travelorange.business.message

import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.MsgGroupUpdateInfo

class SetTransferStatus1Observer(private val adapter: MsgGroupUpdateListActivity.MsgOperateAdapter,
                                 private val requestMgui: MsgGroupUpdateInfo) : SimpleObserver<EmptyEntity, EmptyEntity>() {

    override fun onSuccess(o: EmptyEntity) {
        requestMgui.transfer.status = 1
        adapter.dataList.indexOf(requestMgui).let {
            if (it >= 0) adapter.notifyItemChanged(it)
        }
    }

}
