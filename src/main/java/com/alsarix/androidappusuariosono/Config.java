/*
 * Holds the user's session settings in memory and in a private one-line JSON file, and activities
 * reach them through getApplicationContext(). Every getter except getKey first calls checkConfig,
 * which reloads the file while the user id is still -1. Persisting setters change a field and
 * rewrite the file only when the value actually differs. setURL and setKey change memory only, and
 * the key reaches disk with the next persisting setter. A missing or unreadable file leaves the
 * defaults in place and is only logged.
 */
package com.alsarix.androidappusuariosono;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class Config extends Application
{
	private static final String TAG = "Config";
	private static final String CONFIG_FILENAME = "config.txt";
	private static final String CONFIG_FIELD_ESTADO = "Estado";
	private static final String CONFIG_FIELD_ID = "Id";
	private static final String CONFIG_FIELD_LOCALIDAD = "Localidad";
	private static final String CONFIG_FIELD_AYUDA = "Ayuda";
	private static final String CONFIG_FIELD_KEY = "Key";
	private static final String CONFIG_FIELD_OPEN = "Open";

	public static final int ESTADO_ACTIVO = 1;

	/**
	 * Base URL for web requests; setURL overrides it in memory only.
	 */
	private String mURLWebservice = "https://api.example/ws/";
	private String mLocalidad;
	private int mEstado = -1;
	/**
	 * -1 means no id has been loaded or set, and checkConfig uses it as its reload trigger.
	 */
	private int mIdUsuario = -1;
	private boolean mMostrarDialogoAyuda = true;
	private boolean mopen;

	private String key = "";
	/**
	 * Read the settings
	 */
	public Config()
	{
		// Tries a load as soon as the application object is created; a failure is only logged, and
		// checkConfig retries on later access while the id is still -1.
		loadConfig();
	}

	public String getURL()
	{
		checkConfig();
		return mURLWebservice;
	}

	public String getKey()
	{
		return key;
	}

	public int getEstado()
	{
		checkConfig();
		return mEstado;
	}

	public int getId()
	{
		checkConfig();
		return mIdUsuario;
	}

	public String getLocalidad()
	{
		checkConfig();
		return mLocalidad;
	}

	public boolean getDialogAyuda()
	{
		checkConfig();
		return mMostrarDialogoAyuda;
	}

	public void setOpen(boolean open)
	{
		checkConfig();
		if (this.mopen != open)
		{
			this.mopen = open;
			saveConfig();
		}
	}

	public boolean isOpen()
	{
		checkConfig();
		return this.mopen;
	}


	public void setURL(String url) {
		mURLWebservice = url;
	}

	public void setKey(String k)
	{
		key = k;
	}

	public void setEstado(int estado)
	{
		checkConfig();
		if (mEstado != estado)
		{
			mEstado = estado;
			saveConfig();
		}
	}

	public void setId(int id)
	{
		checkConfig();
		if (mIdUsuario != id)
		{
			mIdUsuario = id;
			saveConfig();
		}
	}

	public void setLocalidad(String loc)
	{
		checkConfig();
		// The null check avoids calling equals on an unset value, so any call made while
		// mLocalidad is null saves.
		if (mLocalidad == null || !mLocalidad.equals(loc))
		{
			mLocalidad = loc;
			saveConfig();
		}
	}

	public void setDialogAyuda(boolean d)
	{
		checkConfig();
		if (mMostrarDialogoAyuda != d)
		{
			mMostrarDialogoAyuda = d;
			saveConfig();
		}
	}

	/**
	 * Reloads while no user id is known; once an id other than -1 is in memory, file reads stop
	 * and memory values are used as they are.
	 */
	private void checkConfig()
	{
		if (mIdUsuario == -1)
			loadConfig();
	}

	/**
	 * Load the configuration
	 * @return Resultado de la carga
	 */
	private boolean loadConfig()
	{
		boolean result = true;
		try
		{
			// Only the first line is read, so the whole JSON must sit on one line, as saveConfig
			// writes it; keys missing from the file leave the current field values unchanged.
			BufferedReader fin = new BufferedReader(new InputStreamReader(openFileInput(CONFIG_FILENAME)));
			String texto = fin.readLine();
			JSONObject memInterna = new JSONObject(texto);
			fin.close();

			if (memInterna.has(CONFIG_FIELD_ESTADO))
				mEstado = Integer.parseInt(memInterna.getString(CONFIG_FIELD_ESTADO));
			if (memInterna.has(CONFIG_FIELD_ID))
				mIdUsuario = memInterna.getInt(CONFIG_FIELD_ID);
			if (memInterna.has(CONFIG_FIELD_LOCALIDAD))
				mLocalidad = memInterna.getString(CONFIG_FIELD_LOCALIDAD);
			if (memInterna.has(CONFIG_FIELD_AYUDA))
				mMostrarDialogoAyuda = memInterna.getBoolean(CONFIG_FIELD_AYUDA);
			if (memInterna.has(CONFIG_FIELD_OPEN))
				mopen = memInterna.getBoolean(CONFIG_FIELD_OPEN);
			if (memInterna.has(CONFIG_FIELD_KEY))
				key = memInterna.getString(CONFIG_FIELD_KEY);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
			result = false;
		}
		return result;
	}

	/**
	 * Save the configuration into the internal memory
	 * @return Bool
	 */
	private boolean saveConfig()
	{
		boolean result = false;
		try
		{
			JSONObject memInterna = new JSONObject();
			// Starting from the stored object keeps any key this method does not put, so values
			// not written here survive a save.
			if (getFileStreamPath(CONFIG_FILENAME).exists())
			{
				BufferedReader fin = new BufferedReader(new InputStreamReader(openFileInput(CONFIG_FILENAME)));
				String texto = fin.readLine();
				memInterna = new JSONObject(texto);
				fin.close();
			}

			memInterna.put(CONFIG_FIELD_AYUDA, mMostrarDialogoAyuda);
			memInterna.put(CONFIG_FIELD_LOCALIDAD, mLocalidad);
			memInterna.put(CONFIG_FIELD_KEY, key);

			memInterna.put(CONFIG_FIELD_ID, mIdUsuario);
			memInterna.put(CONFIG_FIELD_OPEN, mopen);

			// MODE_PRIVATE replaces the file's contents and keeps the file private to this app.
			OutputStreamWriter fout = new OutputStreamWriter(openFileOutput(CONFIG_FILENAME, Context.MODE_PRIVATE));
			fout.write(memInterna.toString());
			fout.close();
			result = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}
		return result;
	}

	/**
	 * Verificar la conexion con Internet
	 * @return boolean
	 */
	public boolean conexionInternet()
	{
		// A null NetworkInfo means there is no active network, so the result is false.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		else
			return false;
	}
}
