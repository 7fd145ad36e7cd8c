/*
 * Tests the scheduled-bookings tab of Reservar and the AgregarReservaDialog screen it starts,
 * against StubServer. Each test logs a passenger in through Harness.session, seeds or creates
 * bookings, drives the UI, then reads the server's own listing back to check what was really saved
 * or deleted. Every wait goes through Harness.until, which idles the paused main looper between
 * checks, so results posted back from background threads are handled before the assertions run.
 * The dialog helpers share ShadowAlertDialog's "latest dialog" slot, so they reset it before any
 * click that should raise a new dialog.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import stubserver.StubServer;

/** Scheduled bookings: FragmentLater on the main screen and the booking dialog (AgregarReservaDialog) it opens. */
@RunWith(RobolectricTestRunner.class)
public class FragmentLaterTest {
	/**
	 * Passing true installs a cached thread pool for AsyncTasks, so a screen's background tasks
	 * may run side by side instead of one after another; the rule waits for them to end after each
	 * test.
	 */
	@Rule
	public final ExternalResource tasks = Harness.ownTasks(true);

	/**
	 * Creates a booking directly through abm_reserva.php for company 1 and returns the server's
	 * IdViaje. The date uses the dialog's "year-month-day;time" form with an unpadded month and
	 * day, e.g. "2030-3-9;10:30:00". The address and notes are sent URL-encoded, and the tests
	 * later expect them decoded on screen.
	 */
	private static int seed(int user, String date) throws Exception {
		return new JSONObject(StubServer.request("/ws/usuario/historial/abm_reserva.php", new JSONObject().put("Accion", "Create")
				.put("IdUsuario", user).put("IdEmpresa", 1).put("Date", date).put("DirOrigen", "San+Mart%EDn+2300").put("LatitudOrigen", -31.6445)
				.put("LongitudOrigen", -60.7062).put("Localidad", "Santa+Fe").put("Observaciones", "Con+valija").toString())).getInt("IdViaje");
	}

	/**
	 * The server's booking list for user, read apart from the UI so a test can confirm what the
	 * screen actually saved or removed.
	 */
	private static JSONArray bookings(int user) throws Exception {
		return new JSONArray(StubServer.request("/ws/usuario/historial/listado_reservas.php?Id=" + user, null));
	}

	/**
	 * setup() runs create, start, resume and visible, so the main screen's fragments and tab
	 * buttons exist before a test touches them.
	 */
	private static Reservar launcher() {
		return Robolectric.buildActivity(Reservar.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/**
	 * Builds row i through the adapter rather than the ListView's children, so it works even if
	 * the list was never laid out. It joins text1 and text2, e.g. "San Martín 2300 | 09/03/2030
	 * 10:30:00".
	 */
	private static String row(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	private static AlertDialog latestDialog() {
		// A ProgressDialog is also an AlertDialog and can become the latest one, so it is skipped;
		// the wait lasts until a dialog with real content is showing.
		Harness.until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a booking and waits for its detail dialog (ver_viaje.php). */
	private static AlertDialog tap(ListView list, int i) {
		// Clears the previous latest dialog so the wait below cannot return the dialog from an
		// earlier tap.
		ShadowAlertDialog.reset();
		// Fires the list's item-click listener for position i, which loads the booking and shows
		// its detail dialog.
		shadowOf(list).performItemClick(i);
		return latestDialog();
	}

	/** Picks the date and time with the booking dialog's own pickers (materialdatetimepicker). */
	private static void pickDate(AgregarReservaDialog d, int year, int month, int day, int hour, int minute) {
		// The date field opens the library's date picker under tag "Datepickerdialog"; confirming
		// it opens the time picker under "Timepickerdialog", so the two waits must come in this
		// order.
		d.findViewById(R.id.date).performClick();
		Harness.until("date picker", () -> d.getFragmentManager().findFragmentByTag("Datepickerdialog") != null);
		DatePickerDialog dp = (DatePickerDialog) d.getFragmentManager().findFragmentByTag("Datepickerdialog");
		// The month is zero-based, as in the library's callback: (2031, 0, 20) is 20 January 2031,
		// which later reads back as "2031-01-20".
		dp.onDayOfMonthSelected(year, month, day);
		dp.getDialog().findViewById(R.id.ok).performClick();
		Harness.until("time picker", () -> d.getFragmentManager().findFragmentByTag("Timepickerdialog") != null);
		TimePickerDialog tp = (TimePickerDialog) d.getFragmentManager().findFragmentByTag("Timepickerdialog");
		((RadialPickerLayout) tp.getDialog().findViewById(R.id.time_picker)).setTime(new Timepoint(hour, minute, 0));
		// OK on the time picker calls the dialog's onTimeSet, which writes the combined date and
		// time into R.id.date.
		tp.getDialog().findViewById(R.id.ok).performClick();
	}

	/** Confirm with the origin not yet validated geocodes it; the chooser's first match validates it. */
	private static void validateOrigin(AgregarReservaDialog d) {
		// Confirm is pressed only after the company lookup has finished, shown by its loading
		// layout being hidden.
		Harness.until("companies", () -> d.findViewById(R.id.layoutOpcionesEmpresasLoading).getVisibility() == View.GONE);
		ShadowAlertDialog.reset();
		// While the origin is unvalidated, this click starts a geocoding lookup instead of saving,
		// so a caller must confirm a second time to save.
		d.findViewById(R.id.BtnConfirmar).performClick();
		// The chooser is a list dialog of address matches; item 0 takes the first match and marks
		// the origin validated.
		shadowOf(latestDialog()).clickOnItem(0);
	}

	@Test
	public void bookingIsListedEditedAndDeleted() throws Exception {
		int user = Harness.session("later@example.com", "secreto1");
		int id = seed(user, "2030-3-9;10:30:00");
		Reservar r = launcher();
		// Harness.tab returns once the tab's progress bar is gone, so the count below reflects the
		// loaded list.
		ListView list = Harness.tab(r, R.id.BtnLater, R.id.listViewLater);
		assertEquals(1, list.getAdapter().getCount());
		// The list shows the decoded pickup address and the date reordered as day/month/year.
		assertEquals("San Martín 2300 | 09/03/2030 10:30:00", row(list, 0));

		AlertDialog detail = tap(list, 0);
		// The detail message shows date, pickup and destination, separated by blank lines. The
		// destination reads as not defined because seed sent no destination.
		assertTrue(shadowOf(detail).getMessage().toString().startsWith(r.getString(R.string.texto_fecha) + "09/03/2030 10:30:00\n\n"
				+ r.getString(R.string.pickup_location) + "San Martín 2300\n\n" + r.getString(R.string.destination_address) + r.getString(R.string.not_defined)));
		// The positive button edits the booking. The started activity is only recorded by the
		// shadow, so the test reads its intent instead of it opening.
		detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.until("edit dialog", () -> shadowOf(r).peekNextStartedActivity() != null);
		Intent edit = shadowOf(r).getNextStartedActivity();
		assertEquals(AgregarReservaDialog.class.getName(), edit.getComponent().getClassName());
		assertEquals("Update", edit.getStringExtra("Accion"));
		assertEquals(id, edit.getIntExtra("IdViaje", 0));

		// The edit screen is built by hand from the captured intent, because Robolectric records
		// started activities without running them.
		AgregarReservaDialog d = Robolectric.buildActivity(AgregarReservaDialog.class, edit).setup().get();
		// The edit screen prefills the origin with its locality appended, the date zero-padded
		// ("2030-03-09;10:30:00") and the decoded notes.
		assertEquals("San Martín 2300, Santa Fe", ((TextView) d.findViewById(R.id.TextDireccionOrigen)).getText().toString());
		assertEquals("2030-03-09;10:30:00", ((TextView) d.findViewById(R.id.date)).getText().toString());
		assertEquals("Con valija", ((TextView) d.findViewById(R.id.TextObservaciones)).getText().toString());
		pickDate(d, 2031, 0, 20, 8, 15);
		validateOrigin(d);
		// Second confirm: the origin is now validated, so this saves with Accion "Update".
		d.findViewById(R.id.BtnConfirmar).performClick();
		// The dialog finishes itself once the server has accepted the save.
		Harness.until("booking saved", d::isFinishing);
		assertEquals(r.getString(R.string.booking_ok), ShadowToast.getTextOfLatestToast());
		JSONObject b = bookings(user).getJSONObject(0);
		// Same id as the seeded booking, so the edit updated it instead of creating a second one.
		assertEquals(id, b.getInt("id"));
		assertEquals("2031-01-20 08:15:00", b.getString("fecha") + " " + b.getString("hora"));
		// The list reloads by itself after the save; waiting for the new date at the end of the
		// row shows the reload has landed.
		Harness.until("list refreshed", () -> list.getAdapter().getCount() == 1 && row(list, 0).endsWith("20/01/2031 08:15:00"));

		// The negative button of the detail dialog asks for confirmation before deleting.
		tap(list, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog confirm = latestDialog();
		assertEquals(r.getString(R.string.delete_booking), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.until("deleted", () -> r.getString(R.string.trip_canceled).equals(ShadowToast.getTextOfLatestToast()));
		// The cancel toast can arrive before the reload, so the empty list is waited for
		// separately.
		Harness.until("list emptied", () -> list.getAdapter().getCount() == 0);
		assertEquals(0, bookings(user).length());
	}

	@Test
	public void aClosedMainScreenNoLongerReloadsItsBookings() throws Exception {
		Harness.session("later4@example.com", "secreto1");
		// The controller is kept so the screen can be taken through pause, stop and destroy below.
		org.robolectric.android.controller.ActivityController<Reservar> c = Robolectric.buildActivity(Reservar.class, new Intent(Intent.ACTION_MAIN)).setup();
		ListView list = Harness.tab(c.get(), R.id.BtnLater, R.id.listViewLater);
		c.pause().stop().destroy();
		// A booking saved afterwards ("LATER") must not start a reload (which hides the list) in the closed screen.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> { });
		android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("LATER"));
		// A condition that is always true idles the main looper once, which delivers the local
		// broadcast.
		Harness.until("broadcast", () -> true);
		// The list is still visible, so no receiver of the destroyed screen reacted.
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void newBookingFromTheAddButtonIsSentAndListed() throws Exception {
		int user = Harness.session("later3@example.com", "secreto1");
		// This GPS fix is set as the last known location before launch, so the main screen can
		// reverse-geocode a pickup address on start.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-31.6347);
		here.setLongitude(-60.7050);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Reservar r = launcher();
		// getData() gains "direccion" once the pickup address for the fix has been looked up.
		Harness.until("pickup address", () -> r.getData().has("direccion"));
		ListView list = Harness.tab(r, R.id.BtnLater, R.id.listViewLater);
		assertEquals(0, list.getAdapter().getCount());

		// Fragment tag "1" is the scheduled-bookings tab; its add button starts
		// AgregarReservaDialog with Accion "Create" and the map's pickup.
		r.getSupportFragmentManager().findFragmentByTag("1").getView().findViewById(R.id.btnAgregar).performClick();
		Intent add = shadowOf(r).getNextStartedActivity();
		assertEquals("Create", add.getStringExtra("Accion"));
		AgregarReservaDialog d = Robolectric.buildActivity(AgregarReservaDialog.class, add).setup().get();
		// The origin is prefilled from the pickup found for the fix, with the locality appended.
		assertEquals("Bv. Pellegrini 2500, Santa Fe", ((TextView) d.findViewById(R.id.TextDireccionOrigen)).getText().toString());
		validateOrigin(d);
		pickDate(d, 2030, 5, 4, 21, 40);
		// The destination from the autocomplete's suggestion: validated, the company's fare shows.
		AutoCompleteTextView destino = d.findViewById(R.id.TextPosDestino);
		destino.requestFocus();
		destino.setText("Bv. Gálvez");
		// Suggestions arrive from the adapter's filtering, so the wait polls until at least one
		// entry is present.
		Harness.until("suggestions", () -> destino.getAdapter().getCount() > 0);
		destino.showDropDown();
		ListView sugerencias = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// populateItems makes the shadow build the popup's rows so that position 0 can be clicked.
		shadowOf(sugerencias).populateItems();
		shadowOf(sugerencias).performItemClick(0);
		assertEquals("Bv. Gálvez 1500, Santa Fe, Argentina", destino.getText().toString());
		Spinner empresas = d.findViewById(R.id.CmbOpcionesEmpresas);
		// A fare of -1 means none yet; once it changes, the destination has been validated and the
		// company's fare computed.
		Harness.until("fare", () -> ((ReservaAvanzada2.Empresa) empresas.getSelectedItem()).getTarifa() != -1);
		d.findViewById(R.id.BtnConfirmar).performClick();
		Harness.until("booking saved", d::isFinishing);
		Harness.until("list refreshed", () -> list.getAdapter().getCount() == 1);
		// The row shows only the pickup address and the chosen date, 4 June 2030 (zero-based month
		// 5).
		assertEquals("Bv. Pellegrini 2500 | 04/06/2030 21:40:00", row(list, 0));
		// ver_viaje.php is read because the listing lacks destination, fare and distance.
		JSONObject b = new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + bookings(user).getJSONObject(0).getInt("id"), null));
		assertEquals("Bv.+G%E1lvez+1500", b.getString("dir_destino"));
		// With delta 0, the saved fare must equal the spinner's fare truncated to an int.
		assertEquals((int) ((ReservaAvanzada2.Empresa) empresas.getSelectedItem()).getTarifa(), b.getDouble("tarifa"), 0);
		// A distance over 500 shows that a computed route length was stored with the booking.
		assertTrue(b.getInt("distancia") > 500);
	}

	/** Started as FragmentLater's add button starts it (Create, with the map's pickup if any). */
	private static AgregarReservaDialog create(double lat, double lng, String direccion, String localidad) {
		return Robolectric.buildActivity(AgregarReservaDialog.class, new Intent(RuntimeEnvironment.getApplication(), AgregarReservaDialog.class)
				.putExtra("Latitud", lat).putExtra("Longitud", lng).putExtra("Direccion", direccion).putExtra("Localidad", localidad)
				.putExtra("Accion", "Create")).setup().get();
	}

	private static void confirmShows(AgregarReservaDialog d, int message) {
		// Resetting first means only a toast raised by this click can satisfy the wait.
		ShadowToast.reset();
		d.findViewById(R.id.BtnConfirmar).performClick();
		Harness.until(d.getString(message), () -> d.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void missingOriginCompanyDateOrValidDestinationIsRefused() throws Exception {
		int user = Harness.session("agregar@example.com", "secreto1");
		// No pickup from the map: no locality, so no company can be offered.
		AgregarReservaDialog d = create(0, 0, "", "");
		Harness.until("no company", () -> d.getString(R.string.there_isnot_company).equals(ShadowToast.getTextOfLatestToast()));
		TextView origen = d.findViewById(R.id.TextDireccionOrigen);
		origen.setText("");
		// An empty origin is the first thing confirm refuses.
		confirmShows(d, R.string.check_pickup_location);
		origen.setText("Urquiza 2000");
		validateOrigin(d);
		// Validation keeps the typed text; the chosen match does not overwrite it.
		assertEquals("Urquiza 2000", origen.getText().toString());
		// The origin is now valid, but with no locality there is still no company, so confirm
		// refuses next on company.
		confirmShows(d, R.string.select_company);

		AgregarReservaDialog e = create(-31.6440, -60.7020, "Urquiza 2000", "Santa Fe");
		validateOrigin(e);
		// With origin and company set, the next refusal is the missing date.
		confirmShows(e, R.string.select_date);
		// The date callbacks are called directly with a null picker, skipping the picker dialogs.
		e.onDateSet(null, 2030, 6, 1);
		e.onTimeSet(null, 9, 0, 0);
		((TextView) e.findViewById(R.id.TextPosDestino)).setText("Bv. Gálvez 1500");
		// A destination that was typed but never picked or validated is refused, and nothing
		// reaches the server.
		confirmShows(e, R.string.invalid_address);
		assertEquals("[]", StubServer.request("/ws/usuario/historial/listado_reservas.php?Id=" + user, null));
	}

	@Test
	public void dateIsYearMonthDayWithTheTimeZeroPadded() throws Exception {
		Harness.session("agregar2@example.com", "secreto1");
		AgregarReservaDialog d = create(-31.6440, -60.7020, "Urquiza 2000", "Santa Fe");
		TextView date = d.findViewById(R.id.date);
		d.onDateSet(null, 2030, 0, 5);
		d.onTimeSet(null, 7, 3, 9);
		// The month gets +1 and stays unpadded (0 becomes "1"), the day is unpadded, and each time
		// part is padded to two digits.
		assertEquals("2030-1-5;07:03:09", date.getText().toString());
		d.onDateSet(null, 2031, 11, 31);
		d.onTimeSet(null, 0, 10, 0);
		// Month 11 becomes "12", and hour 0 is padded to "00".
		assertEquals("2031-12-31;00:10:00", date.getText().toString());
	}

	/** An origin picked from its own suggestions is validated; edited, it is looked up again; a typed destination is looked up too. */
	@Test
	public void pickedOriginEditedAndTypedDestinationAreLookedUp() throws Exception {
		Harness.session("agregar3@example.com", "secreto1");
		AgregarReservaDialog d = create(-31.6440, -60.7020, "Urquiza 2000", "Santa Fe");
		AutoCompleteTextView origen = d.findViewById(R.id.TextDireccionOrigen);
		origen.requestFocus();
		origen.setText("Bv. Gálvez");
		Harness.until("suggestions", () -> origen.getAdapter().getCount() > 0);
		origen.showDropDown();
		ListView sugerencias = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		shadowOf(sugerencias).populateItems();
		shadowOf(sugerencias).performItemClick(0);
		// EstadoOrigen 1 marks the origin as validated; picking a suggestion sets it without the
		// chooser.
		Harness.until("origin validated", () -> d.EstadoOrigen == 1);
		assertEquals(-31.6270, d.LatitudOrigen, 1e-6);
		// Editing the text clears that validation, so the next confirm looks the origin up again
		// and its coordinates change.
		origen.setText("Urquiza 2000");
		validateOrigin(d);
		assertEquals(-31.6440, d.LatitudOrigen, 1e-6);
		((TextView) d.findViewById(R.id.TextPosDestino)).setText("Bv. Gálvez 1500");
		((TextView) d.findViewById(R.id.TextCiudadDestino)).setText("Santa Fe");
		ShadowAlertDialog.reset();
		// With the origin valid, this confirm looks up the typed destination and city, and the
		// first match sets its coordinates.
		d.findViewById(R.id.BtnConfirmar).performClick();
		shadowOf(latestDialog()).clickOnItem(0);
		assertEquals(-31.6270, d.LatitudDestino, 1e-6);
	}
}
