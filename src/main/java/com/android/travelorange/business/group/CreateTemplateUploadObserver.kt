/*
 * Continues the group avatar upload on GroupTemplateCreateActivity once an upload token arrives.
 * onSuccess compresses activity.groupAvatar and passes each emitted String through
 * TokenUploadFunction to upload it, then subscribes UploadResultConsumer and UploadErrorConsumer.
 * onError handles a failed token request with the same message and vSubmit handling as
 * UploadErrorConsumer.
 */
package com.android.travelorange.business.group

import android.graphics.Color
import android.widget.TextView
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.utils.PictureHelper
import com.garbelor.guide.question.R

/**
 * 上传图片
 */
class CreateTemplateUploadObserver(private val activity: GroupTemplateCreateActivity) : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
    override fun onSuccess(info: PictureUploadTokenInfo) {
        // groupAvatar must be set before a token arrives, because !! throws on null.
        val bitmap = activity.groupAvatar!!
        PictureHelper.compress(bitmap)
                .flatMap(TokenUploadFunction(info))
                .requestSchedulers()
                .attach(activity)
                .subscribe(UploadResultConsumer(activity), UploadErrorConsumer(activity))
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        // A message already stored on the activity is kept, and only a null or empty one gets the
        // default text.
        if (activity.sneakerResultMessage.isNullOrEmpty()) {
            activity.sneakerResultMessage = "团头像设置失败"
        }
        activity.notifyRequestingMessageChange(
                if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境",
                true,
                R.mipmap.sneaker_failure,
                0xffff6c6c.toInt(),
                Color.WHITE
        )
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
