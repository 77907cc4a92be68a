/*
 * Toggles playback of one sent voice message through the shared AudioPlayManager. While the holder
 * is playing, a click calls stopPlay and leaves the flag untouched here. Otherwise playback of the
 * message's uri starts, and the IAudioPlayListener callbacks alone change isPlayingVoice. onStart
 * sets the flag, onStop and onComplete clear it, and each refreshes the animation.
 */
package com.android.travelorange.business.message.chat

import android.net.Uri
import android.view.View
import com.android.travelorange.App
import com.android.travelorange.rongcloud.AudioPlayManager
import com.android.travelorange.rongcloud.IAudioPlayListener
import io.rong.message.VoiceMessage

class VoiceViewHolder1ClickListener(private val holder: ConversationAdapter1.VoiceViewHolder1) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        if (holder.isPlayingVoice) {
            AudioPlayManager.getInstance().stopPlay()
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
                        onStop(uri)
                    }
                })
        }
    }
}
