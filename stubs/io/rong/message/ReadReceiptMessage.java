// Stand-in for the RongCloud IM SDK's ReadReceiptMessage: tells the sender that messages up to a time were read.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag(value = "RC:ReadNtf", flag = 0)
public class ReadReceiptMessage extends MessageContent {
    private final long lastMessageSendTime;

    public ReadReceiptMessage(long lastMessageSendTime) {
        this.lastMessageSendTime = lastMessageSendTime;
    }

    public ReadReceiptMessage(byte[] data) {
        this(json(data).optLong("lastMessageSendTime"));
    }

    public long getLastMessageSendTime() {
        return lastMessageSendTime;
    }

    @Override
    public byte[] encode() {
        return json("lastMessageSendTime", lastMessageSendTime);
    }
}
