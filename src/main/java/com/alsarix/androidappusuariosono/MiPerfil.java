/*
 * Shows and edits the signed-in user's profile. On creation a background task loads the user's
 * fields and photo from the server, fills the form, and tints the collapsing toolbar from the
 * photo's colours. The confirm button validates the form and URL-encodes the fields into JSON. A
 * second background task PUTs that JSON and, when the save succeeds and a new picture was picked,
 * uploads a 320x240 JPEG thumbnail as multipart form data. The picker result sets
 * imagenSeleccionada and cambioImagen, which the save path reads later. Both tasks share the
 * procesar dialog field, which each shows in onPreExecute and dismisses in onPostExecute.
 */
package com.alsarix.androidappusuariosono;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MiPerfil extends AppCompatActivity {
	/**
	 * Read from Config in onCreate. It is sent as the Id query parameter when loading and as the
	 * plain "id" string when saving, and that string also becomes the uploaded file name.
	 */
	int idUsuario;
    /**
     * Shared by both tasks; it holds whichever dialog was shown most recently, and that is the one
     * onPostExecute dismisses.
     */
    ProgressDialog procesar;
    /**
     * Request code given to startActivityForResult and matched in onActivityResult.
     */
    int SELECT_PICTURE = 1;
    /**
     * Content URI of the picked picture. GuardarDatos reopens it on its background thread to build
     * the upload, so it must still be readable when the user saves.
     */
    Uri imagenSeleccionada;
    /**
     * Set to true only after a picked picture has been decoded and shown. It decides whether the
     * save JSON carries the URI or an empty string.
     */
    boolean cambioImagen = false;

	// validaciones
	private String validar(String nombre, String apellido, String email, String pass, String pass2) {
		// Checks run in a fixed order and the first failure wins, so a blank name reports "vacio"
		// even if the email is also malformed. Address and phone are never checked.
		if (nombre.equals("") || apellido.equals("") || email.equals(""))
			return "vacio";
		
		if (!email.matches("^[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,3})$"))
			return "email";
		
		// An empty password passes this check. Otherwise it needs six or more ASCII letters or
		// digits, so "abc12" fails and "abc123" passes.
		if (!pass.matches("[a-zA-Z0-9]{6,}") && !pass.equals(""))
			return "pass";

        // This runs even when pass is empty, so an empty first field with text in the second still
        // yields "pass2".
        if (!pass.equals(pass2))
        return "pass2";
		
		return "ok";
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the activity when the key is released. Returning false for every key, Back
        // included, reports the event as not handled.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                break;
        }
        return false;
    }

    private void updateToolbarColors(){
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) this.findViewById(R.id.collapsing_toolbar);
        ImageView fotoUsuario = (ImageView) this.findViewById(R.id.fotoUsuario);
        // Reads whatever bitmap fotoUsuario holds now, so call this after a new image is set. The
        // cast requires the drawable to be a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) fotoUsuario.getDrawable()).getBitmap();

        // Palette generation is asynchronous, so the scrim colours change later in the listener.
        // When the photo yields no dark muted or dark vibrant swatch, the theme's primary and
        // primary-dark colours are used instead.
        Palette.from(bitmap)
                .generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        final int color_dark = getResources().getColor(R.color.color_primary_dark);
                        final int color = getResources().getColor(R.color.color_primary);
                        collapsingToolbarLayout.setContentScrimColor(palette.getDarkMutedColor(color));
                        collapsingToolbarLayout.setStatusBarScrimColor(palette.getDarkVibrantColor(color_dark));
                    }
                });
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mi_perfil);

        final Config config = (Config) getApplicationContext();
        idUsuario = config.getId();

		// Loading starts before the toolbar and listeners are wired. Results reach the views only
		// through onProgressUpdate on the main thread, after setContentView above has inflated
		// them.
		ObtenerDatos datosPerfil = new ObtenerDatos();
		datosPerfil.execute(new String[] {String.valueOf(idUsuario)});

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) this.findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(getString(R.string.titulo_perfil));
        // A transparent expanded title keeps the title hidden while the header image is fully
        // shown; it becomes visible as the toolbar collapses.
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        // Colours come from the drawable the layout starts with. They are recomputed when a loaded
        // or picked photo replaces it.
        updateToolbarColors();

        ImageButton btnSeleccionarImagen = (ImageButton) findViewById(R.id.BtnSeleccionarImagen);
        Button btnConfirmar = (Button) findViewById(R.id.BtnConfirmar);

        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The views are looked up on every click so the current text is read.
                EditText textNombre = (EditText) findViewById(R.id.TextNombre);
                EditText textApellido = (EditText) findViewById(R.id.TextApellido);
                EditText textDireccion = (EditText) findViewById(R.id.TextDireccion);
                EditText textEmail = (EditText) findViewById(R.id.TextEmail);
                EditText textPass = (EditText) findViewById(R.id.TextPPass);
                EditText textPass2 = (EditText) findViewById(R.id.TextPPass2);
                EditText textTelefono = (EditText) findViewById(R.id.TextTelefono);

                String validacion = validar(textNombre.getText().toString(), textApellido.getText().toString(), textEmail.getText().toString(),
                        textPass.getText().toString(), textPass2.getText().toString());

                if (validacion.equals("vacio")) {
                    Toast.makeText(MiPerfil.this, getString(R.string.ingrese_param_pass), Toast.LENGTH_LONG).show();
                } else if (validacion.equals("email")) {
                    Toast.makeText(MiPerfil.this, getString(R.string.error_email), Toast.LENGTH_LONG).show();
                } else if (validacion.equals("pass")) {
                    Toast.makeText(MiPerfil.this, getString(R.string.verifique_password), Toast.LENGTH_LONG).show();
                } else if (validacion.equals("pass2")) {
                    Toast.makeText(MiPerfil.this, getString(R.string.pass_no_coinciden), Toast.LENGTH_LONG).show();
                } else {
                    JSONObject datos = new JSONObject();
                    try {
                        // Each text field is URL-encoded as ISO-8859-1 before going into the JSON.
                        // For example, "José Pérez" becomes "Jos%E9+P%E9rez", and ObtenerDatos
                        // decodes loaded fields with the same charset.
                        datos.put("nombre", URLEncoder.encode(textNombre.getText().toString(), "ISO-8859-1"));
                        datos.put("apellido", URLEncoder.encode(textApellido.getText().toString(), "ISO-8859-1"));
                        datos.put("direccion", URLEncoder.encode(textDireccion.getText().toString(), "ISO-8859-1"));
                        datos.put("email", URLEncoder.encode(textEmail.getText().toString(), "ISO-8859-1"));
                        datos.put("pass", URLEncoder.encode(textPass.getText().toString(), "ISO-8859-1"));
                        // The id is the plain integer string and is not encoded.
                        datos.put("id", Integer.toString(idUsuario));
                        datos.put("telefono", URLEncoder.encode(textTelefono.getText().toString(), "ISO-8859-1"));
                        // An empty uri tells GuardarDatos to skip the image upload after the
                        // fields are saved.
                        if (cambioImagen)
                            datos.put("uri", imagenSeleccionada.toString());
                        else
                            datos.put("uri", "");
                    } catch (Exception ex) {
                        // If encoding fails, a generic error toast is shown and no request is
                        // sent.
                        Toast.makeText(MiPerfil.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A new task is created on each click because an AsyncTask instance can be
                    // executed only once.
                    GuardarDatos datosNuevos = new GuardarDatos();
                    datosNuevos.execute(new String[]{datos.toString()});
                }
            }
		});

        btnSeleccionarImagen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                startActivityForResult(intent, SELECT_PICTURE);
            }
        });

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-cancelled result for the picker request is handled. The URI is stored before
        // decoding, so it stays set even if decoding fails, but cambioImagen becomes true only
        // after the thumbnail is shown.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == SELECT_PICTURE) {
                Bitmap bm = null;

                imagenSeleccionada = data.getData();

                try {
                    InputStream is = getContentResolver().openInputStream(imagenSeleccionada);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    bm = BitmapFactory.decodeStream(bis);
                    bis.close();
                    // extractThumbnail scales and centre-crops to exactly 320x240, the same size
                    // GuardarDatos later uploads.
                    bm = ThumbnailUtils.extractThumbnail(bm,320, 240);
                    ImageView fotoUsuario = (ImageView) this.findViewById(R.id.fotoUsuario);
                    fotoUsuario.setImageBitmap(bm);
                    // Runs after the new bitmap is set so the palette reflects the picked photo.
                    updateToolbarColors();
                    cambioImagen = true;
                } catch (IOException e) {

                }
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mi_perfil, menu);
		return true;
	}

	/**
	 * Takes the JSON string from the confirm click, PUTs the fields, then optionally uploads the
	 * image. Each path reports a message through publishProgress, and the Boolean result decides
	 * whether the activity closes.
	 */
	private class GuardarDatos extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject data = new JSONObject(params[0]);
                final Config config = ((Config) getApplicationContext());
				HttpClient httpClient = new DefaultHttpClient();
				HttpPut put = new HttpPut(config.getURL()+ "/usuario/mi_perfil/guardar_datos.php");
				
				put.setHeader("content-type", "application/json");
				
				// Socket and connection timeouts of 20,000 ms, that is, 20 seconds each.
				put.getParams().setParameter("http.socket.timeout", 20000);
                put.getParams().setParameter("http.connection.timeout", 20000);

                // The key goes in the JSON body of the save request, but in the query string for
                // the image upload and for the load requests.
                data.put("Clave", "CLAVE_API_PLACEHOLDER");
				
				StringEntity entity = new StringEntity(data.toString());
				put.setEntity(entity);
				
				HttpResponse resp = httpClient.execute(put);
				String respStr = EntityUtils.toString(resp.getEntity());
				JSONObject respJSON = new JSONObject(respStr);
				
				// An "OK" key means the fields were saved and holds the success message; otherwise
				// the "email" or "error" key holds the message shown.
				if (respJSON.has("OK")) {
                    if (!data.getString("uri").equals("")) {
                        String urlServer = config.getURL() + "/usuario/mi_perfil/guardar_imagen.php?Clave=CLAVE_API_PLACEHOLDER";
                        String lineEnd = "\r\n";
                        String twoHyphens = "--";
                        String boundary = "*****";

                        int maxBufferSize = 1024 * 1024;

                        try {
                            // The URI is reopened and the 320x240 thumbnail rebuilt here rather
                            // than reusing the shown bitmap, then compressed as a JPEG at quality
                            // 100.
                            InputStream imgselect = getContentResolver().openInputStream(imagenSeleccionada);
                            Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(imgselect));
                            imgselect.close();
                            Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bitmap,320, 240);

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            thumbImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();

                            ByteArrayInputStream fileInputStream = new ByteArrayInputStream(bitmapdata);
                            URL url = new URL(urlServer);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);

                            connection.setRequestMethod("POST");

                            connection.setRequestProperty("Connection", "Keep-Alive");
                            // The body written below is "--*****", a part header naming field
                            // uploadedfile with the user id as filename, a blank line, the JPEG
                            // bytes, CRLF, and the closing "--*****--".
                            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                            // For a ByteArrayInputStream, available() is the count of unread
                            // bytes, capped here at 1 MiB. A 40,000-byte JPEG is read in one
                            // 40,000-byte pass; the next available() is 0, so read returns no
                            // bytes and the loop ends.
                            int bytesAvailable = fileInputStream.available();

                            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + data.getString("id") + "\"" + lineEnd);
                            outputStream.writeBytes(lineEnd);

                            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                            byte[] buffer = new byte[bufferSize];

                            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                            while (bytesRead > 0) {
                                outputStream.write(buffer, 0, bufferSize);
                                bytesAvailable = fileInputStream.available();
                                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                            }

                            outputStream.writeBytes(lineEnd);
                            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                            // getResponseMessage completes the request and returns the HTTP status
                            // text; only "OK" counts as a successful upload.
                            String serverResponseMessage = connection.getResponseMessage();

                            fileInputStream.close();
                            outputStream.flush();
                            outputStream.close();

                            // Both branches return true, so once the fields are saved the activity
                            // closes. An image failure only changes the toast.
                            if (serverResponseMessage.equals("OK")) {
                                publishProgress(respJSON.getString("OK"));
                                return true;
                            }
                            else {
                                publishProgress(getString(R.string.image_error));
                                return true;
                            }
                        }
                        catch(Exception ex) {
                            publishProgress(getString(R.string.image_error));
                            return true;
                        }
                    }
                    else {
                        publishProgress(respJSON.getString("OK"));
                        return true;
                    }
                }
                // Only an "email" reply returns false, keeping the form open for editing. Every
                // other outcome, including the exceptions below, returns true and closes the
                // activity.
                if (respJSON.has("email")) {
					publishProgress(respJSON.getString("email"));
					return false;
				}
				else {
					publishProgress(respJSON.getString("error"));
					return true;
				}
			} catch (Exception ex) {
				// Network, parsing and missing-key failures all end here with a log entry and the
				// connection-error toast.
				Log.e("ServicioRest", "Error!", ex);
				publishProgress(getString(R.string.internet_error));
				return true;
			}
		}
		
		protected void onProgressUpdate (String... values) {
			// Runs on the main thread; values[0] is the message text to show.
			Toast.makeText(MiPerfil.this, values[0].toString(), Toast.LENGTH_LONG).show();
		}
		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(MiPerfil.this, getString(R.string.processing_booking), getString(R.string.dialog_procesando_msj), true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed before the activity may finish.
			procesar.dismiss();
			if (result)
				MiPerfil.this.finish();
		}
		
		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Takes the user id as text and GETs the profile JSON. It then PUTs a request for the photo
	 * bytes, adds them as a "foto" field, and publishes the combined object once for the UI. It
	 * returns false on a server "error" reply or any exception, which makes onPostExecute toast
	 * and close.
	 */
	private class ObtenerDatos extends AsyncTask<String, JSONObject, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
                final Config config = ((Config) getApplicationContext());
                HttpClient httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet(config.getURL() + "/usuario/mi_perfil/obtener_datos.php?Clave=CLAVE_API_PLACEHOLDER"
                        + "&Id=" + params[0].toString());
				
				get.setHeader("content-type", "application/json");
				
				get.getParams().setParameter("http.socket.timeout", 20000);
				get.getParams().setParameter("http.connection.timeout", 20000);
				
				HttpResponse resp = httpClient.execute(get);
				String respStr = EntityUtils.toString(resp.getEntity());
				JSONObject respJSON = new JSONObject(respStr);
                // The mere presence of an "error" key means failure, whatever its value.
                boolean error = respJSON.has("error");
				if (error)
					return false;
				else {
					// The photo request reuses the same client, with the key and Id in a JSON
					// body.
					HttpPut put = new HttpPut(config.getURL() + "/usuario/mi_perfil/obtener_imagen.php");
					put.setHeader("content-type", "application/json");
					JSONObject dato = new JSONObject();
					dato.put("Clave", "CLAVE_API_PLACEHOLDER");
					dato.put("Id", params[0].toString());
					StringEntity entity = new StringEntity(dato.toString());
					put.setEntity(entity);
					HttpResponse response = httpClient.execute(put);
					
					try {
						// The bytes are stored as text via Arrays.toString. For example, {-1, -40,
						// 12} becomes "[-1, -40, 12]" and an empty body becomes "[]". If reading
						// fails, "foto" is "", which onProgressUpdate cannot parse and silently
						// skips.
						respJSON.put("foto", Arrays.toString(EntityUtils.toByteArray(response.getEntity())));
						publishProgress(respJSON);
					} catch (Exception ex) {
						respJSON.put("foto", "");
                        publishProgress(respJSON);
					}
					
					return true;
				}
			} catch (Exception ex) {
				Log.e("ServicioRest", "Error!", ex);
                return false;
			}
		}
		
		protected void onProgressUpdate (JSONObject... values) {
			EditText textNombre = (EditText) findViewById(R.id.TextNombre);
			EditText textApellido = (EditText) findViewById(R.id.TextApellido);
			EditText textDireccion = (EditText) findViewById(R.id.TextDireccion);
			EditText textEmail = (EditText) findViewById(R.id.TextEmail);
			EditText textTelefono = (EditText) findViewById(R.id.TextTelefono);
            ImageView fotoUsuario = (ImageView) findViewById(R.id.fotoUsuario);

            try {
                textNombre.setText(URLDecoder.decode(values[0].getString("nombre"), "ISO-8859-1"));
                textApellido.setText(URLDecoder.decode(values[0].getString("apellido"), "ISO-8859-1"));
                textDireccion.setText(URLDecoder.decode(values[0].getString("direccion"), "ISO-8859-1"));
                textEmail.setText(URLDecoder.decode(values[0].getString("email"), "ISO-8859-1"));
                textTelefono.setText(URLDecoder.decode(values[0].getString("telefono"), "ISO-8859-1"));
                // The text fields are filled before the photo is parsed, so a bad photo value
                // still leaves them filled.
                String imagen = values[0].getString("foto");

                if (!imagen.equals("[]")) {
                    // Strips the brackets, splits on commas and trims each item. Byte.valueOf
                    // accepts the signed -128..127 values that Arrays.toString wrote, rebuilding
                    // the original bytes.
                    String[] valores = imagen.substring(1, imagen.length() - 1).split(",");
                    byte[] bytes = new byte[valores.length];

                    for (int i = 0, len = bytes.length; i < len; i++) {
                        bytes[i] = Byte.valueOf(valores[i].trim());
                    }

                    Bitmap img2 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    // decodeByteArray returns null for bytes that are not an image; the default
                    // photo and toolbar colours then stay.
                    if (img2 != null) {
                        fotoUsuario.setImageBitmap(img2);
                        updateToolbarColors();
                    }
                }
            } catch (Exception ex) { }
		}
		
		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(MiPerfil.this, getString(R.string.processing_booking), getString(R.string.dialog_procesando_msj), true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			procesar.dismiss();
			if (!result){
				Toast.makeText(MiPerfil.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
				// volver
				MiPerfil.this.finish();
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
}
