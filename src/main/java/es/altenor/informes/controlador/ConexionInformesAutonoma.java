/*
 * Stand-alone IConexionInformes backend that needs no server: it logs to standard output, serves
 * folder paths fixed at construction and keeps the logo in memory. It reads formula results from
 * an XML file on disk and answers SQL requests with generated sample rows. Both formula methods
 * parse the file at resolucionPath and group the results by period id, and printers are found
 * through the Java print service lookup.
 */
package es.altenor.informes.controlador;

import es.altenor.widgets.funciones.FuncionesXML;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.webServices.SQLEntity.QueryCampo;
import es.altenor.widgets.webServices.SQLEntity.QueryRequest;
import es.altenor.widgets.webServices.SQLEntity.QueryResponse;
import es.altenor.widgets.webServices.SQLEntity.QueryResponseCampo;
import es.altenor.widgets.webServices.SQLEntity.QueryResponseRegistro;
import es.altenor.widgets.webServices.formulas.FormulaResuelta;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConexionInformesAutonoma implements IConexionInformes
{
	private String printingCachePath = null;
	private String fontsPath = null;
	private String templatesPath = null;
	private String resolucionPath = null;
	
	/**
	 * Held only in memory; null until setLogo is called.
	 */
	private String logo= null;
		
	/**
	 * Null arguments are stored as empty strings, so the path getters of this class never return
	 * null.
	 */
	public ConexionInformesAutonoma(String printingCachePath, String fontsPath, String templatesPath, String resolucionPath) {
		if (printingCachePath != null) {
			this.printingCachePath = printingCachePath;
		}
		else {
			this.printingCachePath = "";
		}
		if (fontsPath != null) {
			this.fontsPath = fontsPath;
		}
		else {
			this.fontsPath = "";
		}
		if (templatesPath != null) {
			this.templatesPath = templatesPath;
		}
		else {
			this.templatesPath = "";
		}
		if (resolucionPath != null) {
			this.resolucionPath = resolucionPath;
		}
		else {
			this.resolucionPath = "";
		}
	}

	@Override
	public void sendLog(Exception e, String mensaje) {
		System.out.println(mensaje);
		// The message goes to standard output and the stack trace to standard error.
		e.printStackTrace();
	}
	
	@Override
	public void sendLog(String mensaje) {
		System.out.println(mensaje);
	}

	@Override
	public String getPrintingCachePath() {
		return printingCachePath;
	}

	@Override
	public String getFontsPath() {
		return fontsPath;
	}

	@Override
	public String getTemplatesPath() {
		return templatesPath;
	}

	@Override
	public String getLogo() {
		return logo;
	}

	@Override
	public void setLogo(String logo) {
		this.logo = logo;
	}

	/**
	 * Expects a root element named resolverFormulas whose formulaSolved child elements carry
	 * idformula, idperiodo and an optional solucion attribute; any other root or child is skipped,
	 * and an element without solucion adds nothing. Results are appended per period in document
	 * order, so duplicates are kept.
	 */
	@Override
	public HashMap<Integer, ArrayList<FormulaResuelta>> resolverFormulas(ArrayList<Formula> formulas, ArrayList<Periodo> periodos) {
		HashMap<Integer, ArrayList<FormulaResuelta>> formulasResueltas = new HashMap<>();
		
		if (resolucionPath != null) {
			File fileFormulas = new File(resolucionPath);
			
			if (fileFormulas.exists()) {
				// Any exception while loading or reading, such as a non-numeric id, ends the loop
				// and is logged; entries already collected stay in the map, which is declared
				// outside the try and is still returned.
				try {
					Node raiz = FuncionesXML.cargarFicheroXML(fileFormulas);
	
					if (raiz.getNodeName().equals("resolverFormulas")) {
						for (int i=0; i<raiz.getChildNodes().getLength(); i++) {
							Node nodoFormulas = raiz.getChildNodes().item(i);
	
							if (nodoFormulas.getNodeType() == Node.ELEMENT_NODE && nodoFormulas.getNodeName().equals("formulaSolved")) {
								// Both id attributes are required: a missing one makes
								// getNamedItem return null and the call throws, ending the loop.
								int idFormula = Integer.valueOf(nodoFormulas.getAttributes().getNamedItem("idformula").getNodeValue()).intValue();
								int idPeriodo = Integer.valueOf(nodoFormulas.getAttributes().getNamedItem("idperiodo").getNodeValue()).intValue();
	
								String solucion = null;
								if (nodoFormulas.getAttributes().getNamedItem("solucion") != null) {
									solucion = nodoFormulas.getAttributes().getNamedItem("solucion").getNodeValue();
								}
	
								if (solucion != null) {
									// Only one pair of enclosing parentheses is removed: "(12.5)"
									// becomes "12.5", and "((1))" becomes "(1)".
									if (solucion.startsWith("(") && solucion.endsWith(")")) {
										solucion = solucion.substring(1, solucion.length()-1);
									}
	
									// Creates the list for a period the first time that period
									// appears; two entries with idperiodo 3 end up in one list
									// under key 3.
									if (!formulasResueltas.containsKey(idPeriodo)) {
										formulasResueltas.put(idPeriodo, new ArrayList<>());
									}
									formulasResueltas.get(idPeriodo).add(new FormulaResuelta(idFormula, solucion));
								}
							}
						}
					}
				}
				catch (Exception e) {
					ConectorInformes.sendLog(e, "Excepcion al resolver formulas en la conexion autonoma");
				}
			}
		}

		return formulasResueltas;
	}

	private static final boolean DEBUG = false;
	
	/**
	 * Returns a fixed response of two records, each holding one field per requested field with the
	 * value valor_<nombre>_<i>; a field named total gives valor_total_0 in the first record and
	 * valor_total_1 in the second.
	 */
	@Override
	public QueryResponse requestSQL(QueryRequest request) {
		QueryResponse response = new QueryResponse();
		
		boolean debug = true;
		if (debug == true) {
			for (int i=0; i<2; i++) {
				QueryResponseRegistro registro = new QueryResponseRegistro();
				for (QueryCampo campo : request.getCampos()) {
					QueryResponseCampo campoResponse = new QueryResponseCampo(campo.getId(), campo.getNombre(), "valor_" + campo.getNombre() + "_" + i);
					registro.addCampo(campoResponse);
				}
				response.addRegistro(registro);

			}

			// The request is serialised into a new DOM document, wrapped in a querySQL element and
			// logged through ConectorInformes, so the query appears in the log output.
			Document documento = new DocumentImpl();
			Element requestXML = request.toXML(documento);

			Element queryXML = documento.createElement("querySQL");
			queryXML.appendChild(requestXML);

			ConectorInformes.sendLog(FuncionesXML.generarXML(queryXML, null, false, false));
		}
		
		return response;
	}

	@Override
	public ArrayList<String> getListaImpresoras() {
		ArrayList<String> impresoras = new ArrayList<>();
		
		// A null flavor and null attributes ask for every print service the platform reports; when
		// there are none, the returned list is empty.
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService printService : printServices) {
			impresoras.add(printService.getName());
		}
		
		return impresoras;
	}

	/**
	 * Parses the resolucionPath file with the same rules as resolverFormulas, so both methods
	 * return equal maps for the same file contents.
	 */
	@Override
	public HashMap<Integer, ArrayList<FormulaResuelta>> calcularFormulas(HashMap<String, String> formulas, ArrayList<Periodo> periodos) {
		HashMap<Integer, ArrayList<FormulaResuelta>> formulasResueltas = new HashMap<>();
		
		if (resolucionPath != null) {
			File fileFormulas = new File(resolucionPath);
			
			if (fileFormulas.exists()) {
				try {
					Node raiz = FuncionesXML.cargarFicheroXML(fileFormulas);
	
					if (raiz.getNodeName().equals("resolverFormulas")) {
						for (int i=0; i<raiz.getChildNodes().getLength(); i++) {
							Node nodoFormulas = raiz.getChildNodes().item(i);
	
							if (nodoFormulas.getNodeType() == Node.ELEMENT_NODE && nodoFormulas.getNodeName().equals("formulaSolved")) {
								int idFormula = Integer.valueOf(nodoFormulas.getAttributes().getNamedItem("idformula").getNodeValue()).intValue();
								int idPeriodo = Integer.valueOf(nodoFormulas.getAttributes().getNamedItem("idperiodo").getNodeValue()).intValue();
	
								String solucion = null;
								if (nodoFormulas.getAttributes().getNamedItem("solucion") != null) {
									solucion = nodoFormulas.getAttributes().getNamedItem("solucion").getNodeValue();
								}
	
								if (solucion != null) {
									if (solucion.startsWith("(") && solucion.endsWith(")")) {
										solucion = solucion.substring(1, solucion.length()-1);
									}
	
									if (!formulasResueltas.containsKey(idPeriodo)) {
										formulasResueltas.put(idPeriodo, new ArrayList<>());
									}
									formulasResueltas.get(idPeriodo).add(new FormulaResuelta(idFormula, solucion));
								}
							}
						}
					}
				}
				catch (Exception e) {
					// Results gathered before the failure are still returned.
					ConectorInformes.sendLog(e, "Excepcion al resolver formulas en la conexion autonoma");
				}
			}
		}

		return formulasResueltas;
	}
}
