/*
 * Holds a request header whose public fields mirror the keys getPacket writes, with UserID
 * defaulting to "0" and CallID to 0.
 */
package com.zentarel.dental.data;

public class Packet {
	public String UserID = "0";
	public int CallID = 0;
	public Object Param;
	public String ClassName = "";
	public String MethodName = "";
	
	public Packet(String className, String methodName) {
		this.ClassName = className;
		this.MethodName = methodName;
	}

}
