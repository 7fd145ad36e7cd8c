/*
 * Lets the user rate a finished trip's driver and vehicle, then ends by opening the Reservar
 * screen and finishing. onCreate reads the user id from the Config application object and the trip
 * id from the launching intent, then wires the two note fields and the two buttons. The send
 * button packs both ratings and both notes into a JSON string, and the inner Webservice task posts
 * that string on a background thread. The task's result only decides which toast is shown, because
 * success, failure and skipping all lead to the same navigation.
 */
package com.alsarix.androidappusuariosono;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Calificar extends AppCompatActivity {
	
	String idUsuario;
	/**
	 * Trip id from the "IdViaje" extra; it stays 0 when the activity is started without extras.
	 */
	int idViaje;
	/**
	 * Created in Webservice.onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog procesar;
	/**
	 * Shared by both note watchers: set in beforeTextChanged when the text about to change is
	 * exactly "Observaciones", then consumed in afterTextChanged to clear the field.
	 */
	boolean ban = false;
	
	/**
	 * Because super.onKeyUp is not called, the base activity's default back handling never runs,
	 * so the user only sees a toast and must leave through one of the two buttons; every other key
	 * is also reported as unhandled without reaching the superclass.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    if(keyCode==KeyEvent.KEYCODE_BACK) {
    
    	Toast.makeText(this, getString(R.string.can_not_comeback), Toast.LENGTH_LONG).show();
    	
    	}
		return false;
    
    }

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calificar);
        
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        // Referencia a la app
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);

		// Config is the Application subclass; getId gives -1 when no id is stored, which becomes
		// the string "-1" here.
		Config appState = ((Config) getApplicationContext());
		idUsuario = String.valueOf(appState.getId());
		
		final Bundle bundle = this.getIntent().getExtras();
        if(bundle != null)
        {
        	idViaje = bundle.getInt("IdViaje");
        	
        }
        
        Button btnEnviar = (Button) findViewById(R.id.BtnEnviar);
        Button btnNoEnviar = (Button) findViewById(R.id.BtnNoEnviar);
        final EditText obsChofer = (EditText) findViewById(R.id.ObsChofer);
        final EditText obsVehiculo = (EditText) findViewById(R.id.ObsVehiculo);
        final RatingBar ratingChofer = (RatingBar) findViewById(R.id.ratingBarChofer);
        final RatingBar ratingVehiculo = (RatingBar) findViewById(R.id.ratingBarVehiculo);
        
        // Both ratings start at 5, so an untouched form sends 5.0 for each.
        ratingChofer.setRating(5);
        ratingVehiculo.setRating(5);
        
         
        // Empties the field on the first edit made while it still holds exactly "Observaciones":
        // beforeTextChanged sees that old text and sets ban, then afterTextChanged resets ban and
        // clears the field. For example, typing "a" into "Observaciones" leaves "" rather than
        // "Observacionesa". The setText("") fires the watcher again, but ban is already false and
        // the text is no longer "Observaciones", so it does not loop.
        obsChofer.addTextChangedListener(new TextWatcher() {
        	
        	public void afterTextChanged(Editable s) {
        	if(ban)
        	{
        	ban = false;
        	obsChofer.setText("");	
        	}
        	}

        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	if(s.toString().equals("Observaciones"))
        	{
        	ban = true;	
        	}
        	}

        	public void onTextChanged(CharSequence s, int start, int before, int count) {}
        	
        	});
        
        // Same clearing rule for the vehicle note; the shared ban flag is set and cleared within a
        // single edit, so the two fields do not affect each other.
        obsVehiculo.addTextChangedListener(new TextWatcher() {
        	
        	public void afterTextChanged(Editable s) {
        	if(ban)
        	{
        	ban = false;
        	obsVehiculo.setText("");	
        	}
        	}

        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	if(s.toString().equals("Observaciones"))
        	{
        		ban = true;	
        	}
        	}

        	public void onTextChanged(CharSequence s, int start, int before, int count) {}
        	
        	});	
        
        // Enviar calificacion de viaje
        
        btnEnviar.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			

     			EditText obsChofer = (EditText) findViewById(R.id.ObsChofer);
    			EditText obsVehiculo = (EditText) findViewById(R.id.ObsVehiculo);
    			
     			 // Validar todos los campos requeridos.
    			
    			
    			if(idUsuario.equals(""))
    			{
    				Toast.makeText(Calificar.this, getString(R.string.error_send_calif), Toast.LENGTH_LONG).show();
    				Intent siguiente = new Intent(Calificar.this, Reservar.class);
    				startActivity(siguiente);
    				finish();
    				return;
    			}
        		// Ratings go in as floats from getRating, e.g. 5.0. Each note is URL-encoded with
        		// ISO-8859-1 before it goes into the JSON, so "muy bien" becomes "muy+bien" and
        		// "ñ" becomes "%F1".
        		try {
        			JSONObject dato = new JSONObject();
        			dato.put("Clave", "YOUR_API_KEY");
        			dato.put("IdViaje", idViaje);
        			dato.put("IdUsuario", idUsuario);
        			dato.put("CalifConductor", ratingChofer.getRating());
        			dato.put("CalifVehiculo", ratingVehiculo.getRating());
        			dato.put("ObsConductor", URLEncoder.encode(obsChofer.getText().toString(), "ISO-8859-1"));
        			dato.put("ObsVehiculo", URLEncoder.encode(obsVehiculo.getText().toString(), "ISO-8859-1"));
        			
        			// The post runs off the UI thread, and navigation waits for onPostExecute.
        			Webservice calificar = new Webservice();
        	    	calificar.execute(dato.toString());
        			
        		} catch(Exception ex) {
        			// Reached when building the JSON or encoding a note fails; no request is made,
        			// and the user gets the same error toast and navigation as a failed send.
        			Log.e("JSONerror", "Error!", ex);
        			

        			Toast.makeText(Calificar.this, getString(R.string.error_send_calif), Toast.LENGTH_LONG).show();
     				Intent siguiente = new Intent(Calificar.this, Reservar.class);
     				startActivity(siguiente);
     				finish();
    			}
    			
    				
    		}
    	});
        
        // No enviar calificacion de viaje
        
        btnNoEnviar.setOnClickListener(new View.OnClickListener() {
    		// Skipping sends nothing and leaves through the same Reservar navigation as a send.
    		public void onClick(View v) {
    		
   				Toast.makeText(Calificar.this, getString(R.string.no_send_calif), Toast.LENGTH_LONG).show();
        		Intent siguiente = new Intent(Calificar.this, Reservar.class);
        	    	startActivity(siguiente);
        	    	finish();
    				
    			}
    	});
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(R.menu.calificar, menu);
        return true;
    }
    
    /**
     * Posts the rating JSON and reports success as a Boolean; onPreExecute and onPostExecute run
     * on the UI thread, around doInBackground on a worker thread.
     */
    private class Webservice extends AsyncTask<String, Void, Boolean> {
    	 
    	@Override
        protected Boolean doInBackground(String... dato) {
    		
    		Boolean exito = false;
    		
    	     try {
    	    	 
    	    	 Config appState = ((Config) getApplicationContext());
    	    	 
		    		HttpClient httpClient = new  DefaultHttpClient();
			    	// The endpoint is the configured base URL plus a fixed path, and the body is
			    	// the JSON string passed to execute.
			    	HttpPost post = new HttpPost(appState.getURL() + "/usuario/calificar/enviar.php");
			    	post.setHeader("content-type", "application/json");
			    	// Both the read and connect timeouts are 40000 ms, so a stalled server fails
			    	// after about 40 s and the task ends with false.
			    	post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
			    	post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);
			    	
		    		StringEntity entity = new StringEntity(dato[0].toString());
		    		post.setEntity(entity);
		    		
	    		    HttpResponse resp = httpClient.execute(post);
	    		    // The whole body is read before the connection manager is shut down; if it is
	    		    // not a JSON object, parsing throws and the result stays false.
	    		    String respStr = EntityUtils.toString(resp.getEntity());
	    		    httpClient.getConnectionManager().shutdown();
	    		    
	    		    JSONObject respJSON = new JSONObject(respStr);
	    		    
	    		    // Success means only that the response object has an "OK" key, whatever its
	    		    // value; any other object gives false.
	    		    if(respJSON.has("OK")){
	    		    	exito = true;
	    		    }

				} catch (Exception ex) {
					// Network, HTTP and JSON failures all end here and leave exito false.
					Log.e("ServicioRest", "Error!", ex);
					
				}
    	     
      	    
    	   return exito;
    	}
    	
    	@Override
    	protected void onProgressUpdate(Void... values) { 
    	
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		
    		// The last argument true makes the dialog indeterminate, so no progress value is
    		// shown.
    		procesar = ProgressDialog.show(Calificar.this, getString(R.string.processing_rating), getString(R.string.dialog_procesando_msj), true);
    		
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		// The dialog is dismissed before either branch navigates away.
    		procesar.dismiss();
    		
    		// Both branches open Reservar and finish; only the toast text tells the user whether
    		// the rating reached the server.
    		if(result){
    		
    		Toast.makeText(Calificar.this, getString(R.string.rating_sent_ok), Toast.LENGTH_LONG).show();
    		
    		Intent siguiente = new Intent(Calificar.this, Reservar.class);
    		startActivity(siguiente);
			finish();
			
    		}
    		else {
    			Toast.makeText(Calificar.this, getString(R.string.error_send_calif), Toast.LENGTH_LONG).show();
    			
    			Intent siguiente = new Intent(Calificar.this, Reservar.class);
				startActivity(siguiente);
				finish();
				
    		}
    	}
    	
    	@Override
    	protected void onCancelled() {

    		
    	}
    }
}
