/*
 * A read-only value object for one contact row, filled once by its constructor in the order of
 * ContactDB's column list.
 */
package com.zentarel.dental.items;

/**
 * An office contact. The contact table has no hours, so getHours is always "".
 */
public class ContactItem {
	private int contactID = 0;
	/**
	 * The "" defaults hold only until the constructor runs; it assigns its arguments as given, so
	 * a NULL column read from the cursor arrives here as null.
	 */
	private String name = "";
	private String title = "";
	private String phone = "";
	private String email = "";
	private String content = "";
	private String hours = "";
	
	public ContactItem(int contactID, String name, String title, String phone, String email, String content) {
		this.contactID = contactID;
		this.name = name;
		this.title = title;
		this.phone = phone;
		this.email = email;
		this.content = content;
	}
	
	public int getContactID() { return contactID; }
	public String getName() { return name; }
	public String getTitle() { return title; }
	public String getPhone() { return phone; }
	public String getEmail() { return email; }
	public String getContent() { return content; }
	public String getHours() { return hours; }
}
