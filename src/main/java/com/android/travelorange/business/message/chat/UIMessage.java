package com.android.travelorange.business.message.chat;

import io.rong.imlib.model.Message;

public class UIMessage {
    public Message message;
    public String initAction;

    @Override
    public boolean equals(Object obj) {
        // Equal only when both sides hold a message with the same message id; a null message never
        // matches, not even on the same instance.
        if (obj == null || !(obj instanceof UIMessage)) return false;
        UIMessage another = (UIMessage) obj;
        return message != null && another.message != null && message.getMessageId() == another.message.getMessageId();
    }
}
