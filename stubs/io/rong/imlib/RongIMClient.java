// Stand-in for the RongCloud IM SDK's RongIMClient (2.x API): keeps every user's conversations and messages
// in memory in this process, hands a sent message to its receivers (the target user of a private chat; for a
// group, every other user that has connected in this process, group membership being unknown here) and calls
// the app's listeners and callbacks on the main thread. A receiver who is not connected gets the message when
// it next connects.
package io.rong.imlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.ReadReceiptMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class RongIMClient {
    public enum ErrorCode { NOT_CONNECTED, MESSAGE_TYPE_NOT_REGISTERED, UPLOAD_FAILED }

    public static abstract class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);

        public abstract void onTokenIncorrect();
    }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class SendImageMessageWithUploadListenerCallback {
        public abstract void onAttached(Message message, UploadImageStatusListener listener);

        public abstract void onSuccess(Message message);

        public abstract void onProgress(Message message, int progress);

        public abstract void onError(Message message, ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface ReadReceiptListener {
        void onReadReceiptReceived(Message message);

        void onMessageReceiptRequest(Conversation.ConversationType type, String targetId, String messageUId);

        void onMessageReceiptResponse(Conversation.ConversationType type, String targetId, String messageUId, HashMap<String, Long> responses);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus { CONNECTED, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT }

        void onChanged(ConnectionStatus status);
    }

    /** Handed to the sender of an image, who uploads it and reports here. */
    public class UploadImageStatusListener {
        private final Message message;
        private final SendImageMessageWithUploadListenerCallback callback;

        private UploadImageStatusListener(Message message, SendImageMessageWithUploadListenerCallback callback) {
            this.message = message;
            this.callback = callback;
        }

        public void update(final int progress) {
            MAIN.post(() -> callback.onProgress(message, progress));
        }

        public void success(final Uri remoteUri) {
            MAIN.post(() -> {
                ((ImageMessage) message.getContent()).setRemoteUri(remoteUri);
                sent(message);
                callback.onSuccess(message);
            });
        }

        public void error() {
            MAIN.post(() -> {
                message.setSentStatus(Message.SentStatus.FAILED);
                callback.onError(message, ErrorCode.UPLOAD_FAILED);
            });
        }
    }

    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<Class<? extends MessageContent>> TYPES = new HashSet<>(Arrays.asList(
            TextMessage.class, ImageMessage.class, VoiceMessage.class, ReadReceiptMessage.class));
    private static OnReceiveMessageListener receiveListener;
    private static ReadReceiptListener readReceiptListener;
    private static ConnectionStatusListener connectionStatusListener;

    /** The connected user, null while disconnected. */
    private volatile String userId;
    private int lastMessageId;
    private final Set<String> users = new HashSet<>();
    /** Each user's messages of all conversations, oldest first; all touched on the main thread only. */
    private final Map<String, List<Message>> messages = new HashMap<>();
    private final Map<String, List<Message>> undelivered = new HashMap<>();
    private final Map<String, Conversation.ConversationNotificationStatus> notificationStatus = new HashMap<>();

    /**
     * Does nothing here, whereas RongIMClient.init reads the app key from the manifest and starts
     * the SDK's connection service.
     */
    public static void init(Context context) {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /** The token comes from the app's API server: the user id, or the user id and ':' before the rest. */
    public static void connect(String token, final ConnectCallback callback) {
        if (token == null || token.isEmpty()) {
            MAIN.post(callback::onTokenIncorrect);
            return;
        }
        final String id = token.contains(":") ? token.substring(0, token.indexOf(':')) : token;
        // KICKED_OFFLINE_BY_OTHER_CLIENT is never reported by this stub, unlike RongCloud, which
        // reports it when the same user signs in on another device.
        INSTANCE.userId = id;
        MAIN.post(() -> {
            INSTANCE.users.add(id);
            callback.onSuccess(id);
            if (connectionStatusListener != null) connectionStatusListener.onChanged(ConnectionStatusListener.ConnectionStatus.CONNECTED);
            INSTANCE.deliver(id);
        });
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setReadReceiptListener(ReadReceiptListener listener) {
        readReceiptListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        TYPES.add(type);
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return userId != null ? ConnectionStatusListener.ConnectionStatus.CONNECTED : ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    }

    public void logout() {
        userId = null;
        MAIN.post(() -> {
            if (connectionStatusListener != null) connectionStatusListener.onChanged(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
        });
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent,
                            String pushData, IRongCallback.ISendMessageCallback callback) {
        sendMessage(Message.obtain(targetId, type, content), pushContent, pushData, callback);
    }

    /**
     * pushContent and pushData are ignored here; RongCloud uses them as the text and payload of
     * the push notification sent to an offline receiver, while in this stub an offline receiver
     * just gets the message on its next connect.
     */
    public void sendMessage(final Message message, String pushContent, String pushData, final IRongCallback.ISendMessageCallback callback) {
        MAIN.post(() -> {
            ErrorCode error = attach(message);
            if (error != null) {
                if (callback != null) callback.onError(message, error);
                return;
            }
            if (callback != null) callback.onAttached(message);
            sent(message);
            if (callback != null) callback.onSuccess(message);
        });
    }

    public void sendImageMessage(final Message message, String pushContent, String pushData, final SendImageMessageWithUploadListenerCallback callback) {
        MAIN.post(() -> {
            ErrorCode error = attach(message);
            if (error != null) {
                callback.onError(message, error);
                return;
            }
            callback.onAttached(message, new UploadImageStatusListener(message, callback));
        });
    }

    /**
     * Conversations are built only from messages held in memory in this process, so they are all
     * gone after a restart, unlike RongCloud, which keeps each user's history in a local database.
     */
    public void getConversationList(final ResultCallback<List<Conversation>> callback, final Conversation.ConversationType... types) {
        MAIN.post(() -> {
            if (userId == null) {
                callback.onError(ErrorCode.NOT_CONNECTED);
                return;
            }
            Map<String, Conversation> found = new LinkedHashMap<>();
            for (Message m : messagesOf(userId)) {
                if (!Arrays.asList(types).contains(m.getConversationType())) continue;
                String key = m.getConversationType() + ":" + m.getTargetId();
                Conversation old = found.remove(key);
                Conversation c = Conversation.obtain(m.getConversationType(), m.getTargetId(), null);
                c.setLatestMessage(m.getContent());
                c.setObjectName(m.getObjectName());
                c.setSentStatus(m.getSentStatus());
                c.setReceivedStatus(m.getReceivedStatus());
                c.setReceivedTime(m.getReceivedTime());
                c.setUnreadMessageCount((old == null ? 0 : old.getUnreadMessageCount()) + (isUnread(m) ? 1 : 0));
                found.put(key, c);
            }
            List<Conversation> result = new ArrayList<>(found.values());
            Collections.reverse(result);
            callback.onSuccess(result);
        });
    }

    public void getConversationNotificationStatus(final Conversation.ConversationType type, final String targetId,
                                                  final ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        MAIN.post(() -> {
            if (userId == null) {
                callback.onError(ErrorCode.NOT_CONNECTED);
                return;
            }
            Conversation.ConversationNotificationStatus status = notificationStatus.get(userId + ":" + type + ":" + targetId);
            callback.onSuccess(status != null ? status : Conversation.ConversationNotificationStatus.NOTIFY);
        });
    }

    public void setConversationNotificationStatus(final Conversation.ConversationType type, final String targetId,
                                                  final Conversation.ConversationNotificationStatus status,
                                                  final ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        MAIN.post(() -> {
            if (userId == null) {
                callback.onError(ErrorCode.NOT_CONNECTED);
                return;
            }
            notificationStatus.put(userId + ":" + type + ":" + targetId, status);
            callback.onSuccess(status);
        });
    }

    /** Up to count messages older than oldestMessageId (all when it is -1), newest first. */
    public void getHistoryMessages(final Conversation.ConversationType type, final String targetId, final int oldestMessageId,
                                   final int count, final ResultCallback<List<Message>> callback) {
        MAIN.post(() -> {
            if (userId == null) {
                callback.onError(ErrorCode.NOT_CONNECTED);
                return;
            }
            List<Message> all = messagesOf(userId);
            List<Message> result = new ArrayList<>();
            for (int i = all.size() - 1; i >= 0 && result.size() < count; i--) {
                Message m = all.get(i);
                if (m.getConversationType() == type && m.getTargetId().equals(targetId)
                        && (oldestMessageId == -1 || m.getMessageId() < oldestMessageId)) {
                    result.add(m);
                }
            }
            callback.onSuccess(result);
        });
    }

    public void deleteMessages(final int[] messageIds, final ResultCallback<Boolean> callback) {
        MAIN.post(() -> {
            if (userId == null) {
                if (callback != null) callback.onError(ErrorCode.NOT_CONNECTED);
                return;
            }
            for (Iterator<Message> it = messagesOf(userId).iterator(); it.hasNext(); ) {
                int id = it.next().getMessageId();
                for (int deleted : messageIds) {
                    if (id == deleted) it.remove();
                }
            }
            if (callback != null) callback.onSuccess(true);
        });
    }

    /** Marks the conversation's messages received up to timestamp as read. */
    public void clearMessagesUnreadStatus(final Conversation.ConversationType type, final String targetId, final long timestamp,
                                          final ResultCallback<Boolean> callback) {
        MAIN.post(() -> {
            if (userId == null) {
                if (callback != null) callback.onError(ErrorCode.NOT_CONNECTED);
                return;
            }
            for (Message m : messagesOf(userId)) {
                if (m.getConversationType() == type && m.getTargetId().equals(targetId) && m.getReceivedTime() <= timestamp
                        && m.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                    m.setReceivedStatus(Message.ReceivedStatus.READ);
                }
            }
            if (callback != null) callback.onSuccess(true);
        });
    }

    /** Tells the other user of a private chat that its messages sent up to timestamp were read. */
    public void sendReadReceiptMessage(final Conversation.ConversationType type, final String targetId, final long timestamp) {
        MAIN.post(() -> {
            if (userId != null && type == Conversation.ConversationType.PRIVATE) {
                receive(targetId, type, userId, userId, new ReadReceiptMessage(timestamp), System.currentTimeMillis());
            }
        });
    }

    private List<Message> messagesOf(String user) {
        List<Message> list = messages.get(user);
        if (list == null) messages.put(user, list = new ArrayList<>());
        return list;
    }

    private static int flag(Message m) {
        return m.getContent().getClass().getAnnotation(MessageTag.class).flag();
    }

    private static boolean isUnread(Message m) {
        return m.getMessageDirection() == Message.MessageDirection.RECEIVE
                && m.getReceivedStatus() == Message.ReceivedStatus.UNREAD && (flag(m) & 2) != 0;
    }

    private void store(String user, Message m) {
        if ((flag(m) & 1) != 0) {
            m.setMessageId(++lastMessageId);
            messagesOf(user).add(m);
        }
    }

    /** Fills in a message being sent and keeps it with the sender; returns the error that stops it, if any. */
    private ErrorCode attach(Message m) {
        long now = System.currentTimeMillis();
        m.setSenderUserId(userId);
        m.setMessageDirection(Message.MessageDirection.SEND);
        m.setSentTime(now);
        m.setReceivedTime(now);
        m.setObjectName(m.getContent().getClass().getAnnotation(MessageTag.class).value());
        m.setSentStatus(Message.SentStatus.SENDING);
        ErrorCode error = userId == null ? ErrorCode.NOT_CONNECTED
                : !TYPES.contains(m.getContent().getClass()) ? ErrorCode.MESSAGE_TYPE_NOT_REGISTERED : null;
        if (error != null) {
            m.setSentStatus(Message.SentStatus.FAILED);
        } else {
            store(userId, m);
        }
        return error;
    }

    /** Marks a message sent and hands a copy of it, decoded from its bytes, to each receiver. */
    private void sent(Message m) {
        m.setSentStatus(Message.SentStatus.SENT);
        List<String> receivers = new ArrayList<>();
        if (m.getConversationType() == Conversation.ConversationType.PRIVATE) {
            receivers.add(m.getTargetId());
        } else if (m.getConversationType() == Conversation.ConversationType.GROUP) {
            for (String user : users) {
                if (!user.equals(m.getSenderUserId())) receivers.add(user);
            }
        }
        for (String user : receivers) {
            MessageContent content;
            try {
                content = m.getContent().getClass().getConstructor(byte[].class).newInstance((Object) m.getContent().encode());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            content.setUserInfo(m.getContent().getUserInfo());
            String target = m.getConversationType() == Conversation.ConversationType.PRIVATE ? m.getSenderUserId() : m.getTargetId();
            receive(user, m.getConversationType(), target, m.getSenderUserId(), content, m.getSentTime());
        }
    }

    private void receive(String user, Conversation.ConversationType type, String targetId, String senderUserId, MessageContent content,
                         long sentTime) {
        Message r = Message.obtain(targetId, type, content);
        r.setSenderUserId(senderUserId);
        r.setObjectName(content.getClass().getAnnotation(MessageTag.class).value());
        r.setMessageDirection(Message.MessageDirection.RECEIVE);
        r.setSentStatus(Message.SentStatus.SENT);
        r.setReceivedStatus(Message.ReceivedStatus.UNREAD);
        r.setSentTime(sentTime);
        r.setReceivedTime(System.currentTimeMillis());
        store(user, r);
        List<Message> queue = undelivered.get(user);
        if (queue == null) undelivered.put(user, queue = new ArrayList<>());
        queue.add(r);
        if (user.equals(userId)) deliver(user);
    }

    /** Calls the app's listeners with the messages that the connected user has not been given yet. */
    private void deliver(String user) {
        List<Message> queue = undelivered.remove(user);
        for (int i = 0; queue != null && i < queue.size(); i++) {
            Message m = queue.get(i);
            if (m.getContent() instanceof ReadReceiptMessage) {
                if (readReceiptListener != null) readReceiptListener.onReadReceiptReceived(m);
            } else if (receiveListener != null) {
                // Runs on the main thread here, whereas RongIMClient calls onReceived on a
                // background thread, so listener code that touches views works here without
                // posting to the main thread and may not against the real SDK.
                receiveListener.onReceived(m, queue.size() - 1 - i);
            }
        }
    }
}
