/*
 * Writes resolved formula values into the Word document at the destination path through
 * FuncionesPOI.sustituirIdentificadores, using a map from period to (tag → solution). For
 * InformeAvanzadoDOC, each period's map goes from the tag text to the raw solution. That tag text
 * is found in formulasACalcular by result id. For other types, one map under period 0 goes from
 * each formula's substitution identifier to its formatted solution. generarImagenes gathers the
 * chart image files of the document's fields.
 */
package es.altenor.informes.controlador.escritores;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesPOI;
import es.altenor.informes.controlador.lectores.LectorSAXDatos;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.PaginaPoblada;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.campos.CampoGrafica;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.webServices.formulas.FormulaResuelta;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class EscritorDOC extends Escritor  {

	// Mapa de Imagenes generadas a partir de los campos de tipo grafica de los
	// documentos
	private HashMap<Campo, File> mapaImagenes = null;

	public EscritorDOC(Documento documento) {
		super(documento);

		mapaImagenes = new HashMap<Campo, File>();
	}

	public void iniciar(LectorSAXDatos lector, String nombreImpresora) {
		super.iniciar(lector, nombreImpresora) ;
		//Sustituimos las etiquetas del documento por las soluciones
		HashMap<String, String> sustitucionesEtiquetas = new HashMap<String, String>();
		HashMap<String, String> solucionXPeriodo = new HashMap<String, String>();
		HashMap<Integer,HashMap<String, String>> sustituciones = new HashMap<Integer,HashMap<String, String>>();
		
		// Uses default-locale symbols: 1234.5 becomes "1,234.50" with English symbols.
		String fPattern = "#,##0.00";
		DecimalFormat fmt = new DecimalFormat(fPattern);
		
		try {
		
			if (getDocumento() != null && getDocumento().getTipo() == TipoDocumento.InformeAvanzadoDOC ) {
				for(int idPeriodo :formulasResueltas.keySet()) {
					ArrayList<FormulaResuelta> fSoluciones =formulasResueltas.get(idPeriodo);
					String solucion=null;
					String formula=null;
					for(FormulaResuelta formulaResuelta : fSoluciones) {
						solucion=new String();
						formula=new String();
						// The result id is the 1-based string key assigned by the base class. Null
						// or empty solutions are skipped, so their tags stay in the document.
						formula=formulasACalcular.get(String.valueOf(formulaResuelta.getId()));
						solucion=formulaResuelta.getSolucion();

						if(solucion!=null&&!solucion.equals("")) {
							solucionXPeriodo.put(formula, solucion);
						}
					}
					sustituciones.put(idPeriodo,solucionXPeriodo);
					// A fresh map for each period keeps every entry of sustituciones separate.
					solucionXPeriodo  = new HashMap<String, String>();
				}
			} else {
				// Only formulas whose own period has results are matched; the first result with
				// the same id is used.
				for (Formula formula : getDocumento().getFormulas()) {
					if (formulasResueltas.containsKey(formula.getPeriodo())) {
						for (FormulaResuelta resuelta : formulasResueltas.get(formula.getPeriodo())) {
							if (resuelta.getId() == formula.getIdentificadorDeResolucion()) {
								String solucion = resuelta.getSolucion();
								
								try {
									solucion = fmt.format(Double.valueOf(resuelta.getSolucion()));
								} catch (Exception e) {
									// Solutions that are not numbers are written as received.
									solucion = resuelta.getSolucion();
								}
								
								sustitucionesEtiquetas.put(formula.getIdentificadorDeSustitucion(), solucion);
								break;
							}
						}
					}
				}
				sustituciones.put(0,sustitucionesEtiquetas);
			}

			FuncionesPOI.sustituirIdentificadores(new File(getDocumento().getDestino().getRutaDestino()), sustituciones);
		} catch (Exception e) {
			// Any failure while building or applying substitutions is only logged with the
			// exception message.
			ConectorInformes.sendLog("Excepcion al iniciar el escritorDOC: " + e.getMessage());
		}
	}


	@Override
	public int getAnchoCadena(Campo campo, String cadena) {
		return cadena.length() ;
	}
	
	@Override
	public void finalizarDocumento() {

	}


	@Override
	public void generarImagenes(PaginaPoblada pagina) {
		// Rebuilt from all chart fields of the document on each call; only fields with a non-empty
		// temporary image path are added.
		mapaImagenes.clear();

		ArrayList<Campo> campos = getDocumento().getCamposYSubcampos();

		for (Campo campo : campos) {
			if (campo instanceof CampoGrafica) {
				CampoGrafica campoImagen = (CampoGrafica) campo;

				if (campoImagen.getImagenTemporal() != null && !campoImagen.getImagenTemporal().equals(""))
					mapaImagenes.put(campo, new File(campoImagen.getImagenTemporal()));
			}
		}
	}
	
	/**
	 * The empty type matches neither "PDF" nor "GDI" in calcularDimensiones, so Dividir fields get
	 * no wrapped lines and keep the single-line height.
	 */
	@Override
	public String getTipo() {

		return "";
	}

}
