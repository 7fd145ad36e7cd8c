package com.alsarix.androidappusuariosono;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.models.CardBuilder;

import stubserver.StubServer;

/** The payment receiver, hosted by the car-arrived screen that registers it. */
@RunWith(RobolectricTestRunner.class)
public class GenerarPagoBroadcastTest {
	private JSONObject aceptado;
	private int user, trip;

	@After
	public void release() throws Exception {
		Harness.endTrip(trip);
	}

	private VehiculoLlego start(String email) throws Exception {
		aceptado = Harness.acceptedTrip(user = Harness.session(email, "secreto1"));
		trip = aceptado.getInt("IdViaje");
		return Robolectric.buildActivity(VehiculoLlego.class, new Intent().putExtras(Harness.tripExtras(aceptado))).setup().get();
	}

	/** Waits for the push to the driver to go out, then returns its message. */
	private JSONObject chargeSentToCar(final VehiculoLlego a) throws Exception {
		Harness.until("driver told", () -> a.getString(R.string.msj_a_conductor).equals(ShadowToast.getTextOfLatestToast()));
		Harness.drain();
		List<Map<String, String>> pushes = StubServer.takePushes(aceptado.getString("idGcmVehiculo"));
		assertEquals("Forzar", pushes.get(pushes.size() - 1).get("titulo"));
		return new JSONObject(pushes.get(pushes.size() - 1).get("mensaje"));
	}

	/** Card.tokenize as the Braintree library runs it for the screen. */
	private static void tokenize(VehiculoLlego a, String month) throws Exception {
		String token = new JSONObject(StubServer.request("/ws/usuario/pagos/config.php", "{\"opcion\":\"GetToken\"}")).getString("Token");
		Card.tokenize(BraintreeFragment.newInstance(a, token), new CardBuilder().cardNumber("4111111111111111")
				.expirationMonth(month).expirationYear("2035"));
		Harness.until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void cardNonceAsksForATipAndChargesIt() throws Exception {
		VehiculoLlego a = start("c-pago1@example.com");
		tokenize(a, "12");
		assertEquals("Tip", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("20");
		Harness.click(BUTTON_POSITIVE);
		JSONObject m = chargeSentToCar(a);
		assertEquals(trip, m.getInt("IdViaje"));
		assertEquals(20, m.getInt("Propina"));
		JSONObject detalles = new JSONObject(StubServer.takePushes("passenger-" + user).get(0).get("mensaje")).getJSONObject("Detalles");
		assertEquals(detalles.getDouble("Costo") + 20, detalles.getDouble("Total"), 0.001);
	}

	@Test
	public void refusedCardEndsTheRideUnpaid() throws Exception {
		VehiculoLlego a = start("c-pago2@example.com");
		tokenize(a, "13");
		assertEquals(a.getString(R.string.configpagos_card_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Harness.click(BUTTON_POSITIVE);
		JSONObject m = chargeSentToCar(a);
		assertEquals("Forzar", m.getString("Forzar"));
		assertEquals("", m.getString("Nonce"));
		assertEquals("finished", new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + trip, null)).getString("estado"));
		assertTrue(StubServer.takePushes("passenger-" + user).isEmpty());
	}

	@Test
	public void driverAsksForTheChargeThenCancels() throws Exception {
		final VehiculoLlego a = start("c-pago3@example.com");
		GCMIntentService gcm = Robolectric.setupService(GCMIntentService.class);
		gcm.onMessageReceived(Harness.push("CobroViaje",
				new JSONObject().put("IdViaje", trip).put("gcm_vehiculo", aceptado.getString("idGcmVehiculo"))));
		JSONObject m = chargeSentToCar(a);
		assertEquals(trip, m.getInt("IdViaje"));
		assertEquals("ok", m.getString("Nonce"));

		gcm.onMessageReceived(Harness.push("CancelarViaje", new JSONObject().put("IdViaje", trip)));
		Harness.until("rating screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(Calificar.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
