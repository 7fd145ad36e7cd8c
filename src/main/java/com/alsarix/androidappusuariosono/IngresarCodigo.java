/*
 * Lets the user enter a code, sends it with the stored user id to a registration endpoint, and on
 * success saves the registration locally and opens Ayuda. The confirm handler checks, in order,
 * that the code is not empty, that it has the right format, that Config holds an id other than -1,
 * and that the device is online, before it starts Webservice. That handler copies the id and the
 * chosen locality into fields, and onPostExecute reads those fields to write config.txt. Both the
 * Back key and the toolbar icon return to RegistroUnico.
 */
package com.alsarix.androidappusuariosono;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStreamWriter;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class IngresarCodigo extends AppCompatActivity
{
	ProgressDialog procesar;
	/**
	 * Set by the confirm handler before the request starts; written into config.txt after success.
	 */
	int id;
	String locElegida = "";

    /**
     * Returns "vacio" for an empty string, "codigo" when the text is not exactly six ASCII letters
     * or digits, and "ok" otherwise; for example "a1B2c3" gives "ok" and "abc12" gives "codigo".
     */
    private String validar(String codigo)
    {
        if(codigo.equals(""))
            return "vacio";
        // The nested classes form a union, so each of the six characters may be any digit or any
        // ASCII letter.
        String pattern = "[[0-9][a-zA-Z]]{6}";
        boolean ok = codigo.matches(pattern);
        if(!ok)
            return "codigo";
        return "ok";
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        //BACK
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back opens RegistroUnico explicitly instead of only finishing, then closes this
            // screen.
            Intent intent = new Intent(this, RegistroUnico.class);
            startActivity(intent);
            finish();
        }
        return false;
    }

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ingresar_codigo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IngresarCodigo.this, RegistroUnico.class);
                startActivity(intent);
                finish();
            }
        });

        final Button btnConfirmar = (Button) findViewById(R.id.BtnConfirmar);
        final TextView textCodigo = (TextView) findViewById(R.id.TextCodigo);

        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String validacion = validar(textCodigo.getText().toString());
                if (validacion.equals("vacio")) {
                    Toast.makeText(IngresarCodigo.this, getString(R.string.enter_code_sms), Toast.LENGTH_LONG).show();
                    return;
                }
                if (validacion.equals("codigo")) {
                    Toast.makeText(IngresarCodigo.this, getString(R.string.enter_code_6), Toast.LENGTH_LONG).show();
                    return;
                }

                Config config = (Config) getApplicationContext();
                id = config.getId();
                // An id of -1 means there is no user id yet, so no request is sent.
                if (id == -1) {
                    Toast.makeText(IngresarCodigo.this, getString(R.string.message_enter_code), Toast.LENGTH_LONG).show();
                    return;
                }
                locElegida = config.getLocalidad();

                //Verificar conexion a internet
                if (!config.conexionInternet()) {
                    Toast.makeText(IngresarCodigo.this, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject dato = new JSONObject();
                    dato.put("Clave", "CLAVE_SERVICIO");
                    // URLEncoder leaves letters and digits unchanged, so a code that passed
                    // validar is sent exactly as typed.
                    dato.put("Codigo", URLEncoder.encode(textCodigo.getText().toString(), "ISO-8859-1"));
                    dato.put("Id", id);

                    Webservice ingresoCodigo = new Webservice();
                    ingresoCodigo.execute(dato);
                } catch (Exception ex) {
                    Log.e("JSON", "Error!", ex);
                }
            }
        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ingresar_codigo, menu);
		return true;
	}

    private class Webservice extends AsyncTask<JSONObject, Void, Boolean>
	{
		/**
		 * Sends the JSON built by the click handler as the body of a PUT and returns true only if
		 * the reply parses as a JSON object containing an "OK" key; any exception yields false.
		 */
		protected Boolean doInBackground(JSONObject... params)
		{
			boolean resul = false;
			try {
				//OPCIONES/CABECERAS
				Config config = (Config)getApplicationContext(); //Obtener Clave disponible globalmente
				HttpClient httpClient = new DefaultHttpClient();
				HttpPut put = new HttpPut(config.getURL()+"/usuario/registro/ingreso_codigo.php");
				put.setHeader("content-type", "application/json");
				put.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000); //40 s timeout de socket
				put.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);//40 s timeout de conexion
				//OPCIONES/CABECERAS
				StringEntity entity = new StringEntity(params[0].toString());
				put.setEntity(entity);

				HttpResponse resp = httpClient.execute(put);
				String respStr = EntityUtils.toString(resp.getEntity());

				//Verificar respuesta del API
				JSONObject respJSON = new JSONObject(respStr);
				// Only the presence of "OK" is checked, not its value.
				boolean reg = respJSON.has("OK");

                //Leer de la respuesta. Valores true o false
                resul = reg;

			}catch(Exception ex){
				Log.e("ServicioRest", "Error!", ex);
                resul = false;
            }
	    	return resul;
		}

		protected void onProgressUpdate(Void... progreso)
		{
		}

		protected void onPreExecute()
		{
			procesar = ProgressDialog.show(  IngresarCodigo.this,  getString(R.string.processing_booking),
					getString(R.string.dialog_procesando_msj), true);
		}

		/**
		 * On success saves the registration and moves on to Ayuda; on failure shows the error
		 * toast and stays, so the user can correct the code and retry.
		 */
		protected void onPostExecute(Boolean result)
		{
			procesar.dismiss();
			if(result)
			{
                //GUARDAR DATOS EN DISPOSITIVO
                try{
                    //Se guarda en el directorio /data/data/
                    JSONObject memInterna = new JSONObject();
                    // Stored as the JSON text {"Id":...,"Estado":"1","Localidad":...}, built from
                    // the fields the click handler filled.
                    memInterna.put("Id", id);
                    memInterna.put("Estado",  "1");
                    memInterna.put("Localidad",  locElegida);

                    // MODE_PRIVATE replaces any earlier config.txt in app-private storage.
                    OutputStreamWriter fout = new OutputStreamWriter( openFileOutput("config.txt", Context.MODE_PRIVATE) );
                    fout.write(memInterna.toString());
                    fout.close();
                }catch(Exception e){
                    Log.e("Ficheros", "Error al escribir fichero a memoria interna");
                    Toast.makeText(IngresarCodigo.this, getString(R.string.error_enter_code), Toast.LENGTH_LONG).show();
                    // A write failure returns early, so the success toast and the move to Ayuda
                    // are skipped.
                    return;
                }
                Toast.makeText(IngresarCodigo.this, getString(R.string.registered_ok), Toast.LENGTH_LONG).show();
                //REDIRECCIONAR A NUEVA ACTIVIDAD
                Intent intent = new Intent(IngresarCodigo.this, Ayuda.class);
				startActivity(intent);
                // Finishing here takes this screen off the back stack once registration succeeds.
                finish();
			}else	{
				Toast.makeText(IngresarCodigo.this, getString(R.string.error_enter_code), Toast.LENGTH_LONG).show();
			}
		}

		protected void onCancelled() {	}
    }
}
