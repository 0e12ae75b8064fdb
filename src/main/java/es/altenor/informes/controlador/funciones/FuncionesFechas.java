package es.altenor.informes.controlador.funciones;

import es.altenor.informes.controlador.ConectorInformes;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatea fechas con mascaras de marcas entre '<' y '>', por ejemplo "<dia>, <d> de <mes> de
 * <aaaa>". El texto fuera de las marcas se copia tal cual. Marcas admitidas (sin distinguir
 * mayusculas en las numericas):
 * <ul>
 * <li>&lt;d&gt; / &lt;dd&gt;: dia del mes sin ceros / con dos cifras</li>
 * <li>&lt;m&gt; / &lt;mm&gt;: mes sin ceros / con dos cifras</li>
 * <li>&lt;aa&gt; o &lt;yy&gt; / &lt;aaaa&gt; o &lt;yyyy&gt;: año con dos / cuatro cifras</li>
 * <li>&lt;mes&gt; / &lt;mmm&gt;: nombre del mes completo / abreviado</li>
 * <li>&lt;dia&gt; o &lt;día&gt; / &lt;ddd&gt;: nombre del dia de la semana completo / abreviado</li>
 * </ul>
 * En las marcas de nombre, la forma de la marca decide las mayusculas: en minusculas se escribe
 * como lo da el idioma ("enero"), con la inicial en mayuscula se escribe con inicial mayuscula
 * ("Enero") y toda en mayusculas se escribe en mayusculas ("ENERO"). Una marca desconocida se deja
 * como esta.
 */
public class FuncionesFechas {

	private static final Pattern MARCA = Pattern.compile("<([^<>]+)>");
	/** yyyy-MM-dd, con una hora opcional detras (" HH:mm:ss" o "THH:mm:ss") */
	private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})([ T].*)?");
	/** dd/MM/yyyy, dd/MM/yy, dd-MM-yyyy o dd.MM.yyyy */
	private static final Pattern DIA_MES_ANIO = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4}|\\d{2})");
	/** yyyyMMdd */
	private static final Pattern OCHO_CIFRAS = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");

	private FuncionesFechas() {
	}

	/**
	 * Aplica una mascara de marcas a una fecha. Admite las fechas yyyy-MM-dd (la de los datos,
	 * con o sin hora), dd/MM/yyyy (la fecha de impresion), dd/MM/yy, dd-MM-yyyy y yyyyMMdd. Una
	 * fecha que no se reconoce se devuelve sin modificar.
	 * @param mascara	Mascara con marcas
	 * @param fecha		Fecha a formatear
	 * @param idioma	Codigo de idioma de los nombres de meses y dias ("es", "en", ...)
	 * @return La fecha formateada
	 */
	public static String formatearFecha(String mascara, String fecha, String idioma) {
		// A null mask or a null date returns the date unchanged, so a null date gives null.
		if (mascara == null || fecha == null) return fecha;
		LocalDate date = leerFecha(fecha.trim());
		if (date == null) {
			ConectorInformes.sendLog("No se ha podido formatear la fecha " + fecha + " con el patron " + mascara);
			return fecha;
		}
		// An empty or null language falls back to Spanish names for months and days.
		Locale locale = (idioma == null || idioma.isEmpty()) ? new Locale("es") : Locale.forLanguageTag(idioma);

		Matcher m = MARCA.matcher(mascara);
		// Matcher.appendReplacement and appendTail build the output in this StringBuffer.
		StringBuffer resultado = new StringBuffer();
		while (m.find()) {
			String valor = valorMarca(m.group(1), date, locale);
			// quoteReplacement keeps a '$' or '\' in a name or tag from being read as a group
			// reference. An unknown tag is written back whole, brackets included.
			m.appendReplacement(resultado, Matcher.quoteReplacement(valor != null ? valor : m.group()));
		}
		m.appendTail(resultado);
		return resultado.toString();
	}

	/**
	 * @return La fecha leida, o null si el texto no tiene un formato admitido o no es una fecha valida
	 */
	private static LocalDate leerFecha(String fecha) {
		try {
			Matcher m = ISO.matcher(fecha);
			// The patterns are tried in order and each must match the whole text. "2024-3-5 10:00"
			// gives 5 March 2024, and the time is ignored.
			if (m.matches()) return fecha(m.group(3), m.group(2), m.group(1));
			m = DIA_MES_ANIO.matcher(fecha);
			if (m.matches()) return fecha(m.group(1), m.group(2), m.group(3));
			m = OCHO_CIFRAS.matcher(fecha);
			// "20240305" gives day 05, month 03, year 2024.
			if (m.matches()) return fecha(m.group(3), m.group(2), m.group(1));
		} catch (DateTimeException e) {
			// Dia o mes fuera de rango
		}
		// This also covers a valid format with an impossible date, such as "31/02/2024", which
		// LocalDate.of rejects.
		return null;
	}

	private static LocalDate fecha(String dia, String mes, String anio) {
		int numAnio = Integer.parseInt(anio);
		// Años de dos cifras con corte en 50, como FuncionesGraficas: "49" es 2049 y "50" es 1950.
		if (anio.length() == 2) numAnio += (numAnio < 50) ? 2000 : 1900;
		return LocalDate.of(numAnio, Integer.parseInt(mes), Integer.parseInt(dia));
	}

	/**
	 * @return El texto de la marca, o null si la marca no se conoce
	 */
	private static String valorMarca(String marca, LocalDate date, Locale locale) {
		// The lower-cased tag only picks the case. The original tag is still passed on so
		// mayusculas can copy its capitals.
		switch (marca.toLowerCase(Locale.ROOT)) {
		case "d":
			return String.valueOf(date.getDayOfMonth());
		case "dd":
			return String.format("%02d", date.getDayOfMonth());
		case "m":
			return String.valueOf(date.getMonthValue());
		case "mm":
			return String.format("%02d", date.getMonthValue());
		case "aa":
		case "yy":
			// Keeps the last two digits: 2005 gives "05".
			return String.format("%02d", date.getYear() % 100);
		case "aaaa":
		case "yyyy":
			// Pads to four digits: year 987 gives "0987".
			return String.format("%04d", date.getYear());
		case "mes":
			return mayusculas(marca, date.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, locale), locale);
		case "mmm":
			return mayusculas(marca, quitarPunto(date.getMonth().getDisplayName(TextStyle.SHORT_STANDALONE, locale)), locale);
		case "dia":
		case "día":
			return mayusculas(marca, date.getDayOfWeek().getDisplayName(TextStyle.FULL_STANDALONE, locale), locale);
		case "ddd":
			return mayusculas(marca, quitarPunto(date.getDayOfWeek().getDisplayName(TextStyle.SHORT_STANDALONE, locale)), locale);
		default:
			return null;
		}
	}

	/** Algunos idiomas escriben las abreviaturas con punto final ("ene."); la mascara no lo lleva. */
	private static String quitarPunto(String texto) {
		// Removes a single trailing dot only.
		return texto.endsWith(".") ? texto.substring(0, texto.length() - 1) : texto;
	}

	/**
	 * Aplica al nombre las mayusculas de la marca: toda en mayusculas, con inicial mayuscula o tal
	 * como lo da el idioma.
	 */
	private static String mayusculas(String marca, String nombre, Locale locale) {
		// An all-capitals tag ("MES") gives "ENERO". The check must come before the
		// initial-capital test, because "MES" also starts with a capital.
		if (marca.equals(marca.toUpperCase(locale))) return nombre.toUpperCase(locale);
		if (Character.isUpperCase(marca.charAt(0))) return nombre.substring(0, 1).toUpperCase(locale) + nombre.substring(1);
		return nombre;
	}
}
