package com.alsarix.androidappusuariosono;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

import com.google.firebase.messaging.RemoteMessage;

import stubserver.StubServer;

/**
 * Test helper: the stand-in server, a passenger session, waiting for the app's background work
 * (AsyncTasks run on real threads and post back to the paused main looper), and the host's part
 * of a push.
 */
final class Harness {
	private Harness() { }

	static void server() {
		StubServer.ensureStarted();
	}

	/** Runs the main looper until cond holds, for at most 40 s. */
	static void until(String what, Callable<Boolean> cond) {
		// Deadline of 40 s of wall time. The loop runs the main looper before each check, so the
		// results of background work are handled first.
		long end = System.currentTimeMillis() + 40000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (cond.call()) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
				// Sleeping between polls gives the background threads time to finish their work
				// and post it back.
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			// Rethrown as it is, so a timeout keeps its "timed out waiting for" message. Other
			// failures are wrapped with `what`.
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	/** Moves Robolectric's clock (timers, CountDownTimers, delayed posts) by ms. */
	static void later(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/**
	 * Registers and verifies a passenger on the stand-in server, then keeps the session in
	 * config.txt as the app does after verifying (Id, Estado "1", Localidad). Returns the id.
	 */
	static int session(String email, String pass) throws Exception {
		server();
		JSONObject reg = new JSONObject(StubServer.request("/ws/usuario/registro/registro.php",
				new JSONObject().put("Nombre", "Ana").put("Apellido", "Prueba").put("Telefono", "3424000000")
						.put("Email", email).put("Pass", pass).put("Direccion", "San Martin 2300").toString()));
		int id = reg.getInt("id");
		StubServer.request("/ws/usuario/registro/ingreso_codigo.php",
				new JSONObject().put("Id", id).put("Codigo", reg.getString("codigo")).toString());
		// MODE_PRIVATE replaces any earlier config.txt, so each test starts from this session
		// alone.
		writeConfig(new JSONObject().put("Id", id).put("Estado", "1").put("Localidad", "Santa Fe").put("Ayuda", false));
		return id;
	}

	static void writeConfig(JSONObject config) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		OutputStreamWriter out = new OutputStreamWriter(c.openFileOutput("config.txt", Context.MODE_PRIVATE));
		out.write(config.toString());
		out.close();
	}

	/** The host's part of a push: hands each message queued for token to the app's service. */
	static int deliverPushes(GCMIntentService service, String token) {
		List<Map<String, String>> pushes = StubServer.takePushes(token);
		// Each message is copied into a new map, which the RemoteMessage then wraps.
		for (Map<String, String> p : pushes) service.onMessageReceived(new RemoteMessage("stub", new LinkedHashMap<String, String>(p)));
		return pushes.size();
	}

	/** Registers the app's push token for passenger id, as RegistrationIntentService does; returns it. */
	static String pushToken(int id) throws Exception {
		String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
		StubServer.request("/ws/gcm/registro_GCM.php", new JSONObject().put("IdGCM", token).put("Id", id).put("Tipo", "Pasajero").toString());
		return token;
	}

	/**
	 * Books a trip for passenger id (San Martín 2300 → Bv. Gálvez 1500) with the first company that
	 * has a free car, as ReservaAvanzada2 sends it, and returns the driver's "ViajeAceptado" push
	 * message with the driver's photo as the app keeps it ("foto").
	 */
	static JSONObject acceptedTrip(int id) throws Exception {
		// Companies are tried in this order; a reply without "OK" means that company had no free
		// car.
		for (int empresa : new int[] {1, 2, 4, 5}) {
			JSONObject r = new JSONObject(StubServer.request("/ws/usuario/reserva_avanzada/ingresa_reserva.php", new JSONObject()
					.put("IdEmpresa", empresa).put("IdUsuario", id).put("Localidad", "Santa+Fe")
					.put("DirOrigen", "San+Mart%EDn+2300").put("LatitudOrigen", -31.6445).put("LongitudOrigen", -60.7062)
					.put("DirDestino", "Bv.+G%E1lvez+1500").put("LatitudDestino", -31.627).put("LongitudDestino", -60.6965).toString()));
			if (!r.has("OK")) continue;
			// The acceptance push for this passenger is queued under "passenger-" + id.
			JSONObject m = new JSONObject(StubServer.takePushes("passenger-" + id).get(0).get("mensaje"));
			java.net.URLConnection c = new java.net.URL("http://api.example/ws/usuario/reserva/obtener_imagen_conductor.php").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(new JSONObject().put("Id", m.get("idConductor")).toString().getBytes());
			java.io.ByteArrayOutputStream foto = new java.io.ByteArrayOutputStream();
			java.io.InputStream in = c.getInputStream();
			for (int b; (b = in.read()) != -1; ) foto.write(b);
			in.close();
			// The photo is kept as Arrays.toString text, e.g. "[-119, 80, ...]", in the same form
			// as the "Imagen" extra.
			return m.put("foto", java.util.Arrays.toString(foto.toByteArray()));
		}
		throw new AssertionError("no company has a free car");
	}

	/**
	 * Opens a ride screen with the extras of an accepted trip: those ReservaAvanzada2 gives
	 * ChoferAsignado, which hands the same keys on to VehiculoLlego and it to Seguimiento.
	 */
	static <T extends android.app.Activity> T open(Class<T> screen, JSONObject m) throws Exception {
		android.os.Bundle b = new android.os.Bundle();
		b.putInt("IdViaje", m.getInt("IdViaje"));
		b.putInt("IdVehiculo", m.getInt("idVehiculo"));
		b.putInt("Metros", m.getInt("metros"));
		// The destination is marked as already set (1).
		b.putInt("EstadoDestino", 1);
		b.putString("IdGcmVehiculo", m.getString("idGcmVehiculo"));
		b.putString("Imagen", m.getString("foto"));
		b.putDouble("CostoTiempo", m.getDouble("costotiempo"));
		// Each extra key maps to the message field with its first letter lowered: "DirOrigen" →
		// "dirOrigen".
		for (String k : "Nombre Apellido Empresa DirOrigen DirDestino Patente Matricula Marca Modelo Registro".split(" "))
			b.putString(k, m.getString(Character.toLowerCase(k.charAt(0)) + k.substring(1)));
		for (String k : "Calificacion Bajada Ficha LatitudVehiculo LongitudVehiculo LatitudOrigen LongitudOrigen LatitudDestino LongitudDestino".split(" "))
			b.putDouble(k, m.getDouble(Character.toLowerCase(k.charAt(0)) + k.substring(1)));
		return org.robolectric.Robolectric.buildActivity(screen, new android.content.Intent().putExtras(b)).setup().get();
	}

	/** Frees the trip's car on the stand-in (cancels the trip if it is still running). */
	static void endTrip(int trip) throws Exception {
		if (trip != 0) StubServer.request("/ws/usuario/chofer_asignado/cancelar_viaje.php", new JSONObject().put("IdViaje", trip).toString());
	}

	/** The trip as the stand-in keeps it (historial/ver_viaje.php). */
	static JSONObject viaje(int trip) throws Exception {
		return new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + trip, null));
	}

	/** The latest push sent to token ({titulo, mensaje}); empties its outbox. */
	static JSONObject lastPush(String token) {
		List<Map<String, String>> pushes = StubServer.takePushes(token);
		// Takes every queued push but returns only the last one. An empty outbox throws
		// IndexOutOfBoundsException.
		return new JSONObject(pushes.get(pushes.size() - 1));
	}

	/** A push as the host hands it to GCMIntentService: titulo, then mensaje. */
	static RemoteMessage push(String titulo, JSONObject mensaje) {
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("titulo", titulo);
		data.put("mensaje", mensaje.toString());
		return new RemoteMessage("stub", data);
	}

	static String text(android.app.Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	static String dec(String s) throws Exception {
		// The app's form fields are encoded in ISO-8859-1; "+" decodes to a space.
		return java.net.URLDecoder.decode(s, "ISO-8859-1");
	}

	/** Waits until activity a starts another screen, checks which, and returns its intent. */
	static android.content.Intent next(final android.app.Activity a, Class<?> screen) {
		until(screen.getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
		android.content.Intent next = shadowOf(a).getNextStartedActivity();
		org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Waits for the latest toast to show string resource id. */
	static void toast(final android.app.Activity a, final int id) {
		until(a.getString(id), () -> a.getString(id).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	static void typeInDialog(int id, String text) {
		((android.widget.EditText) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).setText(text);
	}

	/** Clicks a button of the latest alert dialog and lets the dialog's click message run. */
	static void click(int which) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the AsyncTasks queued so far have run (a cancelled position poll ends after its 10 s sleep). */
	static void drain() {
		final boolean[] ran = {false};
		// This only waits for earlier tasks when they run one at a time. On the parallel pool,
		// earlier tasks may still be running when this one finishes.
		new android.os.AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				ran[0] = true;
				return null;
			}
		}.execute();
		until("earlier background tasks", () -> ran[0]);
	}

	/**
	 * For tests that open the main screen: its map polls the nearby cars with an AsyncTask that
	 * sleeps 3 s and then starts the next, for ever. This runs the test's AsyncTasks on threads of
	 * its own (one at a time, as AsyncTask.execute does, unless parallel) and ends them with the
	 * test: the poll's next round is refused, so it neither outlives the test nor holds the tasks
	 * of the tests after it.
	 */
	static ExternalResource ownTasks(final boolean parallel) {
		return new ExternalResource() {
			private ExecutorService tasks;

			@Override
			protected void before() {
				tasks = parallel ? Executors.newCachedThreadPool() : Executors.newSingleThreadExecutor();
				ShadowPausedAsyncTask.overrideExecutor(tasks);
			}

			@Override
			protected void after() {
				// Shutdown refuses new tasks, so the car poll cannot queue its next round. The 20
				// s wait covers a round that is already sleeping.
				tasks.shutdown();
				try {
					if (!tasks.awaitTermination(20, TimeUnit.SECONDS)) throw new AssertionError("background tasks still running");
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				// Handles the results the finished tasks posted to the main looper, before the
				// next test starts.
				until("last results handled", () -> true);
			}
		};
	}

	/** Shows the main screen's tab of button (its tag names the fragment) and waits until its list has loaded. */
	static android.widget.ListView tab(final Reservar r, int button, int listId) {
		// The button's tag is the tag of the fragment it shows.
		final String tag = (String) r.findViewById(button).getTag();
		r.findViewById(button).performClick();
		until("tab " + tag, () -> r.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& r.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		final android.view.View v = r.getSupportFragmentManager().findFragmentByTag(tag).getView();
		final android.widget.ListView list = v.findViewById(listId);
		// The list counts as loaded once it has an adapter and the fragment's progress bar is
		// gone.
		until("list of tab " + tag, () -> list.getAdapter() != null && v.findViewById(R.id.progressBar).getVisibility() == android.view.View.GONE);
		return list;
	}
}
