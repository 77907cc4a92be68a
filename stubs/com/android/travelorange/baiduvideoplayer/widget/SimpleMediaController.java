// Stand-in for the Baidu cloud player sample's media controller view (vMediaController of community_video_activity):
// play/pause, a seek bar with the cached amount, and the full-screen button, driving a BDCloudVideoView.
package com.android.travelorange.baiduvideoplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SimpleMediaController extends LinearLayout {
    private final TextView vPlay;
    private final SeekBar vSeek;
    private final TextView vFullScreen;
    private BDCloudVideoView player;

    public SimpleMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        vPlay = new TextView(context);
        vSeek = new SeekBar(context);
        vFullScreen = new TextView(context);
        vFullScreen.setText("全屏");
        addView(vPlay);
        addView(vSeek, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(vFullScreen);
        vPlay.setOnClickListener(v -> {
            if (player == null) return;
            if (player.isPlaying()) player.pause();
            else player.start();
        });
        vSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        changeState();
    }

    public void setMediaPlayerControl(BDCloudVideoView player) {
        this.player = player;
        changeState();
    }

    public void setOnFullScreenClickListener(View.OnClickListener listener) {
        vFullScreen.setOnClickListener(listener);
    }

    public void fullScreenMode(boolean fullScreen) {
        vFullScreen.setText(fullScreen ? "退出全屏" : "全屏");
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void onTotalCacheUpdate(long cached) {
        vSeek.setSecondaryProgress((int) cached);
    }

    public void changeState() {
        boolean playing = player != null && player.isPlaying();
        vPlay.setText(playing ? "暂停" : "播放");
        if (player != null) {
            vSeek.setMax(player.getDuration());
            vSeek.setProgress(player.getCurrentPosition());
        }
    }
}
