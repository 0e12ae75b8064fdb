package es.altenor.widgets.generador.main;

/**
 * Marcador del detector de fugas de recursos SWT. La aplicacion solo declara una variable de
 * este tipo (AltenorInformes, con SLEAK = false), por lo que la clase no tiene contenido.
 */
public class Sleak {
}
