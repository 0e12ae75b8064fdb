package es.altenor.widgets.generador.constantes;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Parametros globales del editor de informes: opciones de comportamiento, margen interior del
 * texto y colores compartidos del lienzo.
 */
public class ParametrosGenerador {

	/** Si es true, las filas de propiedades tienen combos y botones; si no, texto libre */
	public static boolean B_GENERAR_BOTONES_ACCION = true;
	/** Muestra el borde del area de cada elemento del lienzo */
	public static boolean B_MOSTRAR_AREAS_ELEMENTOS = false;
	/** Ajusta los elementos a los bordes cercanos al arrastrarlos */
	public static boolean B_BORDES_MAGNETICOS = true;
	/** Compatibilidad con las plantillas de la serie 32 */
	public static boolean B_COMPATIBILIDAD_SERIE_32 = true;

	/** Margen en pixeles entre el borde de un campo y su texto (x horizontal, y vertical) */
	public static final Point TEXT_OFFSET = new Point(3, 3);

	/** Color del borde y los tiradores de los elementos seleccionados (null hasta iniciarColores) */
	public static Color COLOR_SELECCION = null;
	/** Color del borde de las areas de los elementos (null hasta iniciarColores) */
	public static Color COLOR_AREA = null;

	/**
	 * There are no instances; everything here is static.
	 */
	private ParametrosGenerador() {
	}

	/**
	 * Crea los colores compartidos del editor en el display indicado, si aun no existen.
	 * @param display	Display del editor
	 */
	public static void iniciarColores(Display display) {
		// The colors are recreated if they were disposed, so calling this again after
		// eliminarColores or after an external dispose gives usable colors.
		if (COLOR_SELECCION == null || COLOR_SELECCION.isDisposed()) {
			COLOR_SELECCION = new Color(display, 0, 120, 215);
		}
		if (COLOR_AREA == null || COLOR_AREA.isDisposed()) {
			COLOR_AREA = new Color(display, 160, 160, 160);
		}
	}

	/**
	 * Libera los colores compartidos del editor.
	 */
	public static void eliminarColores() {
		// Each field is set to null after dispose, so a second call does nothing and a later
		// iniciarColores creates the colors again.
		if (COLOR_SELECCION != null) {
			COLOR_SELECCION.dispose();
			COLOR_SELECCION = null;
		}
		if (COLOR_AREA != null) {
			COLOR_AREA.dispose();
			COLOR_AREA = null;
		}
	}
}
