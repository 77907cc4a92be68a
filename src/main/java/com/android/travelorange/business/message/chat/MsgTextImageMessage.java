/*
 * Defines a custom IM message that carries an id, a content type, a title, a body text and an
 * image string. It converts between JSON bytes (encode and the byte[] constructor) and a Parcel
 * (writeToParcel, and the Parcel constructor through CREATOR). Null fields are left out of the
 * JSON, and decoding sets only the keys that are present, so absent values come back as null. The
 * Parcel path depends on both sides using the same order: id, contentType, title, content, image.
 */
package com.android.travelorange.business.message.chat;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag(value = MsgTextImageMessage.ObjectName, flag = 3)
public class MsgTextImageMessage extends MessageContent {
    public static final String ObjectName = "App:TextImageMsg";

    public static final Integer TYPE_SAFETY = 2;
    public static final Integer TYPE_REMIND = 1;
    public static final Integer TYPE_VOTE = 3;

    private String title;

    private String content;

    private String image;

    /**
     * id and contentType are boxed so null can mean absent, which encode() relies on to omit them.
     */
    private Long id;

    private Integer contentType;

    @SuppressWarnings("unused")
    public static final Creator<MsgTextImageMessage> CREATOR = new Creator<MsgTextImageMessage>() {
        @Override
        public MsgTextImageMessage createFromParcel(Parcel source) {
            return new MsgTextImageMessage(source);
        }

        @Override
        public MsgTextImageMessage[] newArray(int size) {
            return new MsgTextImageMessage[size];
        }
    };

    public MsgTextImageMessage(Long id, Integer contentType, String title, String content, String image) {
        setId(id);
        setContentType(contentType);
        setTitle(title);
        setContent(content);
        setImage(image);
    }

    /**
     * The reads must follow writeToParcel's order exactly; swapping two string writes would swap,
     * for example, title and content.
     */
    public MsgTextImageMessage(Parcel in) {
        setId(ParcelUtils.readLongFromParcel(in));
        setContentType(ParcelUtils.readIntFromParcel(in));
        setTitle(ParcelUtils.readFromParcel(in));
        setContent(ParcelUtils.readFromParcel(in));
        setImage(ParcelUtils.readFromParcel(in));
    }

    /**
     * Malformed JSON leaves every field null; a key that is present but not numeric makes optLong
     * or optInt return 0 rather than null.
     */
    public MsgTextImageMessage(byte[] data) {
        try {
            JSONObject jsonObj = new JSONObject(new String(data, "UTF-8"));
            if (jsonObj.has("id") ) {
                setId(jsonObj.optLong("id"));
            }
            if (jsonObj.has("contentType") ) {
                setContentType(jsonObj.optInt("contentType"));
            }
            if (jsonObj.has("title")) {
                setTitle(jsonObj.optString("title"));
            }
            if (jsonObj.has("content")) {
                setContent(jsonObj.optString("content"));
            }
            if (jsonObj.has("image")) {
                setImage(jsonObj.optString("image"));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public byte[] encode() {
        byte[] data;
        try {
            JSONObject jsonObj = new JSONObject();
            // Each field is written only when non-null, so a message built with only a title
            // encodes as just that one key.
            if (this.getId() != null) {
                jsonObj.put("id", this.getId());
            }
            if (this.getContentType() != null) {
                jsonObj.put("contentType", this.getContentType());
            }
            if (this.getTitle() != null) {
                jsonObj.put("title", this.getTitle());
            }
            if (this.getContent() != null) {
                jsonObj.put("content", this.getContent());
            }
            if (this.getImage() != null) {
                jsonObj.put("image", this.getImage());
            }
            data = jsonObj.toString().getBytes("UTF-8");
        } catch (Exception e) {
            // On failure an empty array is returned instead of throwing.
            data = new byte[0];
        }
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Five values are written in this fixed order, which the Parcel constructor reads back one
        // for one.
        ParcelUtils.writeToParcel(dest, getId());
        ParcelUtils.writeToParcel(dest, getContentType());
        ParcelUtils.writeToParcel(dest, getTitle());
        ParcelUtils.writeToParcel(dest, getContent());
        ParcelUtils.writeToParcel(dest, getImage());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getContentType() {
        return contentType;
    }

    public void setContentType(Integer contentType) {
        this.contentType = contentType;
    }
}
