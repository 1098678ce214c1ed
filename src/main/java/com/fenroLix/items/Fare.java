/*
 * Holds eight fare fields, including distance, time and three estimates, all as strings that start
 * empty.
 */
package com.fenroLix.items;

public class Fare {
	public String code = "";
	public String distance = "";
	public String time = "";
	public String currency = "";
	public String estimate = "";
	public String low_estimate = "";
	public String high_estimate = "";
	public String fare_type = "";
}
