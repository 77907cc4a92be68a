// Stand-in for the XhsEmoticonsKeyboard library's XhsEmoticonsKeyBoard: a chat input bar (hold-to-talk voice
// button, text field, send button, "+" that opens the function area) over a FuncLayout; it closes the function
// area when the soft keyboard pops up and tells onSoftPop/onSoftClose.
package sj.keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import sj.keyboard.widget.FuncLayout;

public class XhsEmoticonsKeyBoard extends LinearLayout {
    private final Button btnVoice;
    private final EditText etChat;
    private final Button btnSend;
    private final FuncLayout funcLayout;
    private boolean softKeyboardShown;

    public XhsEmoticonsKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        btnVoice = new Button(context);
        btnVoice.setText("按住 说话");
        bar.addView(btnVoice);
        etChat = new EditText(context);
        bar.addView(etChat, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        btnSend = new Button(context);
        btnSend.setText("发送");
        bar.addView(btnSend);
        // Unlike the library's keyboard bar, this stub has no emoticon button or emoticon pages,
        // so "+" is the only way to open the function area.
        Button btnMultimedia = new Button(context);
        btnMultimedia.setText("+");
        bar.addView(btnMultimedia);
        addView(bar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        funcLayout = new FuncLayout(context);
        addView(funcLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        btnMultimedia.setOnClickListener(v -> {
            if (funcLayout.getVisibility() == VISIBLE) {
                funcLayout.hide();
            } else {
                hideSoftKeyboard();
                funcLayout.show();
            }
        });
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            View root = getRootView();
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int height = root.getHeight() - visible.bottom;
            boolean shown = height > root.getHeight() / 4;
            if (shown != softKeyboardShown) {
                softKeyboardShown = shown;
                if (shown) onSoftPop(height); else onSoftClose();
            }
        });
    }

    public void onSoftPop(int height) {
        funcLayout.hide();
    }

    public void onSoftClose() {
    }

    public void addFuncView(View view) {
        funcLayout.addView(view);
    }

    public void addOnFuncKeyBoardListener(FuncLayout.OnFuncKeyBoardListener listener) {
        funcLayout.addOnKeyBoardListener(listener);
    }

    /** Closes the soft keyboard and the function area. */
    public void reset() {
        hideSoftKeyboard();
        funcLayout.hide();
    }

    public Button getBtnVoice() {
        return btnVoice;
    }

    public EditText getEtChat() {
        return etChat;
    }

    public Button getBtnSend() {
        return btnSend;
    }

    private void hideSoftKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etChat.getWindowToken(), 0);
        etChat.clearFocus();
    }
}
