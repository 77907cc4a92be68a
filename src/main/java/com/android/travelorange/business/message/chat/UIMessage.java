package com.android.travelorange.business.message.chat;

import io.rong.imlib.model.Message;

public class UIMessage {
    public Message message;
    public String initAction;

    @Override
    public boolean equals(Object obj) {
        // Equal when both sides hold a message with the same message id, or are the same instance.
        if (obj == this) return true;
        if (obj == null || !(obj instanceof UIMessage)) return false;
        UIMessage another = (UIMessage) obj;
        return message != null && another.message != null && message.getMessageId() == another.message.getMessageId();
    }

    @Override
    public int hashCode() {
        return message != null ? message.getMessageId() : 0;
    }
}
