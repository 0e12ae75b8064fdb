/*
 * Writes formula results into an XLS workbook. For InformeAvanzadoXLS documents, iniciar maps each
 * period's formula text to its solution and substitutes them into the existing destination file.
 * Otherwise it groups the document's formulas by sheet number, fills one new sheet per group
 * through imprimirPagina, and then saves. Both paths read the inherited formulasResueltas, keyed
 * by period id.
 */
package es.altenor.informes.controlador.escritores;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesPOI;
import es.altenor.informes.controlador.lectores.LectorSAXDatos;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.PaginaPoblada;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.widgets.gestorXLS.GestorDocumentosXLS;
import es.altenor.widgets.gestorXLS.GestorVirtualXLS;
import es.altenor.widgets.gestorXLS.GestorVirtualXLS.TipoValorCelda;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.webServices.formulas.FormulaResuelta;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class EscritorXLS extends Escritor{

	private HSSFWorkbook libro;
	private HSSFSheet hojaActual;
	/**
	 * Formulas grouped by getHoja. It is built in iniciar and must exist before imprimirPagina
	 * reads it.
	 */
	private HashMap<Integer, ArrayList<Formula>> formulasPaginadas;

	public EscritorXLS(Documento documento) {
		super(documento);
		try{
			File DocXls = new File (documento.getDestino().getRutaDestino());
			// libro is assigned only when the destination file does not yet exist.
			if (!DocXls.exists())
			{
				libro = GestorDocumentosXLS.crearDocumentoXLS(documento.getDestino().getRutaDestino());
			}
		}
		catch(Exception e)
		{
			// Failures are logged, not rethrown, so the writer is still constructed with libro
			// null.
			ConectorInformes.sendLog("Excepcion al crear el documento XLS: " + e.getMessage());
			libro = null;
		}
	}
	
	@Override
	public int getAnchoCadena(Campo campo, String cadena) {
		// The width is the plain character count with no font metrics, so "abc" gives 3.
		return cadena.length();
	}

	@Override
	public void iniciar(LectorSAXDatos lector, String nombreImpresora)
	{
		super.iniciar(lector, nombreImpresora);
		try
		{
			if (getDocumento()!=null && getDocumento().getTipo()==TipoDocumento.InformeAvanzadoXLS)
			{
				HashMap<String,String> solucionXPeriodo = new HashMap<String,String>();
				HashMap<Integer,HashMap<String,String>> sustituciones = new HashMap<Integer,HashMap<String,String>>();	
				Integer idPeriodo;
				String solucion = null;
				String formula = null;
				FormulaResuelta formulaResuelta;
				ArrayList<FormulaResuelta> fSoluciones;
				Iterator<FormulaResuelta> it;
				// For each period, a solved formula's numeric id is looked up as a string (id 7
				// becomes "7") in formulasACalcular. The formula text found there keys the
				// solution, and null or empty solutions are skipped.
				for(Integer integer : formulasResueltas.keySet())
				{
					idPeriodo = integer;
					fSoluciones = formulasResueltas.get(idPeriodo);
					it = fSoluciones.iterator();
					while (it.hasNext())
					{
						formulaResuelta = it.next();
						solucion = new String();
						formula = new String();
						formula = formulasACalcular.get(String.valueOf(formulaResuelta.getId()));
						solucion = formulaResuelta.getSolucion();
						if (solucion!=null && !solucion.equals(""))
						{
							solucionXPeriodo.put(formula, solucion);
						}
					}
					sustituciones.put(idPeriodo, solucionXPeriodo);
					// Each period needs a fresh map so that periods do not share entries.
					solucionXPeriodo = new HashMap<String,String>();
				}
				
				// The substitution edits the file on disk, not libro. This path never calls
				// finalizarDocumento.
				FuncionesPOI.sustituirIdentificadoresXLS(new File(getDocumento().getDestino().getRutaDestino()), sustituciones);
			}
			else
			{
				formulasPaginadas = new HashMap<Integer, ArrayList<Formula>>();
				for(Formula formula : getDocumento().getFormulas()){
					// Formulas on sheets 0, 0 and 1 yield two lists: {0: [a, b], 1: [c]}.
					if(!formulasPaginadas.containsKey(formula.getHoja())){
						formulasPaginadas.put(formula.getHoja(), new ArrayList<Formula>());
					}

					formulasPaginadas.get(formula.getHoja()).add(formula);
				}
				// Sheets are created in HashMap iteration order, which is not guaranteed to be
				// ascending.
				for(Integer integer : formulasPaginadas.keySet())
				{
					int pagina = integer;
					imprimirPagina(pagina);
				}
				// The workbook is saved once, after every sheet is filled.
				finalizarDocumento();
			}
		}
		catch(Exception e)
		{
			ConectorInformes.sendLog("Excepcion al iniciar el escritorXLS: " + e.getMessage());
		}
	}
	
	private void imprimirPagina(int pagina){
		// Each call appends a new sheet to libro.
		hojaActual = GestorVirtualXLS.crearHojaEnLibro(libro);
		// Rows are shifted by two header rows. Column 0 holds the description and period p goes in
		// column p+1, so fila 3 in period 2 lands at row 5, column 3.
		int filasCabecera = 2;
		int columnasDescripcion = 1;

        for(Formula formula : formulasPaginadas.get(pagina)){
            int fila = formula.getFila()+filasCabecera;
            GestorVirtualXLS.insertarCeldaEnHoja(hojaActual, fila, 0, formula.getDescripcion(), TipoValorCelda.STRING);
 
			for(Integer integer : formulasResueltas.keySet())
			{
				int periodo = integer;
				//cogemos  el periodo para esa formula_resuelta
				for (Periodo periodoActual : getDocumento().getPeriodosFormulas())
				{
					if (periodoActual.getId()==periodo)
					{
						// Row 1 gets the period label. It is rewritten for every formula with the
						// same value.
						GestorVirtualXLS.insertarCeldaEnHoja(hojaActual, 1, periodo+columnasDescripcion, periodoActual.getTexto(), TipoValorCelda.STRING);
					}
				}
				ArrayList<FormulaResuelta> formulas = formulasResueltas.get(periodo);
				
				for(FormulaResuelta formulaResuelta : formulas)
				{
					// Only the first solution with a matching id is written, as a DOUBLE cell.
					if (formulaResuelta.getId()==formula.getIdentificadorDeResolucion())
					{
						GestorVirtualXLS.insertarCeldaEnHoja(hojaActual, fila, periodo+columnasDescripcion, formulaResuelta.getSolucion(), TipoValorCelda.DOUBLE);
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void finalizarDocumento() {
		try
		{
			GestorVirtualXLS.guardarLibro(libro, getDocumento().getDestino().getRutaDestino());
		}
		catch(Exception e)
		{
			// Save errors are logged and not propagated to the caller.
			ConectorInformes.sendLog("Excepcion al guardar el documento XLS: " + e.getMessage());
		}
	}

	@Override
	public void generarImagenes(PaginaPoblada pagina) {
	}

	@Override
	public String getTipo() {
		// Always returns an empty string.
		return "";
	}
}
