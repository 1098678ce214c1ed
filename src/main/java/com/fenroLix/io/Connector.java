/*
 * Sends requests to the server address given by Tags.server plus a path, and returns the reply
 * body as a String. getData POSTs an XML payload. When the server answers HTTP 500, getData
 * returns the string "500" instead of a body, and every caller here checks for that marker.
 * getDataGET issues a plain GET with no body.
 */
package com.fenroLix.io;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.fenroLix.Utils.Tags;

public class Connector {
    
	public static String getData(String data, String _urln) throws Exception{
        URL url = new URL(Tags.server("https://api.ride-booking.example") + _urln);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Content-type", "application/xml;charset=UTF-8");
        conn.setRequestMethod("POST");
        
        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        output.writeUTF(data);
        output.close();
        
        BufferedReader in;
        String xml_res = "";
        
        // Only a 500 becomes the "500" marker. For other status codes of 400 or more,
        // getInputStream throws an IOException that propagates to the caller.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_INTERNAL_ERROR) {
	        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        
	        String line = "";
	        while ((line = in.readLine()) != null){	
	        	// Each line keeps a trailing newline, so a reply with the lines "a" and "b" comes
	        	// back as "a\nb\n".
	        	xml_res += line + "\n";
	        }
	        
	        in.close();
        }else{
        	xml_res = "500";
        }
        
        conn.disconnect();

        return xml_res;
	}
	
	public static String getDataGET(String data, String _urln) throws Exception{
		String xml_res = "";
      
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		
		try{
			URL url = new URL(Tags.server("https://api.ride-booking.example") + _urln);
			
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("charset", "UTF-8");
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			
			iStream = urlConnection.getInputStream();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
			 
			StringBuffer sb = new StringBuffer();
			 
			String line = "";
			// Lines are joined with no separator, so unlike getData this reply loses its line
			// breaks.
			while ((line = br.readLine()) != null) {
			    sb.append(line);
			}
			
			xml_res = sb.toString();
			 
			br.close();
		} catch (Exception e) {
			// Devuelve lo leído hasta el fallo
			return xml_res;
		}finally{
			iStream.close();
			urlConnection.disconnect();
		}
       return xml_res;
	}
	
}
