/*
 * Plain record of a message with its ID, text, post time and push type, all public and set by the
 * constructor.
 */
package com.zentarel.dental.items;

public class MessageItem {
    public int messageID = 0;
    public String message = "";
    public long postTime = 0;
    public int pushType = 0;

    public MessageItem(int messageID, String message, long postTime, int pushType) {
        this.messageID = messageID;
        this.message = message;
        this.postTime = postTime;
        this.pushType = pushType;
    }
}
