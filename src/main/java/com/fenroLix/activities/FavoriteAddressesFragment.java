/*
 * Lists the signed-in user's favourite addresses and opens ConfirmAddress for the one tapped.
 * onCreateView reads the phone, pin and company held in MyApp. With all three present it requests
 * the list from the server on a ThreadConexion. Otherwise it starts LoginSignup with request code
 * 101, and onActivityResult stores the returned credentials before making the same request.
 * handlerDirFav receives the reply on the main thread, keeps the parsed result in di and fills the
 * list, and the item click listener reads back from di.lista by position.
 */
package com.fenroLix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.MyApp;
import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.adapters.ListFavoritesAdapter;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Direccion;
import com.fenroLix.items.Direcciones;
import com.fenroLix.items.Servicio_e;

public class FavoriteAddressesFragment extends Fragment {
	private Context mContext;
	private String tel;
	private String pin;
	private String empresa;
	private String nombre;
	private Servicio_e serv;
	/**
	 * Set by handlerDirFav; its lista is also the adapter's data, so list positions index it
	 * directly, and clicks can only happen once the adapter is set after di is assigned.
	 */
	private Direccion di;
	private XmlBuilder xmlb;
	private XMLParser xmlp;
	private ProgressDialog pDialog;
	ListView listFav;
	private TextView tvNoFavorite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_favorite_adresses,
				container, false);
		listFav = (ListView) rootView.findViewById(R.id.lisFav);
		tvNoFavorite = (TextView) rootView.findViewById(R.id.tvNoFavorite);
		mContext = getActivity();
		tel = ((MyApp) getActivity().getApplication()).getTel();
		pin = ((MyApp) getActivity().getApplication()).getPin();
		empresa = ((MyApp) getActivity().getApplication()).getEmpresa();
		LinearLayoutManager linear = new LinearLayoutManager(mContext);
		linear.setOrientation(LinearLayoutManager.VERTICAL);
		xmlb = new XmlBuilder();
		xmlp = new XMLParser();
		// Listener for item click, send selected serv data to ConfirmAddress
		// activity
		listFav.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Selected favorite address
				Direcciones dir = di.lista.get(position);

				// Both the bundle and ConfirmAddress rely on the stored credentials, so nothing
				// happens if any of them is missing.
				if (tel != null && pin != null && empresa != null) {
					xmlp = new XMLParser();
					xmlb = new XmlBuilder();

					Bundle mBundle = new Bundle();
					mBundle.putString("calle", dir.calle);
					mBundle.putString("direccion_formato", dir.nombre);
					mBundle.putString("localidad", dir.localidad);
					mBundle.putString("pais", dir.pais);
					mBundle.putString("serv_nombre", dir.nombre);
					// "favorito" is fixed to "1" because every entry here comes from the
					// favourites list.
					mBundle.putString("favorito", "1");
					mBundle.putString("serv_latitud", dir.latitud);
					mBundle.putString("serv_longitud", dir.longitud);
					mBundle.putString("reference", dir.datosExtra);
					mBundle.putString("agrupation_id", "cualquiera");
					mBundle.putString("numero", dir.numero);
					mBundle.putString("piso", dir.piso);
					mBundle.putString("telefono", tel);
					mBundle.putString("pin", pin);
					mBundle.putString("empresa", empresa);

					// Start activity to confirm fav address
					startActivityForResult(
							new Intent(mContext, ConfirmAddress.class)
									.putExtras(mBundle), 0);
				}
			}
		});
		// A complete set of stored credentials means the user is already signed in, so the list is
		// fetched at once; otherwise login comes first.
		if (tel != null && pin != null && empresa != null) {
			// Showing progress dialog
			pDialog = new ProgressDialog(mContext);
			pDialog.setCancelable(false);
			pDialog.setMessage(getString(R.string.retrieving_favs));
			pDialog.setIndeterminate(true);
			pDialog.show();

			ThreadConexion thread = new ThreadConexion(handlerDirFav,
					xmlb.xmlListadoFavoritas(tel, pin),
					"/direccionesfavoritas/listado");
			thread.start();
		} else {
			Bundle res = new Bundle();
			// The request code goes both into the extras and into startActivityForResult, so
			// LoginSignup can read it and onActivityResult can match it.
			res.putInt("requestCode", 101);
			startActivityForResult(
					new Intent(mContext, LoginSignup.class).putExtras(res), 101);
		}
		return rootView;
	}

	// Handles the server response to the favorite addresses list request
	private Handler handlerDirFav = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hide progress dialog if it is shown already
			pDialog.dismiss();

			if (msg.what == Tags.CONEXION_CORRECTA) {
				di = xmlp.parseafavoritos(msg.obj.toString());
				// Only this completion code fills the list; any other code shows a generic
				// favourites error.
				if (di.codigo.equals(Tags.PETICION_DIRECCIONES_FAVORITAS_COMPLETADAS)) {
					// Everything went fine
					if (di.lista.size() > 0) {
						tvNoFavorite.setVisibility(View.GONE);
						// Create and set adapter for fav list
						listFav.setAdapter(new ListFavoritesAdapter(mContext,
								di.lista));
					} else {
						tvNoFavorite.setVisibility(View.VISIBLE);
					}
				} else {
					Toast.makeText(mContext, getString(R.string.fav_error),
							Toast.LENGTH_LONG).show();
				}
			} else if (msg.what == Tags.SERVER_ERROR) {
				Toast.makeText(mContext, getString(R.string.server_error),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, getString(R.string.connection_error),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 101 is handled; results of the ConfirmAddress launch (request 0) fall
		// through the switch with no effect.
		switch (requestCode) {
		case 101:
			// User is login or signing up
			if (resultCode == Activity.RESULT_OK) {
				// Activity was successful and user is logged in, store user
				// data
				Bundle res = data.getExtras();
				tel = res.getString("telefono");
				pin = res.getString("pin");
				empresa = res.getString("empresa");
				nombre = res.getString("nombre");

				// Copies the credentials into the host activity's intent as well as MyApp, so
				// later screens can read them from either.
				getActivity().getIntent().putExtras(res);

				((MyApp) getActivity().getApplication()).setTel(tel);
				((MyApp) getActivity().getApplication()).setPin(pin);
				((MyApp) getActivity().getApplication()).setEmpresa(empresa);
				((MyApp) getActivity().getApplication()).setNombre(nombre);

				// Fetch favorite addresses
				// Showing progress dialog
				pDialog = new ProgressDialog(mContext);
				pDialog.setCancelable(false);
				pDialog.setMessage(getString(R.string.retrieving_favs));
				pDialog.setIndeterminate(true);
				pDialog.show();

				ThreadConexion thread = new ThreadConexion(handlerDirFav,
						xmlb.xmlListadoFavoritas(tel, pin),
						"/direccionesfavoritas/listado");
				// Repeats the request made by onCreateView, now with the credentials just
				// returned.
				thread.start();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Back button pressed or login activity canceled, close the
				// activity
				getActivity().finish();
			}
			// Result codes other than OK and CANCELED are ignored and the fragment stays as it is.
			break;
		}
	}
}
