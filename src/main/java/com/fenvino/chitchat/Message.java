package com.fenvino.chitchat;

/**
 * One entry of Messages/<uid> (type "Sent" or "Received") or of group_chat.
 */
public class Message {
    public String from_uid, to_uid, type, message;
    public long time;

    public Message() {
    }

    public String getFrom_uid() {
        return from_uid;
    }

    public String getTo_uid() {
        return to_uid;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }
}
