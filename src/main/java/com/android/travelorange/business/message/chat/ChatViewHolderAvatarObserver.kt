/*
 * Loads a sender's avatar into one ImageView once a UserInfo lookup succeeds. It picks the icon
 * from the visitor, guide or agency object according to userType and draws it as a circle.
 * ConversationAdapter1 shows the gray placeholder first and then subscribes this observer to a
 * queryUserInfo request.
 */
package com.android.travelorange.business.message.chat

import android.widget.ImageView
import com.android.travelorange.asImageInto
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.UserInfo
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R

class ChatViewHolderAvatarObserver(private val imageView: ImageView) :
    SimpleObserver<UserInfo, UserInfo>() {
    override fun onSuccess(o: UserInfo) {
        when (o.userType) {
            GuideInfo.USER_TYPE_TOURIST -> {
                // When visitorObj is null, the safe call passes a null icon to asImageInto, along
                // with the gray oval placeholder resource.
                o.visitorObj?.icon.asImageInto(imageView, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
            }
            GuideInfo.USER_TYPE_GUIDE -> {
                o.guideObj?.icon.asImageInto(imageView, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
            }
            GuideInfo.USER_TYPE_AGENCY -> {
                o.travelAgencyObj?.icon.asImageInto(imageView, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
            }
            else -> {
                // Any userType other than the three above gets only the gray oval placeholder.
                imageView.setImageResource(R.drawable.b_gray_e3e3e3_oval)
            }
        }
    }
}
