// Stand-in for the XhsEmoticonsKeyboard library's FuncLayout: the function area under the chat input bar,
// shown and hidden in place of the soft keyboard, telling its listeners.
package sj.keyboard.widget;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FuncLayout extends LinearLayout {
    public interface OnFuncKeyBoardListener {
        void OnFuncPop(int height);

        void OnFuncClose();
    }

    private final List<OnFuncKeyBoardListener> listeners = new ArrayList<>();

    public FuncLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    public void addOnKeyBoardListener(OnFuncKeyBoardListener listener) {
        listeners.add(listener);
    }

    public void show() {
        setVisibility(VISIBLE);
        for (OnFuncKeyBoardListener l : listeners) l.OnFuncPop(getHeight());
    }

    public void hide() {
        if (getVisibility() != VISIBLE) return;
        setVisibility(GONE);
        for (OnFuncKeyBoardListener l : listeners) l.OnFuncClose();
    }
}
