package es.altenor.widgets.utils;

import java.awt.Color;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;

import es.altenor.widgets.resources.ResourceManager;

/**
 * Utilidades para pasar las propiedades de los elementos del editor (colores, fuentes,
 * alineaciones, estilos de linea y valores booleanos) a texto y de texto a su valor.
 * <p>
 * Formatos de texto, que se guardan en las plantillas y no deben cambiar:
 * <ul>
 * <li>Color: "R,G,B", por ejemplo "255,0,0". Un color nulo es el texto vacio.</li>
 * <li>Fuente: "nombre;alto;estilo;efecto", por ejemplo "Arial;10;1;0". El estilo sigue la
 * numeracion de AWT/SWT (0 normal, 1 negrita, 2 cursiva, 3 ambas) y el efecto vale
 * 0 ninguno, 1 subrayado, 2 tachado, 3 ambos.</li>
 * </ul>
 * Los textos de los enumerados se traducen con el grupo "EditorElement" del gestor de recursos,
 * usando como clave el nombre de la constante.
 */
public class PropertiesUtils {

	/** Alineacion de texto que tienen los elementos al crearse */
	public static final TextAlign DEFAULT_TEXT_ALIGN = TextAlign.Left;

	/** Grupo de textos en el que se traducen las constantes de los enumerados */
	private static final String GRUPO_TEXTOS = "EditorElement";

	/**
	 * split() takes this as a regular expression. "," has no special meaning, but a metacharacter
	 * such as "." or "|" would change the parsing.
	 */
	private static final String SEPARADOR_COLOR = ",";
	/**
	 * Also used as a regular expression by split() in partirFuente.
	 */
	private static final String SEPARADOR_FUENTE = ";";

	/** Fuente que se usa cuando la elegida no es valida */
	private static final String FUENTE_POR_DEFECTO = "Arial;10;0;0";

	/** Alineaciones posibles del texto dentro de su area */
	public enum TextAlign {
		Left, Right, Top, Bottom, Center, LeftTop, LeftBottom, RightTop, RightBottom
	}

	/** Estilos de linea, cada uno con su codigo SWT.LINE_* */
	public enum LineStyle {
		/**
		 * The constant names are the translation keys used by getTexto, so renaming a constant
		 * needs a matching text in the "EditorElement" group.
		 */
		LineSolid(SWT.LINE_SOLID),
		LineDash(SWT.LINE_DASH),
		LineDot(SWT.LINE_DOT),
		LineDashDot(SWT.LINE_DASHDOT),
		LineDashDotDot(SWT.LINE_DASHDOTDOT);

		private final int estilo;

		private LineStyle(int estilo) {
			this.estilo = estilo;
		}

		/**
		 * @return Codigo SWT.LINE_* del estilo
		 */
		public int getEstilo() {
			return estilo;
		}
	}

	/** Mostrar o no el texto (codigos de barras) */
	public enum ShowText {
		ShowTextTrue, ShowTextFalse
	}

	/** Seccion flotante o no */
	public enum Floating {
		FloatingTrue, FloatingFalse
	}

	/** Seccion extensible o no */
	public enum Extensible {
		ExtensibleTrue, ExtensibleFalse
	}

	/** Mostrar o no el margen del elemento */
	public enum ShowMargin {
		ShowMarginTrue, ShowMarginFalse
	}

	/** Mostrar o no el detalle (campos condicionales) */
	public enum ShowDetail {
		ShowDetailTrue, ShowDetailFalse
	}

	/** Imagen que es o no un logotipo */
	public enum IsLogo {
		IsLogoTrue, IsLogoFalse
	}

	/** Linea invertida o no */
	public enum Reverse {
		ReverseTrue, ReverseFalse
	}

	private PropertiesUtils() {
	}

	/*
	 * Colores
	 */

	/**
	 * Pasa un color a texto con el formato "R,G,B".
	 *
	 * @param color Color, puede ser nulo
	 * @return Texto del color, o cadena vacia si el color es nulo
	 */
	public static String getTextFromColor(Color color) {
		// The empty text round-trips. getColorFromText("") splits into one part and returns null.
		if (color == null) return "";
		return color.getRed() + SEPARADOR_COLOR + color.getGreen() + SEPARADOR_COLOR + color.getBlue();
	}

	/**
	 * Obtiene el color de un texto con el formato "R,G,B".
	 *
	 * @param texto Texto del color
	 * @return Color, o null si el texto no es un color valido (incluido el texto vacio)
	 */
	public static Color getColorFromText(String texto) {
		if (texto == null) return null;
		// With no limit, split drops trailing empty parts. So "255,0," gives two parts and is
		// rejected.
		String[] partes = texto.split(SEPARADOR_COLOR);
		if (partes.length != 3) return null;
		// Each component is trimmed, so " 255, 0, 0" is accepted.
		try {
			return new Color(Integer.parseInt(partes[0].trim()), Integer.parseInt(partes[1].trim()),
					Integer.parseInt(partes[2].trim()));
		} catch (IllegalArgumentException e) {
			// Numero mal escrito o componente fuera de 0..255
			return null;
		}
	}

	/*
	 * Fuentes
	 */

	/**
	 * Construye el texto de una fuente sin efecto.
	 *
	 * @param nombre Nombre de la fuente
	 * @param alto Alto en puntos
	 * @param estilo Estilo (0 normal, 1 negrita, 2 cursiva)
	 * @return Texto de la fuente
	 */
	public static String getTextFontFromParams(String nombre, int alto, int estilo) {
		// The effect defaults to 0, giving e.g. "Arial;10;1;0".
		return getTextFontFromParams(nombre, alto, estilo, 0);
	}

	/**
	 * Construye el texto de una fuente.
	 *
	 * @param nombre Nombre de la fuente
	 * @param alto Alto en puntos
	 * @param estilo Estilo (0 normal, 1 negrita, 2 cursiva)
	 * @param efecto Efecto (0 ninguno, 1 subrayado, 2 tachado, 3 ambos)
	 * @return Texto de la fuente
	 */
	public static String getTextFontFromParams(String nombre, int alto, int estilo, int efecto) {
		// Nothing is escaped. A name containing ";" produces a text that partirFuente rejects, and
		// the getters then return the default font's values.
		return nombre + SEPARADOR_FUENTE + alto + SEPARADOR_FUENTE + estilo + SEPARADOR_FUENTE + efecto;
	}

	/**
	 * @return Texto de la fuente por defecto
	 */
	public static String getTextFontDefault() {
		return FUENTE_POR_DEFECTO;
	}

	/**
	 * Comprueba que el texto describe una fuente utilizable: tiene nombre y un alto positivo.
	 *
	 * @param texto Texto de la fuente
	 * @return true si es valida
	 */
	public static boolean isValidFont(String texto) {
		String[] partes = partirFuente(texto);
		// partirFuente has already turned parts[1] into a plain integer, so parseInt cannot throw
		// here. Only the height is checked; the style may be any integer.
		return partes != null && Integer.parseInt(partes[1]) > 0;
	}

	/**
	 * @param texto Texto de la fuente
	 * @return Nombre de la fuente, o el de la fuente por defecto si el texto no es valido
	 */
	public static String getFontName(String texto) {
		// partesFuente never returns null, because the default font text always parses.
		return partesFuente(texto)[0];
	}

	/**
	 * @param texto Texto de la fuente
	 * @return Alto de la fuente, o el de la fuente por defecto si el texto no es valido
	 */
	public static int getFontHeight(String texto) {
		return Integer.parseInt(partesFuente(texto)[1]);
	}

	/**
	 * @param texto Texto de la fuente
	 * @return Estilo de la fuente, o el de la fuente por defecto si el texto no es valido
	 */
	public static int getFontStyle(String texto) {
		return Integer.parseInt(partesFuente(texto)[2]);
	}

	/**
	 * @param texto Texto de la fuente
	 * @return Efecto de la fuente, o el de la fuente por defecto si el texto no es valido
	 */
	public static int getFontEfect(String texto) {
		return Integer.parseInt(partesFuente(texto)[3]);
	}

	/**
	 * Obtiene el efecto (0..3) del valor de la propiedad de efecto de fuente, que puede ser
	 * el propio numero o un texto de fuente completo.
	 *
	 * @param texto Valor de la propiedad
	 * @return Efecto, 0 si el texto no lo indica
	 */
	public static int getTextEfectFromText(String texto) {
		// A full font text takes priority, so "Arial;10;1;2" gives 2 and plain "2" also gives 2. A
		// null or non-numeric text ends in the catch below and gives 0.
		if (partirFuente(texto) != null) return getFontEfect(texto);
		try {
			return Integer.parseInt(texto.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Pasa el texto de una fuente a un FontData de SWT (el efecto no se guarda en el FontData).
	 *
	 * @param texto Texto de la fuente
	 * @return FontData de la fuente, o null si el texto no es valido
	 */
	public static FontData getFontDataFromText(String texto) {
		String[] partes = partirFuente(texto);
		if (partes == null) return null;
		// Unlike isValidFont, the height is not required to be positive here, and the effect in
		// parts[3] is dropped.
		return new FontData(partes[0], Integer.parseInt(partes[1]), Integer.parseInt(partes[2]));
	}

	/**
	 * Partes de un texto de fuente, o las de la fuente por defecto si no es valido.
	 */
	private static String[] partesFuente(String texto) {
		String[] partes = partirFuente(texto);
		// Falls back to the parts of FUENTE_POR_DEFECTO, which always parses, so the result is
		// never null.
		return partes != null ? partes : partirFuente(FUENTE_POR_DEFECTO);
	}

	/**
	 * Separa un texto de fuente en nombre, alto, estilo y efecto. Se admite el texto sin efecto,
	 * que se toma como 0.
	 *
	 * @return Las cuatro partes, o null si el texto no tiene el formato de una fuente
	 */
	private static String[] partirFuente(String texto) {
		if (texto == null) return null;
		// The limit -1 keeps trailing empty parts. "Arial;10;0;" therefore gives four parts and
		// fails on the empty number instead of passing as a three-part text.
		String[] partes = texto.trim().split(SEPARADOR_FUENTE, -1);
		if (partes.length != 3 && partes.length != 4) return null;
		if (partes[0].trim().isEmpty()) return null;
		// Index 3 is pre-filled with "0" so that three-part texts read as having no effect.
		String[] resultado = { partes[0].trim(), "", "", "0" };
		try {
			for (int i = 1; i < partes.length; i++) {
				// Going through parseInt normalises each number, e.g. " 010 " becomes "10" and
				// "+5" becomes "5". Values outside the int range, or empty parts, make the text
				// invalid.
				resultado[i] = String.valueOf(Integer.parseInt(partes[i].trim()));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return resultado;
	}

	/*
	 * Estilos de linea
	 */

	/**
	 * Texto traducido de un estilo de linea.
	 *
	 * @param estilo Codigo SWT.LINE_* del estilo
	 * @return Texto del estilo; un codigo desconocido se muestra como linea continua
	 */
	public static String getTextFromLineStyle(int estilo) {
		// An unknown code keeps LineSolid. The loop does not stop at a match, so if two constants
		// shared a code the last one would win.
		LineStyle encontrado = LineStyle.LineSolid;
		for (LineStyle lineStyle : LineStyle.values()) {
			if (lineStyle.getEstilo() == estilo) encontrado = lineStyle;
		}
		return getTexto(encontrado);
	}

	/*
	 * Valores booleanos. Cada valor se muestra con el texto de la constante True o False de su
	 * enumerado, y al reves: el texto de la constante True es true y cualquier otro es false.
	 */

	public static String getTextShowTextFromValue(boolean valor) {
		return getTexto(valor ? ShowText.ShowTextTrue : ShowText.ShowTextFalse);
	}

	/**
	 * Exact, case-sensitive comparison against the current translation. A null text, or text
	 * stored in another language, gives false; the result is never null. The same applies to the
	 * other *StateFromText methods.
	 */
	public static Boolean getShowTextStateFromText(String texto) {
		return esTexto(texto, ShowText.ShowTextTrue);
	}

	public static String getTextFloatingFromValue(boolean valor) {
		return getTexto(valor ? Floating.FloatingTrue : Floating.FloatingFalse);
	}

	public static Boolean getFloatingStateFromText(String texto) {
		return esTexto(texto, Floating.FloatingTrue);
	}

	public static String getTextExtensibleFromValue(boolean valor) {
		return getTexto(valor ? Extensible.ExtensibleTrue : Extensible.ExtensibleFalse);
	}

	public static Boolean getExtensibleStateFromText(String texto) {
		return esTexto(texto, Extensible.ExtensibleTrue);
	}

	public static String getTextShowMarginFromValue(boolean valor) {
		return getTexto(valor ? ShowMargin.ShowMarginTrue : ShowMargin.ShowMarginFalse);
	}

	public static Boolean getShowMarginStateFromText(String texto) {
		return esTexto(texto, ShowMargin.ShowMarginTrue);
	}

	public static String getTextShowDetailFromValue(boolean valor) {
		return getTexto(valor ? ShowDetail.ShowDetailTrue : ShowDetail.ShowDetailFalse);
	}

	public static Boolean getShowDetailStateFromText(String texto) {
		return esTexto(texto, ShowDetail.ShowDetailTrue);
	}

	public static String getTextIsLogoFromValue(boolean valor) {
		return getTexto(valor ? IsLogo.IsLogoTrue : IsLogo.IsLogoFalse);
	}

	public static Boolean getIsLogoStateFromText(String texto) {
		return esTexto(texto, IsLogo.IsLogoTrue);
	}

	public static String getTextReverseFromValue(boolean valor) {
		return getTexto(valor ? Reverse.ReverseTrue : Reverse.ReverseFalse);
	}

	public static Boolean getReverseFromText(String texto) {
		return esTexto(texto, Reverse.ReverseTrue);
	}

	/**
	 * Texto traducido de una constante de enumerado.
	 */
	private static String getTexto(Enum<?> constante) {
		// The key is toString(), which for these enums is the constant name, since none of them
		// overrides it.
		return ResourceManager.getText(GRUPO_TEXTOS, constante.toString());
	}

	/**
	 * Indica si el texto es el texto traducido de la constante dada.
	 */
	private static Boolean esTexto(String texto, Enum<?> constante) {
		return Boolean.valueOf(getTexto(constante).equals(texto));
	}
}
