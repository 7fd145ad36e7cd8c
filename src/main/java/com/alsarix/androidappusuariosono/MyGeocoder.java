/*
 * Converts between coordinates and addresses over HTTP. ObtenerDireccion reads a JSON array from a
 * reverse-geocoding endpoint and builds one Address from its first string. ObtenerLatLng sends an
 * accent-stripped address to a geocode JSON service and keeps results typed as street addresses.
 * The context is stored only so ObtenerLatLng can reach the Config application object for the
 * service key. Failures are logged and return null from the first method and an empty list from
 * the second.
 */
package com.alsarix.androidappusuariosono;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MyGeocoder {
	Context context;
	
	public MyGeocoder(Context context) {
		this.context = context;
	}
	
	/**
	 * Each listed accented letter is replaced by the ASCII letter at the same position, so
	 * "Peñalolén" becomes "Penalolen" and other characters are unchanged. Both strings must stay
	 * the same length and aligned.
	 */
	public static String remove(String entrada) {
		String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
		String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
		String salida = entrada;
		
		for (int x = 0; x < original.length(); x++) {
            salida = salida.replace(original.charAt(x), ascii.charAt(x));
        }
		
		return salida;
	}
	
	public Address ObtenerDireccion(double latitude, double longitude) {
        try {
            int iteracion = 0;
            StringBuilder url = new StringBuilder(
                    "http://geo.example/ws/geo5/reverse.php?lat="
                            + latitude + "&lng=" + longitude);

            // Only exceptions cause a retry. The third exception makes iteracion 3 and returns
            // null, while a parsed response whose first element is empty returns null at once.
            while (true) {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url.toString());

                    get.setHeader("content-type", "application/json");

                    // Socket and connection timeouts of 40 seconds each.
                    get.getParams().setParameter("http.socket.timeout", 40000);
                    get.getParams().setParameter("http.connection.timeout", 40000);
                    HttpResponse resp = httpClient.execute(get);

                    String respStr = EntityUtils.toString(resp.getEntity());
                    JSONArray new_array = new JSONArray(respStr);

                    if (!new_array.get(0).equals("")) {
                        Address direccion2 = new Address(Locale.getDefault());
                        String dir = new_array.get(0).toString().split(", ")[0];

                        direccion2.setAddressLine(0, dir);
                        String calle = dir;

                        // Buscando barrio localidad
                        String[] partes = new_array.get(0).toString().split(", ");
                        String localidad = partes.length > 1 ? partes[1] : "";
                        direccion2.setAddressLine(1, calle);
                        direccion2.setLatitude(latitude);
                        direccion2.setLongitude(longitude);
                        direccion2.setLocality(localidad);

                        return direccion2;
                    }

                    if (++iteracion > 0) {
                        return null;
                    }

                } catch (Exception ex) {
                    Log.e("JSONObjectMyGeocoder", "Error!", ex);
                    if (++iteracion > 2) {
                        return null;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("URLGeocoder", "Error!", ex);
            return null;
        }
    }
	
	public List<Address> ObtenerLatLng(String direccion) {
        try {
            Config config = ((Config) context.getApplicationContext());
            // The key text is inserted directly before "sensor=false", so it must carry its own
            // parameter name and trailing "&" for the query to stay well formed.
            StringBuilder url = new
                    StringBuilder("http://maps.googleapis.com/maps/api/geocode/json?"
                            + config.getKey() + "sensor=false");
            url.append("&language=ES");
            try {
                // Accents are stripped before ISO-8859-1 encoding, so "Ñuñoa 123" is sent as
                // "Nunoa+123".
                url.append("&address=").append(
                        URLEncoder.encode(remove(direccion), "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                return new ArrayList<>();
            }
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet get = new HttpGet(url.toString());

            get.setHeader("content-type", "application/json");

            get.getParams().setParameter("http.socket.timeout", 40000);
            get.getParams().setParameter("http.connection.timeout", 40000);

            HttpResponse resp = httpClient.execute(get);
            String respStr = EntityUtils.toString(resp.getEntity());
            JSONObject respJSON = new JSONObject(respStr);

            //Show URL execute
            Log.d("ObtenerLatLng", url.toString());

            //Show JSON previous to treat it
            Log.d("ObtenerLatLng", respJSON.toString());

            // Any status other than "OK", including a no-results status, yields an empty list.
            String estado = respJSON.getString("status");

            if (estado.equals("OK")) {
                try {
                    JSONArray resultado = new JSONArray(respJSON.getString("results"));
                    List<Address> direcciones = new ArrayList<>(resultado.length());

                    for (int i = 0; i < resultado.length(); i++) {
                        JSONObject json = resultado.getJSONObject(i);
                        Address dire = new Address(Locale.getDefault());
                        dire.setLatitude(json.getJSONObject("geometry").
                                getJSONObject("location").getDouble("lat"));
                        dire.setLongitude(json.getJSONObject("geometry").
                                getJSONObject("location").getDouble("lng"));
                        dire.setAddressLine(0, json.getString("formatted_address"));
                        String[] partes = json.getString("formatted_address").split(", ");
                        // The locality is the second comma-separated part of the formatted
                        // address, or "" if there is none.
                        dire.setLocality(partes.length > 1 ? partes[1] : "");
                        // The types array is read as JSON text and matched by substring. Only
                        // results whose types include "street_address" are kept, so the list can
                        // be empty even when the status is OK.
                        String tipo = json.getString("types");
                        if (tipo.contains("street_address")) {
                            direcciones.add(dire);
                        }
                    }

                    return direcciones;

                } catch (Exception ex) {
                    Log.e("JSONObjectMyGeocoder", "Error!", ex);
                    return new ArrayList<>();
                }
            } else
                return new ArrayList<>();
        } catch (
                Exception ex) {
            Log.e("ServicioRestMyGeocoder", "Error!", ex);
            return new ArrayList<>();
        }
    }
}
