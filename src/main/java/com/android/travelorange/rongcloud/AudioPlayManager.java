/*
 * Keeps one process-wide MediaPlayer for voice clips, with the uri and listener of the clip it is
 * playing. startPlay stops any current clip first, then prepares synchronously and starts. A clip
 * that finishes releases the player and reports completion. stopPlay releases the player and
 * reports a stop to the listener of the interrupted clip. release() clears all three fields
 * together, so a null player means nothing is playing.
 */
package com.android.travelorange.rongcloud;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays one voice clip at a time; starting another one stops the clip playing.
 */
public class AudioPlayManager {

    private static final AudioPlayManager instance = new AudioPlayManager();

    private MediaPlayer player;
    private Uri playingUri;
    private IAudioPlayListener listener;

    public static AudioPlayManager getInstance() {
        return instance;
    }

    public void startPlay(Context context, final Uri uri, final IAudioPlayListener listener) {
        // The earlier clip's listener gets onStop before the new clip is prepared.
        stopPlay();
        player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            // prepare() blocks until the source is ready. On an IOException the player is released
            // and no listener callback is made.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            release();
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is released before onComplete runs. So a startPlay called from inside
                // onComplete finds no player and sends no extra onStop.
                release();
                listener.onComplete(uri);
            }
        });
        player.start();
        playingUri = uri;
        this.listener = listener;
        listener.onStart(uri);
    }

    public void stopPlay() {
        if (player != null) {
            // The uri and listener are copied before release() nulls them, so onStop still names
            // the clip that was playing.
            Uri uri = playingUri;
            IAudioPlayListener l = listener;
            release();
            if (l != null) {
                l.onStop(uri);
            }
        }
    }

    private void release() {
        player.release();
        player = null;
        playingUri = null;
        listener = null;
    }
}
