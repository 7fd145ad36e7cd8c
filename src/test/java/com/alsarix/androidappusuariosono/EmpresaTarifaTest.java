package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The fare estimate of ReservaAvanzada2's company rows: bajada + ficha per whole step of metros. */
public class EmpresaTarifaTest {
	private static float tarifa(int metros, float distancia) {
		ReservaAvanzada2.Empresa e = new ReservaAvanzada2.Empresa("Remis", 10, 4.0, 7, 50, 2, metros, 3);
		e.actualizarTarifa(distancia);
		return e.getTarifa();
	}

	@Test
	public void fareCountsWholeStepsAndIsUnknownWithoutDistanceOrStep() {
		// 1250 / 100 = 12 whole steps: 50 + 12 × 2 = 74.
		assertEquals(74f, tarifa(100, 1250), 0); // 12 whole steps; time cost not included
		// Less than one step: only the base 50.
		assertEquals(50f, tarifa(100, 99.9f), 0);
		// No distance or no step length gives -1, the unknown fare.
		assertEquals(-1f, tarifa(100, 0), 0);
		assertEquals(-1f, tarifa(0, 1250), 0);

		ReservaAvanzada2.Empresa e = new ReservaAvanzada2.Empresa("Remis", 10, 4.0, 7, 50, 2, 100, 3);
		e.actualizarTarifa(1250);
		e.actualizarTarifa(-1); // the destination became unknown again
		assertEquals(-1f, e.getTarifa(), 0);
	}
}
