/*
 * Toggles playback of one received voice message like the sent-side listener, with two
 * differences. After stopPlay it clears isPlayingVoice at once, without refreshing the animation.
 * onComplete also clears the flag before delegating to onStop, which clears it again and refreshes
 * the animation. onStart sets the flag and restarts the animation through refreshUIPlaying.
 */
package com.android.travelorange.business.message.chat

import android.net.Uri
import android.view.View
import com.android.travelorange.App
import com.android.travelorange.rongcloud.AudioPlayManager
import com.android.travelorange.rongcloud.IAudioPlayListener
import io.rong.message.VoiceMessage

class VoiceViewHolder2ClickListener(private val holder: ConversationAdapter1.VoiceViewHolder2) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        if (holder.isPlayingVoice) {
            AudioPlayManager.getInstance().stopPlay()
            holder.isPlayingVoice = false
        } else {
            AudioPlayManager.getInstance().startPlay(App.get(),
                (holder.mt.message.content as VoiceMessage).uri,
                object : IAudioPlayListener {
                    override fun onStart(uri: Uri?) {
                        holder.isPlayingVoice = true
                        holder.refreshUIPlaying()
                    }

                    override fun onStop(uri: Uri?) {
                        holder.isPlayingVoice = false
                        holder.refreshUIPlaying()
                    }

                    override fun onComplete(uri: Uri?) {
                        holder.isPlayingVoice = false
                        onStop(uri)
                    }
                })
        }
    }
}
