package com.fenroLix.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Same shape as FBResponse but without the account fields; both lists start empty.
 */
public class SignValuesResponse
{
	public String descripcion="";
	public String codigo="";
	public List<HashMap<String, String>> countries = new ArrayList<HashMap<String, String>>();
	public List<HashMap<String, String>> timezones = new ArrayList<HashMap<String, String>>();
	
	public SignValuesResponse(){}
	
	/**
	 * Appends a new id/name map on every call; repeated ids are kept as separate entries.
	 */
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
