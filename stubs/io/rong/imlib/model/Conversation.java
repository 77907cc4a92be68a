// Stand-in for the RongCloud IM SDK's Conversation: a chat with one user or group and its latest message.
package io.rong.imlib.model;

public class Conversation {
    /**
     * Only three of the conversation types are here; the SDK's enum also has others, such as
     * DISCUSSION, CHATROOM and SYSTEM.
     */
    public enum ConversationType { NONE, PRIVATE, GROUP }

    public enum ConversationNotificationStatus { DO_NOT_DISTURB, NOTIFY }

    private ConversationType conversationType;
    private String targetId;
    private String conversationTitle;
    private int unreadMessageCount;
    private long receivedTime;
    private Message.ReceivedStatus receivedStatus;
    private Message.SentStatus sentStatus;
    private String objectName;
    private MessageContent latestMessage;

    public static Conversation obtain(ConversationType type, String targetId, String title) {
        Conversation c = new Conversation();
        c.conversationType = type;
        c.targetId = targetId;
        c.conversationTitle = title;
        return c;
    }

    public ConversationType getConversationType() { return conversationType; }

    public void setConversationType(ConversationType conversationType) { this.conversationType = conversationType; }

    public String getTargetId() { return targetId; }

    public void setTargetId(String targetId) { this.targetId = targetId; }

    public String getConversationTitle() { return conversationTitle; }

    public void setConversationTitle(String conversationTitle) { this.conversationTitle = conversationTitle; }

    public int getUnreadMessageCount() { return unreadMessageCount; }

    public void setUnreadMessageCount(int unreadMessageCount) { this.unreadMessageCount = unreadMessageCount; }

    public long getReceivedTime() { return receivedTime; }

    public void setReceivedTime(long receivedTime) { this.receivedTime = receivedTime; }

    public Message.ReceivedStatus getReceivedStatus() { return receivedStatus; }

    public void setReceivedStatus(Message.ReceivedStatus receivedStatus) { this.receivedStatus = receivedStatus; }

    public Message.SentStatus getSentStatus() { return sentStatus; }

    public void setSentStatus(Message.SentStatus sentStatus) { this.sentStatus = sentStatus; }

    public String getObjectName() { return objectName; }

    public void setObjectName(String objectName) { this.objectName = objectName; }

    public MessageContent getLatestMessage() { return latestMessage; }

    public void setLatestMessage(MessageContent latestMessage) { this.latestMessage = latestMessage; }
}
