/*
 * Runs RegistrationIntentService's onHandleIntent directly on the test thread. The first test
 * checks that the token reported by FirebaseInstanceId reaches the server: it books a trip for the
 * passenger and reads IdGCMPasajero from the reply. The second points Config at an address with no
 * listener and checks that the preference sentTokenToServer is left false.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {
	@Test
	public void registersThisInstallsPushTokenForThePassenger() throws Exception {
		int id = Harness.session("a-push@example.com", "secreto1");
		// Started as Reservar starts it.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class);
		ServiceController<RegistrationIntentService> service = Robolectric.buildService(RegistrationIntentService.class, start).create();
		// Called directly so the request has finished before anything is checked.
		service.get().onHandleIntent(start);
		service.destroy();
		// A booking for the passenger is answered with the push token the server now holds for them.
		JSONObject trip = new JSONObject(StubServer.request("/ws/usuario/reserva_avanzada/ingresa_reserva.php",
				new JSONObject().put("IdUsuario", id).put("IdEmpresa", 1).put("LatitudOrigen", -31.6445).put("LongitudOrigen", -60.7062).toString()));
		// The trip is cancelled right away; only its booking reply is needed.
		StubServer.request("/ws/usuario/chofer_asignado/cancelar_viaje.php", new JSONObject().put("IdViaje", trip.getInt("idViaje")).toString());
		assertEquals(FirebaseInstanceId.getInstance().getToken(), trip.getString("IdGCMPasajero"));
	}

	@Test
	public void anUnreachableServerLeavesTheTokenUnsent() {
		Config app = (Config) RuntimeEnvironment.getApplication();
		// Nothing listens on port 1 here, so the request cannot connect.
		app.setURL("http://api.example:1/ws/"); // no connection
		Intent start = new Intent(app, RegistrationIntentService.class);
		Robolectric.buildService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
		// The default passed is true, so reading false means the service wrote false itself.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));
	}
}
