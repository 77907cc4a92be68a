/*
 * Builds a picture list for the adapter's Callback. It collects the display URI of every image
 * message in dataList, in list order, and passes the list with the clicked holder's own URI, image
 * view and position. Every entry uses the received-side URI order, whatever the message direction.
 */
package com.android.travelorange.business.message.chat

import android.net.Uri
import android.view.View
import io.rong.message.ImageMessage

class ImageViewHolder2ClickListener(private val holder: ConversationAdapter1.ImageViewHolder2) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val allPictures = arrayListOf<Uri>()
        holder.adapter.dataList
            .filter { it.message.objectName == ConversationAdapter1.Item.TYPE_IMAGE }
            .forEach { allPictures.add((it.message.content as ImageMessage).receivedDisplayUri()) }
        val cb = holder.adapter.cb
        cb?.onPictureClick(
            holder.vImage,
            (holder.mt.message.content as ImageMessage).receivedDisplayUri(),
            allPictures,
            holder.pos
        )
    }
}
