package com.alsarix.androidappusuariosono;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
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

	/** Runs the main looper until cond holds, for at most 20 s. */
	static void until(String what, Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (cond.call()) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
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
		for (Map<String, String> p : pushes) service.onMessageReceived(new RemoteMessage("stub", new LinkedHashMap<String, String>(p)));
		return pushes.size();
	}

	/** Registers the app's push token for passenger id, as RegistrationIntentService does; returns it. */
	static String pushToken(int id) throws Exception {
		String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
		StubServer.request("/ws/gcm/registro_GCM.php", new JSONObject().put("IdGCM", token).put("Id", id).put("Tipo", "Pasajero").toString());
		return token;
	}
}
