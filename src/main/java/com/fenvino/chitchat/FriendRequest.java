package com.fenvino.chitchat;

/**
 * One entry of Received_Requests/<uid>: who sent it and when.
 */
public class FriendRequest {
    public String uid;
    public long time;

    public FriendRequest() {
    }

    public String getUid() {
        return uid;
    }

    public long getTime() {
        return time;
    }
}
