package es.altenor.widgets.commons;

import java.util.Observable;

/**
 * Observable de uso general del editor. Publica el método protegido {@code setChanged()} para que
 * cualquier clase pueda marcar el cambio justo antes de llamar a {@code notifyObservers(arg)}.
 */
public class CustomObservable extends Observable {

	/**
	 * Marca el observable como modificado; la siguiente llamada a notifyObservers avisa a los
	 * observadores.
	 */
	public void setObservableChanged() {
		// Observable.notifyObservers does nothing unless this flag is set, and clears the flag
		// after notifying. It must be set again before every notification.
		setChanged();
	}
}
