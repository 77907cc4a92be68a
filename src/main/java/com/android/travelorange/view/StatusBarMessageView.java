/*
 * Shows queued text messages one at a time in a single-line banner the height of the status bar,
 * which slides down while the system status bar is hidden. showText appends messages to a list and
 * starts the cycle. The handler then alternates between a hide step after 3 s and a show step
 * after 1 s until the list is empty. The isAnim flag, shared with the handler, blocks overlapping
 * show or hide calls while a delayed message is pending.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.travelorange.Candy;
import com.android.travelorange.utils.StatusBarHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class StatusBarMessageView extends FrameLayout {

    private TextView vMessage;
    private final MessageHandler handler = new MessageHandler(this);
    private View.OnClickListener onMessageClickListener;
    private List<String> messageList = new ArrayList<>();
    /**
     * True from a show or hide call until the handler's delayed message clears it; calls made in
     * the meantime return at once, so new messages wait in messageList.
     */
    private boolean isAnim = false;

    private final int height = Candy.INSTANCE.getStatusBarHeight();
    private final StatusBarHelper statusBarHelper;

    public StatusBarMessageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Window activityWindow = Candy.INSTANCE.activity(this).getWindow();
        statusBarHelper = new StatusBarHelper(activityWindow);

        vMessage = new TextView(context);
        vMessage.setTextSize(12);
        vMessage .setTextColor(0xFF333333);
        FrameLayout.LayoutParams lpMessage = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        lpMessage.gravity = Gravity.CENTER;
        vMessage.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        vMessage.setLayoutParams(lpMessage);
        // Starts one status-bar height above its slot, out of view; notifyMessageShow checks for
        // this exact offset to decide whether to slide in.
        vMessage.setTranslationY(-height);
        vMessage.setSingleLine();

        int padding = Candy.INSTANCE.convertDpToPx(15);
        vMessage.setPadding(padding, 0, padding, 0);
        addView(vMessage);

        // Only KitKat and later display the banner; older versions keep it GONE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    public void showText(List<String> newMessage) {
        if(newMessage == null || newMessage.isEmpty()) {
            return;
        }
        messageList.addAll(newMessage);
        notifyMessageShow();
    }

    public void setOnMessageClickListener(final OnClickListener listener) {
        this.onMessageClickListener = listener;
    }

    private void notifyMessageShow() {
        if(isAnim) {
            return;
        }
        if(!messageList.isEmpty()) {
            isAnim = true;
            String showingText = messageList.get(0);
            vMessage.setText(showingText);

            // Slides in only when the text sits fully off screen at -height, which is where every
            // hide step leaves it.
            if(vMessage.getTranslationY() == -height){
                statusBarHelper.hideStatusBar();
                vMessage.animate().translationY(0).start();
            }
            // remove(Object) drops the first equal string, which is the one at index 0, so
            // duplicate texts leave their later copies queued.
            messageList.remove(showingText);
            handler.sendEmptyMessageDelayed(1, 3000);
        }
    }

    private void notifyMessageHide() {
        if(isAnim) {
            return;
        }
        isAnim = true;
        statusBarHelper.showStatusBar();
        vMessage.animate().translationY(-height).start();
        // The one-second delay lets the slide-up finish before the next text is shown; with an
        // empty list the cycle stops and isAnim stays false.
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    private static class MessageHandler extends Handler {

        /**
         * A weak reference, so pending delayed messages don't keep the view alive; if it has been
         * collected, handleMessage does nothing.
         */
        private final WeakReference<StatusBarMessageView> mHolder;

        MessageHandler(StatusBarMessageView view) {
            mHolder = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            StatusBarMessageView view = mHolder.get();
            if (view == null) {
                return;
            }

            // 1: message shown long enough, hide it; 2: hidden, show the next one
            if (msg.what == 1) {
                view.isAnim = false;
                view.notifyMessageHide();
            } else if (msg.what == 2) {
                view.isAnim = false;
                view.notifyMessageShow();
            }
        }
    }
}
