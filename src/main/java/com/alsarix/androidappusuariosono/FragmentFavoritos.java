/*
 * Shows the user's saved favorite places fetched from the server and offers delete or booking for
 * each item. onActivityCreated wires the views, reads Config from the application context and
 * starts a refresh. Webservice posts action "Listado" and fills the ListView through
 * ListadoFavoritosAdapter. Tapping an item opens a dialog: delete runs EliminarFavorito, which
 * refreshes the list on success, and booking starts ReservaAvanzada2 with the favorite's position,
 * address and category flags. Both tasks post the same JSON shape to the same endpoint, and both
 * need config to be set first.
 */
package com.alsarix.androidappusuariosono;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentFavoritos extends Fragment  {

    // Para Debug
    public static final String TAG = "CQV-FragmentFavorito";

    /**
     * Used for toasts, the options dialog, the booking Intent and the list adapter, so it must be
     * attached before any of these run.
     */
    private Context context; // Para contextualizar Toast

    // Objetos de la view
    private View view;
    private ListView listadofavoritos;
    private ProgressBar progressBar;
    private TextView txtstatus;

    private Intent i;

    /**
     * The application object cast to Config. It is set in onActivityCreated, and both tasks read
     * its URL and user id on the background thread.
     */
    private Config config;
    /**
     * Created in EliminarFavorito.onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog procesar;


    // Atachear Fragmento a la Activity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    public static FragmentFavoritos newInstance() {
        FragmentFavoritos fragment = new FragmentFavoritos();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Cuando se Crea la view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favoritos, container, false);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        view = getView();
        if (view != null) {
            listadofavoritos = (ListView) view.findViewById(R.id.listViewFavoritos);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            txtstatus = (TextView) view.findViewById(R.id.txtStatus);
            FloatingActionButton refresh = (FloatingActionButton) view.findViewById(R.id.btnRefresh);

            // The cast requires the app's Application class to be Config.
            config = (Config) getActivity().getApplicationContext();

            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
            // Loads the list as soon as the views are wired, without waiting for a tap on the
            // refresh button.
            refresh();
            listadofavoritos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The cast relies on ListadoFavoritosAdapter returning the Favorito objects it
                    // was built with.
                    Favorito fav = (Favorito) parent.getAdapter().getItem(position);
                    opcionesFavorito(fav);
                }
            });
        }

    }

    /**
     * Each call builds a new task because an AsyncTask instance runs only once. The empty second
     * argument is sent as IdFavorito, which listing does not use.
     */
    public void refresh() {

        Webservice listadoFavoritos = new Webservice();
        listadoFavoritos.execute("Listado", "");

    }

    public void opcionesFavorito(final Favorito fav) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.options));
        builder.setMessage(getString(R.string.select_option));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The id travels as a string in IdFavorito with action "Delete". The list is only
                // reloaded once the server confirms.
                new EliminarFavorito().execute("Delete", String.valueOf(fav.getId()));
            }
        });

        builder.setNeutralButton(getString(R.string.booking), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(context, ReservaAvanzada2.class);
                Bundle b = new Bundle();

                b.putDouble("Latitud", fav.getLatitud());
                b.putDouble("Longitud", fav.getLongitud());
                b.putString("Direccion", fav.getDireccion());
                b.putString("Localidad", fav.getLocalidad());

                // Maps tipo to the three category flags. For example, tipo 2 sets only Categoria2,
                // tipo 4 sets all three, and any other value leaves all three false.
                boolean t1, t2, t3;

                t1 = t2 = t3 = false;
                switch (fav.getTipo()) {
                    case 1:
                        t1 = true;
                        break;
                    case 2:
                        t2 = true;
                        break;
                    case 3:
                        t3 = true;
                        break;
                    case 4:
                        t1 = t2 = t3 = true;
                }

                b.putBoolean("Categoria1", t1);
                b.putBoolean("Categoria2", t2);
                b.putBoolean("Categoria3", t3);
                b.putBoolean("Favorito",true);
                i.putExtras(b);
                startActivity(i);

            }
        });
        builder.show();
    }

    /**
     * Loads the favorites list. params[0] is the action and params[1] the favorite id, both copied
     * into the request body.
     */
    private class Webservice extends AsyncTask<String, Favorito[], Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                URL url = new URL(config.getURL() + "/usuario/favoritos/abm_favoritos.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                // Gestion del JSON
                JSONObject json = new JSONObject();
                json.put("Clave", "CLAVE_API_PLACEHOLDER");
                json.put("IdUsuario", config.getId());
                json.put("Accion", params[0]);
                json.put("IdFavorito", params[1]);

                // Enviamos el Json e la URL de POST
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(json.toString());//escribe los datos
                wr.flush(); //vacia
                wr.close(); // cierra el objeto dos

                // Leemos la rta
                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder respStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Append server respons in string
                    respStr.append(line + "\n");
                }
                reader.close();
                connection.disconnect();

                // Si la respuesta es un objeto con "error", no hay listado
                try {
                    JSONObject respError = new JSONObject(respStr.toString());
                    if (respError.has("error")) {
                        return false;
                    }
                } catch (Exception e) {
                }

                // Transformamos el texto plano del JSON en un Array
                JSONArray respJSON = new JSONArray(respStr.toString());

                // Instaciamos un Array de favoritos;
                Favorito[] favorito = new Favorito[respJSON.length()];

                for (int i = 0; i < respJSON.length(); i++) {
                    JSONObject obj = respJSON.getJSONObject(i);
                    String dir, loc;
                    try {
                        // Undoes percent-encoding using ISO-8859-1, so "Calle+9%20de+Julio"
                        // becomes "Calle 9 de Julio". The raw strings are used only if that
                        // charset is reported as unsupported.
                        dir = URLDecoder.decode(obj.getString("direccion"), "ISO-8859-1");
                        loc = URLDecoder.decode(obj.getString("localidad"), "ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        dir = obj.getString("direccion");
                        loc = obj.getString("localidad");
                    }

                    // A missing or non-numeric field throws JSONException, which aborts the whole
                    // list and returns false, not just this entry.
                    Double lat = obj.getDouble("latitud");
                    Double lon = obj.getDouble("longitud");
                    int tipo = obj.getInt("tipo");
                    int id = obj.getInt("id");
                    favorito[i] = new Favorito(id, dir, lat, lon, loc, tipo);
                }
                // The array is handed to the UI thread, where the adapter is replaced. The list
                // view cannot be touched from here.
                publishProgress(favorito);
                return true;

            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Favorito[]... values) {

            // A new adapter replaces the old one on each successful load. On failure the previous
            // adapter stays, so the old list remains visible.
            ListadoFavoritosAdapter adaptador =
                    new ListadoFavoritosAdapter(context, values[0]);

            listadofavoritos.setAdapter(adaptador);
        }

        @Override
        protected void onPreExecute() {
            // The list is hidden while loading, and onPostExecute shows it again whatever the
            // result.
            listadofavoritos.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressBar.setVisibility(View.GONE);
            listadofavoritos.setVisibility(View.VISIBLE);
            txtstatus.setVisibility(View.GONE);
            if (!result) {
                // Hubo un error de coneccion al Servidor
                Toast.makeText(context, context.getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }

            // The empty-state text appears only when the adapter holds no items. After a failed
            // reload that still shows an old list, the count is nonzero and the text stays hidden.
            if (listadofavoritos.getCount() == 0) {
                txtstatus.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Deletes one favorite using the same request shape as Webservice. It succeeds only when the
     * reply object has an "OK" key; any exception or other reply gives false.
     */
    private class EliminarFavorito extends AsyncTask<String, Void, Boolean> {

        @Override
        // <Tipo parametrosmetodosegundoplano, Tipo dato para ','publishProgress(Tipo dato) ', Tipo dado retorno metodo>
        protected Boolean doInBackground(String... params) {
            try {
                URL url = new URL(config.getURL() + "/usuario/favoritos/abm_favoritos.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                // Gestion del JSON
                JSONObject dato = new JSONObject();

                dato.put("Clave", "CLAVE_API_PLACEHOLDER");
                dato.put("IdUsuario", config.getId());
                dato.put("Accion", params[0]);
                dato.put("IdFavorito", params[1]);


                // Enviamos el Json e la URL de POST
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(dato.toString());//escribe los datos
                wr.flush(); //vacia
                wr.close(); // cierra el objeto dos

                // Leemos la rta
                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder respStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Append server respons in string
                    respStr.append(line + "\n");
                }
                reader.close();
                connection.disconnect();

                // Transformamos el texto plano del JSON en un objeto
                JSONObject respJSON = new JSONObject(respStr.toString());
                boolean ok = respJSON.has("OK");
                if (ok) {
                    return true;
                } else {

                    return false;
                }

            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
            }
            return false;

        }

        // metodo que se ejecuta en el Hilo principal, justo antes de ejecutar la tarea
        protected void onPreExecute() {
            // The final true makes the dialog indeterminate. It stays up until onPostExecute
            // dismisses it.
            procesar = ProgressDialog.show(context, getString(R.string.processing_booking), getString(R.string.dialog_procesando_msj), true);
        }

        // metodo que se ejecuta en el hilo principal, despues de ejecutar la tarea
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if (result) {
                Toast.makeText(context, getString(R.string.favorite_deleted), Toast.LENGTH_LONG).show();
                // Reloads the whole list from the server instead of removing the item locally, so
                // the screen matches what the server kept.
                refresh();
            }else{
                // Hubo un error de coneccion al Servidor
                Toast.makeText(context, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Holds one favorite as parsed by Webservice. Latitude and longitude are boxed Doubles and are
     * unboxed when put into the booking Bundle. As a non-static inner class, it needs an enclosing
     * fragment instance.
     */
    public class Favorito {
        private int id;
        private String direccion;
        private Double latitud;
        private Double longitud;
        private String localidad;
        private int tipo;

        public Favorito(int id, String direccion, Double latitud, Double longitud, String localidad, int tipo) {
            this.id = id;
            this.direccion = direccion;
            this.latitud = latitud;
            this.longitud = longitud;
            this.localidad = localidad;
            this.tipo = tipo;
        }

        public int getId() {
            return id;
        }

        public String getDireccion() {
            return direccion;
        }

        public Double getLatitud() {
            return latitud;
        }

        public Double getLongitud() {
            return longitud;
        }

        public String getLocalidad() {
            return localidad;
        }

        public int getTipo() {
            return tipo;
        }
    }



}
