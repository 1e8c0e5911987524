package com.fenvino.chitchat;

import java.util.Date;

/**
 * One message of the group discussion (gd), stamped with the time it was written.
 */
public class Msg {
    public String uid, msg;
    public long time;

    public Msg() {
    }

    public Msg(String uid, String msg) {
        this.uid = uid;
        this.msg = msg;
        this.time = new Date().getTime();
    }

    public String getUid() {
        return uid;
    }

    public String getMsg() {
        return msg;
    }

    public long getTime() {
        return time;
    }
}
