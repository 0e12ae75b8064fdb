/*
 * Static gateway that forwards report operations (logging, folder paths, logo, formula resolution,
 * SQL queries, printer list) to one IConexionInformes registered through iniciarConexion. Until a
 * connection is registered, each call falls back: logging prints to standard output, paths and the
 * logo come back null, and the collection or response methods log the missing connection and
 * return new empty objects. The connection and the started flag are shared static state, so every
 * caller in the process sees the same backend.
 */
package es.altenor.informes.controlador;

import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.webServices.SQLEntity.QueryRequest;
import es.altenor.widgets.webServices.SQLEntity.QueryResponse;
import es.altenor.widgets.webServices.formulas.FormulaResuelta;

import java.util.ArrayList;
import java.util.HashMap;

public class ConectorInformes
{
	/**
	 * Backend that every static method delegates to; it is only read once iniciado is true.
	 */
	private static IConexionInformes conexion = null;
	private static boolean iniciado = false;

	/**
	 * A null argument is ignored, so the earlier connection (or the unstarted state) stays as it
	 * was; a non-null one replaces any earlier connection.
	 */
	public static synchronized void iniciarConexion(IConexionInformes conexion) {
		if (conexion != null) {
			ConectorInformes.conexion = conexion;
			iniciado = true;
		}
	}

	public static void sendLog(Exception e, String mensaje) {
		if (iniciado == true) {
			conexion.sendLog(e, mensaje);
		}
		else {
			// Without a connection the exception is reduced to its message and passed to the
			// plain-text overload, which prints it; no stack trace is printed.
			sendLog("ConectorInformes sin conexion " + mensaje + " " + e.getMessage());
		}
	}
	
	public static void sendLog(String mensaje) {
		if (iniciado == true) {
			conexion.sendLog(mensaje);
		}
		else {
			System.out.println("ConectorInformes sin conexion " + mensaje);
		}
	}

	/**
	 * Returns null, not an empty string, when no connection is registered, so callers building
	 * file paths from it must handle null.
	 */
	public static String getPrintingCachePath() {
		String cache = null;
		if (iniciado == true) {
			cache = conexion.getPrintingCachePath();
		}
		else {
			sendLog("ConectorInformes sin conexion getPrintingCachePath");
		}
		return cache;
	}

	public static String getFontsPath() {
		String cache = null;
		if (iniciado == true) {
			cache = conexion.getFontsPath();
		}
		else {
			sendLog("ConectorInformes sin conexion getFontsPath");
		}
		return cache;
	}

	public static String getTemplatesPath() {
		String cache = null;
		if (iniciado == true) {
			cache = conexion.getTemplatesPath();
		}
		else {
			sendLog("ConectorInformes sin conexion getTemplatesPath");
		}
		return cache;
	}

	public static String getLogo() {
		// Unlike the path getters, a missing connection gives null here without writing a log
		// line.
		if (iniciado == true) {
			return conexion.getLogo();
		}
		else {
			return null;
		}
	}

	public static void setLogo(String logo) {
		if (iniciado == true) {
			conexion.setLogo(logo);
		}
		else {
			sendLog("ConectorInformes sin conexion setLogo");
		}
	}

	public static HashMap<Integer, ArrayList<FormulaResuelta>> resolverFormulas(ArrayList<Formula> formulas, ArrayList<Periodo> periodos) {
		if (iniciado == true) {
			return conexion.resolverFormulas(formulas, periodos);
		}
		else {
			sendLog("ConectorInformes sin conexion resolverFormulas");
			// An empty map rather than null, so callers can iterate the result even without a
			// connection.
			return new HashMap<Integer, ArrayList<FormulaResuelta>>();
		}
	}

	public static HashMap<Integer, ArrayList<FormulaResuelta>> calcularFormulas(HashMap<String, String> formulas, ArrayList<Periodo> periodos) {
		if (iniciado == true) {
			return conexion.calcularFormulas(formulas, periodos);
		}
		else {
			sendLog("ConectorInformes sin conexion calcularFormulas");
			return new HashMap<Integer, ArrayList<FormulaResuelta>>();
		}
	}

	public static QueryResponse requestSQL(QueryRequest request) {
		if (iniciado == true) {
			return conexion.requestSQL(request);
		}
		else {
			sendLog("ConectorInformes sin conexion requestSQL");
			// A new QueryResponse to which no records have been added.
			return new QueryResponse();
		}
	}
	
	public static ArrayList<String> getListaImpresoras() {
		if (iniciado == true) {
			return conexion.getListaImpresoras();
		}
		else {
			sendLog("ConectorInformes sin conexion getListaImpresoras");
			return new ArrayList<>();
		}
	}
}
