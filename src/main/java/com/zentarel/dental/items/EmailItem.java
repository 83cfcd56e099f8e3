package com.zentarel.dental.items;

/**
 * An e-mail template of the practice: a subject and an HTML body.
 */
public class EmailItem {
	private String subject = "";
	private String body = "";
	
	public EmailItem(String subject, String body) {
		this.subject = subject;
		this.body = body;
	}
	
	public String getSubject() { return subject; }
	public String getBody() { return body; }
}
