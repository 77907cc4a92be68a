/*
 * Continues the group avatar upload on GroupEditActivity once a token arrives. onSuccess
 * compresses groupAvatar, passes the result through AvatarCompressFunction with the token, and
 * subscribes AvatarUploadedConsumer and UploadTokenErrorConsumer. A failure of the token request
 * itself reaches onError, which repeats UploadTokenErrorConsumer's message handling.
 */
package com.android.travelorange.business.group

import android.widget.TextView

import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.utils.PictureHelper
import com.garbelor.guide.question.R

/**
 * activity stays public because UploadTokenErrorConsumer reads it as observer.activity.
 */
class UploadTokenObserver(val activity: GroupEditActivity): SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {

    override fun onSuccess(o: PictureUploadTokenInfo) {
        // groupAvatar must be non-null here, because !! throws otherwise.
        PictureHelper.compress(activity.groupAvatar!!)
            .flatMap(AvatarCompressFunction(o))
            .requestSchedulers()
            .attach(activity)
            .subscribe(AvatarUploadedConsumer(this), UploadTokenErrorConsumer(this))
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        if (activity.sneakerResultMessage.isNullOrEmpty()) {
            activity.sneakerResultMessage = "团头像设置失败"
        }
        val message = if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境"
        activity.notifyRequestingMessageChange(message, true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1)
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
