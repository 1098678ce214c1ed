/*
 * Builds the XML request bodies sent by the client, one public method per request, each returning
 * a complete document as a string. Every method starts with the same XML declaration and wraps its
 * fields in a single record root, and most put the phone and PIN inside a login element first.
 * Free text from the user passes through esc, while ids, coordinates, locales and flags are
 * concatenated exactly as given. The class keeps no fields, so the methods share no state and can
 * be called in any order.
 */
package com.fenroLix.Utils;

import com.fenroLix.items.Extras;
import com.fenroLix.items.Servicio_e;

public class XmlBuilder {
	
	// Text put between tags, with the characters XML reserves written as entities. A null stays
	// the text "null", as string concatenation writes it.
	private static String esc(String s) {
		// Ampersand is replaced first so the entities added by the later replacements are not
		// escaped again: "a<b&c" becomes "a<b&amp;c" and then "a&lt;b&amp;c", whereas doing "&"
		// last would turn "&lt;" into "&amp;lt;". Quotes are left alone because the result only
		// ever goes between tags, never into attributes.
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Login block followed by a servicio element holding only the id, which is inserted without
	 * esc.
	 */
	public String  xmlEstandar(String tlf, String pin , String id) {
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";
  	    xml += "<servicio>\n";
  	    xml += "<id>" + id + "</id>\n";
  	    xml += "</servicio>\n";
	    xml += "</record>";

        return xml;
	}
	
	/**
	 * Same document as xmlEstandar with one extra locale element after servicio, as a direct child
	 * of record.
	 */
	public String xmlServicioWithLocale(String tlf, String pin , String id,String locale) {
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";
  	    xml += "<servicio>\n";
  	    xml += "<id>" + id + "</id>\n";
  	    xml += "</servicio>\n";
  	    xml += "<locale>" + locale + "</locale>\n";
	    xml += "</record>";

        return xml;
	}
	
	/**
	 * Credentials go under usuario and contrasena here, not under the telefono and pin tags most
	 * other requests use.
	 */
	public String xmlLoginCliente(String user, String pass) {
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<usuario>" + esc(user) + "</usuario>\n";
        xml += "<contrasena>" + esc(pass) + "</contrasena>\n";

        // The literal is not empty, so this test holds and the fixed agrupacion_id goes inside
        // login with no newline after it.
        if (!"232".equals("")){
        	xml += "<agrupacion_id>232</agrupacion_id>";
        }        
        
  	    xml += "</login>\n";
	    xml += "</record>";

        return xml;
	}
	
	/**
	 * Same layout as xmlLoginCliente, but user and pass are written under telefono and pin.
	 */
	public String xmlServiceInProcess(String user, String pass) {
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<telefono>" + esc(user) + "</telefono>\n";
        xml += "<pin>" + esc(pass) + "</pin>\n";

        if (!"232".equals("")){
        	xml += "<agrupacion_id>232</agrupacion_id>";
        }        

  	    xml += "</login>\n";
	    xml += "</record>";

        return xml;
	}
	
	
	/**
	 * No login block; the phone and activation code are direct children of record, and the code is
	 * not passed through esc.
	 */
	public String xmlConfirmacionCliente(String telefono, String codigo) {
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<telefono>" + esc(telefono) + "</telefono>\n";
        xml += "<codigo_activacion>" + codigo + "</codigo_activacion>\n";
	    xml += "</record>";

        return xml;
	}
	
	/**
	 * Every value is read from the Servicio_e getters and public fields in one pass, so the
	 * element order below is the order the document carries. Getters that return null are written
	 * as the text "null".
	 */
	public String xmlNuevoServicio(Servicio_e serv){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<telefono>" + esc(serv.getTlf()) + "</telefono>\n";
        xml += "<pin>" + esc(serv.getPin()) + "</pin>\n";
  	    xml += "</login>\n";
  	    
  	    // With a non-empty literal the first branch is taken, so the fixed agrupacion_id is
  	    // written after the closing login tag, outside login, unlike the login requests above.
  	    if (!"232".equals("")){
         	xml += "<agrupacion_id>232</agrupacion_id>";
        } else if (!serv.getAgrupacion().equalsIgnoreCase("cualquiera")){
        	xml += "<agrupacion_id>" + serv.getAgrupacion() +"</agrupacion_id>";
        }
  	    // A null zone omits zona_exclusion_id entirely rather than writing "null".
  	    if (serv.getZone()!= null){
  	    	xml += "<zona_exclusion_id>"+serv.getZone()+"</zona_exclusion_id>";
  	    }
  	    
  	    // These three values, and latitud, longitud, fecha and passengers below, are concatenated
  	    // without esc.
  	    xml += "<tipo_aplicacion_cliente_id>" + serv.getAplicacionId() + "</tipo_aplicacion_cliente_id>\n";
        xml += "<version_plataforma_cliente>" + serv.getVersionPlataforma() + "</version_plataforma_cliente>\n";
        xml += "<modelo_dispositivo_cliente>" + serv.getModeloDispositivo() + "</modelo_dispositivo_cliente>\n";
        
  	    xml += "<direccion>\n";
  	    xml += "<nombre>" + esc(serv.getNombre()) + "</nombre>\n";
  	    xml += "<numero>" + esc(serv.getNum()) + "</numero>\n";
  	    xml += "<piso>" + esc(serv.getPiso()) + "</piso>\n";
  	    xml += "<latitud>" + serv.getLatitud() + "</latitud>\n";
  	    xml += "<longitud>" + serv.getLongitud() + "</longitud>\n";
  	    xml += "<datos_extra>" + esc(serv.getDatosExtra()) + "</datos_extra>\n";
  	    xml += "</direccion>\n";
  	    // No newline follows this tag, so passengers starts on the same line; whitespace between
  	    // elements does not change the parsed tree.
  	    xml += "<fecha_servicio_diferido>" + serv.getFechaServicio() + "</fecha_servicio_diferido>";
  	    xml += "<passengers>" + serv.getPassengers() + "</passengers>\n";
  	  	  
  	  //anadir xml de extras
  	  xml += "<caracteristicas>\n";
  	  
  	  // With a null list the caracteristicas element is still written, just empty.
  	  if (serv.extras != null) {
	  	  for (int x=0; x < serv.extras.size(); x++) {
	  		  Extras ext = serv.extras.get(x);
	  		  // Each extra becomes an element named by its spec_key holding its selected value,
	  		  // for example a spec_key of "pets" with selected "true" gives <pets>true</pets>.
	  		  // Neither part is escaped.
	  		  xml += "<" + ext.spec_key + ">" + ext.selected + "</" + ext.spec_key + ">\n";
	  	  }
  	  }
  	  xml += "</caracteristicas>\n";
  	  /* hasta aki xml de extras*/
  	  
  	  if (serv.getViajeroNombre().length() > 0) {
  		  // Written only when the traveller name is non-empty; the name getter must not return
  		  // null because length() is called on it. The notice phone is preceded by a space inside
  		  // its tag, and the "\n " after the opening tags adds whitespace between elements.
  		  xml += "<viajero>\n ";
  		  xml += "<nombre>" + esc(serv.getViajeroNombre()) + "</nombre>\n ";
  		  xml += "<telefono_aviso> " + esc(serv.getViajeroTelefono()) + "</telefono_aviso>\n";
  		  xml += "</viajero>\n";
  	  }
  	  
  	//seccion para mandar el destino
	xml +="<destination_address>" + esc(serv.getDestination()) + "</destination_address>\n"; 
	// The destination address is a sibling element, while the two coordinates are nested under
	// destination.
	xml +="<destination>\n";
  	xml +="  <destination_latitude>" + serv.getDestLatitude() + "</destination_latitude>\n"; 	
  	xml +="  <destination_longitude>" + serv.getDestLongitude() + "</destination_longitude>\n";
  	xml +="</destination>\n";
  	//termina seccion para mandar el destino
  	
  	  
  	  //inicio tag idiomas
  	  xml += "<idiomas>\n";
  		  // Each language value is inserted as the getter returns it, and all six elements are
  		  // always present, in this order.
  		  xml += "<idioma_ingles>" + serv.getIngles() + "</idioma_ingles>\n";
  		  xml += "<idioma_frances>" + serv.getFrances() + "</idioma_frances>\n";
	  	  xml += "<idioma_aleman>" + serv.getAleman() + "</idioma_aleman>\n";
	  	  xml += "<idioma_italiano>" + serv.getItaliano() + "</idioma_italiano>\n";
	  	  xml += "<idioma_ruso>" + serv.getRuso() + "</idioma_ruso>\n";
	  	  xml += "<idioma_portugues>" + serv.getPortugues() + "</idioma_portugues>\n";
  	  xml += "</idiomas>\n";
  	  //fin tag idiomas
  	  
  	  //favorita
  	  if (serv.getFavoriteAlias().length() > 0) {
  		// Added only when the alias is non-empty; default is always sent as false.
  		xml += "<favorite>\n";
  		xml += "<alias>" + esc(serv.getFavoriteAlias()) + "</alias>\n";
  		xml += "<default>false</default>\n";
  		xml += "</favorite>\n";
  	  } 
  	  
  	// Both optional fields are compared to "" with equals on the field itself, so they must be
  	// non-null; an empty string leaves the element out.
  	if (!serv.preferred_taxi_permalink.equals("")){
  		xml += "<preferred_taxi_permalink>" + serv.preferred_taxi_permalink + "</preferred_taxi_permalink>\n";
  	}
  	
  	if (!serv.hours_count.equals("")){
  		xml += "<hours_count>" + serv.hours_count + "</hours_count>\n";
  	}
  	  
	    // The record closes after the optional fields, so they are the last children when present.
	    xml += "</record>";		
		return xml;
	}
	
	/**
	 * Only the login block, with no further parameters.
	 */
	public String xmlListadoFavoritas (String tlf, String pin){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
      	xml += "<login>\n";
      	xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
            	    	  	    
	    xml += "</login>\n";
	    xml += "</record>";	    		
		return xml;
	}
	
	/**
	 * The address is user text and is escaped, unlike the coordinates in the position requests.
	 */
	public String  xmlValidaDireccion(String tlf, String pin, String direccion){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
      	xml += "<login>\n";
      	xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";
  	    xml += "<direccion>" + esc(direccion) + "</direccion>\n";
  	    
	    xml += "</record>";	
	    
		return xml;
	}
	
	/**
	 * Coordinates and precision are grouped under posicion and written as given.
	 */
	public String xmlBuscarGPS(String tlf, String pin, String latitud , String  longitud, String precision){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
        xml += "<login>\n";
        xml += "<telefono>" + esc(tlf) + "</telefono>\n";
		xml += "<pin>" + esc(pin) + "</pin>\n";
		xml += "</login>\n";
		xml += "<posicion>\n";
		xml += "<latitud>" + latitud + "</latitud>\n";
		xml += "<longitud>" + longitud + "</longitud>\n";
		xml += "<precision>" + precision + "</precision>\n";
		xml += "</posicion>\n";
		// The literal is not empty, so agrupation_permalink is appended with this fixed value
		// after posicion.
		if (!"69d37f52".equals("")){
			xml += "<agrupation_permalink>69d37f52</agrupation_permalink>";
        }        
	    xml += "</record>";		
		return xml;
	}

	/**
	 * Unlike xmlBuscarGPS, the coordinates are direct children of record with English tag names,
	 * there is no precision, and locale is added.
	 */
	public String xmlTaxisByPosition(String tlf, String pin, String latitud , String  longitud, String precision, String locale){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
        xml += "<login>\n";
        xml += "<telefono>" + esc(tlf) + "</telefono>\n";
		xml += "<pin>" + esc(pin) + "</pin>\n";
		xml += "</login>\n";
		xml += "<latitude>" + latitud + "</latitude>\n";
		xml += "<longitude>" + longitud + "</longitude>\n";
		xml += "<locale>" + locale + "</locale>\n";
		// Same non-empty literal test as in xmlBuscarGPS, so the fixed permalink follows locale.
		if (!"69d37f52".equals("")){
			xml += "<agrupation_permalink>69d37f52</agrupation_permalink>";
        }        
	    xml += "</record>";		
		return xml;
	}

	
	/**
	 * The location id is a direct child of record and is not escaped.
	 */
	public String xmlAgrupaciones(String tlf, String  pin , String id_loc) {
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";
  	    xml += "<location_id>" + id_loc + "</location_id>\n";
	    xml += "</record>";
        return xml;
	}
	
	/**
	 * The phone and PIN arguments are written under usuario and contrasena, and the permalink
	 * under agrupation.
	 */
	public String xmlAgrupacionInfo(String tlf, String  pin , String permalink) {
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<usuario>" + esc(tlf) + "</usuario>\n";
        xml += "<contrasena>" + esc(pin) + "</contrasena>\n";
  	    xml += "</login>\n";
  	    xml += "<agrupation>" + permalink + "</agrupation>\n";
	    xml += "</record>";
        return xml;
	}
	
	/**
	 * No login block: the account is identified by fb_uid, which is inserted unescaped, and the
	 * email, which is escaped.
	 */
	public String xmlFBLogin(String fb_uid, String email, String locale){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
	    xml += "<fb_uid>" + fb_uid + "</fb_uid>\n";
  	    xml += "<email>" + esc(email) + "</email>\n";
        xml += "<locale>" + locale + "</locale>\n";
        // As in the other account requests, the literal is not empty, so the fixed agrupacion_id
        // always follows locale.
        if(!"232".equals("")){
        	xml += "<agrupacion_id>232</agrupacion_id>";
        }
  	    xml += "</record>";
        return xml;
	}
	
	/**
	 * Registration fields are written in parameter order; both password copies are sent so the
	 * receiver can compare them.
	 */
	public String xmlCreateUser (String es_empresa, String pais_id, String time_zone, String nombre, String telefono, String contrasena, String contrasena_confirmation, String email, String locale, String promo_code){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
        xml += "<es_empresa>" + es_empresa + "</es_empresa>\n";
  	    xml += "<pais_id>" + pais_id + "</pais_id>\n";
        xml += "<time_zone>" + time_zone + "</time_zone>\n";
   	    xml += "<nombre>" + esc(nombre) + "</nombre>\n";
        xml += "<telefono>" + esc(telefono) + "</telefono>\n";
        xml += "<contrasena>" + esc(contrasena) + "</contrasena>\n";
        xml += "<contrasena_confirmation>" + esc(contrasena_confirmation) + "</contrasena_confirmation>\n";
        xml += "<email>" + esc(email) + "</email>\n";
        xml += "<locale>" + locale + "</locale>\n";
        if(!"232".equals("")){
        	xml += "<agrupacion_id>232</agrupacion_id>";
        }
        // The promo code is sent under the taxi_license tag. An empty string omits it, and
        // promo_code must not be null because equals is called on it.
        if (!promo_code.equals("")){
        	xml += "<taxi_license>" + esc(promo_code) + "</taxi_license>";
        } 
  	    xml += "</record>";
        return xml;
	}
	
	/**
	 * Same shape as xmlCreateUser with English tag names, fb_uid in place of the passwords and no
	 * locale.
	 */
	public String xmlFBCreateUser(String fb_uid, String email, String telephone, String time_zone, String country, String name, String promo_code){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
        xml += "<fb_uid>" + fb_uid + "</fb_uid>\n";
        xml += "<email>" + esc(email) + "</email>\n";  	   
        xml += "<telephone>" + esc(telephone) + "</telephone>\n";
        xml += "<time_zone>" + time_zone + "</time_zone>\n"; 
        xml += "<country>" + country + "</country>\n";
        xml += "<name>" + esc(name) + "</name>\n";
        if(!"232".equals("")){
        	xml += "<agrupacion_id>232</agrupacion_id>";
        }
        // Same rule as in xmlCreateUser: an empty promo code leaves out taxi_license, and a null
        // one cannot be passed.
        if (!promo_code.equals("")){
        	xml += "<taxi_license>" + esc(promo_code) + "</taxi_license>";
        }         
  	    xml += "</record>";
        return xml;
	}
	
	/**
	 * Login plus locale; xmlConfiguracionCliente builds an identical document.
	 */
	public String xmlBuscarServicios(String tlf, String pin, String locale){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
      	xml += "<login>\n";
      	xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";
  	    xml += "<locale>" + locale + "</locale>\n"; 
	    xml += "</record>";	
	    
		return xml;
	}
	
	/**
	 * The paging values are turned into text with Integer.toString, so limit 20 and offset 40 give
	 * <limit>20</limit> and <offset>40</offset>. Negative values are written as they are.
	 */
	public String xmlFinalizedServices(String tlf, String pin, String locale, int limit, int offset){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
      	xml += "<login>\n";
      	xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";
  	    xml += "<locale>" + locale + "</locale>\n";
  	    xml += "<limit>" + Integer.toString(limit) + "</limit>\n";
  	    xml += "<offset>" + Integer.toString(offset) + "</offset>\n"; 
	    xml += "</record>";		    
		return xml;
	}
	
	/**
	 * The service id goes in servicio_id, a direct child of record rather than a servicio wrapper.
	 */
	public String xmlPaymentMethods(String tlf, String pin, String locale, String serviceID){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
      	xml += "<login>\n";
      	xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";
  	    xml += "<locale>" + locale + "</locale>\n";
  	    xml += "<servicio_id>" + serviceID + "</servicio_id>\n"; 
	    xml += "</record>";		    
		return xml;
	}
	
	/**
	 * Same document as xmlEstandar and xmlEstadoCliente: the service id nested in servicio.
	 */
	public String xmlCancelarServicio(String tlf, String  pin , String id_serv) {
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";
  	    xml += "<servicio>\n";
  	    xml += "<id>" + id_serv + "</id>\n";
  	    xml += "</servicio>\n";	    
	    xml += "</record>";    
        return xml;
	}
	
	/**
	 * Adds the reason inside servicio, after the id.
	 */
	public String xmlCancelServiceReason(String tlf, String  pin , String id_serv, String reason){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";	    
  	    xml += "<servicio>\n";
  	    xml += "<id>" + id_serv + "</id>\n";
  	    // The reason is free text, so it is escaped, while the id beside it is not.
  	    xml += "<reason>" + esc(reason) + "</reason>\n";
  	    xml += "</servicio>\n";	
	    xml += "</record>";    
        return xml;
	}
	
	/**
	 * Login block only, the same body as xmlListadoFavoritas.
	 */
	public String xmlProgresoServicio(String tlf, String  pin){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";	    
	    xml += "</record>";    
        return xml;
	}
	
	public String xmlConfiguracionCliente(String tlf, String pin, String locale){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
      	xml += "<login>\n";
      	xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";
  	    xml += "<locale>" + locale + "</locale>\n";
	    xml += "</record>";		    
		return xml;
	}
	
	/**
	 * Identical in structure to xmlCancelarServicio; only the receiving endpoint can tell them
	 * apart.
	 */
	public String xmlEstadoCliente(String tlf, String pin , String id_serv){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
  	    xml += "<login>\n";
  	    xml += "<telefono>" + esc(tlf) + "</telefono>\n";
        xml += "<pin>" + esc(pin) + "</pin>\n";
  	    xml += "</login>\n";	    
  	    xml += "<servicio>\n";
  	    xml += "<id>" + id_serv + "</id>\n";
  	    xml += "</servicio>\n";	
	    xml += "</record>";    
        return xml;
	}
	
	/**
	 * Longitude comes before latitude in both origin and destination, matching the parameter
	 * order.
	 */
	public String xmlGetFare(String tlf, String pin, String orig_lng, String orig_lat, String dest_lng, String dest_lat){
		// Unlike the other methods, no newlines are added, so the whole document is one line; the
		// leading spaces are only text between elements.
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xml += "<record>";
  	    xml += "  <login>";
  	    xml += "    <telefono>" + esc(tlf) + "</telefono>";
        xml += "    <pin>" + esc(pin) + "</pin>";
  	    xml += "  </login>";
  	    xml += "  <origin>";
  	    xml += "    <longitude>" + orig_lng + "</longitude>";
  	    xml += "    <latitude>" + orig_lat + "</latitude>";
  	    xml += "  </origin>";
  	    xml += "  <destination>";
  	    xml += "    <longitude>" + dest_lng + "</longitude>";
  	    xml += "    <latitude>" + dest_lat + "</latitude>";
  	    xml += "  </destination>";
	    xml += "</record>";
        return xml;
	}
	
	/**
	 * No login block, so this request carries no credentials.
	 */
	public String xmlSearchAddress(String address){
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";        
        xml += "<record>\n";
        xml += "  <direccion>" + esc(address) + "</direccion>";
        // extras is always sent as the literal true.
        xml += "  <extras>true</extras>";
	    xml += "</record>";		
		return xml;
	}
	
}
