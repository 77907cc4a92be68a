/*
 * Continues the group avatar upload once an upload token arrives. The activity's groupAvatar is
 * compressed and uploaded through AvatarUploadMapper with the token, and the result goes to
 * AvatarUrlConsumer or AvatarUploadErrorConsumer, both given this observer. groupAvatar must be
 * non-null by then, or !! throws.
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

class CreateGroupUploadTokenObserver(val activity: GroupCreateActivity)
    : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {

    override fun onSuccess(o: PictureUploadTokenInfo) {
        PictureHelper.compress(activity.groupAvatar!!).flatMap(AvatarUploadMapper(o))
            .requestSchedulers().attach(activity).subscribe(AvatarUrlConsumer(this),
                AvatarUploadErrorConsumer(this))
    }

    /**
     * Keeps any message already on the activity and otherwise uses the avatar failure text. It
     * shows a no-network text when offline and enables the submit button again for a retry.
     */
    override fun onError(e: Throwable) {
        super.onError(e)

        activity.sneakerResultMessage.isNullOrEmpty().let {
            if (it) {
                activity.sneakerResultMessage = "团头像设置失败"
            }
        }

        val sneakerResultMessage =
            if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境"

        activity.notifyRequestingMessageChange(sneakerResultMessage, true,
            R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1)
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
