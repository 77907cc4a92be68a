// Stand-in for the RongCloud IM SDK's ReadReceiptInfo: whether the other side has read a message.
package io.rong.imlib.model;

public class ReadReceiptInfo {
    private boolean readReceiptMessage;

    public boolean isReadReceiptMessage() {
        return readReceiptMessage;
    }

    public void setIsReadReceiptMessage(boolean readReceiptMessage) {
        this.readReceiptMessage = readReceiptMessage;
    }
}
