/*
 * Base class for report writers: it holds the document, its destination and temporary files, and
 * resolves formulas before any writing. iniciar runs resolverFormulas first and procesarDocumento
 * second. For advanced DOC and XLS documents, tags read from the destination file are numbered
 * into formulasACalcular and computed through ConectorInformes. For other types, formulas are
 * resolved remotely first. The in-line ACU and OPE formulas are then computed locally for each
 * period in repeated passes. Finally, chart images are generated from the results. Subclasses read
 * formulasResueltas and formulasACalcular after the base iniciar has run.
 */
package es.altenor.informes.controlador.escritores;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.destinos.IDestino;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.controlador.funciones.FuncionesPOI;
import es.altenor.informes.controlador.lectores.LectorSAXDatos;
import es.altenor.informes.modelo.ConfiguracionGrafica;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.campos.CampoDatoString;
import es.altenor.informes.modelo.campos.CampoFormula;
import es.altenor.informes.modelo.campos.CampoGrafica;
import es.altenor.informes.modelo.campos.CampoTexto;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.OperacionFormulas;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.utils.Par;
import es.altenor.widgets.webServices.formulas.FormulaResuelta;

import java.awt.Point;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public abstract class Escritor implements IEscritor {

	private IDestino destino = null ;
	private Documento documento = null ;
	/**
	 * Holds files from addTemporal and from successful chart generation; eliminarTemporales
	 * deletes them.
	 */
	private ArrayList<File> temporales = new ArrayList<File>();
	
	// Estructura que contiene las formulas que hay que calcular
	protected HashMap<String, String> formulasACalcular = new HashMap<String, String>();
	/**
	 * Keyed by period id. Each list holds that period's resolved formulas, including those
	 * computed locally below.
	 */
	protected HashMap<Integer, ArrayList<FormulaResuelta>> formulasResueltas = new HashMap<Integer, ArrayList<FormulaResuelta>>();
	/**
	 * Delimiters of a formula reference such as {12} inside an OPE expression.
	 */
	protected static final String APERTURA = "{";
	protected static final String CIERRE = "}";


	public Escritor(Documento documento) {
		this.documento = documento;
	}

	@Override
	public void setDestino(IDestino destino) {
		this.destino = destino;
	}

	@Override
	public IDestino getDestino() {
		return destino;
	}

	/**
	 * Height starts as the font size, or as the field height converted from millimetres when there
	 * is no font; the returned x is always 0. A Dividir field is split into OS lines and then
	 * wrapped. With getTipo "PDF" it wraps using getAnchoCadena; with "GDI" it uses Graphics2D;
	 * any other type adds no lines.
	 */
	@Override
	public Point calcularDimensiones(Campo campo) {
		int altoPPP = 0 ;
		if (campo.getFuente() != null) {
		
			altoPPP = campo.getFuente().getSize() ;
			
		} else {
			
			altoPPP = FuncionesGraficas.convertirMilimetrosAPPP(campo.getAlto()) ;
			
		}
		
		
		if (campo instanceof CampoDatoString || campo instanceof CampoTexto) {

			TipoAjuste tipoAjuste;
			
			if (campo instanceof CampoDatoString) {
				tipoAjuste = ((CampoDatoString) campo).getTipoAjuste();
			} else {
				tipoAjuste = ((CampoTexto) campo).getTipoAjuste();
			}

			if (tipoAjuste == TipoAjuste.Dividir) {
				String datos = "";

				// A CampoDatoString with null datos leaves datos as the empty string.
				if (campo instanceof CampoDatoString && ((CampoDatoString) campo).getDatos() != null)
					datos = (String) ((CampoDatoString) campo).getDatos().getDato("value");
				else if (campo instanceof CampoTexto)
					datos = ((CampoTexto) campo).getTexto();

				ArrayList<String> lineasDatos = FuncionesGraficas.separarLineasSO(datos);
				ArrayList<String> lineasTexto = new ArrayList<String>();

				for (String lineaDatos : lineasDatos) {
					if (getTipo().equals("PDF"))
						lineasTexto.addAll(FuncionesGraficas.calcularLineas(
								campo.getAncho(), tipoAjuste, lineaDatos,
								this.getAnchoCadena(campo, lineaDatos)));
					
					if (getTipo().equals("GDI"))
					//A traves de funciones de Graphics2D
						lineasTexto.addAll(FuncionesGraficas.calcularLineasG2D(
								campo.getAncho(), tipoAjuste, lineaDatos, campo.getFuente()));
				}

				
				// Zero or one wrapped line keeps the single-line height.
				if (lineasTexto.size() <= 1) {
					
					if (campo.getFuente() != null) {
					
						altoPPP = campo.getFuente().getSize() ;
						
					} else {
						
						altoPPP = FuncionesGraficas.convertirMilimetrosAPPP(campo.getAlto()) ;
						
					}
					
				} else {

					// More than one line gives height = lines × (font size + 5), or 14 per line
					// without a font: size 10 and 3 lines give 45.
					int 	pixelsAltoString =  14;	// HAY QUE OBTENER LA ALTURA DE LA FUENTE ESPECIFICADA
					if (campo.getFuente() != null)
						pixelsAltoString = campo.getFuente().getSize()+5 ;
					
					int iAltoSplitLineas = pixelsAltoString * lineasTexto.size();
					altoPPP =iAltoSplitLineas ;
				}							
			}

			
		}

		Point tamano = new Point(0,altoPPP) ;
		
		return tamano ;

	}

	/**
	 * Formula results and chart images exist before procesarDocumento resets the formula fields to
	 * period 0.
	 */
	@Override
	public void iniciar(LectorSAXDatos lector, String nombreImpresora) {
		this.resolverFormulas();
		this.procesarDocumento();
	}

	@Override
	public Documento getDocumento() {
		return documento;
	}


	@Override
	public void finalizarDocumento() {

	}

	@Override
	public void addTemporal(File file) {
		if (file != null) {
			temporales.add(file);
		}
	}
	
	/**
	 * Elimina los archivos temporales
	 */
	public void eliminarTemporales() {
		if (temporales != null && temporales.size() > 0) {
			for (File file : temporales) {
				if (file != null && file.exists()) {
					if (!file.delete()) {
						ConectorInformes.sendLog("No se pudo eliminar el archivo " + file.getAbsolutePath()) ;					
						System.err.println("No se pudo eliminar el archivo " + file.getAbsolutePath());
					}
				}
			}
		}
	}

//----------------------------------------------------------------
//	Resolucion de Formulas y Graficas
//----------------------------------------------------------------
	
	/**
	 * Realiza el procesado inicial del documento. 
	 * Si es Informe o InformeAvanzadoDOC, no es periodico y tiene un unico periodo de formulas,
	 * pasa a periodo 0 todos los campos de formula.
	 */
	private void procesarDocumento() {
		if((documento.getTipo() == TipoDocumento.Informe
				|| documento.getTipo() == TipoDocumento.InformeAvanzadoDOC)
				&&  documento.getPeriodos() == 0 && !documento.getPeriodosFormulas().isEmpty()) {
			int periodos = documento.getPeriodosFormulas().size(); 
			if (periodos==1) {
				for (Campo campo: documento.getCamposYSubcampos()) {
					if (campo instanceof CampoFormula) {
						((CampoFormula)campo).setPeriodo(0);  //asignamos periodo 0
					}
				}

			}
		}


	}

	private void resolverFormulas() {
		//Se calculan las formulas incluidas en el documento
		if (documento!=null && !documento.getPeriodosFormulas().isEmpty()) {
			//Caso 1. InformeAvanzadoDOC e InformeAvanzadoXLS
			if (documento.getTipo()==TipoDocumento.InformeAvanzadoDOC || documento.getTipo()==TipoDocumento.InformeAvanzadoXLS) {
				ArrayList<String> identificadores = new ArrayList<String>();
				// The document's destination path is read as the template, and the tags found
				// there fill identificadores in order.
				File fichero = new File(this.getDocumento().getDestino().getRutaDestino());		
				ArrayList<Periodo> periodos = documento.getPeriodosFormulas();
				if (documento.getTipo()==TipoDocumento.InformeAvanzadoDOC) {
					FuncionesPOI.buscarEtiquetasDOC(fichero, identificadores);
				} else {
					FuncionesPOI.buscarEtiquetasXLS(fichero, identificadores);
				}
				// Keys are 1-based positions as strings, so the first tag is "1"; EscritorDOC maps
				// result ids back to tags through these keys.
				int i=1 ;
				for(String formula: identificadores) {
					formulasACalcular.put(String.valueOf(i), formula);
					i++;		
				}
				formulasResueltas = ConectorInformes.calcularFormulas(formulasACalcular,periodos);
			} else {
			//Caso 2. Resto de tipos de documento
				ArrayList<Periodo> periodos = documento.getPeriodosFormulas();
				// When this returns null, local computation and chart generation are skipped and
				// formulasResueltas is left unchanged.
				HashMap<Integer, ArrayList<FormulaResuelta>>resueltas = ConectorInformes.resolverFormulas(documento.getFormulas(), periodos);
	
				// Only formulas whose type is aplicable en linea are computed locally in the loop
				// below.
				ArrayList<Formula> acumulados = new ArrayList<Formula>();
				for (Formula formula: documento.getFormulas() ){ //filtramos las formulas q se calculan localmente
					if (formula.getTipo().isAplicableEnLinea()) {
						acumulados.add(formula);
					}
				}
	
				//Realizamos el resto de operaciones
				if (resueltas != null) {
					formulasResueltas.clear();
					// Maps resolution id to description. It tells apart references to existing but
					// not-yet-resolved formulas from unknown ids, and it labels chart series.
					HashMap<Integer,String> mapaFormulas = new HashMap<Integer, String>();
					HashSet <Integer> formulasValorAbsoluto = new HashSet <Integer> ();
					for (Formula formula: documento.getFormulas()) {
						mapaFormulas.put(formula.getIdentificadorDeResolucion(), formula.getDescripcion());
						if (formula.isValorAbsoluto()) {
							formulasValorAbsoluto.add(formula.getIdentificadorDeResolucion());
						}
					}
					HashMap<Integer,String> mapaPeriodos = new HashMap<Integer, String>();
					for(Periodo periodo: documento.getPeriodosFormulas()) {
						mapaPeriodos.put(periodo.getId(), periodo.getTexto());
					}
					Iterator<Integer> iterador = resueltas.keySet().iterator();
					while(iterador.hasNext()) {
						int idPeriodo = (iterador.next()).intValue();
						HashMap <Integer, Double> valores = new HashMap <Integer, Double>();
						ArrayList<FormulaResuelta> formulas = new ArrayList<FormulaResuelta>();
						// Each period resolves every in-line formula again
						ArrayList<Formula> pendientes = new ArrayList<Formula>(acumulados);
						
						//Formulas tradicionales
						for (FormulaResuelta formula: resueltas.get(idPeriodo)) {
							if (formulasValorAbsoluto.contains(formula.getId())) {
								formula.aplicarValorAbsoluto();
							}
							formulas.add(formula);
							// A non-numeric solution stays in formulas but is left out of valores,
							// so an ACU that references it never resolves.
							try {
								valores.put(formula.getId(), Double.valueOf(formula.getSolucion()));
							} catch (Exception e) {}
						} 
						
						// Repeats passes over the pending formulas until a pass resolves none. For
						// example, an ACU "1,-2" with values 1→10 and 2→4 gives 6 in the first
						// pass; an OPE that references it resolves in the next pass.
						boolean finalizar = false;
						while (!finalizar) {
							HashSet<Formula> encontradas = new HashSet<Formula>();
							for (Formula acumulado : pendientes) {
								try {
									FormulaResuelta acumuladoResuelto = null;
									boolean encontradosTodos = true;
									if (acumulado.getTipo().getId().equals("ACU")) {
										double valor = 0d;
	
										// Parameters are comma-separated ids; a leading minus
										// subtracts and spaces are ignored. An id unknown to
										// mapaFormulas adds 0. A non-numeric id throws, and the
										// catch below logs it.
										String[] subFormulas = acumulado.getParametros().split(",");
	
										for (String subFormula : subFormulas) {
											String aux = subFormula.trim().replace(" ", "");
											int buscada = -1;
											boolean negativo = false;
	
											if (aux.startsWith("-")) {
												negativo = true;
												aux = aux.substring(1);
											}
	
											buscada = Integer.valueOf(aux);
	
											if (valores.containsKey(buscada)) {
												if (negativo)
													valor -= valores.get(buscada);
												else
													valor += valores.get(buscada);
											} else if (mapaFormulas.containsKey(buscada)) { // Si la sub formula no se encuentra entre las resueltas y sin embargo
																						// existe deja la formula para el siguiente ciclo
																						// Si no existe se considera como 0
												encontradosTodos = false;
												break;
											}
										}
	
										//Si se han encontrado todas las consideramos resueltas
										if (encontradosTodos) {
											encontradas.add(acumulado);
											
											// English symbols, no grouping and up to 340 fraction
											// digits give a plain decimal with no exponent: 6.5
											// gives "6.5" and 6.0 gives "6".
											DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
											df.setMaximumFractionDigits(340);
											acumuladoResuelto = new FormulaResuelta(acumulado.getIdentificadorDeResolucion(),
																					df.format(valor));
										}
									} else if (acumulado.getTipo().getId().equals("OPE")) {
										// Each known value replaces its {id} in parentheses:
										// "{1}*2" with 1→10.0 becomes "(10.0)*2".
										String operacion = acumulado.getParametros();
	
										for (Integer id : valores.keySet()) {
											if (id != null) {
												String sustitucion = APERTURA + id + CIERRE;
												operacion = operacion.replace(sustitucion,  "(" + String.valueOf(valores.get(id) + ")"));
											}
										}
	
										// Once no pending in-line formula is referenced, any
										// reference still unresolved becomes 0 so the
										// expression can still be evaluated.
										boolean dependePendiente = false;
										for (Formula pendiente : pendientes) {
											if (operacion.contains(APERTURA + pendiente.getIdentificadorDeResolucion() + CIERRE)) {
												dependePendiente = true;
											}
										}
										if (!dependePendiente)
											operacion = operacion.replaceAll("\\{.*?\\}", "0");		//Borramos {numero} en el caso de que alguna formula no se haya calculado y
																								//sea compleja
										if (!operacion.contains(APERTURA) && !operacion.contains(CIERRE)) {
											String resultado = OperacionFormulas.resolverOperacion(operacion);
											if (resultado != null) {
												// Solo guardamos la formula si se calcula correctamente
												acumuladoResuelto = new FormulaResuelta(acumulado.getIdentificadorDeResolucion(), resultado);
												encontradas.add(acumulado);
											}
										}
									}
	
									// Absolute value is applied before the value is stored, so
									// later references see the adjusted number.
									if (acumuladoResuelto != null) {
										if (acumulado.isValorAbsoluto()) {
											acumuladoResuelto.aplicarValorAbsoluto();
										}
	
										formulas.add(acumuladoResuelto);
										valores.put(acumuladoResuelto.getId(), Double.valueOf(acumuladoResuelto.getSolucion()));
									}
								} catch (Exception e) {
									ConectorInformes.sendLog(e,"Excepcion al calcular la formula acumulada: " + acumulado.getIdentificadorDeResolucion() + " " + acumulado.getDescripcion());
								}
							}
	
							// Formulas still pending here, through circular or unresolvable
							// references, are left out of that period's list.
							if (encontradas.isEmpty()) { //Sino conseguimos resolver mas acumuladas en un ciclo salimos
								finalizar = true;
							} else {
								// Resolved formulas are removed from this period's list.
								pendientes.removeAll(encontradas);
							}
						}
						formulasResueltas.put(new Integer(idPeriodo), formulas);
					}
					//Generamos las graficas
					for (Campo campo : documento.getCamposYSubcampos()) {
						if (campo instanceof CampoGrafica) {
							CampoGrafica grafica = (CampoGrafica) campo;
							ArrayList<Par<String, ArrayList<Par<String, Double>>>> datos = new ArrayList<Par<String, ArrayList<Par<String, Double>>>>();
							ArrayList<Integer> listaPeriodos = grafica.getPeriodos(); //periodos especificados en el diseno
							//En el caso de que no sea periodico y no se hayan asignado formulas a los periodos en el diseno
							//se utilizan los periodos asignados en el Documento
							if (documento.getPeriodos()==0 && grafica.getPeriodos().isEmpty()) {
								listaPeriodos = new ArrayList<Integer>();
								for(Periodo periodo: documento.getPeriodosFormulas()) {
									listaPeriodos.add(Integer.valueOf(periodo.getId()));
								}
							}
							
							// Each period adds one series labelled with the period text. It holds
							// (description, value) pairs for the chart's formulas whose solution
							// is numeric, in the order of the resolved list.
							for (int idPeriodo : listaPeriodos) {
								ArrayList<FormulaResuelta> listaResueltas = formulasResueltas.get(idPeriodo);
								ArrayList<Par<String, Double>> datosPeriodoActual = new ArrayList<Par<String, Double>>();
								datos.add(new Par<String, ArrayList<Par<String, Double>>>(mapaPeriodos.get(idPeriodo), datosPeriodoActual));
								
								for (FormulaResuelta resuelta : listaResueltas) {
									for (Integer idFormula : grafica.getFormulas()) {
										if (idFormula.intValue() == resuelta.getId()) {
											try {
												datosPeriodoActual.add(new Par<String, Double>(mapaFormulas.get(idFormula),
																														Double.valueOf(resuelta.getSolucion())));
											} catch (Exception e) {}
											break;
										}
									}
								}
							}
							generarGrafica(grafica, datos); 
						}
					}
				}
			}
		}
	}

	//Genera una grafica e intenta meterla en el objeto CampoGrafica
	private void generarGrafica(CampoGrafica grafica, ArrayList<Par<String, ArrayList<Par<String, Double>>>> datos) {
		// Writes a temporary jpg into the printing cache with the chart's configuration or a
		// default one. The path is set on the chart and registered for deletion only when
		// generation succeeds. Any exception is logged and the chart is left without an image.
		try {
			boolean procesoCorrecto = false;
			//Creamos el fichero de la imagen
			String rutaFichero = File.createTempFile("grafica", ".jpg", 
					new File(ConectorInformes.getPrintingCachePath())).getAbsolutePath();
			ConfiguracionGrafica configuracion = null;
			if (grafica.getConfiguracion() != null) {
				configuracion = new ConfiguracionGrafica(grafica.getConfiguracion());
			} else {
				configuracion = new ConfiguracionGrafica();
			}
			//Generamos la imagen
			procesoCorrecto = FuncionesGraficas.generarGrafica(grafica.getTipo(),datos,rutaFichero,configuracion);
			//Si se ha generado la imagen correctamente se asigna al objeto grafica y se guarda para luego borrarla
			if (procesoCorrecto) {
				grafica.setImagenTemporal(rutaFichero);
				temporales.add(new File(rutaFichero));
			}
		} catch(Exception e) {
			ConectorInformes.sendLog(e,"Excepcion al generar grafica");
		}
	}
	
	//--------------------------------------------------------------------
	// SOBRECARGA DE METODOS
	//--------------------------------------------------------------------
	
	@Override
	public HashMap<Integer, ArrayList<FormulaResuelta>> getFormulasResueltas() {

		// Returns the live map, so callers see and share its current contents.
		return formulasResueltas;
	}

	public HashMap<String,String> getFormulasACalcular() {
		return formulasACalcular;
	}
}
