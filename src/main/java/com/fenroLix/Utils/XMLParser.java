/*
 * Converts XML response strings into the app's item objects, with one public method per response
 * type. Each method cuts any text that comes before the XML declaration and points the one shared
 * pull parser at the string with setInput. It then walks events until END_DOCUMENT, copying the
 * first text after each recognised start tag into a new result object. Leaf tags are matched at
 * any depth, so a repeated name keeps its last value. Repeated group elements become list entries
 * built by inner loops that run to the group's end tag. Parse and I/O errors are printed and the
 * partly filled object is returned.
 */
package com.fenroLix.Utils;

import com.fenroLix.items.Agrupacion;
import com.fenroLix.items.Agrupaciones;
import com.fenroLix.items.CancellationReason;
import com.fenroLix.items.CancellationReasons;
import com.fenroLix.items.Cliente;
import com.fenroLix.items.ConfiguracionCliente;
import com.fenroLix.items.Direccion;
import com.fenroLix.items.Direcciones;
import com.fenroLix.items.Estado;
import com.fenroLix.items.Estandar;
import com.fenroLix.items.ExtraOptions;
import com.fenroLix.items.Extras;
import com.fenroLix.items.FBResponse;
import com.fenroLix.items.Fare;
import com.fenroLix.items.Lenguajes;
import com.fenroLix.items.Posicion;
import com.fenroLix.items.Servicio;
import com.fenroLix.items.SignValuesResponse;
import com.fenroLix.items.Taxi;
import com.fenroLix.items.Zone;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Keeps no per-response state other than the parser position. Every result object is created
 * inside the method that returns it, so the results of earlier calls are never touched by later
 * ones.
 */
public class XMLParser {
	/**
	 * Set to namespace-aware in the constructor. With namespaces on, getName returns the local
	 * name without any prefix, so the string comparisons in every method match on the bare tag
	 * name.
	 */
	XmlPullParserFactory factory;
	/**
	 * One parser is reused by every method. setInput discards the previous input and resets the
	 * parser state, so one call's parse must finish before another method is called on the same
	 * instance.
	 */
	XmlPullParser xpp;
	
	/**
	 * Namespace awareness has to be set on the factory before newPullParser is called, because the
	 * parser takes its features from the factory at creation time.
	 */
	public XMLParser() {
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// If the factory or the parser cannot be created, the exception is printed and xpp
			// stays null. Every later parse depends on this step succeeding.
			xpp = factory.newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}
	
	//Proceso de XML - de la respuesta de login
	public Cliente parsealogin(String XML) {
		// A new Cliente is created on each call. Any field whose tag is absent from the response
		// keeps the value the object started with.
		Cliente c = new Cliente();
		int eventType;
		
		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		if(!XML.startsWith("<?xml")) {
			//El proceso -de respuesta
			int pos = XML.indexOf("<?xml");
		
			// When no declaration is found at all, pos is -1 and the string is parsed as it
			// stands. Example: for "HTTP 200\n<?xml ...", indexOf returns 9, so parsing starts
			// exactly at the declaration.
			if(pos >= 0)
				XML = XML.substring(pos);
		}

		try {
			// setInput resets the parser, so the first event read is START_DOCUMENT. next() merges
			// adjacent text, CDATA and entity references into one TEXT event, so getText returns
			// the whole value; for example, "A &amp; B" comes back as "A & B".
			xpp.setInput( new StringReader( XML ) ); 
			eventType = xpp.getEventType();
			
			// Each pass looks at the current event and always ends with the next() at the bottom
			// of the loop. A branch that has already moved to a TEXT event therefore leaves it to
			// that final next() to step past the text.
			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				// Tags are matched by local name at any depth. If codigo appears twice, the later
				// value overwrites the earlier one.
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
						eventType = xpp.next();
					
						// The value is the first TEXT event after the start tag. An empty element
						// reaches its end tag first and leaves the field as it was.
						while(eventType != XmlPullParser.TEXT && eventType != XmlPullParser.END_TAG)
							eventType = xpp.next();
						
						if(eventType == XmlPullParser.TEXT)
							c.codigo = xpp.getText();
				}
				
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("descripcion")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT && eventType != XmlPullParser.END_TAG)
						eventType = xpp.next();
					
					if(eventType == XmlPullParser.TEXT)
						c.descripcion = xpp.getText();
				}
				
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("nombre")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT && eventType != XmlPullParser.END_TAG)
						eventType = xpp.next();
					
					if(eventType == XmlPullParser.TEXT)
						c.nombre = xpp.getText();
				}
				
				else if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("es_empresa")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT && eventType != XmlPullParser.END_TAG)
						eventType = xpp.next();
					
					// The es_empresa text is stored as it stands, with no conversion to a boolean.
					if(eventType == XmlPullParser.TEXT)
						c.empresa = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("avatar")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT && eventType != XmlPullParser.END_TAG)
						eventType = xpp.next();

					if(eventType == XmlPullParser.TEXT)
						c.avatar = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("permite_cobro_tpv")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT && eventType != XmlPullParser.END_TAG)
						eventType = xpp.next();

					// The permite_cobro_tpv text is also kept as raw text; any interpretation
					// happens wherever cobro_tpv is read.
					if(eventType == XmlPullParser.TEXT)
						c.cobro_tpv = xpp.getText();
				}
				
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	//Proceso de XML - de la respuesta de la lista de taxis
	//SE DEVUELVE UNA LISTA DE TAXIS
	public ArrayList<Taxi> parseaTaxis(String contenido) {
		// The result list is in document order, with one entry for each complete taxi element. It
		// stays empty when no taxi tag is found or when the parse fails before the first taxi
		// closes.
		ArrayList<Taxi> t = new ArrayList<Taxi>();
		// This is only a placeholder. A new Taxi replaces it at each taxi start tag, before any
		// field is written.
		Taxi taxi = new Taxi();
		int eventType;

		//Si no se encuentra el principio del XML se registra el error y se intenta parsear el contenido tal cual
		try{
			// There is no pos check here. When the declaration is missing, indexOf gives -1 and
			// substring(-1) throws StringIndexOutOfBoundsException, which is an
			// IndexOutOfBoundsException. The catch then logs the content, and parsing continues on
			// the unmodified string.
			if(!contenido.startsWith("<?xml")) {
				//El proceso -de respuesta
				int pos = contenido.indexOf("<?xml");
				contenido = contenido.substring(pos);
			}
		} catch(IndexOutOfBoundsException e) {
			Log.e(this.getClass().getName(), ".parseaTaxis -- Error al parsear el XML:\n", contenido, "\n", e.getMessage());
		}

		try {
			xpp.setInput( new StringReader( contenido ) ); 
			eventType = xpp.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				//ahora lee el taxi
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("taxi")) {

					// Each taxi element gets a fresh object, so values never carry over from one
					// taxi to the next.
					taxi = new Taxi();

					// The inner loop starts on the taxi start tag itself and consumes every event
					// up to the matching end tag. Because of this, the outer loop never sees the
					// child tags.
					while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("taxi"))) {

						if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("name")) {

							// The value seek starts on the start tag, which matches none of the
							// three stop types, so at least one next() is taken. It then stops at
							// TEXT, END_TAG or END_DOCUMENT. An empty name element stops on its
							// end tag and leaves the field unset, and END_DOCUMENT ends the seek
							// on cut-off input.
							while((eventType != XmlPullParser.TEXT) && (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT)	)
								eventType = xpp.next();

							if(eventType == XmlPullParser.TEXT) {
								taxi.nombretaxista = xpp.getText();
							}
						}
						
						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("avatar")) {
							while((eventType != XmlPullParser.TEXT) && (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT)	)
								eventType = xpp.next();

							if(eventType == XmlPullParser.TEXT) {
								taxi.avatar = xpp.getText();
							}
						}
						
						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("license")) {
						
						while((eventType != XmlPullParser.TEXT) && (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT))
								eventType = xpp.next();
							
							if(eventType == XmlPullParser.TEXT)
								taxi.licencia = xpp.getText();
						}
						else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("rating")) {
							while ((eventType != XmlPullParser.TEXT) && (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT))
								eventType = xpp.next();

							if(eventType == XmlPullParser.TEXT) {
								try {
									// The text is parsed as a float; for example, "4.5" gives
									// 4.5f. Text that cannot be parsed, such as "n/a", is logged
									// together with whatever licence has been read for this taxi
									// by then, and rating keeps its previous value.
									taxi.rating = Float.parseFloat(xpp.getText());
								} catch (NumberFormatException e) {
									Log.e(this.getClass().getName(), ".parseaTaxis -- Error al parsear rating de taxi: " + taxi.licencia +"\n", contenido, "\n", e.getMessage());
								}
							}
						}
						
						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("permalink")) {
						
							while((eventType != XmlPullParser.TEXT) && (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT)	)
								eventType = xpp.next();
							
							// The permalink element fills codigo. The list format has no separate
							// code tag.
							if(eventType == XmlPullParser.TEXT)
								taxi.codigo = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("extra_options_description")) {

							while((eventType != XmlPullParser.TEXT) && (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT)	)
								eventType = xpp.next();

							if(eventType == XmlPullParser.TEXT) {
								// The extra options arrive as a single description string, not as
								// a list of entries.
								taxi.extra_options = xpp.getText();
							}
						}

						else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("latitude")) {

							while((eventType != XmlPullParser.TEXT) && (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT)	)
								eventType = xpp.next();

							if(eventType == XmlPullParser.TEXT) {
								// Latitude and longitude are kept as strings. Unlike rating, they
								// get no numeric parsing or validation here.
								taxi.latitude = xpp.getText();
							}
						}
						else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("longitude")) {

							while((eventType != XmlPullParser.TEXT) && (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT)	)
								eventType = xpp.next();

							if(eventType == XmlPullParser.TEXT) {
								taxi.longitude = xpp.getText();
							}
						}
						else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("distance")) {

							while((eventType != XmlPullParser.TEXT) && (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT)	)
								eventType = xpp.next();

							if(eventType == XmlPullParser.TEXT) {
								// distance and time are stored as strings in whatever units the
								// response uses.
								taxi.distance = xpp.getText();
							}
						}
						else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("time")) {

							while((eventType != XmlPullParser.TEXT) && (eventType != XmlPullParser.END_TAG) && (eventType != XmlPullParser.END_DOCUMENT)	)
								eventType = xpp.next();

							if(eventType == XmlPullParser.TEXT) {
								taxi.time = xpp.getText();
							}
						}
						// Advances within the taxi. When this lands on the taxi end tag, the while
						// test stops the inner loop without passing that tag, and the outer next()
						// then steps over it.
						eventType = xpp.next();
					} //while taxi cierre con </taxi>
					
					//Agregar - a la lista
					t.add(taxi);	
				} //if taxi [inicio]
				
				// This is the only advance for events outside a taxi element, including the root
				// and the closing tag of each finished taxi.
				eventType = xpp.next();
			} //while taxis - principal - de end doc
		} catch (XmlPullParserException e) {
			// After a parse error, the taxis completed so far are returned. A taxi whose end tag
			// was never reached is not in the list.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return t;
	}
	
	//Proceso de XML - de la respuesta de un taxi
	//SE DEVUELVE UN TAXI
	public Taxi parseataxi(String XML) {
		// The single-taxi response uses different tag names from the list format: licencia,
		// telefono, modelo, distancia, tiempo and nombre, instead of license, time and name.
		Taxi t = new Taxi();
		int eventType, pos;
		
		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		if(!XML.startsWith("<?xml")) {
			//El proceso -de respuesta
			pos = XML.indexOf("<?xml");
		
			if(pos >= 0)
				XML = XML.substring(pos);
		}

		try {
			xpp.setInput( new StringReader( XML ) ); 
			eventType = xpp.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
						eventType = xpp.next();
					
						// The value is the first TEXT event after the start tag, wherever it
						// falls. Because the seek does not stop at END_TAG, an element with no
						// content takes the next text in the stream, which may be whitespace
						// between tags or the text of a later element.
						while(eventType != XmlPullParser.TEXT)
							eventType = xpp.next();
						
						t.codigo = xpp.getText();
				}
				
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("licencia")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					t.licencia = xpp.getText();
				}
				
				//El teléfono, se tiene que sacar los espacios
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("telefono")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					// Every run of whitespace, including newlines, is removed. For example, " 912
					// 345 678\n" becomes "912345678".
					t.telefonotaxi = xpp.getText().replaceAll("[\\n\\s]+","");
				}
				
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("modelo")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					t.modelo = xpp.getText();
				}


				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("distancia")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					t.distancia = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("tiempo")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					t.tiempo = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("avatar")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					t.avatar = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("nombre")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					t.nombretaxista = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("use_ivr_to_call_taxi")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					// The IVR flag is kept as raw text. Any decision based on it is made by
					// whoever reads use_ivr_to_call_taxi.
					t.use_ivr_to_call_taxi = xpp.getText();
				}
				
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return t;
	}

	//Proceso de XML - de la respuesta de solicitud de servicio
	//SE DEVUELVE UN SERVICIO
	public Servicio parseaservicio(String XML) {
		// Fields are filled from whichever listed tags appear, in any order. Unknown tags are
		// stepped over by the main loop's next().
		Servicio s = new Servicio();
		int eventType, pos;
		
		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		if(!XML.startsWith("<?xml")) {
			//El proceso -de respuesta
			pos = XML.indexOf("<?xml");
		
			if(pos >= 0)
				XML = XML.substring(pos);
		}

		try {
			xpp.setInput( new StringReader( XML ) ); 
			eventType = xpp.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
						eventType = xpp.next();
					
						while(eventType != XmlPullParser.TEXT)
							eventType = xpp.next();
						
						s.codigo = xpp.getText();
				}
				
				//identificador del servicio
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("servicio_id")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					// servicio_id is kept as text, so no numeric range or format is checked here.
					s.servicio_id = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo_cobro")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					// codigo_cobro is read separately from codigo. Both are plain tag-name
					// matches, so each one keeps its own value.
					s.codigo_cobro = xpp.getText();
				}
				
				//estas etiquetas son de descripción del estado
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("estado")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					s.estado = xpp.getText();
				}
				
				//estas etiquetas son de codigo de estado
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo_estado")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					s.codigo_estado = xpp.getText();
				}

				//descripcion del servicio
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("descripcion")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					// The descripcion tag fills the description field.
					s.description = xpp.getText();
				}

				//titulo de publicidad (advertisement) del servicio
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("title")) {
					// title, banner and youtube_id are matched at any depth. If another element in
					// this response uses the same name, the last value read wins.
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					s.advertisement_title = xpp.getText();
				}

				//banner de publicidad (advertisement) del servicio
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("banner")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					s.advertisement_banner = xpp.getText();
				}

				//id de youtube para la publicidad (advertisement) del servicio
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("youtube_id")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					s.advertisement_youtube_id = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("customer_cancellation_reason")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					// The customer's and the taxi driver's cancellation reasons come from two
					// separate tags and are stored in two separate fields.
					s.cancellation_reason_customer = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("taxidriver_cancellation_reason")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					s.cancellation_reason_taxi_driver = xpp.getText();
				}
				
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			// On error, the Servicio is returned with only the fields read before the failure.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	//Proceso de XML - de la respuesta de estado
	//SE DEVUELVE UN ESTADO
	public Estado parseaestado(String XML) {
		// Reads only codigo, codigo_estado and estado, using the same tag names that
		// parseaservicio uses for these fields.
		Estado es = new Estado();
		int eventType, pos;
		
		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		if(!XML.startsWith("<?xml")) {
			//El proceso -de respuesta
			pos = XML.indexOf("<?xml");
		
			if(pos >= 0)
				XML = XML.substring(pos);
		}

		try {
			xpp.setInput( new StringReader( XML ) ); 
			eventType = xpp.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
						eventType = xpp.next();
					
						while(eventType != XmlPullParser.TEXT)
							eventType = xpp.next();
						
						es.codigo = xpp.getText();
				}
				
				//estas etiquetas son de codigo de estado
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo_estado")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					es.codigo_estado = xpp.getText();
				}
				
				//estas etiquetas son de descripción del estado
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("estado")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					es.estado = xpp.getText();
				}
				
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return es;
	}

	//Proceso de XML - de la respuesta de posicion del servicio
	//SE DEVUELVE UNA POSICION
	public Posicion parseaposicion(String XML) {
		// Holds the position result: codigo, distancia and tiempo, all kept as text.
		Posicion p = new Posicion();
		int eventType, pos;

		try {
			//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
			if(!XML.startsWith("<?xml")) {
				//El proceso -de respuesta
				pos = XML.indexOf("<?xml");
			
				// Here the trimming sits inside the try. The result is the same as in the other
				// methods, because a missing declaration leaves the string unchanged.
				if(pos >= 0)
					XML = XML.substring(pos);
			}

			xpp.setInput(new StringReader(XML));
			eventType = xpp.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
						eventType = xpp.next();
					
						while(eventType != XmlPullParser.TEXT)
							eventType = xpp.next();
						
						p.codigo = xpp.getText();
				}
				
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("distancia")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					p.distancia = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("tiempo")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					p.tiempo = xpp.getText();
				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return p;
	}
	
	//Proceso de XML - de la respuesta de direcciones
	//SE DEVUELVE UNA LISTA DE DIRECCIONES
	public Direccion parseadirecciones(String contenido) {
		// The list is created before parsing starts. Callers therefore get an empty list, never a
		// missing one, when there is no direccion element or parsing stops early.
		Direccion d = new Direccion();
		d.lista = new ArrayList<Direcciones>();
		int eventType, pos;
		// Set to false when the response has no XML declaration anywhere. In that case the parser
		// is never used, and the empty Direccion with its empty list is returned.
		boolean parsear = true;
		
		try {
			//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
			if(!contenido.startsWith("<?xml")) {
				//El proceso -de respuesta
				pos = contenido.indexOf("<?xml");
			
				// Unlike most other methods, a missing declaration skips parsing entirely rather
				// than trying to parse the raw text.
				if(pos > -1)
					contenido = contenido.substring(pos);
				else
					parsear = false;
				
			}

			if(parsear) {
				xpp.setInput( new StringReader( contenido ) ); 
				eventType = xpp.getEventType();
		
				while(eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
							eventType = xpp.next();
						
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							d.codigo = xpp.getText();
					}

					else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("search_policy")) {
						eventType = xpp.next();

						while(eventType != XmlPullParser.TEXT)
							eventType = xpp.next();

						// search_policy is taken from the top level and stored as raw text next to
						// codigo.
						d.search_policy = xpp.getText();
					}

					else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("direccion")) {
						// A new Direcciones is created for each direccion element. It is added to
						// d.lista only after the element's end tag has been reached.
						Direcciones di = new Direcciones();
						
						// Consumes every child of the direccion element. Each field branch moves
						// to its text, and the trailing next() moves on from there.
						while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("direccion"))) {

							if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("nombre")) {
								eventType = xpp.next();
							
								while(eventType != XmlPullParser.TEXT)
									eventType = xpp.next();
								
								di.nombre = xpp.getText();
							}
							
							else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("alias")) {
								eventType = xpp.next();
							
								while(eventType != XmlPullParser.TEXT)
									eventType = xpp.next();
								
								di.alias = xpp.getText();
							}
							
							else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("numero")) {
								eventType = xpp.next();
							
								while(eventType != XmlPullParser.TEXT)
									eventType = xpp.next();
								
								di.numero = xpp.getText();
							}
							
							else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("piso")) {
								eventType = xpp.next();
							
								while(eventType != XmlPullParser.TEXT)
									eventType = xpp.next();
								
								di.piso = xpp.getText();
							}

							else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("latitud")) {
								eventType = xpp.next();
							
								while(eventType != XmlPullParser.TEXT)
									eventType = xpp.next();
								
								di.latitud = xpp.getText();
							}

							else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("longitud")) {
								eventType = xpp.next();
							
								while(eventType != XmlPullParser.TEXT)
									eventType = xpp.next();
								
								di.longitud = xpp.getText();
							}

							else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("location_id")) {
								eventType = xpp.next();
							
								while(eventType != XmlPullParser.TEXT)
									eventType = xpp.next();
								
								// location_id is kept as text beside the coordinates.
								di.location_id = xpp.getText();
							}

							else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("calle")) {
								eventType = xpp.next();
							
								while(eventType != XmlPullParser.TEXT)
									eventType = xpp.next();
								
								di.calle = xpp.getText();
							}

							else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("localidad")) {
								eventType = xpp.next();
							
								while(eventType != XmlPullParser.TEXT)
									eventType = xpp.next();
								
								di.localidad = xpp.getText();
							}

							else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("pais")) {
								eventType = xpp.next();
							
								while(eventType != XmlPullParser.TEXT)
									eventType = xpp.next();
								
								di.pais = xpp.getText();
							}
							eventType = xpp.next();

						} //while direcciones
						
						// Built after the element closes, from calle, localidad and pais. For
						// example, "Gran Via 1", "Madrid" and "Spain" give "Gran Via
						// 1\nMadrid,Spain", with a line break after the street and no space after
						// the comma.
						di.formatedAddress = di.calle + "\n" + di.localidad + "," + di.pais;
						d.lista.add(di);
					} //if principal

					eventType = xpp.next();
				} //while principal
			} //if de if(parsear)
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}

	//Proceso de XML - de la respuesta de cada una de todas las respuestas - esto significa respuestas estándar
	//SE DEVUELVE UN ESTANDAR -> Estándard para códigos de respuestas genéricas
	public Estandar parseaestandar(String XML) {
		// Generic reply: only codigo and descripcion are read, so these two fields can be taken
		// from any response that contains them.
		Estandar er = new Estandar();
		int eventType, pos;
		
		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		if(!XML.startsWith("<?xml")) {
			//El proceso -de respuesta
			pos = XML.indexOf("<?xml");
		
			if(pos >= 0)
				XML = XML.substring(pos);
		}

		try {
			xpp.setInput( new StringReader( XML ) ); 
			eventType = xpp.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("descripcion")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					er.descripcion = xpp.getText();
				}
				
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					er.codigo = xpp.getText();
				}
				
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return er;
	}
	
	//Proceso de XML - de la respuesta de favoritos
	//SE DEVUELVE UNA LISTA DE FAVORITOS
	public Direccion parseafavoritos(String XML) {
		// Reuses the address-list types. Favourites carry datos_extra and have no street,
		// locality, country, location_id or formatted address.
		Direccion d = new Direccion();
		d.lista = new ArrayList<Direcciones>();
		int eventType, pos;
		
		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		if(!XML.startsWith("<?xml")) {
			//El proceso -de respuesta
			pos = XML.indexOf("<?xml");
		
			if(pos >= 0)
				XML = XML.substring(pos);
		}

		try {
			xpp.setInput( new StringReader( XML ) ); 
			eventType = xpp.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
						eventType = xpp.next();
					
						while(eventType != XmlPullParser.TEXT)
							eventType = xpp.next();
						
						d.codigo = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("favorito")) {
					// One Direcciones is built per favorito element. In this loop the field
					// branches seek from the start tag without an initial next(), which reaches
					// the same TEXT event as the other methods do.
					Direcciones di = new Direcciones();
					
					while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("favorito"))) {
						
						if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("nombre")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.nombre = xpp.getText();
						}
						
						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("alias")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.alias = xpp.getText();
						}
						
						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("numero")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.numero = xpp.getText();
						}
						
						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("piso")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.piso = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("latitud")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.latitud = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("longitud")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.longitud = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("datos_extra")) {
							eventType = xpp.next();
						
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							// datos_extra is stored in datosExtra as one raw string.
							di.datosExtra = xpp.getText();
						}
						
						eventType = xpp.next();
					} //termina todos los tag de favorito
					
					// Added after the favorito end tag, so favourites keep their document order.
					d.lista.add(di);
				} //if principal
				
				eventType = xpp.next();
			} //while principal
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	//Proceso de XML - de la respuesta de agrupaciones
	//SE DEVUELVE UNA LISTA DE AGRUPACIONES
	public Agrupacion parseaAgrupaciones(String XML) {
		// Groups, each with its own extra options and exclusion zones. Three levels of nesting are
		// handled by loops that each run to their own end tag.
		Agrupacion d = new Agrupacion();
		d.lista = new ArrayList<Agrupaciones>();
		int eventType, pos;
		
		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		if(!XML.startsWith("<?xml")) {
			//El proceso -de respuesta
			pos = XML.indexOf("<?xml");
		
			if(pos >= 0)
				XML = XML.substring(pos);
		}

		try {
			xpp.setInput( new StringReader( XML ) ); 
			eventType = xpp.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
						eventType = xpp.next();
					
						while(eventType != XmlPullParser.TEXT)
							eventType = xpp.next();
						
						d.codigo = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("agrupacion")) {
					Agrupaciones di = new Agrupaciones();

					// listaExtras is created here for each group. zones is not created here, so
					// the add below relies on Agrupaciones already holding a list.
					di.listaExtras = new ArrayList<ExtraOptions>();
					
					while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("agrupacion"))) {

						if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("nombre")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.nombre = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("id")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							// The group's id element is stored in location_id.
							di.location_id = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("logo")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.logo = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("show_extra_passengers")) {

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							// The show flags are kept as the raw element text.
							di.show_extra_passengers = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("show_special_languages")) {

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							di.show_special_languages = xpp.getText();
						}

						//extra_options
						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("extra_options")) {
							
							// Walks the extra_options element until its end tag. Only extra_option
							// children produce entries; every other event is stepped over.
							while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("extra_options"))) {

								if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("extra_option")) {
									ExtraOptions eo = new ExtraOptions();

									while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("extra_option"))) {

										if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("name")) {
											while(eventType != XmlPullParser.TEXT)
												eventType = xpp.next();

											eo.name = xpp.getText();
										}

										else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("show")) {
											while(eventType != XmlPullParser.TEXT)
												eventType = xpp.next();

											eo.show = xpp.getText();
										}

										eventType = xpp.next();
									} //termina - todos los tag de especificaciones de extras

									// Appended after the extra_option end tag, so options keep
									// their document order.
									di.listaExtras.add(eo);

								} //if extra_option

								// Steps past the extra_option end tag or any other event. The
								// while test then checks whether the extra_options end tag has
								// been reached.
								eventType = xpp.next();
							} //while - principal de extra_options

						} //if principal extra_options

						//zonas de exclusion
						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("zona_exclusiones")) {

							while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("zona_exclusiones"))) {

								if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("zona_exclusion")) {
									Zone zone = new Zone();

									// Reads zone_name and zone_id for one exclusion zone. Both are
									// kept as text.
									while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("zona_exclusion"))) {

										if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("zone_name")) {
											while(eventType != XmlPullParser.TEXT)
												eventType = xpp.next();

											zone.zoneName = xpp.getText();
										}

										else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("zone_id")) {
											while(eventType != XmlPullParser.TEXT)
												eventType = xpp.next();

											zone.zoneId = xpp.getText();
										}

										eventType = xpp.next();
									} //termina - todos los tag de especificaciones de zonas

									// Requires di.zones to be an existing list, because it is only
									// added to here.
									di.zones.add(zone);

								} //if zona_exclusion

								eventType = xpp.next();
							} //while - principal de zona de exclusion

						} //if principal zona de exclusion

						// When a nested block ends, eventType is that block's end tag, for example
						// the extra_options end tag. It matches none of the branches, and this
						// next() moves past it while staying inside the group.
						eventType = xpp.next();
					} //termina todos los tag de agrupacion
					
					// The group is added after its end tag, along with all the extras and zones
					// collected inside it.
					d.lista.add(di);
				} //if principal
				
				eventType = xpp.next();
			} //while principal
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	//Proceso de XML - de la respuesta de configuracion del cliente
	//SE DEVUELVE UNA ConfiguracionCliente
	public ConfiguracionCliente parseaConfiguracionCliente(String XML) {
		ConfiguracionCliente d = new ConfiguracionCliente();
		d.listaExtras = new ArrayList<Extras>();
		d.listaLenguajes = new ArrayList<Lenguajes>();
		// All three containers start empty, so a response with no extras, languages or reasons
		// still yields non-null containers.
		d.cancellationReasonsList = new CancellationReasons();

		int eventType, pos;
		
		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		if(!XML.startsWith("<?xml")) {
			//El proceso -de respuesta
			pos = XML.indexOf("<?xml");
		
			if(pos >= 0)
				XML = XML.substring(pos);
		}

		try {
			xpp.setInput( new StringReader( XML ) ); 
			eventType = xpp.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
						eventType = xpp.next();
					
						while(eventType != XmlPullParser.TEXT)
							eventType = xpp.next();
						
						d.codigo = xpp.getText();
				}
				
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("descripcion")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					d.descripcion = xpp.getText();
				}
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("company")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					// The company tag fills empresa, whereas parsealogin and parseaFB read
					// es_empresa instead.
					d.empresa = xpp.getText();
				}
				//ESTO ES DIRECTAMENTE DE EXTRAS
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("extra")) {
					Extras di = new Extras();
					
					// Collects spec_key and spec_description for one extra. Each complete extra
					// element becomes one entry in listaExtras.
					while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("extra"))) {

						if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("spec_key")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.spec_key = xpp.getText();
						}
						
						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("spec_description")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.spec_description = xpp.getText();
						}
						
						eventType = xpp.next();
					} //termina todos los tag de especificaciones de extras
					
					d.listaExtras.add(di);
				} //if principal
				//ESTO ES DIRECTAMENTE DE LANGUAGES
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("lang")) {
					Lenguajes di = new Lenguajes();
					
					// Collects lang_key and lang_description for one language. One entry is added
					// per lang element.
					while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("lang"))) {

						if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("lang_key")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.lang_key = xpp.getText();
						}
						
						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("lang_description")) {
							
							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();
							
							di.lang_description = xpp.getText();
						}
						
						eventType = xpp.next();
					} //termina todos los tag de especificaciones de lenguajes
					
					d.listaLenguajes.add(di);
				} //if principal
				//ESTO ES DIRECTAMENTE DE LAS RAZONES DE CANCELACIÓN
				else if (eventType == XmlPullParser.START_TAG  && xpp.getName().equals("cancellation_reasons")) {

					// Consumes the whole cancellation_reasons block. Reasons are only read from
					// cancellation_reason children.
					while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("cancellation_reasons"))) {

						if (eventType == XmlPullParser.START_TAG  && xpp.getName().equals("cancellation_reason")) {
							// A reason is added only when both the key text and the description
							// text are non-empty. For example, key "3" with description "" is
							// dropped.
							CancellationReason cancel = new CancellationReason();

							while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("cancellation_reason"))) {
								if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("cancellation_key")) {

									while(eventType != XmlPullParser.TEXT)
										eventType = xpp.next();

									cancel.key = xpp.getText();
								}

								else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("cancellation_description")) {

									while(eventType != XmlPullParser.TEXT)
										eventType = xpp.next();

									cancel.description = xpp.getText();
								}

								eventType = xpp.next();
							} //termina todos los tag

							// No incluimos razones de cancelación vacías
							if (!cancel.key.equals("") && !cancel.description.equals(""))
								d.cancellationReasonsList.reasons.add(cancel);
						}

						// Steps past each reason's end tag, and past whitespace between reasons,
						// until the block's end tag stops the loop.
						eventType = xpp.next();
					} //termina todos los tag de especificaciones

				} //if principal
				
				eventType = xpp.next();
			} //while principal
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	//Proceso de XML - de la respuesta de Facebook
	//SE DEVUELVE UN FBResponse
	public FBResponse parseaFB(String XML) {
		// Reads the reply from a social login: the usual codigo and descripcion, account fields,
		// and any number of country and timezone pairs.
		FBResponse er = new FBResponse();
		int eventType, pos;
		
		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		if(!XML.startsWith("<?xml")) {
			//El proceso -de respuesta
			pos = XML.indexOf("<?xml");
		
			if(pos >= 0)
				XML = XML.substring(pos);
		}
		
		try {
			xpp.setInput( new StringReader( XML ) ); 
			eventType = xpp.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				
				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("descripcion")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					er.descripcion = xpp.getText();
				}
				
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					er.codigo = xpp.getText();
				}

				//AQUI EVALUA LOS TAGS SUPERIORES
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("generated_password")) {
					eventType = xpp.next();
				
					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();
					
					// generated_password is stored as received, with no change.
					er.generated_password = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("telephone")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					er.telephone = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("nombre")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					er.nombre = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("es_empresa")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					er.empresa = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("country")) {
					// id and name are reset for each country element. Each add_country call
					// therefore gets this element's pair, or "" for a part that is missing.
					String country_id = "", country_name = "";

					while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("country"))) {

						// Inside country, the generic id and name tags are read here, so they
						// never reach the outer branches.
						if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("id")) {
							eventType = xpp.next();

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							country_id = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("name")) {
							eventType = xpp.next();

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							country_name = xpp.getText();
						}

						eventType = xpp.next();
					}

					// Called once for each country element, with id first and then name.
					er.add_country(country_id, country_name);
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("timezone")) {
					// Works the same way as the country block: a fresh id and name pair for each
					// timezone element.
					String timezone_id = "", timezone_name = "";

					while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("timezone"))) {

						if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("id")) {
							eventType = xpp.next();

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							timezone_id = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("name")) {
							eventType = xpp.next();

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							timezone_name = xpp.getText();
						}

						eventType = xpp.next();
					}

					// Called once for each timezone element, after its end tag has been reached.
					er.add_timezone(timezone_id, timezone_name);
				}
				
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return er;
	}

	//Proceso de XML - lista de paises y zonas horarias para el registro
	public SignValuesResponse parseaSingValues(String XML) {
		// The registration lists arrive wrapped in countries and timezones containers, unlike the
		// bare country and timezone elements read by parseaFB.
		SignValuesResponse er = new SignValuesResponse();
		int eventType, pos;

		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		if(!XML.startsWith("<?xml")) {
			//El proceso -de respuesta
			pos = XML.indexOf("<?xml");

			if(pos >= 0)
				XML = XML.substring(pos);
		}

		try {
			xpp.setInput( new StringReader( XML ) );
			eventType = xpp.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("descripcion")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					er.descripcion = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					er.codigo = xpp.getText();
				}

				//AQUI EVALUA LOS TAGS SUPERIORES
				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("countries")) {
					// Declared once per countries block, not per country. Each country starts with
					// the previous country's id and name, and keeps them until its own tags
					// overwrite them.
					String country_id = "", country_name = "";

					while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("countries"))) {

						if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("country")) {
							// Reads one country's id and name, then stops at its end tag so the
							// pair can be added.
							while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("country"))) {

								if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("id")) {
									eventType = xpp.next();

									while(eventType != XmlPullParser.TEXT)
										eventType = xpp.next();

									country_id = xpp.getText();
								}

								else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("name")) {
									eventType = xpp.next();

									while(eventType != XmlPullParser.TEXT)
										eventType = xpp.next();

									country_name = xpp.getText();
								}

								eventType = xpp.next();
							}

							// Adds one pair per country, in document order.
							er.add_country(country_id, country_name);
						}

						eventType = xpp.next();
					}
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("timezones")) {
					// Like the countries block, these values are shared across the timezone
					// entries of one timezones block.
					String timezone_id = "", timezone_name = "";

					while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("timezones"))) {

						if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("timezone")) {
							// Reads one timezone's id and name, stopping at that timezone's end
							// tag.
							while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("timezone"))) {
								if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("id")) {
									eventType = xpp.next();

									while(eventType != XmlPullParser.TEXT)
										eventType = xpp.next();

									timezone_id = xpp.getText();
								}

								else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("name")) {
									eventType = xpp.next();

									while(eventType != XmlPullParser.TEXT)
										eventType = xpp.next();

									timezone_name = xpp.getText();
								}

								eventType = xpp.next();
							}

							er.add_timezone(timezone_id, timezone_name);
						}

						eventType = xpp.next();
					}
				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return er;
	}

	//Proceso de XML - de la respuesta de estimacion de tarifa
	public Fare parseFare(String content) {
		// Fare estimate: codigo, distance and time at the top level, plus the children of the fare
		// element.
		Fare fare = new Fare();

		//El proceso se dará únicamente cuando se detecte el principio de respuesta del XML
		int pos;
		if(!content.startsWith("<?xml")) {
			//El proceso -de respuesta
			pos = content.indexOf("<?xml");

			if(pos >= 0)
				content = content.substring(pos);
		}

		try {
			xpp.setInput( new StringReader( content ) );
			int eventType = xpp.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT) {

				if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("codigo")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					// The codigo tag fills code.
					fare.code = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("distance")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					// distance and time are matched outside the fare block and kept as text.
					fare.distance = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("time")) {
					eventType = xpp.next();

					while(eventType != XmlPullParser.TEXT)
						eventType = xpp.next();

					fare.time = xpp.getText();
				}

				else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("fare")) {
					// Reads estimate, lowEstimate, highEstimate, type and currency until the fare
					// end tag. Each value is kept as text, with no numeric parsing.
					while(!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("fare"))) {

						if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("estimate")) {
							eventType = xpp.next();

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							fare.estimate = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("lowEstimate")) {
							eventType = xpp.next();

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							fare.low_estimate = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("highEstimate")) {
							eventType = xpp.next();

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							fare.high_estimate = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("type")) {
							eventType = xpp.next();

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							// The type tag fills fare_type.
							fare.fare_type = xpp.getText();
						}

						else if(eventType == XmlPullParser.START_TAG  && xpp.getName().equals("currency")) {
							eventType = xpp.next();

							while(eventType != XmlPullParser.TEXT)
								eventType = xpp.next();

							fare.currency = xpp.getText();
						}

						// Moves within the fare block. Reaching the fare end tag ends this loop,
						// and the outer next() then steps past it.
						eventType = xpp.next();
					}
				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			// On error, the Fare is returned with the values read so far.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fare;
	}
}
