package com.alsarix.androidappusuariosono;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONObject;

/**
 * Main screen: new booking on the map, scheduled bookings and favourites. Started as the launcher
 * it first checks the session kept by Config.
 */
public class Reservar extends AppCompatActivity implements FragmentNuevaReserva.MyListener, FragmentLater.MyListener
{
	private JSONObject datos = new JSONObject();
	private MenuItem mapaTermico;
	private boolean termico;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Config config = (Config) getApplicationContext();
		// Only the launcher checks the session; the other screens return here with an active one.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && config.getEstado() != Config.ESTADO_ACTIVO)
		{
			// A registered user still lacks the SMS code; anyone else must log in.
			startActivity(new Intent(this, config.getId() != -1 ? IngresarCodigo.class : LoginActivity.class));
			// Finished so Back does not return to a main screen without an active session.
			finish();
			return;
		}
		setContentView(R.layout.activity_reservar);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// The server learns this device's push token.
		startService(new Intent(this, RegistrationIntentService.class));

		// Only on a first start; after recreation the fragment manager restores the fragments with
		// their shown or hidden state.
		if (savedInstanceState == null)
			mostrar(findViewById(R.id.BtnAhora));
	}

	/**
	 * Shows the fragment of the pressed button (its tag is the fragment's tag), adding it the first
	 * time; the others are hidden, so they keep their state.
	 */
	public void mostrar(View boton)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Tags "0", "1" and "2" are new booking, scheduled bookings and favourites; a button's tag
		// must be one of these strings.
		for (int i = 0; i < 3; i++)
		{
			Fragment f = fm.findFragmentByTag("" + i);
			if (!boton.getTag().equals("" + i)) {
				if (f != null) ft.hide(f);
			} else if (f != null)
				ft.show(f);
			else
				ft.add(R.id.contenedor, i == 0 ? FragmentNuevaReserva.newInstance() : i == 1 ? FragmentLater.newInstance() : FragmentFavoritos.newInstance(), "" + i);
		}
		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.reservar, menu);
		// The menu may be built after cambiarcheck ran, so the kept state is applied here.
		mapaTermico = menu.findItem(R.id.action_mapa_termico).setChecked(termico);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_mapa_termico) {
			// Fragment "0" must exist; onCreate adds it on a first start.
			cambiarcheck(!termico);
			((FragmentNuevaReserva) getSupportFragmentManager().findFragmentByTag("0")).findevents();
		} else if (id == R.id.action_historial)
			startActivity(new Intent(this, Historial.class));
		else if (id == R.id.action_perfil)
			startActivity(new Intent(this, MiPerfil.class));
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	// The heat map option: kept here, shown checked in the menu once it exists.
	public void cambiarcheck(boolean checkcorrecto)
	{
		termico = checkcorrecto;
		// Null until onCreateOptionsMenu has run.
		if (mapaTermico != null)
			mapaTermico.setChecked(checkcorrecto);
	}

	public boolean getShowMapTerm()
	{
		return termico;
	}

	public JSONObject getData()
	{
		return datos;
	}

	public void setData(JSONObject datos)
	{
		this.datos = datos;
	}
}
