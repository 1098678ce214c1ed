/*
 * Response holder with code, description, password, telephone and name strings, plus two lists of
 * id/name maps filled through add_country and add_timezone. Each add call builds a new two-entry
 * map with the keys "id" and "name" and appends it, so duplicate ids are kept and entries stay in
 * insertion order.
 */
package com.fenroLix.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FBResponse
{
	public String descripcion="";
	public String codigo="";
	public String generated_password = "";
	public String telephone = "";
	public String nombre = "";
	/**
	 * Defaults to the text "false" rather than to an empty string like the other fields.
	 */
	public String empresa = "false";
	public List<HashMap<String, String>> countries = new ArrayList<HashMap<String, String>>();
	public List<HashMap<String, String>> timezones = new ArrayList<HashMap<String, String>>();
	
	public FBResponse(){}
	
	public void add_country(String id, String name)
	{
		HashMap<String, String> h = new HashMap<String, String>();
		h.put("id", id);
		h.put("name", name);
		countries.add(h);
	}
	
	public void add_timezone(String id, String name)
	{
		HashMap<String, String> h = new HashMap<String, String>();
		h.put("id", id);
		h.put("name", name);
		timezones.add(h);
	}
}
