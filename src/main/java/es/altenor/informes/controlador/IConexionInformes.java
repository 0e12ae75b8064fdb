/*
 * Contract behind ConectorInformes: logging, the printing cache, fonts and templates folders, a
 * settable logo, formula resolution, SQL query execution and the list of printer names.
 * ConexionInformesAutonoma implements it without a server.
 */
package es.altenor.informes.controlador;

import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.webServices.SQLEntity.QueryRequest;
import es.altenor.widgets.webServices.SQLEntity.QueryResponse;
import es.altenor.widgets.webServices.formulas.FormulaResuelta;

import java.util.ArrayList;
import java.util.HashMap;

public interface IConexionInformes
{
	void sendLog(Exception e, String mensaje);
	void sendLog(String mensaje);
	
	String getPrintingCachePath();
	String getFontsPath();
	String getTemplatesPath();

	String getLogo();
	void setLogo(String logo);

	/**
	 * The returned map goes from a period id to the formulas resolved for that period.
	 */
	HashMap<Integer, ArrayList<FormulaResuelta>> resolverFormulas(ArrayList<Formula> formulas, ArrayList<Periodo> periodos);
	HashMap<Integer, ArrayList<FormulaResuelta>> calcularFormulas(HashMap<String, String> formulas, ArrayList<Periodo> periodos);
	
	QueryResponse requestSQL(QueryRequest request);
	ArrayList<String> getListaImpresoras();
}
