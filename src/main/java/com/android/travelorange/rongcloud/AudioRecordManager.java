/*
 * Drives one process-wide MediaRecorder for voice messages, writing to a temporary AMR file in the
 * app's cache directory. startRecord stores the target conversation and begins recording.
 * willCancelRecord and continueRecord set the flag that stopRecord reads. stopRecord stops and
 * releases the recorder, then deletes the file or wraps it as a voice message. The duration is the
 * whole seconds elapsed since recording began.
 */
package com.android.travelorange.rongcloud;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import java.io.File;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.VoiceMessage;

/**
 * Records one voice clip (AMR) at a time. stopRecord ends it and sends it as a VoiceMessage unless
 * willCancelRecord was the last call or it is under a second long: to the registered UI callback,
 * or else through RongIMClient to the conversation it was started for. destroyRecord discards it.
 */
public class AudioRecordManager {

    public interface ISendMessageCallback {
        void onVoiceMessageSend(VoiceMessage voiceMsg);
    }

    private static final AudioRecordManager instance = new AudioRecordManager();

    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private boolean cancel;
    private Conversation.ConversationType conversationType;
    private String targetId;
    /**
     * Only one callback is held, and registering another replaces it. While one is set, finished
     * clips go to it instead of being sent.
     */
    private ISendMessageCallback callback;

    public static AudioRecordManager getInstance() {
        return instance;
    }

    public void startRecord(View view, Conversation.ConversationType conversationType, String targetId) {
        // A second start during a recording is ignored, keeping the first conversation and file.
        if (recorder != null) {
            return;
        }
        this.conversationType = conversationType;
        this.targetId = targetId;
        // The flag is reset for each recording, so a cancel left over from the last one does not
        // carry over.
        cancel = false;
        recorder = new MediaRecorder();
        try {
            // If anything from file creation to start() throws, the recorder is released and set
            // to null. A later stopRecord then returns at once.
            file = File.createTempFile("voice", ".amr", view.getContext().getCacheDir());
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The clock starts only after start() succeeds. elapsedRealtime keeps counting through
            // deep sleep.
            startTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
    }

    public void willCancelRecord() {
        cancel = true;
    }

    public void continueRecord() {
        cancel = false;
    }

    public void stopRecord() {
        if (recorder == null) {
            return;
        }
        // Division truncates: 1.9 s gives 1 and 0.8 s gives 0. A clip therefore needs a full
        // second to be kept.
        int duration = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded yet.
            duration = 0;
        }
        recorder.release();
        recorder = null;
        // A cancelled clip and a too-short clip both just delete the file, and nobody is notified.
        if (cancel || duration < 1) {
            file.delete();
            return;
        }
        VoiceMessage voiceMsg = VoiceMessage.obtain(Uri.fromFile(file), duration);
        if (callback != null) {
            callback.onVoiceMessageSend(voiceMsg);
        } else {
            // The message is sent with no push content, push data or callback, so the outcome of
            // the send is not observed here.
            RongIMClient.getInstance().sendMessage(conversationType, targetId, voiceMsg, null, null, null);
        }
    }

    /**
     * cancel is set first, so stopRecord discards the clip instead of sending it. With no
     * recording running, this only leaves cancel set, and the next startRecord clears it.
     */
    public void destroyRecord() {
        cancel = true;
        stopRecord();
    }

    public void registerUICallback(ISendMessageCallback callback) {
        this.callback = callback;
    }

    public void unregisterUICallback(ISendMessageCallback callback) {
        // Only the currently registered callback can clear itself. A late unregister from an old
        // callback therefore leaves a newer one in place.
        if (this.callback == callback) {
            this.callback = null;
        }
    }
}
