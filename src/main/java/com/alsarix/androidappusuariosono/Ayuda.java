package com.alsarix.androidappusuariosono;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Help shown after logging in or registering until the user dismisses it.
 */
public class Ayuda extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ayuda);
	}

	// BtnContinuar (android:onClick): the help is not shown again.
	public void continuar(View v)
	{
		((Config) getApplicationContext()).setDialogAyuda(false);
		// Without ACTION_MAIN, Reservar skips its session check; finishing keeps Back from
		// returning to the help.
		startActivity(new Intent(this, Reservar.class));
		finish();
	}
}
