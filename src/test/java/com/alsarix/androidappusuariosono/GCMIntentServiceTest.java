/*
 * Feeds pushes into GCMIntentService.onMessageReceived by hand, as the host would, and checks what
 * the application does with them. An accepted-trip push arriving while no screen is open raises a
 * dialog: the positive button opens ChoferAsignado, and the negative one cancels the trip on the
 * server. Other pushes are re-sent as broadcasts. Tests whose trip stays active end it with
 * Harness.endTrip so its car is free for later tests.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.messaging.RemoteMessage;

import stubserver.StubServer;

/** Pushes reaching the app through GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	/**
	 * Activities started from the service go through the application, so the shadow of app records
	 * them.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void acceptedTripWithTheAppClosedAsksThenOpensTheDriver() throws Exception {
		JSONObject accepted = acceptedTripAsked("cerrada@example.com");
		int trip = accepted.getInt("IdViaje");
		click(DialogInterface.BUTTON_POSITIVE);
		// The driver screen is started asynchronously after the click, so the test waits for it to
		// be recorded.
		Harness.until("driver screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ChoferAsignado.class.getName(), next.getComponent().getClassName());
		assertEquals(trip, next.getIntExtra("IdViaje", 0));
		assertEquals(accepted.getString("idGcmVehiculo"), next.getStringExtra("IdGcmVehiculo")); // where the charge push goes
		assertTrue(next.getStringExtra("Imagen").startsWith("[-119, 80, 78, 71")); // the driver's PNG
		// The trip is still active after opening the driver screen, so it is ended here.
		Harness.endTrip(trip);
	}

	@Test
	public void rejectingTheAcceptedTripCancelsIt() throws Exception {
		int trip = acceptedTripAsked("cerrada2@example.com").getInt("IdViaje");
		// The negative button rejects the accepted trip.
		click(DialogInterface.BUTTON_NEGATIVE);
		Harness.until("cancelled", () -> app.getString(R.string.booking_canceled).equals(ShadowToast.getTextOfLatestToast()));
		JSONObject t = new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + trip, null));
		// The server itself must mark the trip cancelled, not just the toast.
		assertEquals("cancelled", t.getString("estado"));
	}

	@Test
	public void aRejectThatFailsIsNotShownAsCancelled() throws Exception {
		int trip = acceptedTripAsked("cerrada3@example.com").getInt("IdViaje");
		((Config) app).setURL("http://api.example:1/ws/"); // no connection
		// The application now points at an address that cannot connect, so the cancel request
		// fails.
		click(DialogInterface.BUTTON_NEGATIVE);
		Harness.until("answer", () -> ShadowToast.getTextOfLatestToast() != null);
		// On failure the error toast appears instead of booking_canceled.
		assertEquals(app.getString(R.string.mapatermico_error), ShadowToast.getTextOfLatestToast());
		// The cancel never reached the server, so the trip is ended here.
		Harness.endTrip(trip);
	}

	@Test
	public void otherMessagesAreRelayedAsBroadcasts() throws Exception {
		Harness.session("relay@example.com", "secreto1");
		List<String> got = new ArrayList<String>();
		// One local receiver and two global ones: on "GCM" and on
		// GenerarPagoBroadcast.PROCESS_RESPONSE.
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder("local", got), new IntentFilter("GCM"));
		app.registerReceiver(recorder("GCM", got), new IntentFilter("GCM"));
		app.registerReceiver(recorder("GCM2", got), new IntentFilter(GenerarPagoBroadcast.PROCESS_RESPONSE));
		Map<String, String> data = new LinkedHashMap<String, String>();
		// A title other than the accepted-trip one is only relayed and raises no dialog.
		data.put("titulo", "MensajeVehiculoLlego");
		data.put("mensaje", "{\"msj\":\"Estoy+en+la+puerta\"}");
		Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(new RemoteMessage("stub", data));
		// Idling once delivers the broadcasts that were sent.
		Harness.until("relayed", () -> true);

		String relayed = " MensajeVehiculoLlego " + data.get("mensaje");
		// The local and global deliveries can arrive in any order, so the list is sorted before
		// comparing.
		Collections.sort(got);
		assertEquals(List.of("GCM" + relayed, "GCM2" + relayed, "local" + relayed), got);
		// No dialog was raised for a relayed message.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Records each delivery as "name titulo mensaje".
	 */
	private static BroadcastReceiver recorder(final String name, final List<String> got) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(name + " " + intent.getStringExtra("titulo") + " " + intent.getStringExtra("mensaje"));
			}
		};
	}

	/**
	 * A passenger books and a driver accepts while the app is closed: the push raises a dialog.
	 * Returns the accepted message.
	 */
	private JSONObject acceptedTripAsked(String email) throws Exception {
		int user = Harness.session(email, "secreto1");
		// The push token is registered so the server's acceptance push is queued for it.
		String token = Harness.pushToken(user);
		StubServer.request("/ws/usuario/reserva_avanzada/ingresa_reserva.php", new JSONObject()
				.put("IdUsuario", user).put("IdEmpresa", 1).put("DirOrigen", "Rivadavia+3100").put("LatitudOrigen", -31.6330)
				.put("LongitudOrigen", -60.7010).put("DirDestino", "Urquiza+2000").put("LatitudDestino", -31.6440)
				.put("LongitudDestino", -60.7020).toString());
		// takePushes also empties the token's outbox, leaving exactly the one acceptance push.
		List<Map<String, String>> pushes = StubServer.takePushes(token);
		assertEquals(1, pushes.size());
		// The map is copied before being wrapped in a RemoteMessage.
		Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(new RemoteMessage("stub", new LinkedHashMap<String, String>(pushes.get(0))));
		Harness.until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(app.getString(R.string.dialog_aceptado_tit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The push's mensaje, parsed, carries IdViaje, idGcmVehiculo and the other trip details.
		return new JSONObject(pushes.get(0).get("mensaje"));
	}

	/**
	 * Presses a button on whichever alert dialog was shown last.
	 */
	private static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
	}
}
