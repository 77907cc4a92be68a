/*
 * Runs the RTC engine on a dedicated looper thread. run creates the handler and the engine, then
 * sets the ready flag and loops. Callers must start the thread and call waitForReady before
 * joinChannel, leaveChannel or exit, because these post to mWorkerHandler, which run creates. exit
 * quits the looper, after which run destroys the engine. Engine callbacks go to
 * MyEngineEventHandler, which passes them on.
 */
package com.android.travelorange.business.live.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.travelorange.App;

import io.agora.rtc.RtcEngine;

/**
 * Owns the RTC engine and runs channel joins and leaves on its own looper thread.
 */
public class WorkerThread extends Thread {
    private final Context mContext;
    private final MyEngineEventHandler mEngineEventHandler = new MyEngineEventHandler();
    private final EngineConfig mEngineConfig = new EngineConfig();
    private volatile boolean mReady;
    private Handler mWorkerHandler;
    private RtcEngine mRtcEngine;

    public WorkerThread(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        Looper.prepare();
        mWorkerHandler = new Handler();
        // The context must be the App, which supplies the app id; any other context makes the cast
        // throw.
        mRtcEngine = RtcEngine.create(mContext, ((App) mContext).agoraApiAppId(), mEngineEventHandler.rtcEventHandler);
        // Set only after the handler and engine exist, so once waitForReady returns, both can be
        // used.
        mReady = true;
        Looper.loop();
        // Reached after exit quits the looper, so the engine is destroyed on the thread that
        // created it.
        RtcEngine.destroy();
        mRtcEngine = null;
    }

    public final void waitForReady() {
        // Polls every 20 ms; an interrupt is printed and the wait continues.
        while (!mReady) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public RtcEngine getRtcEngine() {
        return mRtcEngine;
    }

    public MyEngineEventHandler eventHandler() {
        return mEngineEventHandler;
    }

    public final void joinChannel(final String channel, final int uid) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                mRtcEngine.joinChannel(null, channel, "", uid);
                // Channel and uid are recorded so a later leaveChannel can check that it names the
                // joined channel.
                mEngineConfig.mChannel = channel;
                mEngineConfig.mUid = uid;
            }
        });
    }

    public final void leaveChannel(final String channel) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // A leave for any channel other than the last one joined is ignored.
                if (channel.equals(mEngineConfig.mChannel)) {
                    mRtcEngine.leaveChannel();
                    mEngineConfig.reset();
                }
            }
        });
    }

    public final void exit() {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before quitting so waitForReady blocks again.
                mReady = false;
                Looper.myLooper().quit();
            }
        });
    }
}
