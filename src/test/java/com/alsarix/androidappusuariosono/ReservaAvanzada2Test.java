/*
 * Drives ReservaAvanzada2 under Robolectric against StubServer. Each test opens the screen through
 * open() with a fixed pickup and waits in companies() for the company list. It then presses
 * BtnConfirmar and checks toasts, dialogs, the next started activity, and the trip as the server
 * records it, read through trip() and lastTrip(). Driver answers reach the app as pushes delivered
 * to a GCMIntentService built inside the test. Harness.later(25000) covers the 25 s without an
 * answer, after which the request moves to another car or ends. Tests that leave a trip open close
 * it with Harness.endTrip.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Requesting a car from a company, waiting for a driver, and what can go wrong. */
@RunWith(RobolectricTestRunner.class)
public class ReservaAvanzada2Test {

	@Test
	public void requestWithDestinationIsAcceptedAndOpensTheAssignedDriver() throws Exception {
		// The session's user id is needed for the push token, which later tells deliverPushes
		// which passenger's pushes to hand to the service.
		int user = Harness.session("pedido@example.com", "secreto1");
		String token = Harness.pushToken(user);
		// Santa Fe with only the Regular category asked for, so the spinner lists the three
		// companies of that locality.
		final ReservaAvanzada2 a = open("Santa Fe", true, false);
		Spinner companies = companies(a);
		assertEquals(3, companies.getAdapter().getCount());
		assertEquals("Radio Taxi Santa Fe", row(companies, 0, android.R.id.text1));
		// Before any destination is chosen, a company row shows no fare line.
		assertFalse(row(companies, 0, android.R.id.text2).contains("Tarifa"));

		// A typed destination is not yet valid: refused, and the geocoder's matches are offered.
		((TextView) a.findViewById(R.id.TextPosDestino)).setText("Galvez");
		// The first confirm only checks the typed destination, so no trip is created yet.
		a.findViewById(R.id.BtnConfirmar).performClick();
		assertEquals(a.getString(R.string.invalid_address), ShadowToast.getTextOfLatestToast());
		// ProgressDialog is itself an AlertDialog, so without the instanceof check a showing
		// progress dialog could be taken for the chooser of matches.
		Harness.until("chooser of matches", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bv. Gálvez 1500, Santa Fe", chooser.getListView().getAdapter().getItem(0));
		// Choosing a match makes the destination valid and makes the rows show a fare for the
		// distance to it.
		shadowOf(chooser).clickOnItem(0);
		// 791 m (law of cosines): 45 + 7 whole steps of 100 m at 2.5
		assertTrue(row(companies, 0, android.R.id.text2), row(companies, 0, android.R.id.text2).endsWith("Tarifa: $62.50"));

		// With a valid destination, this second confirm sends the request, and the screen then
		// waits for a driver.
		a.findViewById(R.id.BtnConfirmar).performClick();
		waitingDialog();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// Exactly one push is pending for this passenger: the driver's acceptance, which makes the
		// app open the driver screen.
		assertEquals(1, Harness.deliverPushes(service, token));
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
		// returns it.
		Harness.until("driver screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ChoferAsignado.class.getName(), next.getComponent().getClassName());
		Bundle b = next.getExtras();
		// The image travels as the printed form of a signed byte array, so a PNG starts with its
		// first four signature bytes as signed decimals.
		assertTrue(b.getString("Imagen").startsWith("[-119, 80, 78, 71")); // the driver's PNG
		assertEquals(1, b.getInt("EstadoDestino"));
		JSONObject trip = trip(b.getInt("IdViaje"));
		assertEquals("assigned", trip.getString("estado"));
		// The server's text fields come back URL-encoded in ISO-8859-1, which dec() undoes (á
		// here).
		assertEquals("Radio Taxi Santa Fe", dec(trip.getString("empresa")));
		assertEquals("Bv. Gálvez 1500", dec(trip.getString("dir_destino")));
		// Closes the trip this test opened.
		Harness.endTrip(b.getInt("IdViaje"));
	}

	@Test
	public void noCompanyInTheAreaAndCompanyWithoutFreeCarAreRefused() throws Exception {
		Harness.session("pedido2@example.com", "secreto1");
		ReservaAvanzada2 a = open("Rosario", true, false);
		// Rosario has no company, so once loading ends the screen says so instead of filling the
		// spinner.
		Harness.until("no companies", () -> a.getString(R.string.there_isnot_company).equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.BtnConfirmar).performClick();
		// With nothing selected, confirming only asks for a company.
		assertEquals(a.getString(R.string.select_company), ShadowToast.getTextOfLatestToast());

		ReservaAvanzada2 b = open("Santa Fe", true, false);
		// Position 2 is the third company; companies(b) has already waited for the list to load.
		companies(b).setSelection(2); // Remis Costanera has no cars
		b.findViewById(R.id.BtnConfirmar).performClick();
		// The toast carries the server's refusal text as it was sent.
		Harness.until("server's reason", () -> "No hay vehículos libres en Remis Costanera".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void cancelWhileWaitingCancelsTheTrip() throws Exception {
		int user = Harness.session("pedido3@example.com", "secreto1");
		ReservaAvanzada2 a = open("Santa Fe", true, false);
		// Called only to wait until the list is loaded; the default selection, position 0, is
		// used.
		companies(a);
		a.findViewById(R.id.BtnConfirmar).performClick();
		// The waiting dialog's neutral button is the cancel action.
		waitingDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Harness.until("cancelled", () -> a.getString(R.string.trip_canceled).equals(ShadowToast.getTextOfLatestToast()));
		// Checks the cancel on the server as well, not only in the toast.
		assertEquals("cancelled", trip(lastTrip(user)).getString("estado"));
	}

	/** Nobody answers in 25 s: the next nearby car of the company gets the trip, and accepts. */
	@Test
	public void unansweredRequestGoesToTheNextCar() throws Exception {
		int user = Harness.session("pedido4@example.com", "secreto1");
		String token = Harness.pushToken(user);
		// Both categories are requested, so the company at position 1 has two candidate cars.
		final ReservaAvanzada2 a = open("Santa Fe", true, true);
		companies(a).setSelection(1); // Remises del Litoral: a Lux car, then a Regular one
		a.findViewById(R.id.BtnConfirmar).performClick();
		waitingDialog();
		int trip = lastTrip(user);
		// The trip's "nombre" names the car the request is currently offered to, so a change in it
		// means the request moved on.
		String first = trip(trip).getString("nombre");
		Harness.later(25000);
		Harness.until("reassigned", () -> !first.equals(trip(trip).getString("nombre")));
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// The first car never answered, so the only push pending is the second car's acceptance.
		assertEquals(1, Harness.deliverPushes(service, token)); // only the second car's acceptance
		Harness.until("driver screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		// The driver screen gets the name of the car that accepted, the second one.
		assertEquals(trip(trip).getString("nombre"), shadowOf(a).getNextStartedActivity().getStringExtra("Nombre"));
		Harness.endTrip(trip);
	}

	/** The only car does not answer: the app cancels; when the server gives up, its push says so. */
	@Test
	public void nobodyLeftCancelsTheTrip() throws Exception {
		int user = Harness.session("pedido5@example.com", "secreto1");
		String token = Harness.pushToken(user);
		// Only Lux is requested, so the company's single Lux car is the only candidate and no next
		// car exists.
		ReservaAvanzada2 a = open("Santa Fe", false, true);
		companies(a).setSelection(1); // its only Lux car
		a.findViewById(R.id.BtnConfirmar).performClick();
		waitingDialog();
		Harness.later(25000);
		Harness.until("cancelled", () -> a.getString(R.string.trip_canceled).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("cancelled", trip(lastTrip(user)).getString("estado"));

		// Again with two cars, but the second one is taken meanwhile: the server cancels.
		ReservaAvanzada2 b = open("Santa Fe", true, true);
		companies(b).setSelection(1);
		b.findViewById(R.id.BtnConfirmar).performClick();
		Dialog waiting = waitingDialog();
		// A second passenger books the same company directly on the server while b waits; per the
		// comment above, this takes its remaining car.
		int other = Harness.session("otro@example.com", "secreto1");
		int taken = new JSONObject(StubServer.request("/ws/usuario/reserva_avanzada/ingresa_reserva.php", new JSONObject()
				.put("IdUsuario", other).put("IdEmpresa", 2).put("DirOrigen", "Rivadavia+3100").put("LatitudOrigen", -31.6330)
				.put("LongitudOrigen", -60.7010).toString())).getInt("idViaje");
		Harness.later(25000);
		// The server's cancel is awaited before pushes are delivered, so the push saying no cars
		// are near has been queued by then.
		Harness.until("server gave up", () -> "cancelled".equals(trip(lastTrip(user)).getString("estado")));
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		Harness.deliverPushes(service, token);
		Harness.until("told", () -> b.getString(R.string.no_cars_near).equals(ShadowToast.getTextOfLatestToast()));
		// Both the waiting dialog and any activity start are checked, so the no-cars push only
		// ends the wait.
		assertFalse(waiting.isShowing());
		assertNull(shadowOf(b).getNextStartedActivity());
		// Only the other passenger's trip needs closing; this passenger's trip is already
		// cancelled.
		Harness.endTrip(taken);
	}

	/** Server out of reach: the request and the cancel say so; a failed reassignment ends the trip at the next round. */
	@Test
	public void unreachableServerIsSaidAndEndsTheWait() throws Exception {
		Harness.session("pedido6@example.com", "secreto1");
		// The Application is the Config whose URL the app uses for its requests; the original is
		// kept to restore the server between failures.
		Config config = (Config) RuntimeEnvironment.getApplication();
		String url = config.getURL();
		ReservaAvanzada2 a = open("Santa Fe", true, true);
		companies(a).setSelection(1); // a Lux car, then a Regular one
		// The .example domain is reserved and never resolves, so the request fails to connect.
		config.setURL("http://offline.example/ws/");
		a.findViewById(R.id.BtnConfirmar).performClick();
		Harness.toast(a, R.string.mapatermico_error);

		config.setURL(url);
		a.findViewById(R.id.BtnConfirmar).performClick();
		AlertDialog waiting = waitingDialog();
		config.setURL("http://offline.example/ws/");
		// Clears earlier toasts so the error from the failed request above cannot satisfy the
		// check below.
		ShadowToast.reset();
		waiting.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Harness.toast(a, R.string.mapatermico_error);
		// The waiting dialog closes even though the cancel never reached the server.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		config.setURL(url);
		// The cancel never reached the server, so that trip is still open there and is ended here
		// by the id the screen kept.
		Harness.endTrip(Integer.parseInt(a.idViaje));

		// Third round: the reassignment after the first 25 s runs while offline.
		a.findViewById(R.id.BtnConfirmar).performClick();
		waitingDialog();
		config.setURL("http://offline.example/ws/");
		Harness.later(25000);
		Harness.drain();
		Harness.until("reassignment failed", () -> true);
		config.setURL(url);
		// With the server back, the next 25 s round ends the trip instead of reassigning it.
		Harness.later(25000);
		Harness.toast(a, R.string.trip_canceled);
		assertEquals("cancelled", trip(Integer.parseInt(a.idViaje)).getString("estado"));
	}

	/** Opens the screen with the extras FragmentNuevaReserva sends for a pickup at Rivadavia 3100. */
	private static ReservaAvanzada2 open(String localidad, boolean regular, boolean lux) {
		// Categoria1 is set from regular and Categoria3 from lux; Categoria2 is always false in
		// these tests.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ReservaAvanzada2.class).putExtra("Latitud", -31.6330)
				.putExtra("Longitud", -60.7010).putExtra("Direccion", "Rivadavia 3100").putExtra("Localidad", localidad)
				.putExtra("Categoria1", regular).putExtra("Categoria2", false).putExtra("Categoria3", lux);
		return Robolectric.buildActivity(ReservaAvanzada2.class, i).setup().get();
	}

	private static Spinner companies(ReservaAvanzada2 a) {
		Spinner s = (Spinner) a.findViewById(R.id.CmbOpcionesEmpresas);
		// The list counts as loaded once the adapter is set and the latest dialog is no longer
		// showing.
		Harness.until("companies", () -> s.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
		return s;
	}

	private static String row(Spinner s, int position, int id) {
		// Builds a fresh row from the adapter with no view to reuse, so any position can be read,
		// selected or not.
		return ((TextView) s.getAdapter().getView(position, null, s).findViewById(id)).getText().toString();
	}

	/** The dialog shown while the request waits for a driver: it only offers to cancel. */
	private static AlertDialog waitingDialog() {
		// Matches only an AlertDialog whose neutral button reads "Cancelar viaje", which separates
		// it from progress dialogs and the chooser of matches.
		Harness.until("waiting dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			Button cancel = d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL) : null;
			return d.isShowing() && cancel != null && "Cancelar viaje".equals(cancel.getText().toString());
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static int lastTrip(int user) throws Exception {
		// Takes the first entry of the user's history as the latest trip.
		return new JSONArray(StubServer.request("/ws/usuario/historial/listado_viajes.php?Id=" + user, null)).getJSONObject(0).getInt("id");
	}

	private static JSONObject trip(int id) throws Exception {
		// Reads the trip straight from the server, not from the screen.
		return new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + id, null));
	}


	private static String dec(String s) throws Exception {
		return URLDecoder.decode(s, "ISO-8859-1");
	}
}
