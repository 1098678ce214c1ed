/*
 * Lets the user search for an address starting from the "key_address" text passed in, then returns
 * the chosen match to the calling activity. Each search click starts a ThreadSearchAddress whose
 * reply reaches _handler, which parses the XML into address and fills the list. Tapping an item
 * reads from that same address object, so a pick is only possible after a search has answered.
 */
package com.fenroLix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenroLix.R;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.adapters.ListFavoritesAdapter;
import com.fenroLix.io.ThreadSearchAddress;
import com.fenroLix.items.Direccion;
import com.fenroLix.items.Direcciones;

public class AddressFinder extends AppCompatActivity {

	Button btn_search_address;
	TextView tv_find_address;
	ListView lv_find_address;
	ProgressBar pb_address_finder;
	Context _context;
	Direccion address;
	Bundle _bundle;
	Thread _thread_search_address;
	Toolbar address_finder_toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_address_finder);
		setProgressBarIndeterminateVisibility(true);

		btn_search_address = (Button) findViewById(R.id.btn_search_address);
		tv_find_address = (TextView) findViewById(R.id.tv_find_address);
		lv_find_address = (ListView) findViewById(R.id.lv_find_address);
		address_finder_toolbar = (Toolbar) findViewById(R.id.address_finder_toolbar);
		pb_address_finder = (ProgressBar) findViewById(R.id.pb_address_finder);
		pb_address_finder.setVisibility(View.GONE);

		_context = AddressFinder.this;
		_bundle = getIntent().getExtras();

		// The launching intent must carry extras with "key_address"; without extras _bundle is
		// null and this line throws.
		final String key_address = _bundle.getString("key_address");

		tv_find_address.setText(key_address);

		btn_search_address.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pb_address_finder.setVisibility(View.VISIBLE);
				String str_find_address = tv_find_address.getText().toString();

				// Every click starts a new thread even while an earlier search is running; each
				// reply replaces the list, so the last one to arrive wins.
				_thread_search_address = new ThreadSearchAddress(_handler,
						str_find_address);
				_thread_search_address.start();

			}

		});

		lv_find_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes address.lista, the same list the shown adapter was built from.
				Direcciones dir = address.lista.get(position);

				Intent intent = new Intent();

				intent.putExtra("calle", dir.calle);
				intent.putExtra("direccion_formato", dir.nombre);
				intent.putExtra("localidad", dir.localidad);
				intent.putExtra("pais", dir.pais);
				intent.putExtra("numero", dir.numero);
				intent.putExtra("piso", dir.piso);
				intent.putExtra("longitud", dir.longitud);
				intent.putExtra("latitud", dir.latitud);

				// The caller receives street, formatted name, locality, country, number, floor and
				// coordinates under these keys, with RESULT_OK.
				setResult(RESULT_OK, intent);
				finish();

			}
		});

		// Leaving through the toolbar sets no result, so the caller gets RESULT_CANCELED.
		address_finder_toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	/**
	 * Objeto que proceará los mensajes de respuesta recibidos desde del thread
	 * de conexion con el servicio web.
	 */
	private Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The spinner is hidden before parsing, whatever the reply holds.
			pb_address_finder.setVisibility(View.GONE);

			String xml_addresses = (String)msg.obj;
			XMLParser xmlp = new XMLParser();
			address = xmlp.parseadirecciones(xml_addresses);
			lv_find_address.setAdapter(new ListFavoritesAdapter(_context,
					address.lista));

		}
	};
}
