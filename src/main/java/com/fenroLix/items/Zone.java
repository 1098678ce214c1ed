package com.fenroLix.items;

/**
 * A zone id and name, both empty strings by default.
 */
public class Zone {
	public String zoneId = ""; // identifier for the zone
	public String zoneName = ""; // name of the zone
}
