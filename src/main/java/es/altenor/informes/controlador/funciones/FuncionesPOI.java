/*
 * Reads Word OOXML and spreadsheet templates with Apache POI, collects the tags written between
 * "{{" and "}}", and replaces those tags with values from a map keyed by period number, where each
 * period maps tag names to value strings. Word extraction and Word substitution share
 * procesarDocumento, which walks paragraphs and table-cell paragraphs and passes each one to
 * buscarTexto or reemplazarTexto. The spreadsheet path does the same walk over every sheet, row,
 * and string or formula cell. A tag may start and end with "#" to mark a formula, and may carry a
 * ";" list of periods whose values are summed with BigDecimal. Substitution writes the changed
 * workbook or document back over the same file, and errors are logged or printed instead of
 * thrown.
 */
package es.altenor.informes.controlador.funciones;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.enums.TipoDocumento;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class FuncionesPOI {

	/**
	 * Delimiters that enclose a tag. Every scan looks for the first "{{" and the first "}}" in the
	 * remaining text.
	 */
	private static final String APERTURA = "{{";
	private static final String CIERRE = "}}";
	/**
	 * Separates a tag name from its period list. Inside a period entry, only the text after ":" is
	 * parsed as the period number, so "P:2" and "2" both mean period 2.
	 */
	private static final String SEPARACION = ";";
	private static final String ASIGNACION = ":";
	/**
	 * A tag that starts and ends with "#" is a formula. Its lookup key keeps the "#" marks when
	 * periods are given, and drops them when no periods are given.
	 */
	private static final String FLAG_FORMULA = "#";
	private static final String FLAG_PERIODO = "P";
	/**
	 * Any tag containing "ID_INF:" is removed from the output, and nothing is put in its place.
	 */
	private static final String FLAG_INFORME = "ID_INF"+ASIGNACION;
	

	/**
	 * Busca los identificadores contenidos entre "{{" y "}}" y los sustituye por el valor
	 * de la tabla
	 * 
	 * Si el identificador no se encuentra en la tabla, no se hace ningun cambio
	 * 
	 * @param fichero
	 * @param mapaSustitucion
	 */
	public static void sustituirIdentificadores(File fichero, HashMap<Integer,HashMap<String,String>> mapaSustitucion) {

		// A null or missing file is silently ignored.
		if(fichero != null && fichero.exists()){

			try{
				// Passing false selects replacement mode, so the identifier set is not needed.
				procesarDocumento(fichero, false, null, mapaSustitucion);
			}catch(Exception e){
				ConectorInformes.sendLog(e, "Excepcion al sustituir identificadores: "+fichero.getAbsolutePath());
			}
		}

	}

	/**
	 * Busca los identificadores de un informe contenidos entre "{{" y "}}"
	 * 
	 * @param fichero
	 * @return
	 */
	public static HashSet<String> extraerIdentificadores(File fichero) {

		// This set is returned empty if the file is missing or cannot be read. Duplicate tags
		// collapse to one entry.
		HashSet<String> identificadores = new HashSet<String>();

		if(fichero != null && fichero.exists()){

			try{
				procesarDocumento(fichero, true, identificadores, null);				
				
			}catch(Exception e){
				ConectorInformes.sendLog(e, "Excepcion al extraer identificadores: "+fichero.getAbsolutePath());
			}

		}

		return identificadores;

	}

	/**
	 * The flag chooses the mode: collect tags into identificadores, or rewrite them using
	 * mapaSustitucion. Only the argument for the chosen mode is read.
	 */
	private static void procesarDocumento(File fichero, boolean obtenerIdentificadores, HashSet<String> identificadores,HashMap<Integer,HashMap<String,String>> mapaSustitucion){
		try{
			FileInputStream fis = new FileInputStream(fichero.getAbsolutePath());
			XWPFDocument documento = new XWPFDocument(fis);
			Iterator iterator = documento.getBodyElements().iterator();

			// Only the first body element is taken. Its getBody() returns the document body that
			// holds it, and the loops below walk that body's top-level paragraphs and tables.
			if (iterator.hasNext()){
				IBodyElement elemento = (IBodyElement)iterator.next();

				for (XWPFParagraph parrafo : elemento.getBody().getParagraphs()){

					if(obtenerIdentificadores){
						buscarTexto(parrafo, identificadores);
					}else{
						reemplazarTexto(parrafo, mapaSustitucion);
					}

				}

				// Tables are visited after the plain paragraphs. Each cell paragraph gets the same
				// treatment as a body paragraph.
				for (XWPFTable tabla : elemento.getBody().getTables()){

					for (XWPFTableRow row : tabla.getRows()){
						for (XWPFTableCell cell : row.getTableCells()){
							for (XWPFParagraph p : cell.getParagraphs()){
								if(obtenerIdentificadores){
									buscarTexto(p, identificadores);
								}else{
									reemplazarTexto(p, mapaSustitucion);
								}
							}

						}

					}
				}
			}

			// Only replacement mode overwrites the file. Extraction leaves the file on disk
			// untouched.
			if(!obtenerIdentificadores){
				try{
					FileOutputStream fos = new FileOutputStream(fichero.getAbsolutePath());
					documento.write(fos);
					fos.close();
				}catch(Exception e){
					ConectorInformes.sendLog("Excepcion al guardar el documento DOC: "+e.getMessage());
				}
			}
		}catch(Exception e){
			ConectorInformes.sendLog(e, "Excepcion al extraer identificadores: "+fichero.getAbsolutePath());
		}

	}

	/**
	 * Works on the paragraph's joined text, so a tag split across several runs is still found. For
	 * example, "Total {{A}} and {{B}}" adds "A" and then "B". The loop stops once either delimiter
	 * is gone. If a "}}" comes before the first "{{", everything up to and including that "{{" is
	 * dropped.
	 */
	private static void buscarTexto(XWPFParagraph parrafo, HashSet<String> identificadores){
		String texto = parrafo.getText();

		while(texto.contains(APERTURA) && texto.contains(CIERRE)){

			int apertura = texto.indexOf(APERTURA);
			int cierre = texto.indexOf(CIERRE);

			if(cierre < apertura){
				texto = texto.substring(apertura + APERTURA.length());
			}else{
				identificadores.add(texto.substring(apertura + APERTURA.length(), cierre));
				texto = texto.substring(cierre + CIERRE.length());
			}

		}
	}

	/**
	 * Only the two advanced report types are handled. Any other type leaves the list unchanged.
	 */
	public static void buscarEtiquetas(File fichero, ArrayList<String> identificadores, TipoDocumento tipoDocumento) {

		if(tipoDocumento == TipoDocumento.InformeAvanzadoDOC){
			buscarEtiquetasDOC(fichero, identificadores);
		}else if(tipoDocumento == TipoDocumento.InformeAvanzadoXLS){
			buscarEtiquetasXLS(fichero, identificadores);
		}

	}

	/**
	 * Unlike extraction through procesarDocumento, this adds to a list, which keeps order and
	 * duplicates. Each tag is first stripped of its period part by procesarEtiqueta. Top-level
	 * paragraphs are read first, then top-level tables.
	 */
	public static void buscarEtiquetasDOC(File fichero, ArrayList<String> identificadores) {

		try{
			FileInputStream fis = new FileInputStream(fichero.getAbsolutePath());
			XWPFDocument documento = new XWPFDocument(fis);

			for (XWPFParagraph parrafo : documento.getParagraphs()){

				String texto = parrafo.getText();

				// Uses the same scanning rule as buscarTexto.
				while(texto.contains(APERTURA) && texto.contains(CIERRE)){

					int apertura = texto.indexOf(APERTURA);
					int cierre = texto.indexOf(CIERRE);

					if(cierre < apertura){
						texto = texto.substring(apertura + APERTURA.length());
					}else{
						String etiqueta = texto.substring(apertura + APERTURA.length(), cierre);
						// Turns "#V;1;2" into "#V#", so the list holds the key that the
						// substitution code later looks up.
						String formula = procesarEtiqueta(etiqueta);
						identificadores.add(formula);
						texto = texto.substring(cierre + CIERRE.length());
					}

				}
			}
			
			// Table cells are scanned one paragraph at a time, exactly like body paragraphs.
			for (XWPFTable tabla : documento.getTables()){
				
				for(XWPFTableRow row:tabla.getRows()){
					
					for(XWPFTableCell cell:row.getTableCells()){
						
						for (XWPFParagraph parrafo : cell.getParagraphs()){

							String texto = parrafo.getText();

							while(texto.contains(APERTURA) && texto.contains(CIERRE)){

								int apertura = texto.indexOf(APERTURA);
								int cierre = texto.indexOf(CIERRE);

								if(cierre < apertura){
									texto = texto.substring(apertura + APERTURA.length());
								}else{
									String etiqueta = texto.substring(apertura + APERTURA.length(), cierre);
									String formula = procesarEtiqueta(etiqueta);
									identificadores.add(formula);
									texto = texto.substring(cierre + CIERRE.length());
								}

							}
						}
						
					}
					
				}
				
			}

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * WorkbookFactory detects the workbook format from the stream. Tags are collected from every
	 * sheet into the same list.
	 */
	public static void buscarEtiquetasXLS(File fichero, ArrayList<String> identificadores) {
		try{
			FileInputStream fis = new FileInputStream(fichero.getAbsolutePath());

			Workbook documento = WorkbookFactory.create(fis);
			Sheet hoja = null;
			int numHojas = documento.getNumberOfSheets();

			for(int i = 0; i < numHojas; i++){
				hoja = documento.getSheetAt(i);
				// Reassigned from each scanned cell before use, so no text carries over between
				// cells.
				String texto = "";
				Iterator<Row> rowIterator = hoja.rowIterator();

				while (rowIterator.hasNext()) {
					Row xlsRow = rowIterator.next();
					Iterator<Cell> cellIterator = xlsRow.cellIterator();

					while (cellIterator.hasNext()) {
						Cell xlsRowCell = cellIterator.next();

						// Only string cells and formula cells are scanned. For a formula cell, the
						// formula source is searched, not its computed result.
						if(xlsRowCell.getCellType() == Cell.CELL_TYPE_STRING){
							texto = xlsRowCell.getStringCellValue();
						} else if(xlsRowCell.getCellType() == Cell.CELL_TYPE_FORMULA){
							texto = xlsRowCell.getCellFormula();
						} else{
							continue;
						}

						while(texto.contains(APERTURA) && texto.contains(CIERRE)){

							int apertura = texto.indexOf(APERTURA);
							int cierre = texto.indexOf(CIERRE);

							if(cierre < apertura){
								texto = texto.substring(apertura + APERTURA.length());
							}else{
								String etiqueta = texto.substring(apertura + APERTURA.length(), cierre);
								String formula = procesarEtiqueta(etiqueta);
								identificadores.add(formula);
								texto = texto.substring(cierre + CIERRE.length());
							}

						}
					}
				}

			}

			// Closing is reached only when reading succeeds. Errors go to the console, and the
			// list keeps whatever was added before the failure.
			documento.close();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Elimina la configuracion de periodos de la etiqueta (lo que sigue al primer ";")
	 * y, si es una formula, se asegura de que termine con "#"
	 * 
	 * @param etiqueta
	 * @return
	 */
	private static String procesarEtiqueta(String etiqueta){
		// Examples: "#VENTAS;1;2" becomes "#VENTAS#", "NOMBRE;P:3" becomes "NOMBRE", and
		// "#VENTAS#" stays as it is.
		String formula = etiqueta;
		
		// split never returns null. Trailing empty pieces are dropped, so "A;" yields one piece
		// and is returned whole.
		if(etiqueta.split(SEPARACION) != null && etiqueta.split(SEPARACION).length > 1){
			formula = etiqueta.substring(0, etiqueta.indexOf(SEPARACION));
			
			if(formula.startsWith(FLAG_FORMULA) && !formula.endsWith(FLAG_FORMULA)){
				formula = formula + FLAG_FORMULA;
			}
			
		}	
		
		return formula;
	}
	

	/**
	 * Sustituye las etiquetas de un excel por sus valores
	 * 
	 * @param fichero
	 * @param mapaSustitucion
	 */
	public static void sustituirIdentificadoresXLS(File fichero, HashMap<Integer,HashMap<String,String>> mapaSustitucion){

		// Map key 0 holds values for formulas without periods. Every key is searched for plain
		// tags. For tags with a period list, the listed keys are summed.
		if(fichero != null && fichero.exists()){

			try{

				FileInputStream fis = new FileInputStream(fichero.getAbsolutePath());
				Workbook documento = WorkbookFactory.create(fis);
				Sheet hoja = null;
				int numHojas = documento.getNumberOfSheets();

				for(int indHoja = 0; indHoja < numHojas; indHoja++){
					hoja = documento.getSheetAt(indHoja);

					//Se va recorriendo el documento y sustituyendo las etiquetas

					String formula = new String();

					Iterator<Row> rowIterator = hoja.rowIterator();

					while (rowIterator.hasNext()) {
						Row xlsRow = rowIterator.next();
						Iterator<Cell> cellIterator = xlsRow.cellIterator();

						while (cellIterator.hasNext()) {
							Cell xlsRowCell = cellIterator.next();
							// Builds the new cell text piece by piece: the text before each tag,
							// then the tag's replacement.
							String textoSustituido = new String();
							String texto = "";

							if(xlsRowCell.getCellType() == Cell.CELL_TYPE_STRING){
								texto = xlsRowCell.getStringCellValue();
							} else if(xlsRowCell.getCellType() == Cell.CELL_TYPE_FORMULA){
								texto = xlsRowCell.getCellFormula();
							} else{
								continue;
							}


							// Cells without a "{{" that comes before a "}}" are skipped, so their
							// type and content stay unchanged.
							if(!texto.contains(APERTURA) || !texto.contains(CIERRE) || texto.indexOf(APERTURA) > texto.indexOf(CIERRE)){
								continue;
							}

							// Unlike the Word path, a closing before an opening ends processing
							// for the cell. The text after the last handled tag is kept as it is.
							while(texto.contains(APERTURA) && texto.contains(CIERRE) && texto.indexOf(APERTURA) < texto.indexOf(CIERRE)){

								//Aqui cogemos todo el texto anterior a la apertura -> textoSustituido
								//Lo que contiene la etiqueta -> valor
								//Y lo que queda despues del cierre -> texto, y lo usamos para volver a iterar

								String restoPrevio = texto.substring(0,texto.indexOf(APERTURA));
								// Text between the first "{{" and the first "}}". The text after
								// them becomes texto for the next pass.
								String valor = texto.substring(texto.indexOf(APERTURA) + APERTURA.length(),texto.indexOf(CIERRE));

								texto = texto.substring(texto.indexOf(CIERRE) + CIERRE.length());
								
								String etiqueta = valor;
								
								BigDecimal acumulado = BigDecimal.ZERO;
								
								boolean calculado = false;
								
								// Example: the tag "#V;1;P:2#" gives valor "V;1;P:2". Cutting
								// etiqueta from its first ";" to its last "#" leaves the key
								// "#V#", whose values in periods 1 and 2 are added together.
								if(valor.startsWith(FLAG_FORMULA) && valor.endsWith(FLAG_FORMULA)){
									valor = valor.substring(FLAG_FORMULA.length(), valor.length()-FLAG_FORMULA.length());
									
									if(valor.split(SEPARACION) != null && valor.split(SEPARACION).length > 1){
										String[] confPeriodos = valor.split(SEPARACION);
										
										int indiceInicial = etiqueta.indexOf(SEPARACION);
										int indiceFinal = etiqueta.lastIndexOf(FLAG_FORMULA);
										
										formula = etiqueta.replace(etiqueta.substring(indiceInicial, indiceFinal), "");
										
										// Each entry after the name is one period. A non-numeric
										// entry throws, the outer catch logs the error, and the
										// file is not saved.
										for(int i = 1; i < confPeriodos.length; i++){
											Integer periodo;
											if(confPeriodos[i].contains(ASIGNACION)){
												int indice = confPeriodos[i].indexOf(ASIGNACION) + 1;
												periodo = Integer.parseInt(confPeriodos[i].substring(indice));
											}else{
												periodo = Integer.parseInt(confPeriodos[i]);
											}
											
											// Each listed period must have an entry in the map. A
											// key missing inside that period is skipped, and its
											// value must parse as a BigDecimal.
											if(mapaSustitucion.get(periodo).containsKey(formula)){
												acumulado = acumulado.add(new BigDecimal(mapaSustitucion.get(periodo).get(formula)));
												calculado = true;
											}
											
										}
										
										// If no listed period had the key, the tag is written back
										// without its "#" marks, for example "{{V;1;P:2}}".
										if(calculado){
											textoSustituido += restoPrevio + acumulado;
										}else{
											textoSustituido += restoPrevio + APERTURA + valor + CIERRE;
										}
										
									}else if(mapaSustitucion.get(0).containsKey(valor)){
										acumulado = acumulado.add(new BigDecimal(mapaSustitucion.get(0).get(valor)));
										calculado = true;
										textoSustituido += restoPrevio + acumulado;
									}else{
										textoSustituido += restoPrevio + APERTURA + valor + CIERRE;
									}
									
								}else if(valor.contains(FLAG_INFORME)){
									textoSustituido += restoPrevio;
								}else{
									
									boolean sustituido = false;
									
									// A plain tag takes the value from the first period map that
									// holds it, in the map's iteration order.
									if(valor.split(SEPARACION) == null || valor.split(SEPARACION).length <= 1){
										
										for(Integer key:mapaSustitucion.keySet()){
											if(mapaSustitucion.get(key).containsKey(valor)){
												textoSustituido += restoPrevio + mapaSustitucion.get(key).get(valor);
												sustituido = true;
												break;
											}
										}										
										
									}else{
										
										String[] confPeriodos = valor.split(SEPARACION);
											
										int indiceInicial = etiqueta.indexOf(SEPARACION);
										
										// A plain tag with periods uses its name without the list
										// as the key, for example "V;1;2" becomes "V". Its values
										// are summed as in the formula case.
										formula = etiqueta.replace(etiqueta.substring(indiceInicial), "");
											
										for(int i = 1; i < confPeriodos.length; i++){
											Integer periodo;
											if(confPeriodos[i].contains(ASIGNACION)){
												int indice = confPeriodos[i].indexOf(ASIGNACION) + 1;
												periodo = Integer.parseInt(confPeriodos[i].substring(indice));
											}else{
												periodo = Integer.parseInt(confPeriodos[i]);
											}
											
											if(mapaSustitucion.get(periodo).containsKey(formula)){
												acumulado = acumulado.add(new BigDecimal(mapaSustitucion.get(periodo).get(formula)));
												calculado = true;
											}
												
										}
											
										if(calculado){
											textoSustituido += restoPrevio + acumulado;
											sustituido = true;
										}
										
									}
									
									// A tag with no value found is written back as it was.
									if(!sustituido){
										textoSustituido += restoPrevio + APERTURA + valor + CIERRE;
									}
									
								}
							}
							// Adds the text that follows the last handled tag.
							textoSustituido += texto;
							
							// A result that parses as a number is stored as a numeric cell,
							// otherwise as text. For example, "{{A}}" with A = "12.5" becomes the
							// number 12.5, while "Total {{A}}" stays text.
							try{
								BigDecimal valorNumerico = new BigDecimal(textoSustituido);
								xlsRowCell.setCellValue(valorNumerico.doubleValue());
							}catch(Exception e){
								xlsRowCell.setCellValue(textoSustituido);
							}
						}
					}
				}

				// The input stream is closed before the same path is opened for writing.
				fis.close();

				FileOutputStream out = new FileOutputStream(new File(fichero.getAbsolutePath()));
				documento.write(out);
				out.close();
				documento.close();

			}catch(Exception e){
				ConectorInformes.sendLog(e, "Excepcion al sustituir identificadores: "+fichero.getAbsolutePath());
			}
		}

	}
	
	/**
	 * Une en un unico run las etiquetas repartidas entre varios runs del parrafo
	 * y sustituye su contenido por el valor de la tabla
	 * 
	 * @param parrafo
	 * @param mapaSustitucion
	 */
	private static void reemplazarTexto(XWPFParagraph parrafo, HashMap<Integer,HashMap<String,String>> mapaSustitucion){
		
		// Word splits text into runs, so one tag can span several of them. The runs from the one
		// holding "{{" to the one holding "}}" are gathered in runsActuales, merged into the first
		// run, and then substituted.
		if(parrafo.getRuns() != null && !parrafo.getRuns().isEmpty()){

			ArrayList<XWPFRun> runsActuales = new ArrayList<XWPFRun>();
			boolean hayApertura = false;
			boolean hayCierre = false;
			
			for (XWPFRun run:parrafo.getRuns()){
				// A run with no text breaks any group still being gathered.
				if(run.getText(0) == null){
					runsActuales.clear();
				}else if(run.getText(0).contains(APERTURA)){
					if(run.getText(0).contains(CIERRE)){
						String texto = run.getText(0);
						// A run such as "}} x {{" closes the pending group and also starts a new
						// tag. The part before its first "}}" is handled after the merge.
						if(texto.indexOf(APERTURA) > texto.indexOf(CIERRE)){
							runsActuales.add(run);
							hayApertura = true;
							hayCierre = true;
						}else{
							// A new opening restarts the group, which discards an earlier opening
							// that was never closed.
							if(hayApertura){
								runsActuales.clear();
							}
							runsActuales.add(run);
							hayApertura = true;
							hayCierre = true;
						}
					}else{
						if(hayApertura){
							runsActuales.clear();
						}
						runsActuales.add(run);
						hayApertura = true;
						hayCierre = false;
					}
				}else if(run.getText(0).contains(CIERRE)){
					// A closing with no pending opening belongs to no tag, so gathering starts
					// over.
					if(hayApertura){
						runsActuales.add(run);
						hayCierre = true;
					}else{
						runsActuales.clear();
						hayApertura = false;
						hayCierre = false;
					}
				}else if(!runsActuales.isEmpty()){
					runsActuales.add(run);
				}
				
				if(hayApertura && hayCierre){
					hayApertura = false;
					hayCierre = false;
					
					// Each later run's text is appended to the first run and then emptied, so the
					// merged tag takes the first run's formatting.
					if(runsActuales.size() > 1){
						for(int i = 1; i < runsActuales.size(); i++){
							
							runsActuales.get(0).setText(runsActuales.get(0).getText(0) + runsActuales.get(i).getText(0), 0);
							runsActuales.get(i).setText("", 0);
						}
					}
					
					String textoSustituido = "";
					String texto = runsActuales.get(0).getText(0);
					
					// When a "}}" comes before the first "{{", the text up to that "}}" is copied
					// unchanged.
					if(texto.indexOf(APERTURA) > texto.indexOf(CIERRE)){
						textoSustituido += texto.substring(0, texto.indexOf(CIERRE) + CIERRE.length());
						texto = texto.substring(texto.indexOf(CIERRE) + CIERRE.length());
					}

					// Applies the same tag rules as sustituirIdentificadoresXLS.
					while(texto.contains(APERTURA) && texto.contains(CIERRE) && texto.indexOf(APERTURA) < texto.indexOf(CIERRE)){

						String restoPrevio = texto.substring(0,texto.indexOf(APERTURA));
						String valor = texto.substring(texto.indexOf(APERTURA) + APERTURA.length(),texto.indexOf(CIERRE));

						texto = texto.substring(texto.indexOf(CIERRE) + CIERRE.length());
						
						String etiqueta = valor;
						
						BigDecimal acumulado = BigDecimal.ZERO;
						
						boolean calculado = false;
						
						if(valor.startsWith(FLAG_FORMULA) && valor.endsWith(FLAG_FORMULA)){
							valor = valor.substring(FLAG_FORMULA.length(), valor.length()-FLAG_FORMULA.length());
							
							if(valor.split(SEPARACION) != null && valor.split(SEPARACION).length > 1){
								String[] confPeriodos = valor.split(SEPARACION);
								
								int indiceInicial = etiqueta.indexOf(SEPARACION);
								int indiceFinal = etiqueta.lastIndexOf(FLAG_FORMULA);
								
								String formula = etiqueta.replace(etiqueta.substring(indiceInicial, indiceFinal), "");
								
								for(int i = 1; i < confPeriodos.length; i++){
									Integer periodo;
									if(confPeriodos[i].contains(ASIGNACION)){
										int indice = confPeriodos[i].indexOf(ASIGNACION) + 1;
										periodo = Integer.parseInt(confPeriodos[i].substring(indice));
									}else{
										periodo = Integer.parseInt(confPeriodos[i]);
									}
									
									if(mapaSustitucion.get(periodo).containsKey(formula)){
										acumulado = acumulado.add(new BigDecimal(mapaSustitucion.get(periodo).get(formula)));
										calculado = true;
									}
									
								}
								
								if(calculado){
									textoSustituido += restoPrevio + acumulado;
								}else{
									textoSustituido += restoPrevio + APERTURA + valor + CIERRE;
								}
								
							}else if(mapaSustitucion.get(0).containsKey(valor)){
								acumulado = acumulado.add(new BigDecimal(mapaSustitucion.get(0).get(valor)));
								calculado = true;
								textoSustituido += restoPrevio + acumulado;
							}else{
								textoSustituido += restoPrevio + APERTURA + valor + CIERRE;
							}
							
						}else if(valor.contains(FLAG_INFORME)){
							textoSustituido += restoPrevio;
						}else{
							
							boolean sustituido = false;
							
							if(valor.split(SEPARACION) == null || valor.split(SEPARACION).length <= 1){
								
								for(Integer key:mapaSustitucion.keySet()){
									if(mapaSustitucion.get(key).containsKey(valor)){
										textoSustituido += restoPrevio + mapaSustitucion.get(key).get(valor);
										sustituido = true;
										break;
									}
								}										
								
							}else{
								
								String[] confPeriodos = valor.split(SEPARACION);
									
								int indiceInicial = etiqueta.indexOf(SEPARACION);
								
								String formula = etiqueta.replace(etiqueta.substring(indiceInicial), "");
									
								for(int i = 1; i < confPeriodos.length; i++){
									Integer periodo;
									if(confPeriodos[i].contains(ASIGNACION)){
										int indice = confPeriodos[i].indexOf(ASIGNACION) + 1;
										periodo = Integer.parseInt(confPeriodos[i].substring(indice));
									}else{
										periodo = Integer.parseInt(confPeriodos[i]);
									}
									
									if(mapaSustitucion.get(periodo).containsKey(formula)){
										acumulado = acumulado.add(new BigDecimal(mapaSustitucion.get(periodo).get(formula)));
										calculado = true;
									}
										
								}
									
								if(calculado){
									textoSustituido += restoPrevio + acumulado;
									sustituido = true;
								}
								
							}
							
							if(!sustituido){
								textoSustituido += restoPrevio + APERTURA + valor + CIERRE;
							}
							
						}
					}
					
					// The first run receives the substituted text plus whatever followed the last
					// complete tag.
					runsActuales.get(0).setText(textoSustituido+texto, 0);

					// If the leftover text still holds an opening, the group stays open with the
					// merged run first, so the runs that close the tag are appended to it.
					if(texto.contains(APERTURA)){
						hayApertura = true;
					}else{
						runsActuales.clear();
					}
				}
			}
		}
		
	}

}
