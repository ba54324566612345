package com.bytedance.cloudplay.bytemsgsdk.api;

/**
 * A command between a game app and the system, sent as JSON: its name and its text.
 */
public class ByteCmd {
    public String cmd;
    public String text;

    /**
     * text stays null until it is set.
     */
    public ByteCmd(String cmd) {
        this.cmd = cmd;
    }
}
