/*
 * An appointment type described by value, name, service and content strings. The constructor sets
 * icon and iconSmall to "", and no method changes them.
 */
package com.zentarel.dental.items;

//AptType
public class AptType {
	private String value;
	private String name;
	private String service;
	private String icon;
	private String iconSmall;
	private String content;
	
	public AptType(String value, String name, String service, String content){
		this.value = value;
		this.name = name;
		this.service = service;
		this.icon = "";
		this.iconSmall = "";
		this.content = content;
	}
	
	public String getValue(){return this.value;}
	
	public String getName(){return this.name;}
	
	public String getService(){return this.service;}
	
	public String getIcon(){return this.icon;}
	
	public String getIconSmall(){return this.iconSmall;}
	
	public String getContent(){return this.content;}
}
