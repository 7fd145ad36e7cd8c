/*
 * Shows the outcome of a trip payment from strings passed in the launching intent, then moves on
 * to rating the trip. inicializaUI builds the whole screen: onCreate calls it, and
 * onConfigurationChanged calls it again when the device turns landscape while the activity is not
 * paused. Whether the payment appears successful depends only on whether a transaction string was
 * passed. Both the confirm button and the back key call finalizar, which opens Calificar with the
 * trip id and closes this screen.
 */
package com.alsarix.androidappusuariosono;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class DetallePago extends AppCompatActivity {

	/**
	 * Trip id from the "IdViaje" extra, forwarded to Calificar; it stays null if reading the
	 * extras fails before it is set.
	 */
	Integer IdViaje;

	//Validamos si esta pausado o se fuerza el onConfigurationChanged
	private boolean paused = false;

	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" into "dd/MM/yyyy HH:mm:ss" by splitting on the space and the
	 * dashes, copying the part after the first space as it is. Input with no space or fewer than
	 * three date parts throws ArrayIndexOutOfBoundsException.
	 */
	public String formatoFecha(String fecha) {
		String[] comp = fecha.split(" ");
		String[] compFecha = comp[0].split("-");
		return compFecha[2] + "/" + compFecha[1] + "/" + compFecha[0] + " " + comp[1];
	}

	//Invocado cuando se suelta la tecla atras
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back leads forward to rating instead of going back, and not calling super skips the
		// default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finalizar();
		}
		return false;
	}

	//Invocado cuando se minimiza la aplicacion
	@Override
	protected void onPause() {
		super.onPause();
		// Stops onConfigurationChanged from rebuilding the screen until inicializaUI clears this
		// flag.
		paused = true;
	}

	//Invocado al cambio de Orientacion
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a change to landscape while not paused rebuilds the screen; a change back to
		// portrait keeps the current views. Landscape is locked as the requested orientation
		// before the rebuild.
		if (!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			this.inicializaUI();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.inicializaUI();
	}

	private void inicializaUI() {
		// Clears the pause mark so that later orientation changes rebuild the screen again.
		paused = false;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// With the "horizontal" preference on and portrait requested, this pass only asks for
		// landscape and builds no views; the next pass finds landscape requested and takes the
		// else branch.
		if (pref.getBoolean("horizontal", false) && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (pref.getBoolean("fullscreen", false)) {
				// The fullscreen flag is applied before setContentView.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			setContentView(R.layout.activity_detalles_pago);

			final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			toolbar.setNavigationIcon(R.mipmap.ic_launcher);

			// These defaults stay on screen for any extra that is never read.
			String costo = "", descuento = "", total = "", fecha_ini = "",
					fecha_fin = "", transaccion = "", Det1 = "", Det2 = "",
					Det3 = "", Det4 = "", Det5 = "", Det6 = "";

			// Starts as the error text and is replaced only when a transaction string is present.
			String info = getString(R.string.pago_info_error);

			// Any failure, such as missing extras or a badly formed Fecha_ini, stops reading at
			// that point: fields already read keep their values and the rest stay empty.
			try {
				Bundle bun = this.getIntent().getExtras();
				fecha_ini = formatoFecha(bun.getString("Fecha_ini"));
				// Only the start date is reformatted; the end date is shown exactly as received.
				fecha_fin = bun.getString("Fecha_fin");
				transaccion = bun.getString("Transaccion");
				this.IdViaje = bun.getInt("IdViaje");
				costo = bun.getString("Costo");
				descuento = bun.getString("Descuento");
				total = bun.getString("Total");
				bun.getString("Detalles");
				Det1 = bun.getString("Det1");
				Det2 = bun.getString("Det2");
				Det3 = bun.getString("Det3");
				Det4 = bun.getString("Det4");
				Det5 = bun.getString("Det5");
				Det6 = bun.getString("Det6");
			} catch (Exception e) {
				Log.e("DetallesPago", e.toString());
			}
			TextView txtinfo = (TextView) findViewById(R.id.info);
			TextView txttotal = (TextView) findViewById(R.id.total);
			TextView txtcosto = (TextView) findViewById(R.id.costo);
			TextView txtdescuento = (TextView) findViewById(R.id.descuento);
			TextView txtfechaini = (TextView) findViewById(R.id.fechaini);
			TextView txtfechafin = (TextView) findViewById(R.id.fechafin);
			TextView txttransaccion = (TextView) findViewById(R.id.transaccion);
			TextView txtdet1 = (TextView) findViewById(R.id.Det1);
			TextView txtdet2 = (TextView) findViewById(R.id.Det2);
			TextView txtdet3 = (TextView) findViewById(R.id.Det3);
			TextView txtdet4 = (TextView) findViewById(R.id.Det4);
			TextView txtdet5 = (TextView) findViewById(R.id.Det5);
			TextView txtdet6 = (TextView) findViewById(R.id.Det6);

			ImageView image = (ImageView) findViewById(R.id.image);
			ImageButton btnconfirmar = (ImageButton) findViewById(R.id.BtnConfirmar);
			// Con transaccion el pago se muestra como exitoso
			if (!transaccion.equals("")) {
				// Any non-empty transaction string switches to the success image and message; an
				// empty one keeps the error text.
				image.setImageResource(R.drawable.img_success);
				info = getString(R.string.pago_info_ok);
			}
			txtinfo.setText(info);
			// The total gets a "$" prefix, while the other amounts are shown as received.
			txttotal.setText("$" + total);
			txtcosto.setText(costo);
			txtdescuento.setText(descuento);
			txtfechaini.setText(fecha_ini);
			txtfechafin.setText(fecha_fin);
			txttransaccion.setText(transaccion);
			txtdet1.setText(Det1);
			txtdet2.setText(Det2);
			txtdet3.setText(Det3);
			txtdet4.setText(Det4);
			txtdet5.setText(Det5);
			txtdet6.setText(Det6);

			// Acciones

			btnconfirmar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finalizar();
				}
			});
		}
	}

	/**
	 * Finishing here removes this screen from the back stack once the rating screen opens.
	 */
	public void finalizar() {
		Intent siguiente = new Intent(DetallePago.this, Calificar.class);
		siguiente.putExtra("IdViaje", IdViaje);
		startActivity(siguiente);
		finish();
	}
}
