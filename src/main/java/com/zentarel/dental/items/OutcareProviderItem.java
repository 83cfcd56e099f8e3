package com.zentarel.dental.items;

/**
 * A provider from the provider table. A distance below 0 means it is unknown.
 */
public class OutcareProviderItem {
	private String name = "";
	private String city = "";
	private double distance = -1;
	
	public OutcareProviderItem(String name, String city, double distance) {
		this.name = name;
		this.city = city;
		this.distance = distance;
	}
	
	public String getName() { return name; }
	public String getCity() { return city; }
	public double getDistance() { return distance; }
}
