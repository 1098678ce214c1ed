/*
 * Adapter that draws one row per scheduled service from the parallel static lists in
 * ScheduleServicesFragment, and lets the user swipe or tap a row to slide it left and reveal a
 * remove button. Pressing that button opens a confirmation dialog. On accept, a ThreadConexion
 * sends a cancel request, and its reply is posted to handlerCancelar. On success the handler drops
 * that index from every list and refreshes the list. deleteItem and the handler share
 * destroyPosition, so the index must be stored before the thread starts.
 */
package com.fenroLix.Views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.DownloadImageTask;
import com.fenroLix.Utils.MyButton;
import com.fenroLix.Utils.RoundedImageView;
import com.fenroLix.Utils.SwipeDetector;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.activities.ScheduleServicesFragment;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Estandar;

import java.io.Serializable;
import java.util.ArrayList;

public class ADPSwipeListView extends BaseAdapter {

    //Animations for the buttons
    private Animation btnToLeft = null;
    /**
     * Button animations are loaded once in the constructor and shared by every row.
     */
    private Animation btnToRigth = null;

    //Animations for keep Swiping the cell after a cilck
    private Animation celdaPush = null;
    private Animation celdaToLeft = null;
    private Animation celdaToRigth = null;

    /**
     * One detector serves as the touch listener of every row, so the click listener reads the
     * action from whichever row was touched last.
     */
    private SwipeDetector mSwipeDetector = null;

    //Px
    private int translatePixels = 0;

    /**
     * Used for inflating, loading animations, converting dp, showing dialogs and showing toasts,
     * so it must be a context that can show an AlertDialog.
     */
    private Context mContext = null;

    //OnClickListener event
    private View.OnClickListener mClicklistener = null;

    //ViewHolder for the button. Every button need his own
    class ViewHolder {
        MyButton btn_remove;
        RelativeLayout celda;
    }

    private int posPulsado;
    /**
     * Carries the confirmed row index from the dialog's accept button to handlerCancelar, which
     * runs later when the server replies.
     */
    private int destroyPosition;

    private ArrayList<Item> listItems;
    LayoutInflater inflater = null;

    private XmlBuilder xmlb;
    private XMLParser xmlp;
    private Bundle mExtras;

    public ADPSwipeListView(Context _context) {
        super();
        mContext = _context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.listItems = loadItems();
        xmlp = new XMLParser();
        xmlb = new XmlBuilder();


        btnToLeft = AnimationUtils.loadAnimation(mContext, R.anim.btnrigth2left);
        btnToRigth = AnimationUtils.loadAnimation(mContext, R.anim.btnleft2rigth);
        celdaPush = AnimationUtils.loadAnimation(mContext, R.anim.scale_down);



        celdaPush.setAnimationListener(new myAnimationListener());

        mSwipeDetector = new SwipeDetector();

        // The cell slides by 100 dp in pixels, e.g. 200 px at density 2.0.
        translatePixels = getPx(100);

        //Click listener of the whole cell
        mClicklistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row keeps two tags: the holder under the layout id key, and the position
                // under the plain tag set in getView.
                ViewHolder holder = (ViewHolder) v.getTag(R.layout.listitem);
                //Catch the position that user clicks on
                int position = (Integer) v.getTag();
                // A detected right-to-left swipe only opens and a left-to-right swipe only closes.
                // A plain tap toggles the button and plays the push animation.
                if (mSwipeDetector.swipeDetected()) {
                    if (mSwipeDetector.getAction() == SwipeDetector.Action.RL) {
                        if (!holder.btn_remove.isShown()) showButton(holder);
                    } else if (mSwipeDetector.getAction() == SwipeDetector.Action.LR) {
                        if (holder.btn_remove.isShown()) hideButton(holder);
                    }
                } else {
                    if (holder.btn_remove.isShown()) hideButton(holder);
                    else showButton(holder);
                    //Save the position clicked
                    posPulsado = position;
                    //Now, we want the row to be pushed, while the cell slides
                    v.startAnimation(celdaPush);
                }
            }
        };
    }

    @Override
    public int getCount() {
        // The count comes from servicio_id, so every other list read in getView must be at least
        // this long at the same indexes.
        return ScheduleServicesFragment.servicio_id.size();
    }

    @Override
    public Object getItem(int position) {
        return ScheduleServicesFragment.servicio_id.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    //This is what happens when you click the button
    public void deleteItem(final int _position) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.ask_exit_service)
                    .setCancelable(false)
                    .setTitle(R.string.cancel_button)
                    .setPositiveButton(R.string.accept_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Saved before the request starts so the handler knows which index to
                            // remove from every list.
                            destroyPosition = _position;

                            try {
                                // tels, pins and servicio_id must be at the same index as the row being
                                // cancelled.
                                ThreadConexion thread = new ThreadConexion(handlerCancelar,
                                        xmlb.xmlEstandar(ScheduleServicesFragment.tels.get(_position),
                                                ScheduleServicesFragment.pins.get(_position),
                                                ScheduleServicesFragment.servicio_id.get(_position)),
                                        "/servicios/cancelar_usuario");

                                // The server reply comes back through handlerCancelar; nothing is
                                // removed until it reports success.
                                thread.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {

        }
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // For a recycled view the stored holder replaces this fresh one. Its fields are set again
        // below either way.
        ViewHolder mHolder = new ViewHolder();
        //Check if a cell exists
        if (v == null ) {
            v = inflater.inflate(R.layout.listitem, null);
            v.setTag(R.layout.listitem, mHolder);
        } else mHolder = (ViewHolder) v.getTag(R.layout.listitem);

        //Set the texts of the cell
        TextView txtCalleItem = (TextView) v.findViewById(R.id.txtCalle);
        // Each TextView is filled from the list entry at the same position, which keeps a row's
        // fields in step.
        txtCalleItem.setText(ScheduleServicesFragment.calle.get(position));

        TextView txtFechaHoraItem = (TextView) v.findViewById(R.id.txtFechaHora);
        txtFechaHoraItem.setText(ScheduleServicesFragment.fecha.get(position) + ' ' + ScheduleServicesFragment.hora.get(position));

        TextView txtNumeroItem = (TextView) v.findViewById(R.id.txtNumero);
        txtNumeroItem.setText(ScheduleServicesFragment.numero.get(position));

        TextView txtPisoItem = (TextView) v.findViewById(R.id.txtPiso);
        txtPisoItem.setText(ScheduleServicesFragment.piso.get(position));

        TextView txtCaracteristicas = (TextView) v.findViewById(R.id.txtCaracteristicas);
        txtCaracteristicas.setText(ScheduleServicesFragment.caracteristicas.get(position));

        TextView txtPassengerObj = (TextView) v.findViewById(R.id.txtPassenger);
        txtPassengerObj.setText(ScheduleServicesFragment.passengers.get(position));

        TextView txtExtrasObj = (TextView) v.findViewById(R.id.txtExtras);
        txtExtrasObj.setText(ScheduleServicesFragment.extras.get(position));

        TextView txtTitleExtras = (TextView) v.findViewById(R.id.txtTitleExtras);
        // An empty extras string hides both the value and its title label, so no bare heading is
        // left on the row.
        if (ScheduleServicesFragment.extras.get(position).length() == 0){
            txtExtrasObj.setVisibility(View.GONE);
            txtTitleExtras.setVisibility(View.GONE);
        }
        else{
            txtExtrasObj.setVisibility(View.VISIBLE);
            txtTitleExtras.setVisibility(View.VISIBLE);
        }

        TextView txtTitleFeature = (TextView) v.findViewById(R.id.txtTitleFeature);
        if (ScheduleServicesFragment.caracteristicas.get(position).length() == 0){
            txtCaracteristicas.setVisibility(View.GONE);
            txtTitleFeature.setVisibility(View.GONE);
        }
        else{
            txtCaracteristicas.setVisibility(View.VISIBLE);
            txtTitleFeature.setVisibility(View.VISIBLE);
        }

        String fotoTaxista = ScheduleServicesFragment.avatar.get(position);
        RoundedImageView ivTaxistaFoto = (RoundedImageView) v.findViewById(R.id.imagen);
        // A null or empty avatar hides the image. Otherwise the image is loaded in the background,
        // and it is also hidden if starting that load throws.
        if (fotoTaxista == null || fotoTaxista.isEmpty()) {
            ivTaxistaFoto.setVisibility(View.GONE);
        } else {
            try {
                new DownloadImageTask(ivTaxistaFoto).execute(ScheduleServicesFragment.avatar.get(position));
                ivTaxistaFoto.setVisibility(View.VISIBLE);
            } catch (Exception e){
                ivTaxistaFoto.setVisibility(View.GONE);
            }
        }

        //Set the positon of the wohle cel
        v.setTag(Integer.valueOf(position));
        v.setOnTouchListener(mSwipeDetector);
        v.setOnClickListener(mClicklistener);
        //Set and fill the button fields. Also, create his listener
        mHolder.btn_remove = (MyButton) v.findViewById(R.id.btn_remove);
        mHolder.celda = (RelativeLayout) v.findViewById(R.id.celda);
        // A recycled row starts closed, not with the button and the slid cell of its last row.
        mHolder.btn_remove.setVisibility(View.GONE);
        mHolder.celda.clearAnimation();
        // MyClickListener reads this tag once in its constructor, so the tag must be set before
        // the listener is created on the next line.
        mHolder.btn_remove.setTag(Integer.valueOf(position));
        mHolder.btn_remove.setOnClickListener(new MyClickListener(mHolder));

        return v;
    }

    //Here we add the items.
    private ArrayList<Item> loadItems() {
        ArrayList<Item> tmp = new ArrayList<Item>();
        tmp.add(new Item("a", "a", "a", "a", "a", "a", "a", "a", "a", "a"));
        return tmp;
    }

    //Class of the items
    public class Item implements Serializable {
        public String calle;
        public String fecha;
        public String hora;
        public String numero;
        public String piso;
        public String servicio_id;
        public String codigo_estado;
        public String estado;
        public String t;
        public String p;

        public Item(String _calle, String _fecha, String _hora, String _numero, String _piso, String _servicio_id, String _codigo_estado,String _estado,String _t, String _p) {
            calle = _calle;
            fecha = _fecha;
            hora = _hora;
            numero = _numero;
            piso = _piso;
            servicio_id = _servicio_id;
            codigo_estado = _codigo_estado;
            estado = _estado;
            t = _t;
            p = _p;

        }
    }




    //Hide the button
    public void hideButton(final ViewHolder _holder) {
        // The cell moves from the shifted position back to 0. With fill-after it stays at its
        // final place instead of snapping back.
        celdaToRigth = new TranslateAnimation(-translatePixels, 0, 0, 0);
        celdaToRigth.setFillAfter(true);
        celdaToRigth.setDuration(150);

        _holder.btn_remove.startAnimation(btnToRigth);
        _holder.celda.startAnimation(celdaToRigth);
        // The button is made GONE after 150 ms, which matches the slide duration, so it stays
        // visible while animating out.
        _holder.btn_remove.postDelayed(new Runnable() {
            @Override
            public void run() {
                _holder.btn_remove.setVisibility(View.GONE);
            }
        }, 150);
    }

    //View to the button
    private void showButton(ViewHolder _holder) {
        celdaToLeft = new TranslateAnimation(0, -translatePixels, 0, 0);
        celdaToLeft.setFillAfter(true);
        celdaToLeft.setDuration(150);
        // The button is made visible first so the slide-in animation has something to show.
        _holder.btn_remove.setVisibility(View.VISIBLE);
        _holder.celda.startAnimation(celdaToLeft);
        _holder.btn_remove.startAnimation(btnToLeft);
    }

    //Converts dp to px
    public int getPx(int _dimensionDp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        // Adds 0.5 and truncates to round to the nearest pixel: 100 dp at density 1.5 gives 150.5,
        // which becomes 150.
        return (int) (_dimensionDp * density + 0.5f);

    }

    //Listener for the button
    private class MyClickListener implements View.OnClickListener {
        private ViewHolder mHolder;
        private int pos;

        public MyClickListener(ViewHolder _holder) {
            super();
            mHolder = _holder;
            // The position is fixed when the listener is built. getView builds a new listener each
            // time it rebinds a row.
            pos = (Integer) mHolder.btn_remove.getTag();
        }

        @Override
        public void onClick(View v) {
            //This is what you want to call when you click de button
            hideButton(mHolder);
            // The row is closed before the confirmation dialog appears, whichever answer the user
            // gives.
            deleteItem(pos);
        }
    }


    //Listener for the whole animation of the cell
    private class myAnimationListener implements Animation.AnimationListener {
        public myAnimationListener() {
            super();
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }


    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the adapter, and UI changes are made there.
     */
    private Handler handlerCancelar = new Handler() {

        public void handleMessage(Message msg) {
            // A reply counts as success only when the connection worked and the parsed code equals
            // SOLICITUD_ADMITIDA.
            if (msg.what == Tags.CONEXION_CORRECTA) {
                Estandar es = xmlp.parseaestandar(msg.obj.toString());
                if (es.codigo.equals(Tags.SOLICITUD_ADMITIDA)) {
                    // The same index is removed from all fourteen parallel lists so the remaining
                    // rows stay aligned. For example, cancelling row 2 of 5 shifts rows 3 and 4
                    // down to indexes 2 and 3 in every list.
                    ScheduleServicesFragment.calle.remove(destroyPosition);
                    ScheduleServicesFragment.fecha.remove(destroyPosition);
                    ScheduleServicesFragment.hora.remove(destroyPosition);
                    ScheduleServicesFragment.numero.remove(destroyPosition);
                    ScheduleServicesFragment.piso.remove(destroyPosition);
                    ScheduleServicesFragment.servicio_id.remove(destroyPosition);
                    ScheduleServicesFragment.codigo_estado.remove(destroyPosition);
                    ScheduleServicesFragment.estado.remove(destroyPosition);
                    ScheduleServicesFragment.avatar.remove(destroyPosition);
                    ScheduleServicesFragment.caracteristicas.remove(destroyPosition);
                    ScheduleServicesFragment.passengers.remove(destroyPosition);
                    ScheduleServicesFragment.extras.remove(destroyPosition);
                    ScheduleServicesFragment.tels.remove(destroyPosition);
                    ScheduleServicesFragment.pins.remove(destroyPosition);
                    // Tells the list to ask for the new count and rebuild its visible rows.
                    notifyDataSetChanged();
                }
                else {
                    // The server answered but did not accept the cancellation; the same
                    // connection-error text is shown as for a failed connection.
                    Toast.makeText(mContext, mContext.getString(R.string
                                    .connection_error)
                            , Toast.LENGTH_LONG).show();
                }

            } else if (msg.what == Tags.SERVER_ERROR) {
                Toast.makeText(mContext, mContext.getString(R.string
                                .server_error)
                        , Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string
                                .connection_error)
                        , Toast.LENGTH_LONG).show();
            }

        }

    };


}
