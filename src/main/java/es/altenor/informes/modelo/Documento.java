package es.altenor.informes.modelo;

import es.altenor.informes.controlador.destinos.IDestino;
import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.campos.ICampoCalculado;
import es.altenor.informes.modelo.constantes.ConstantesInformes;
import es.altenor.informes.modelo.enums.TipoDimension;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.modelos.schemas.SchemaTable;
import es.altenor.widgets.webServices.SQLEntity.QueryFiltro;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.swt.graphics.FontData;

/**
 * Cualquier informe viene definido por al menos un documento.
 * Un documento no es mas que una secuencia de páginas.
 * Todo documento tiene nombre. Así mismo debe de indicar la
 * configuración de la página con la que se debe de generar
 * en el soporte físico (papel). Por otro lado debe indicar
 * el destino físico del informe y su origen.
 *
 */
public class Documento 
{
	private String nombre = null;
	private TipoDocumento tipo=null;
	
	private ArrayList<Pagina> paginas = null;
	
	private IDestino destino = null;
	private String origen = "";
	
	private ConfiguracionPagina configuracionPagina = null;
	
	//Define si el documento tiene que estar apaisado o no.
	//Todo documento es por defecto vertical. Si se marca este
	//atributo a true entonces el tamaño de la página es al revés:
	//ancho>alto.
	private boolean apaisado = false;
	private boolean papelContinuo = false;
	private int etiquetaInicial=0;
	
	/**
	 * All three fonts start from the same shared default object.
	 */
	private FontData fuenteTexto=ConstantesInformes.FUENTE_POR_DEFECTO;

	private FontData fuenteNumero=ConstantesInformes.FUENTE_POR_DEFECTO;
	
	private FontData fuenteFecha=ConstantesInformes.FUENTE_POR_DEFECTO;
	private int fontEffect = 0;

	// indica si el documento maneja varias paginas diferentes o todas iguales
	private boolean variasPaginas= false;
	private boolean reversoUltimaPag = false;
	
	private ArrayList<Formula> formulas = new ArrayList<Formula>();
	private int periodos = 1;
	private ArrayList<Periodo> listaPeriodos = new ArrayList<Periodo>();
	private ArrayList<QueryFiltro> listaFiltros = new ArrayList<QueryFiltro>();
	
	private ArrayList<SchemaTable> tablas = new ArrayList<SchemaTable>();
	
	private String documentoDOC=null;
	private String documentoXLS=null;
	private TipoDimension tipoDimension; 
	/**
	 * Constructor de clase
	 * @param nombre el título del informe. Sirve como id de un informe.
	 * @param tipo el tipo de documento; si es null se usa {@link TipoDocumento#Documento}
	 * @param conf la configuración del tamaño de página.
	 * @param tipoDimension la forma de medición que se va a utilizar (milimetros o puntos)
	 */
	public Documento(String nombre,TipoDocumento tipo,ConfiguracionPagina conf, TipoDimension tipoDimension)
	{
		this.nombre = nombre;
		this.configuracionPagina = conf;
		if(tipo!=null) {this.tipo=tipo;} else{this.tipo=TipoDocumento.Documento;}
		paginas = new ArrayList<Pagina>();
		if(tipoDimension!=null) 
        {
        	this.tipoDimension=tipoDimension;
        }
        else
        {
        	this.tipoDimension=TipoDimension.MILIMETROS;
        }
	}
	
	public void addPagina (Pagina pagina){this.paginas.add(pagina);}
	
	public IDestino getDestino() {return destino;}

	public void setDestino(IDestino destino) {this.destino = destino;}

	public ArrayList<Pagina> getPaginas() {return paginas;}
	
	/**
	 * Being a set, a field reached from several pages appears only once.
	 */
	public HashSet<Campo> getCamposDeInforme(){
		HashSet<Campo> campos= new HashSet<Campo>();
		for(Pagina pag: getPaginas())
			campos.addAll(pag.getCamposDeInforme());
		return campos;
	}
	
	/**
	 * Devuelve los subniveles de la jerarquia de secciones del documento y los va 
	 * añadiendo en una lista. Para ello va llamando a cada una de las páginas que tiene.
	 * Si una sección tiene subsecciones también se meten en la jerarquia
	 * @param listaSecciones la lista de secciones donde se introducen las secciones encontradas
	 */
	public void getSeccionesYSubsecciones(ArrayList<Seccion> listaSecciones){
		for(Pagina pag: paginas)
			pag.getSeccionesYSubsecciones(listaSecciones);
	}
	
	/**
	 * Unlike getCamposDeInforme, this list keeps duplicates and the page order.
	 */
	public ArrayList<Campo> getCamposYSubcampos(){
		ArrayList<Campo> campos= new ArrayList<Campo>();
		for(Pagina pag: paginas)
			campos.addAll(pag.getCamposYSubcampos());
		return campos;
	}
	public boolean isVariasPaginas(){return variasPaginas;}
	public boolean reversoUltimaPagina(){return reversoUltimaPag;}
	public void setVariasPaginas(boolean varias){this.variasPaginas=varias;}
	public void setReversoUltimaPag(boolean rev){this.reversoUltimaPag=rev;}
	public String getOrigen(){return origen;}
	public void setOrigen(String origen){this.origen=origen;}
	
	public ArrayList<ICampoCalculado> getCamposCalculados(){
		ArrayList<ICampoCalculado> lista= new ArrayList<ICampoCalculado>();
		for(Pagina pag: paginas){
			lista.addAll(pag.getCamposCalculados());
		}
		return lista;
	}
	
	/**
	 * Dado un nombre de sección busca en toda la jerarquía la sección con ese nombre.  
	 * @param nombre el nombre de la sección a buscar
	 * @return la sección que tiene el nombre pasado, null si no existe dicha sección.
	 */
	public Seccion getSeccionPorNombre(String nombre){
		Seccion res=null;
		for(Pagina pag: paginas){
			res=pag.getSeccionPorNombre(nombre);
			if(res!=null)
				break;
		}
		return res;
	}
	
	public ConfiguracionPagina getConfiguracionPagina() {return configuracionPagina;}
	
	/**
	 * Puebla todos los elementos fijos del documento que no necesitan de ningún dato.
	 * @param escritor el escritor que se utiliza para escribir los elementos fijos. Se necesita
	 * en el momento de poblar para saber el tamaño que se va a colocar en papel.
	 */
	public void poblarElementosFijos(IEscritor escritor)
	{
		for(Pagina pag: paginas)
			pag.poblarElementosFijos(escritor);
	}
	
	// Dada la definición del documento obtiene todas las fuentes TTF que utiliza
	public ArrayList<String> getFuentesTTF(){
		ArrayList<String> listaFuentes= new ArrayList<String>();
		for(Pagina pag: paginas)
			pag.agregarFuentesTTF(listaFuentes);
		return listaFuentes;
	}
	public String getNombre() {return nombre;}
	public void setNombre(String n) {nombre=n;}
	public TipoDocumento getTipo(){return tipo;}
	
	public boolean isApaisado() {return apaisado;}

	public void setApaisado(boolean apaisado) {this.apaisado = apaisado;}
	
	public boolean isPapelContinuo() {return papelContinuo;}

	/**
	 * The method name differs from the field name, so callers must use this exact spelling.
	 */
	public void setPapelContuno(boolean papelContinuo) {this.papelContinuo = papelContinuo;}
	
	/**
	 * Devuelve el desplazamiento vertical de la fila identificada por el
	 * parametro. Se supone que la numeración comienza a contar desde el cero.
	 * @return El ajuste de la fila pasada
	 */
	public double getAjusteFila(int fila){
		double ajuste=0;
		if(this.getTipo()==TipoDocumento.Etiqueta || (this.getConfiguracionPagina().getFilas()>1 && this.getConfiguracionPagina().getFilas()>=fila)){
			double alto = this.configuracionPagina.getAltoUtilizable();
			int numFilas = this.configuracionPagina.getFilas();
			double altoFila=(alto - (this.configuracionPagina.getMargenHorizontal() * (numFilas - 1)) )/ numFilas;
			ajuste =(altoFila +this.configuracionPagina.getMargenHorizontal()) * fila;
		}
		return ajuste;
	}
	
	/**
	 * Same calculation across the width, using the vertical gap. It only applies to label
	 * documents with more than one column and a column not above the column count. Otherwise it is
	 * 0.
	 */
	public double getAjusteColumna(int columna){
		double ajuste=0;
		if(this.getTipo()==TipoDocumento.Etiqueta && (this.getConfiguracionPagina().getColumnas()>1 && this.getConfiguracionPagina().getColumnas()>=columna)){
			double ancho = this.configuracionPagina.getAnchoUtilizable();
			int numCol = this.configuracionPagina.getColumnas();
			double anchoCol=(ancho - (this.configuracionPagina.getMargenVertical() * (numCol - 1)) )/ numCol;
			ajuste =(anchoCol +this.configuracionPagina.getMargenVertical()) * columna;
		}
		return ajuste;
	}
	public int getEtiquetaInicial(){return etiquetaInicial;}

	/**
	 * Wrapped to the number of cells on one sheet. Example: 3 columns by 8 rows gives 24 cells, so
	 * 25 becomes 1. A zero row or column count makes the modulo throw ArithmeticException.
	 */
	public void setEtiquetaInicial(int etiquetaInicial){this.etiquetaInicial=etiquetaInicial%(this.configuracionPagina.getColumnas()*this.configuracionPagina.getFilas());}

	public FontData getFuenteTexto() {return fuenteTexto;}

	public void setFuenteTexto(FontData fuenteTexto) {this.fuenteTexto = fuenteTexto;}
	
	public int getFontEffect(){return fontEffect;}

	/**
	 * Only values 0 to 3 are accepted. Any other value is silently ignored and the current effect
	 * is kept.
	 */
	public void setFontEffect(int effect)
	{
		if (effect>=0 && effect<=3){fontEffect=effect;}
	}

	public FontData getFuenteNumero() {return fuenteNumero;}

	public void setFuenteNumero(FontData fuenteNumero) {this.fuenteNumero = fuenteNumero;}

	public FontData getFuenteFecha() {return fuenteFecha;}

	public void setFuenteFecha(FontData fuenteFecha) {this.fuenteFecha = fuenteFecha;}
	
	public TipoSeccion getTipoSeccion(){return TipoSeccion.Documento;}
	
	/**
	 * El id de sección es un identificador que tiene cada sección.  Identifica una sección con
	 * un numero sin posible duplicidades.  Aquí el identificador devuelto será el
	 * máximo de los id de las páginas.
	 * @return El máximo identificador de las páginas, como mínimo uno.  Nunca devolverá cero.
	 */
	public int getMaxId()
	{
		int maxId=1;
		for(Pagina pag:this.getPaginas())
		{
			maxId=Math.max(maxId,pag.getMaxId());
		}
		
		return maxId;
	}
	
	/**
	 * Organiza el documento ordenando todas sus secciones, subsecciones,campos, etc.
	 */
	public void organizar()
	{
		for(Pagina pag:this.getPaginas())
			pag.organizar();
	}
	public ArrayList<Formula> getFormulas()
	{
		return formulas;
	}
	// devuelve el número de periodos declarados
	public int getPeriodos()
	{
		return periodos;
	}
	
	// determina el nº de periodos
	public void setPeriodos(int periodos)
	{
		this.periodos=periodos;
	}
	// devuelve la lista de los periodos declarados en las formulas
	public ArrayList<Periodo> getPeriodosFormulas()
	{
		return listaPeriodos;
	}
	// devuelve la lista de filtros declarados
	public ArrayList<QueryFiltro> getFiltros()
	{
		return listaFiltros;
	}
	// devuelve la lista de tablas relacionadas con las formulas
	public ArrayList<SchemaTable> getTablas(){return tablas;}
	
	// se guarda el documento en su formato doc
	public String getDocumentoDOC()
	{
		return documentoDOC;
	}
		
	public void setDocumentoDOC(String documentoDOC)
	{
		this.documentoDOC=documentoDOC;
	}
	// se guarda el documento en su formato xls
	public String getDocumentoXLS()
	{
		return documentoXLS;
	}
	
	public void setDocumentoXLS(String documentoXLS)
	{
		this.documentoXLS=documentoXLS;
	}
	public TipoDimension getDimension()
    {
    	return tipoDimension;
    }
	/**
	 * Determina si el documento tiene reverso
	 */
	public boolean tieneReverso()
	{
		if(this.paginas.size()==2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
