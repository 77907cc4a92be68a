package com.android.travelorange.rongcloud;

import android.net.Uri;

/**
 * Playback callbacks for one voice clip, each given that clip's Uri.
 */
public interface IAudioPlayListener {

    /**
     * 播放开始
     *
     * @param uri 正在播放的语音地址
     */
    void onStart(Uri uri);

    /**
     * 播放结束
     *
     * @param uri 正在播放的语音地址
     */
    void onComplete(Uri uri);

    /**
     * 播放被中断
     *
     * @param uri 正在播放的语音地址
     */
    void onStop(Uri uri);
}
