// Stand-in for the Baidu cloud player sample's BDCloudVideoView: video decoding is not rebuilt, so this view
// renders nothing; it keeps the path, state and position and calls the listeners as a player does (a set path
// is prepared on the main thread; nothing ever buffers or fails; the host says when a video has played to its end).
package com.android.travelorange.baiduvideoplayer.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.baidu.cloud.media.player.IMediaPlayer;

public class BDCloudVideoView extends FrameLayout {
    public enum PlayerState { IDLE, PREPARING, PREPARED, PLAYING, PAUSED }

    public interface OnPlayerStateListener {
        void onPlayerStateChanged(PlayerState nowState);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private OnPlayerStateListener onPlayerStateListener;
    private String path;
    private PlayerState state = PlayerState.IDLE;
    private boolean startWhenPrepared;
    private int position;

    public BDCloudVideoView(Context context) {
        super(context);
    }

    public static void setAK(String ak) {
    }

    public void setLogEnabled(boolean enabled) {
    }

    public void setVideoScalingMode(int mode) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
    }

    public void setOnPlayerStateListener(OnPlayerStateListener listener) {
        onPlayerStateListener = listener;
    }

    public void setVideoPath(final String videoPath) {
        path = videoPath;
        position = 0;
        setState(PlayerState.PREPARING);
        main.post(() -> {
            if (state != PlayerState.PREPARING || !videoPath.equals(path)) return;
            setState(PlayerState.PREPARED);
            if (onPreparedListener != null) onPreparedListener.onPrepared(null);
            if (startWhenPrepared) setState(PlayerState.PLAYING);
        });
    }

    public void start() {
        if (state == PlayerState.PREPARING) {
            startWhenPrepared = true;
        } else if (state == PlayerState.PREPARED || state == PlayerState.PAUSED) {
            setState(PlayerState.PLAYING);
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (state == PlayerState.PLAYING) setState(PlayerState.PAUSED);
    }

    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    public void seekTo(int msec) {
        position = msec;
    }

    public int getCurrentPosition() {
        return position;
    }

    /** Unknown, as nothing is decoded. */
    public int getDuration() {
        return 0;
    }

    public void enterBackground() {
    }

    public void enterForeground() {
    }

    public void stopPlayback() {
        path = null;
        startWhenPrepared = false;
        setState(PlayerState.IDLE);
    }

    public void release() {
        stopPlayback();
    }

    /** The host's part: the video playing now has reached its end; the player stops and reports it. */
    public void playToEnd() {
        if (state != PlayerState.PLAYING) return;
        position = 0;
        setState(PlayerState.PREPARED);
        if (onCompletionListener != null) onCompletionListener.onCompletion(null);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (onPlayerStateListener != null) onPlayerStateListener.onPlayerStateChanged(newState);
    }
}
