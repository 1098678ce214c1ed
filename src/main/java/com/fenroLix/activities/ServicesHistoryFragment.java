/*
 * Shows the signed-in user's finished services as a list that grows page by page as the user
 * scrolls. onResume reads the phone, pin and company from MyApp; if any is null it opens
 * LoginSignup with request code 103, and onActivityResult stores what comes back, otherwise it
 * clears the list and starts a load. Each load runs loadMoreListView, which shows a progress
 * dialog and hands an XML request to ThreadConexion, whose reply reaches servicesHandler. The
 * handler turns each servicio element into a Servicio with its Taxi, appends the rows, rebuilds
 * the adapter and records the page size in loaded, which together with loading decides whether
 * scrolling may start another load.
 */
package com.fenroLix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.MyApp;
import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLDOMParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.adapters.ServicesHistoryAdapter;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Servicio;
import com.fenroLix.items.Taxi;
import com.paging.listview.PagingListView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists finished services in pages of ten rows. Each request asks from offset services.size(), so rows
 * are appended in the order pages arrive.
 */
public class ServicesHistoryFragment extends Fragment {
	private PagingListView listServicesHistory;
	private TextView tvNoHistory;
	private ProgressDialog pDialog;
	private ArrayList<Servicio> services;
	private ServicesHistoryAdapter adapter;
	private Context mContext;
	private XmlBuilder xmlb;
	private XMLDOMParser parser;
	private String tel, pin, empresa, nombre;
	/**
	 * Row count of the last parsed reply; zero, as before the first reply, stops load from asking
	 * for another page.
	 */
	protected int loaded;
	private boolean more = true;
	/**
	 * True from onPreExecute until servicesHandler receives any reply, success or error, so only
	 * one request runs at a time.
	 */
	protected boolean loading = false;

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View rootView = inflater.inflate(R.layout.fragment_services_history, container, false);

		listServicesHistory = (PagingListView) rootView.findViewById(R.id.listServicesHistory);
		tvNoHistory = (TextView) rootView.findViewById(R.id.tvNoHistory);
		parser = new XMLDOMParser();
		mContext = getActivity();
		xmlb = new XmlBuilder();
		listServicesHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A clicked position past the end of services has no service behind it, so the click is
				// ignored.
				if(services.size() > position){
					Servicio servicio = services.get(position);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setClass(getActivity(), FinalizedServiceInfo.class);
					Bundle res = new Bundle();
					res.putInt("requestCode", 104);
					res.putParcelable("service", servicio);
					i.putExtras(res); 
					startActivityForResult(i,104);
				}
			}
		});

		// Created here so a click before onResume's reset finds a list rather than null.
		services = new ArrayList<Servicio>();

		listServicesHistory.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

				// onScroll fires many times while the list moves, so load filters out all but the
				// calls that should fetch a page.
				if(load(firstVisibleItem, visibleItemCount, totalItemCount)){
					new loadMoreListView().execute();
				}
			}

		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login request code 103 is handled; other results are ignored.
		switch(requestCode){
		case 103:
			// Storing the values in MyApp lets onResume, which runs after this callback, find them
			// and start loading instead of reopening login.
			if(resultCode == Activity.RESULT_OK) {
			Bundle res = data.getExtras();
				tel = res.getString("telefono");
				pin = res.getString("pin");
				empresa = res.getString("empresa");
				nombre = res.getString("nombre");
				((MyApp) getActivity().getApplication()).setTel(tel);
				((MyApp) getActivity().getApplication()).setPin(pin);
				((MyApp) getActivity().getApplication()).setEmpresa(empresa);
				((MyApp) getActivity().getApplication()).setNombre(nombre);
			}else if(resultCode == Activity.RESULT_CANCELED){
				// Backing out of login closes the host activity.
				getActivity().finish();
			}
			break;
		}
	}

	@Override
	public void onResume() {
		tel = ((MyApp) getActivity().getApplication()).getTel();
		pin = ((MyApp) getActivity().getApplication()).getPin();
		empresa = ((MyApp) getActivity().getApplication()).getEmpresa();
		if((tel == null) || (pin == null) || (empresa == null)){
			Bundle res = new Bundle();
			res.putInt("requestCode", 103);
			startActivityForResult(new Intent(mContext, LoginSignup.class).putExtras(res), 103);
		}else{
			// A fresh list makes the next request start at offset 0, so every resume reloads from
			// the first page.
			services = new ArrayList<Servicio>();
			new loadMoreListView().execute();
		}

		super.onResume();
	}

	// Loads the next page only when the last row is fully visible, the previous page was not empty and no load is running
	protected boolean load(int firstVisibleItem, int visibleItemCount, int totalItemCount){
		// For example, with rows 5 to 10 visible out of 11, 5 + 6 equals 11; the last visible
		// child must also end inside the list's height, so a partly cut-off last row does not
		// count.
		boolean lastItem = (firstVisibleItem + visibleItemCount == totalItemCount && listServicesHistory.getChildAt(visibleItemCount -1) != null && listServicesHistory.getChildAt(visibleItemCount-1).getBottom() <= listServicesHistory.getHeight());
		boolean moreRows = loaded > 0;
		return moreRows && lastItem && !loading;
	}

	private android.os.Handler servicesHandler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared first so an error reply still lets a later scroll try again, within the
			// limits set by loaded.
			loading = false;
			if(msg.what == Tags.CONEXION_CORRECTA){
				String xml = msg.obj.toString();
				android.util.Log.d("DEBUG", " "+xml);
				InputStream is;
				ArrayList<Servicio> aux = new ArrayList<Servicio>();
				try {
					is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
					Document document = parser.getDocument(is);
					// An empty reply leaves aux empty, so loaded becomes 0 and paging stops.
					NodeList nodeList = document.getElementsByTagName("servicio");
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element e = (Element) nodeList.item(i);
						Servicio service = new Servicio();
						service.servicio_id = parser.getValue(e, "servicio_id");
						service.codigo_estado = parser.getValue(e, "codigo_estado");
						service.estado = parser.getValue(e, "estado");
						service.address = parser.getValue(e, "calle");
						service.latitude = parser.getValue(e, "latitud");
						service.longitude = parser.getValue(e, "longitud");
						// fecha and hora are joined by a space and read as day/month/year
						// hours:minutes; text that does not match leaves started_at unset.
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
						try {
							service.started_at = sdf.parse(parser.getValue(e, "fecha")+" "+parser.getValue(e, "hora"));
						} catch (ParseException e1) {}
						try {
							// A value Float.parseFloat rejects with NumberFormatException leaves
							// the field at its default; tip and rate follow the same rule.
							service.total_amount_without_tip = Float.parseFloat(parser.getValue(e, "total_amount_without_tip"));
						} catch (NumberFormatException ex) {}
						try {
							service.tip = Float.parseFloat(parser.getValue(e, "tip"));
						} catch (NumberFormatException ex) {}
						service.currency = parser.getValue(e, "currency");
						service.locale = parser.getValue(e, "locale");
						Taxi taxi = new Taxi();
						taxi.nombretaxista = parser.getValue(e, "usual_taxi_driver_name");
						taxi.licencia = parser.getValue(e, "licencia");
						taxi.telefonotaxi = parser.getValue(e, "telefono");
						taxi.modelo = parser.getValue(e, "modelo");
						taxi.avatar = parser.getValue(e, "avatar");
						service.taxi = taxi;
						service.agrupation_logo = parser.getValue(e, "agrupation_logo");
						try {
							service.rate = Integer.parseInt(parser.getValue(e, "rate"));
						} catch (NumberFormatException ex) {}
						// Only the text "true", in any case, gives true; anything else, null
						// included, gives false.
						service.can_be_paid = Boolean.parseBoolean(parser.getValue(e, "can_be_paid"));
						// The list keeps a reference, so the fields set below still reach this
						// row.
						aux.add(service);
						service.hours_count = parser.getValue(e, "hours_count");
						service.hours_price = parser.getValue(e, "hours_price");
						service.cancellation_reason_customer = parser.getValue(e, "customer_cancellation_reason");
						service.cancellation_reason_taxi_driver = parser.getValue(e, "taxidriver_cancellation_reason");
					}
				} catch (IOException e) {
					more = false;
					e.printStackTrace();
				}
				// A full page sets 10; a short page such as 4 still allows one more request from
				// the new offset, which then returns 0 and ends paging.
				loaded = aux.size();
				int itemsAtArrayWas = services.size();
				services.addAll(aux);
				// Read before the adapter is replaced, because a new adapter puts the list back at
				// its top; the position is restored only when rows already existed and on Lollipop
				// or later.
				int currentPosition = listServicesHistory.getFirstVisiblePosition();
				adapter = new ServicesHistoryAdapter(mContext, services);
				listServicesHistory.setAdapter(adapter);
				if(itemsAtArrayWas != 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
					listServicesHistory.setSelectionFromTop(currentPosition, 0);
				listServicesHistory.onFinishLoading(true, services);
			}else if(msg.what == Tags.SERVER_ERROR){
				// A server error blocks further paging; a connection error leaves loaded
				// unchanged, so scrolling to the end can retry.
				loaded = 0;
				more = false;
				Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
			}else{
				more = false;
				Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
			}
		}
	};

	private class loadMoreListView extends AsyncTask<Void, Void, Void> {

		@Override 
		protected void onPreExecute() {
			// Set before the request goes out so scroll events during the load do not start a
			// second one.
			loading = true;
			// A dialog still up from a load started just before goes; this load shows its own.
			if (pDialog != null)
				pDialog.dismiss();
			// Not cancelable, so the user cannot dismiss it while the request is being sent.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.checking_login));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override 
		protected Void doInBackground(Void... arg0) {
			// Ten rows from offset services.size(). For example, after two full pages the request starts
			// at 20. The reply comes back through servicesHandler.
			ThreadConexion thread = new ThreadConexion(servicesHandler, 
					xmlb.xmlFinalizedServices(tel, pin, mContext.getResources().getConfiguration().locale.getLanguage(), 10, services.size()), "/servicios/lasts");
			thread.start();
			android.util.Log.d("DEBUG", " 10 "+services.size());
			return null;
		}

		/**
		 * doInBackground returns right after starting the thread, so the dialog closes once the
		 * request is sent, usually before servicesHandler gets the reply.
		 */
		@Override protected void onPostExecute(Void result) {
			pDialog.dismiss();

		}

	}

}
