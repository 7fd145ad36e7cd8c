package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReservarTest {
	@Test
	public void launcherWithoutSessionOpensLogin() {
		Reservar r = Robolectric.buildActivity(Reservar.class, new Intent(Intent.ACTION_MAIN)).create().get();
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
