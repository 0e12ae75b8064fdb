package es.altenor.informes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Ayuda de las pruebas: actua sobre las ventanas que abre el programa en el hilo de la prueba
 * (el programa crea su propio Display y se bloquea en su bucle de eventos).
 */
public final class Interfaz {

	private Interfaz() {
	}

	/**
	 * Espera, desde otro hilo, a que el hilo actual muestre una ventana cuyo titulo contenga el
	 * texto dado (o cualquiera si es null) y ejecuta la accion con ella en el hilo de la interfaz.
	 */
	public static void alAbrirse(String titulo, Consumer<Shell> accion) {
		// Captured now because the watcher runs on another thread. This must be called on the
		// thread that will later create the Display and block in its loop.
		Thread hiloInterfaz = Thread.currentThread();
		Thread vigilante = new Thread(() -> {
			// After 60 s the watcher gives up silently and the action never runs.
			long limite = System.currentTimeMillis() + 60000;
			// An array so the lambdas can write the flag.
			boolean hecho[] = { false };
			while (!hecho[0] && System.currentTimeMillis() < limite) {
				dormir(200);
				// findDisplay is null until the program creates its Display, hence polling every
				// 200 ms.
				Display display = Display.findDisplay(hiloInterfaz);
				if (display == null || display.isDisposed()) continue;
				try {
					// syncExec runs the action on the user-interface thread and blocks the watcher
					// until it finishes.
					display.syncExec(() -> {
						for (Shell shell : display.getShells()) {
							// Only the first visible matching shell is used, even if several match
							// in the same pass.
							if (!hecho[0] && shell.isVisible() && (titulo == null || shell.getText().contains(titulo))) {
								hecho[0] = true;
								accion.accept(shell);
							}
						}
					});
				} catch (Exception e) {
					// El Display se ha cerrado entre medias: se vuelve a intentar
				}
			}
		});
		// A daemon, so a watcher that never matches does not keep the JVM alive.
		vigilante.setDaemon(true);
		vigilante.start();
	}

	/** Ejecuta la accion y devuelve lo que escribe en la salida estandar */
	public static String salida(Runnable accion) {
		PrintStream original = System.out;
		ByteArrayOutputStream texto = new ByteArrayOutputStream();
		// Autoflush, so output reaches the buffer as it is printed.
		System.setOut(new PrintStream(texto, true));
		try {
			accion.run();
		} finally {
			// Restored even if the action throws; in that case the captured text is not echoed or
			// returned.
			System.setOut(original);
		}
		// Echoed to the real output so it still appears in the test log.
		original.print(texto);
		return texto.toString();
	}

	private static void dormir(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep clears.
			Thread.currentThread().interrupt();
		}
	}
}
