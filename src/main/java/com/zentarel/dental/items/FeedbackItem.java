/*
 * Holds one feedback question (ID, question text, type, priority) with a response filled in later.
 * Only the response can change after construction, and it reads "" until setResponse is called.
 */
package com.zentarel.dental.items;

public class FeedbackItem {
    private int feedbackID = 0;
    private String type = "";
    private String question = "";
    private String response = "";
    private int priority = 0;

    public FeedbackItem(int feedbackID, String question, String type, int priority) {
        this.feedbackID = feedbackID;
        this.question = question;
        this.type = type;
        this.priority = priority;
    }

    public int getFeedbackID() {
        return feedbackID;
    }

    public String getQuestion() {
        return question;
    }

    public String getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
