/*
 * Shows one finished service passed in as a Parcelable extra, and lets the user pay it when that
 * is allowed. onCreate does all the work in one pass. It clears the service's notification and
 * fills the text views. It downloads a static map image and the driver avatar in the background,
 * and shows or hides each section based on what the service holds. The pay button opens Payments
 * for result with code 104, and onActivityResult passes an OK result on to this screen's caller
 * and closes.
 */
package com.fenroLix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroLix.R;
import com.fenroLix.Utils.DownloadImageTask;
import com.fenroLix.Utils.RoundedImageView;
import com.fenroLix.items.Servicio;

import java.text.NumberFormat;

/*
Clase FinalizedServiceInfo
Aplicación, actividad: FinalizedServiceInfo
Funcionalidad: Despliega la información acerca de un servicio finalizado.
*/

@SuppressLint("NewApi")
public class FinalizedServiceInfo extends AppCompatActivity {
    // Resources
    private Servicio service;
    private TextView tvAddress, tvDate, tvStatus, tvAmount, tvTaxiDriver, tvModel, tvLicense, tvHoursCount, tvHoursPrice, tvCancellationReasonCustomer, tvCancellationReasonTaxiDriver;
    private Button payButton;
    private LinearLayout amountLayout, taxiLayout, llHoursCount, llHoursPrice, llCancellationReasonCustomer, llCancellationReasonTaxiDriver;
    /**
     * Sum of the amount without tip and the tip; it is only used to choose between showing the
     * formatted amount and hiding its row.
     */
    private float total_amount;
    private RoundedImageView avatar;
    private ImageView imageMap;


    /*
        onCreate - Función que despliega la información del servicio finalizado.
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finalized_service_info);

        // Inicializa el toolbar.
        Toolbar myChildToolbar =
                (Toolbar) findViewById(R.id.my_toolbar);
        // The toolbar becomes the action bar, so the up arrow it enables is delivered to
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(myChildToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(null);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The launching intent must carry a Parcelable Servicio under the key "service"; every
        // later step reads it.
        Bundle extras = getIntent().getExtras();
        // Recibe el servicio seleccionado.
        service = extras.getParcelable("service");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes any notification posted under this service's id, so servicio_id must be integer
        // text or parseInt throws NumberFormatException.
        mNotificationManager.cancel(Integer.parseInt(service.servicio_id));

        // Obtiene los elementos necesarios desplegar la información.
        imageMap = (ImageView) findViewById(R.id.mapImage);
        tvAddress = (TextView) findViewById(R.id.valueAddress);
        tvDate = (TextView) findViewById(R.id.valueDate);
        tvStatus = (TextView) findViewById(R.id.valueStatus);
        tvAmount = (TextView) findViewById(R.id.valueAmount);
        amountLayout = (LinearLayout) findViewById(R.id.amountLayout);
        taxiLayout = (LinearLayout) findViewById(R.id.layoutTaxi);
        avatar = (RoundedImageView) findViewById(R.id.user_image);
        tvLicense = (TextView) findViewById(R.id.valueLicense);
        tvModel = (TextView) findViewById(R.id.valueModel);
        tvTaxiDriver = (TextView) findViewById(R.id.valueTaxiDriver);
        llHoursCount = (LinearLayout) findViewById(R.id.llHoursCount);
        tvHoursCount = (TextView) findViewById(R.id.valueHoursCount);
        llHoursPrice = (LinearLayout) findViewById(R.id.llHoursPrice);
        tvHoursPrice = (TextView) findViewById(R.id.valueHoursPrice);
        llCancellationReasonCustomer = (LinearLayout) findViewById(R.id.llCancellationReasonCustomer);
        llCancellationReasonTaxiDriver = (LinearLayout) findViewById(R.id.llCancellationReasonTaxiDriver);
        tvCancellationReasonCustomer = (TextView) findViewById(R.id.tvCancellationReasonCustomer);
        tvCancellationReasonTaxiDriver = (TextView) findViewById(R.id.tvCancellationReasonTaxiDriver);

        // Checa si el servicio fue cancelado y asigna datos.
        if (!service.cancellation_reason_customer.equals("")) {
            tvCancellationReasonCustomer.setText(service.cancellation_reason_customer);
            llCancellationReasonCustomer.setVisibility(View.VISIBLE);
        }

        // Same rule as the customer reason above: the field must be non-null, an empty string
        // leaves the row as the layout declares it, and anything else is shown.
        if (!service.cancellation_reason_taxi_driver.equals("")) {
            tvCancellationReasonTaxiDriver.setText(service.cancellation_reason_taxi_driver);
            llCancellationReasonTaxiDriver.setVisibility(View.VISIBLE);
        }

        // Checa si existen coordenadas del servicio.
        if (!service.latitude.equals("") && !service.longitude.equals("")) {
            // The map request size comes from the screen: half its width and a sixth of its
            // height. For example, a 1080x1920 screen gives size=540x320, and with scale=2 the
            // returned image is 1080x640 pixels.
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            int width = 0;
            int height = 0;
            // Asigna el ancho del mapa.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
                // Display.getSize exists from API level 13 (HONEYCOMB_MR2); older devices fall
                // back to the deprecated getWidth and getHeight.
                Point size = new Point();
                display.getSize(size);
                width = size.x / 2;
                height = size.y / 6;
            } else {
                width = display.getWidth() / 2;
                height = display.getHeight() / 6;
            }
            // Construye la dirección del mapa a desplegar.
            String googleStaticMap = "http://maps.googleapis.com/maps/api/staticmap?center=" + service.latitude + "," + service.longitude + "&scale=2&zoom=16&size=" + Integer.toString(width) + "x" + Integer.toString(height) + "&sensor=false&markers=color:red%7Clabel:S%7Csize:normal%7C" + service.latitude + "," + service.longitude;
            // Ejecuta la conexión del mapa a desplegar.
            new DownloadImageTask(imageMap).execute(googleStaticMap);
        } else {
            // INVISIBLE rather than GONE keeps the map's space in the layout, so the rows below
            // stay in place when there are no coordinates.
            imageMap.setVisibility(View.INVISIBLE);
        }

        // Checa si el taxi cuenta con datos.
        if (service.taxi != null && service.taxi.hasInfo()) {
            // Asigna datos del taxi.
            tvTaxiDriver.setText(service.taxi.nombretaxista);
            tvLicense.setText(service.taxi.licencia);
            tvModel.setText(service.taxi.modelo);
            // Asigna el avatar el taxi.
            if (!service.taxi.avatar.equals("")) {
                // The avatar URL is only fetched when it is non-empty; otherwise the view keeps
                // whatever image the layout gives it.
                new DownloadImageTask(avatar).execute(service.taxi.avatar);
            }
            // Draws the avatar above its siblings in the same parent so overlapping views don't
            // cover it.
            avatar.bringToFront();
        } else {
            // GONE removes the driver section and avatar from the layout entirely when the service
            // has no taxi or hasInfo reports nothing to show.
            taxiLayout.setVisibility(View.GONE);
            avatar.setVisibility(View.GONE);
        }
        // Asigna información restante.
        tvAddress.setText(service.address);
        // started_at is formatted as a two-digit day, short month name and four-digit year, then a
        // 12-hour time with an AM/PM marker.
        tvDate.setText(DateFormat.format("dd MMM yyyy / hh:mm a", service.started_at));
        tvStatus.setText(service.estado);

        // Asigna el formato correcto a la cantidad a pagar.
        total_amount = service.total_amount_without_tip + service.tip;
        // Example: 100 without tip plus a 15 tip gives 115, shown as currency in the service's
        // locale with its currency applied by setCurrency. A total of zero or less hides the whole
        // amount row.
        if (total_amount > 0.0) {
            NumberFormat format = NumberFormat.getCurrencyInstance(service.locale());
            format.setCurrency(service.currency());
            tvAmount.setText(format.format(total_amount));
        } else {
            amountLayout.setVisibility(View.GONE);
        }

        // Checa si el servicio puede ser pagado.
        payButton = (Button) findViewById(R.id.pay);
        // Only payable services keep the button; for the others it is removed with GONE.
        if(service.can_be_paid){
            payButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setClass(getApplicationContext(), Payments.class);
                    i.putExtra("service", service);
                    i.putExtra("requestCode", 104);
                    // Request code 104 ties the Payments result to the case in onActivityResult;
                    // the same number is also sent as an extra.
                    startActivityForResult(i, 104);
                }
            });
        }else{
            payButton.setVisibility(View.GONE);
        }

        // Despliega información relacionada a tiempo recorrido y total
        // en el caso de un servicio por horas.
        if(service.hours_count != null && !service.hours_count.equals("")){
            tvHoursCount.setText(service.hours_count);
            // hours_price, a space and the currency field are joined as text, so a price of 150
            // becomes "150 " followed by that field.
            String hours_price_string = service.hours_price + " "+ service.currency;
            tvHoursPrice.setText(hours_price_string);
            llHoursCount.setVisibility(View.VISIBLE);
            llHoursPrice.setVisibility(View.VISIBLE);
        }else{
            // Null is checked here before equals, unlike the other string fields; either null or
            // empty hides both hour rows together.
            llHoursCount.setVisibility(View.GONE);
            llHoursPrice.setVisibility(View.GONE);
        }
    }

    /*
                onActivityResult - Recibe la información de los resultados obtenidos
                de las actividades llamadas por esta Activity.
            */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 104:
                // Only an OK result from Payments is passed on, with an empty intent, and closes
                // this screen; a cancelled payment leaves the user here.
                if (resultCode == Activity.RESULT_OK) {
                    // Envía el resultado up.
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }
                break;
        }
    }

    /*
        onOptionsItemSelected - Funcion de acuerdo a la opcion del Toolbar seleccionada
        utilizado: >ActionBar
    */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finaliza esta activity al detectar la opción de enviar hacia atrás la información recabada.
            case android.R.id.home:
                // The up arrow enabled in onCreate arrives here; finishing sets no result, so the
                // caller sees the default RESULT_CANCELED.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
