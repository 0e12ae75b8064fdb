/*
 * Models the root of an editable report layout: the document type, paper format, orientation,
 * margins, a row and column grid, default fonts, and an ordered list of pages with one current
 * page. Size changes flow from the paper format and margins through setFormato and ajustarReport
 * down to each page and to the named sections inside it. restablecerDimensiones sets type-specific
 * defaults, and setMargenes must run before setFormato, because setFormato subtracts the margins.
 * Drawing paints the margin band and the printable area, then delegates to the current page. The
 * period count is mirrored into GeneradorDeInformes whenever it changes here.
 */
package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.constantes.ConstantesInformes;
import es.altenor.informes.modelo.enums.TipoDimension;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoFormato;
import es.altenor.informes.modelo.enums.TipoPagina;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.informes.vista.GeneradorDeInformes;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.MmRectangle;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.schemas.SchemaTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Clase que define la estructura de un documento.
 */
public class EditorReport extends EditorSection{

	/**
	 * Stays null until restablecerDimensiones assigns a format; custom formats keep whatever size
	 * was set directly.
	 */
	private TipoFormato formato=null;
	private String origen="";
	private TipoDocumento tipo=null;
	private boolean apaisado=false;
	private boolean papelContinuo=false;
	/**
	 * All four margins are in millimetres and stay null until the first setMargenes call;
	 * setFormato, ajustarReport and drawElement unbox them.
	 */
	private Double margenIzquierdo=null;
	private Double margenDerecho=null;
	private Double margenSuperior=null;
	private Double margenInferior=null;
	
	/**
	 * Grid of rows and columns used to split the sheet into cells in ajustarReport, mainly for
	 * labels.
	 */
	private Integer filas=1;
	private Integer columnas=1;
	/**
	 * Gap between columns; ajustarReport multiplies it by columnas-1.
	 */
	private double margenVertical=0;
	/**
	 * Gap between rows; ajustarReport multiplies it by filas-1.
	 */
	private double margenHorizontal=0;
	
	private boolean modificado=false;
	
	private FontData fuenteTexto;
	private FontData fuenteNumero;
	private FontData fuenteFecha;
	private int fontEffect;
	private boolean variasPaginas;
	private boolean reversoUltimaPag;
	
	private ArrayList<EditorPage> paginas=null;
	/**
	 * Index into paginas of the page that drawElement renders; eliminarPagina and cambiarPagina
	 * keep it consistent.
	 */
	private int paginaActual=0;
	
	private ArrayList<Formula> formulas=new ArrayList<Formula>();
	
	/**
	 * Kept equal to the value pushed into GeneradorDeInformes by setPeriodos and reset.
	 */
	private int periodos=1;
	
	private ArrayList<SchemaTable> tablas=new ArrayList<SchemaTable>();
	
	private HashMap<Integer, EditorSection> seccionesFormulas= new HashMap<Integer, EditorSection>();
	
	
	private String documentoDOC=null;
	
	private TipoDimension tipoDimension = TipoDimension.MILIMETROS;
	
	public EditorReport(EditorSection parent, TipoDocumento tipo,
			String name, int id) {
		super(parent, name, 10, 10, id, TipoSeccion.Documento, null);
		
		fuenteTexto=ConstantesInformes.FUENTE_POR_DEFECTO;
		fuenteNumero=ConstantesInformes.FUENTE_POR_DEFECTO;
		fuenteFecha=ConstantesInformes.FUENTE_POR_DEFECTO;
		fontEffect=0;
		variasPaginas=false;
		reversoUltimaPag=false;
		
		// A null type falls back to Documento, so the switch statements on getTipo always get a
		// value.
		if (tipo!=null)
			this.tipo=tipo;
		else
			this.tipo=TipoDocumento.Documento;
		
		// The page list must exist before the dimensions are reset, because the overridden setSize
		// iterates over it.
		paginas= new ArrayList<EditorPage>();
		
		//Restablece las dimensiones 
		restablecerDimensiones();		
		ajustarReport();
	}
	
	@Override
	public Map<PropertyType, EditorElementProperty> getProperties() {
		Map<PropertyType, EditorElementProperty> properties = new TreeMap<PropertyType, EditorElementProperty>();
		
		PropertyType type =  PropertyType.Name;
		properties.put(type, new EditorElementProperty(type, getName(), false));
		
		type =  PropertyType.Type;
		// A TreeMap orders the entries by PropertyType, so callers see the same order for each
		// document.
		properties.put(type, new EditorElementProperty(type, getTipo().name(), false));
		
		type =  PropertyType.Path;
		properties.put(type, new EditorElementProperty(type, this.getOrigen(), false));
		
		return properties;
	}
	
	@Override
	public void setProperty(EditorElementProperty property) {
		try{
			boolean bAlterado=false;
			
			// Name and Type changes are only logged and never applied; Path changes are applied,
			// and every other property goes to EditorSection.
			switch (property.type){
				case Name:
					ConectorInformes.sendLog("Intentando cambiar el nombre de un documento...");
					break;
				case Type:
					ConectorInformes.sendLog("Intentando cambiar el tipo de un documento...");
					break;
				case Path:
					// Observers are notified only when the path actually differs, which avoids
					// redundant refreshes.
					if(!property.value.equals(this.getOrigen())){
						this.setOrigen(property.value);
						bAlterado=true;
					}
					break;
				
				
				default:
					super.setProperty(property);
					break;
			}
			if (bAlterado){
				observable.setObservableChanged();
				observable.notifyObservers(this);
			}
		}catch (Exception e){
			ConectorInformes.sendLog("Error setting EditorReport property:");
			ConectorInformes.sendLog("\t"+e.toString());
			observable.setObservableChanged();
			observable.notifyObservers(this);
		}
	}
	
	public boolean isVariasPaginas() {
		return variasPaginas;
	}

	public boolean reversoUltimaPagina() {
		return reversoUltimaPag;
	}

	public void setVariasPaginas(boolean vPaginas) {
		this.variasPaginas = vPaginas;
	}

	public void setReversoUltimaPag(boolean reversoUltimaPag) {
		this.reversoUltimaPag = reversoUltimaPag;
	}

	public TipoDocumento getTipo(){
		return tipo;
	}
	
	public String getOrigen(){
		return origen;
	}
	
	public void setOrigen(String origen){
		this.origen=origen;
	}
	
	public TipoFormato getFormato(){
		return formato;
	}
	
	/**
	 * Preset formats resize the report to the sheet minus the margins; the second argument is true
	 * for portrait. For example, a 210 × 297 mm sheet with left and right margins of 10 and top
	 * and bottom margins of 15 gives 190 × 267 mm.
	 */
	public void setFormato(TipoFormato formato){
		this.formato=formato;
		if (formato!=TipoFormato.PERSONALIZADO_MM && formato!=TipoFormato.PERSONALIZADO_PULGADAS)
			this.setSize(FuncionesGraficas.getDimensionesHoja(formato, !isApaisado()).getWidth()-margenIzquierdo-margenDerecho,
					FuncionesGraficas.getDimensionesHoja(formato, !isApaisado()).getHeight()-margenSuperior-margenInferior);
	}
	
	public boolean isApaisado(){
		return apaisado;
	}
	
	/**
	 * Only stores the flag; the size changes on the next setFormato call, which reads it.
	 */
	public void setApaisado(boolean apaisado){
		this.apaisado=apaisado;
	}
	
	public boolean isPapelContinuo(){
		return papelContinuo;
	}
	
	public void setPapelContuno(boolean papelContinuo){
		this.papelContinuo=papelContinuo;
	}
	
	public Double getMargenIzquierdo(){
		return margenIzquierdo;
	}
	
	private void setMargenIzquierdo(Double margen){
		margenIzquierdo=margen;
	}
	
	public Double getMargenDerecho(){
		return margenDerecho;
	}
	
	private void setMargenDerecho(Double margen){
		margenDerecho=margen;
	}
	
	public Double getMargenSuperior(){
		return margenSuperior;
	}
	
	private void setMargenSuperior(Double margen){
		margenSuperior=margen;
	}
	
	public Double getMargenInferior(){
		return margenInferior;
	}
	
	private void setMargenInferior(Double margen){
		margenInferior=margen;
	}
	
	/**
	 * A null argument keeps the current margin. The layout is recomputed once after all four
	 * margins are applied.
	 */
	public void setMargenes(Double superior, Double inferior, Double derecho, Double izquierdo){
		if (superior!=null)
			setMargenSuperior(superior);
		if (inferior!=null)
			setMargenInferior(inferior);
		if (derecho!=null)
			setMargenDerecho(derecho);
		if (izquierdo!=null)
			setMargenIzquierdo(izquierdo);
		ajustarReport();
	}
	
	/**
	 * Returns the height the content needs, so the report can be kept from shrinking below it. For
	 * sections the bottom edge counts: a section at y=20 with an area 30 high needs 50.
	 */
	public Double getAltoMinimo(){
		double altoMinimo=0;
		switch (getTipo()){
		case Documento:
			for (EditorPage pagina : paginas){
				// For Documento pages with at most three elements, a multi-row grid uses the
				// lowest section bottom. With a single row, the report's own element area height
				// is taken and replaces, rather than maxes, the running value.
				if (pagina.getElements().size()<=3){
					if (getFilas()>1){
						// Each element is cast to EditorSection without a type check on this path.
						for (EditorElement seccion: pagina.getElements()){
							MmRectangle area=((EditorSection)seccion).getElementsArea();
							altoMinimo=Math.max(altoMinimo, area.height+area.y);
						}
					}else altoMinimo=getElementsArea().height;
				}else
					altoMinimo=Math.max(altoMinimo, pagina.getElementsArea().height);
			}
			break;
		case Vale:
		case Listado:
			for (EditorPage pagina : paginas){
				altoMinimo=Math.max(altoMinimo, pagina.getElementsArea().height);
			}
			break;
		case Etiqueta:
		case MemoriaContable:
		case Informe:
		case Ticket:
			// Only EditorSection children count here; other elements are skipped.
			for (EditorPage pagina : paginas){
				for (EditorElement seccion : pagina.getElements()){
					if (seccion instanceof EditorSection){
						MmRectangle area=((EditorSection)seccion).getElementsArea();
						altoMinimo=Math.max(altoMinimo, area.height+area.y);
					}
				}
			}
			break;
		}
		return altoMinimo;
	}
	
	/**
	 * Mirrors getAltoMinimo horizontally, using the rightmost edge x+width for section-based
	 * types.
	 */
	public Double getAnchoMinimo(){
		double anchoMinimo=0;
		switch (getTipo()){
		case Documento:
			for (EditorPage pagina : paginas){
				if (pagina.getElements().size()<=3){
					anchoMinimo=getElementsArea().width;
				}else
					anchoMinimo=Math.max(anchoMinimo, pagina.getElementsArea().width);
			}
			break;
		case Vale:
		case Listado:
			for (EditorPage pagina : paginas){
				anchoMinimo=Math.max(anchoMinimo, pagina.getElementsArea().width);
			}
			break;
		case Etiqueta:
		case MemoriaContable:
		case Informe:
		case Ticket:
			for (EditorPage pagina : paginas){
				for (EditorElement seccion : pagina.getElements()){
					if (seccion instanceof EditorSection){
						MmRectangle area=((EditorSection)seccion).getElementsArea();
						anchoMinimo=Math.max(anchoMinimo, area.width+area.x);
					}
				}
			}
			break;
		}
		return anchoMinimo;
	}
	
	public boolean isModificado(){
		return modificado;
	}
	
	public void reset(){
		setName("Documento");
		setOrigen("");
		restablecerDimensiones();
		
		this.fuenteTexto=ConstantesInformes.FUENTE_POR_DEFECTO;
		this.fuenteNumero=ConstantesInformes.FUENTE_POR_DEFECTO;
		this.fuenteFecha=ConstantesInformes.FUENTE_POR_DEFECTO;
		// If any page is empty, the whole page list is cleared, not just that page. The break
		// stops iteration over the list that was just cleared.
		for (EditorPage pagina : paginas){
			if (pagina.getElements().isEmpty()){
				paginas.clear();
				break;
			}
		}
		paginaActual=0;
		formulas.clear();
		periodos=1;
		// Keeps the shared generator's period count in step with the field reset just above.
		GeneradorDeInformes.setPeriodos(1);
	}

	private void restablecerDimensiones(){
		switch (getTipo()){
		// Etiqueta has no break: after zeroing the grid gaps it falls through to the shared A4
		// portrait defaults.
		case Etiqueta:
			this.setMargenVertical(0);
			this.setMargenHorizontal(0);
			
			this.setFilas(1);
			this.setColumnas(1);
			
		case Documento:
		case Vale:
		case Listado:
		case MemoriaContable:
		case Informe:
			// Orientation and margins are set before setFormato, because setFormato reads both to
			// compute the size.
			this.setApaisado(false);
			// The arguments go in the order top, bottom, right, left: 15 mm top and bottom, 10 mm
			// left and right.
			this.setMargenes((double)15, (double)15, (double)10, (double)10);
			this.setFilas(1);
			this.setColumnas(1);
			this.setFormato(TipoFormato.A4);
			this.setVariasPaginas(false);
			this.setReversoUltimaPag(false);
			break;
			
		case Ticket:		
			this.setMargenes((double)0, (double)0, (double)10, (double)10);
			// The explicit 80 × 90 size survives because setFormato skips resizing for
			// PERSONALIZADO_MM.
			this.setSize(80,90);
			this.setApaisado(false);
			this.setFormato(TipoFormato.PERSONALIZADO_MM);
			this.setVariasPaginas(false);
			this.setReversoUltimaPag(false);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void drawElement(GC gc){
		//Configuración inicial
		int lineStyle=gc.getLineStyle();
		int lineWidth=gc.getLineWidth();
		Point dpi=gc.getDevice().getDPI();
		
		Rectangle area=getPixelBounds(dpi.x, dpi.y);
		
		Color fgColor = gc.getBackground();
		
		gc.setLineWidth(1);
		gc.setLineStyle(SWT.LINE_SOLID);
		
		gc.setBackground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.ZONA_MARGENES));
		// The margin band is one rectangle that extends the printable area outward by each margin
		// converted to pixels. The printable area is then filled over it, leaving only the band in
		// the margin colour.
		gc.fillRectangle(area.x-(int)FuncionesGraficas.milimetrosAPixeles(margenIzquierdo), area.y-(int)FuncionesGraficas.milimetrosAPixeles(margenSuperior), 
				area.width+(int)FuncionesGraficas.milimetrosAPixeles(margenIzquierdo)+(int)FuncionesGraficas.milimetrosAPixeles(margenDerecho),
				area.height+(int)FuncionesGraficas.milimetrosAPixeles(margenSuperior)+(int)FuncionesGraficas.milimetrosAPixeles(margenInferior));

		gc.setBackground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.FONDO_DOCUMENTO));
		gc.fillRectangle(area);
		
		gc.setBackground(fgColor);
		gc.setLineWidth(lineWidth);
		gc.setLineStyle(lineStyle);
		
		this.setIsSelected(false, 0);
		
		//Dibuja la página actual
		getPaginaActual().drawElement(gc);
	}
	

	
	/**
	 * Recomputes the size and position of the report, its pages and their sections from the
	 * parent's bounds. It does nothing when there is no parent.
	 */
	public void ajustarReport(){
		if (parent!=null){
		if(getTipo()==TipoDocumento.Etiqueta){
			double altoDocumento=parent.getMmBounds().height;
			double anchoDocumento=parent.getMmBounds().width;
			// Cell width is the parent width minus the side margins and column gaps, divided by
			// the columns. For example, a width of 210, margins of 10 and 10, 2 columns and a gap
			// of 5 give (210-20-5)/2 = 92.5.
			double anchoFila=(anchoDocumento-getMargenDerecho()-getMargenIzquierdo()-getMargenVertical()*(getColumnas()-1))/getColumnas();
			double altoFila=(altoDocumento-getMargenSuperior()-getMargenInferior()-getMargenHorizontal()*(getFilas()-1))/getFilas();
			boolean inverso=false;
			// If either cell dimension grows past the current bounds, the report is resized first.
			// Otherwise the pages and sections are resized first and the report last.
			if (anchoFila>getMmBounds().width || altoFila>getMmBounds().height)
				inverso=true;
			if (inverso){
				// super.setSize is used so the overridden setSize does not also push the cell size
				// onto every page.
				super.setSize(anchoFila, altoFila);
				for (EditorPage pagina : paginas){
					pagina.setSize(anchoFila, altoFila);
					pagina.setPosition(margenIzquierdo, margenSuperior);
					for (EditorElement elemento : pagina.getElements()){
						if (elemento instanceof EditorSection){
							EditorSection seccion=((EditorSection)elemento);
							seccion.setSize(anchoFila, altoFila);
							seccion.setPosition(margenIzquierdo, margenSuperior);
						}
					}
				}
			}else{
				for (EditorPage pagina : paginas){
					pagina.setPosition(margenIzquierdo, margenSuperior);
					for (EditorElement elemento : pagina.getElements()){
						if (elemento instanceof EditorSection){
							EditorSection seccion=((EditorSection)elemento);
							seccion.setSize(anchoFila, altoFila);
							seccion.setPosition(margenIzquierdo, margenSuperior);
						}
					}
					pagina.setSize(anchoFila, altoFila);
				}
				super.setSize(anchoFila, altoFila);
			}
		}else if (getTipo()==TipoDocumento.Documento){
			// Printable size is the parent size minus the margins.
			double altoDocumento=parent.getMmBounds().height-margenSuperior-margenInferior;
			double anchoDocumento=parent.getMmBounds().width-margenIzquierdo-margenDerecho;
			// Row height subtracts the top and bottom margins again from the already reduced
			// height. For example, 297 less 15 and 15 gives 267; with 2 rows and a gap of 5 that
			// is (267-30-5)/2 = 116.
			double altoFila=(altoDocumento-getMargenSuperior()-getMargenInferior()-getMargenHorizontal()*(getFilas()-1))/getFilas();
			double altoCabecera=0;
			for (EditorPage pagina : paginas){
				pagina.setPosition(margenIzquierdo, margenSuperior);
				if (pagina.getElements()!=null && getFilas()>1){
					// With several rows, each section is capped at an equal share of the row
					// height.
					double altoSeccionesDefecto=altoFila/pagina.getElementsCount();
					pagina.setPosition(margenIzquierdo, margenSuperior);
					for (EditorElement elemento : pagina.getElements()){
						if (elemento instanceof EditorSection){
							EditorSection seccion=((EditorSection)elemento);
							double altoSeccion=seccion.getMmBounds().height>altoSeccionesDefecto?altoSeccionesDefecto:seccion.getMmBounds().height;
							// Sections are recognised only by these exact names; any other section
							// keeps its size and position.
							if (seccion.getName().equals("fld_cabecera")){
								seccion.setSize(anchoDocumento, altoSeccion);
								seccion.setPosition(margenIzquierdo, margenSuperior);
								altoCabecera=seccion.getMmBounds().height;
							}else if (seccion.getName().equals("Linea_Documento")){
								seccion.setSize(anchoDocumento, altoSeccion);
								// The body line is placed under the header only when fld_cabecera
								// came earlier in the element order. Otherwise altoCabecera is
								// still 0 and the line keeps its own y.
								seccion.setPosition(margenIzquierdo, altoCabecera==0?seccion.getMmBounds().y:altoCabecera+margenSuperior);
							}else if (seccion.getName().equals("Cabecera_Documento")){
								seccion.setSize(anchoDocumento, altoSeccion);
								seccion.setPositionX(margenIzquierdo);
							}else if (seccion.getName().equals("fld_pie")){
								// The footer is anchored so its bottom meets the bottom of the
								// first row.
								seccion.setPosition(margenIzquierdo, altoFila+margenSuperior-altoSeccion);
								seccion.setSize(anchoDocumento, altoSeccion);
							}
								
						}
					}
					pagina.setSize(anchoDocumento, altoFila);
					super.setSize(anchoDocumento, altoFila);
				}else{
					for (EditorElement elemento : pagina.getElements()){
						if (elemento instanceof EditorSection){
							EditorSection seccion=((EditorSection)elemento);
							if (seccion.getName().equals("fld_cabecera")){
								seccion.setSize(anchoDocumento, seccion.getMmBounds().height);
								seccion.setPosition(margenIzquierdo, margenSuperior);
								altoCabecera=seccion.getMmBounds().height;
							}else if (seccion.getName().equals("Linea_Documento")){
								seccion.setSize(anchoDocumento, seccion.getMmBounds().height);
								seccion.setPosition(margenIzquierdo, altoCabecera==0?seccion.getMmBounds().y:altoCabecera+margenSuperior);
							}else if (seccion.getName().equals("Cabecera_Documento")){
								seccion.setSize(anchoDocumento, seccion.getMmBounds().height);
								seccion.setPositionX(margenIzquierdo);
							}else if (seccion.getName().equals("fld_pie")){
								// Without a row split, the footer is anchored to the parent's
								// bottom edge minus the bottom margin.
								seccion.setPosition(margenIzquierdo, parent.getMmBounds().height-seccion.getMmBounds().height-margenInferior);
								seccion.setSize(anchoDocumento, seccion.getMmBounds().height);
							}
						}
					}
					pagina.setSize(anchoDocumento, altoDocumento);
					super.setSize(anchoDocumento, altoDocumento);
				}
			}
			// After the loop the report always takes the full printable size, replacing the row
			// height set for multi-row pages.
			super.setSize(anchoDocumento, altoDocumento);
		}else{
			double altoDocumento=parent.getMmBounds().height-margenSuperior-margenInferior;
			double anchoDocumento=parent.getMmBounds().width-margenIzquierdo-margenDerecho;
			for (EditorPage pagina : paginas){
				pagina.setPosition(margenIzquierdo, margenSuperior);
				pagina.setSize(anchoDocumento, altoDocumento);
			}
			super.setSize(anchoDocumento, altoDocumento);
		}
		// super.setPosition avoids this class's override, which would call ajustarReport again.
		super.setPosition(margenIzquierdo, margenSuperior);
		}
		
	}
	
	/**
	 * Lets callers move the report without triggering a relayout by passing false.
	 */
	public void setPosition(double x, double y, boolean ajustar){
		if (ajustar) 
			setPosition(x,y);
		else
			super.setPosition(x,y);
	}
	
	@Override
	public void setPosition(double x, double y) {
		// Each move is followed by a full relayout, so positions are always recomputed from the
		// margins.
		super.setPosition(x, y);
		ajustarReport();
	}
	
	@Override
	public void setSize(double width, double height) {
		// Every page gets the same size as the report.
		for (EditorPage pagina : paginas){
			pagina.setSize(width, height);
		}
		super.setSize(width, height);
	}
	
	public ArrayList<String> getListaImagenes(){
		ArrayList<String> listaImagenes= new ArrayList<String>();
		for (EditorPage pagina : paginas){
			for (String imagen : pagina.getImagenes()){
				// Paths are prefixed with the templates folder before the duplicate check, so the
				// same image on several pages is listed once. Null and empty names are skipped.
				if ((imagen!=null) && !imagen.equals("") && !listaImagenes.contains(ConectorInformes.getTemplatesPath()+imagen))
					listaImagenes.add(ConectorInformes.getTemplatesPath()+imagen);
			}
		}
		return listaImagenes;
	}

	public Integer getFilas() {
		return filas;
	}

	public void setFilas(Integer filas) {
		this.filas = filas;
	}

	public Integer getColumnas() {
		return columnas;
	}

	public void setColumnas(Integer columnas) {
		this.columnas = columnas;
	}

	public double getMargenVertical() {
		return margenVertical;
	}

	public void setMargenVertical(double margenVertical) {
		this.margenVertical = margenVertical;
	}

	public double getMargenHorizontal() {
		return margenHorizontal;
	}

	public void setMargenHorizontal(double margenHorizontal) {
		this.margenHorizontal = margenHorizontal;
	}

	public FontData getFuenteTexto() {
		return fuenteTexto;
	}

	public void setFuenteTexto(FontData fuenteTexto) {
		this.fuenteTexto = fuenteTexto;
	}
	
	public int getFontEffect(){
		return this.fontEffect;
	}
	
	public void setFontEffect(int effect){
		if (effect>=0 && effect<=3)
			this.fontEffect=effect;
		else
			this.fontEffect=effect;
	}

	public FontData getFuenteNumero() {
		return fuenteNumero;
	}

	public void setFuenteNumero(FontData fuenteNumero) {
		this.fuenteNumero = fuenteNumero;
	}

	public FontData getFuenteFecha() {
		return fuenteFecha;
	}

	public void setFuenteFecha(FontData fuenteFecha) {
		this.fuenteFecha = fuenteFecha;
	}
	
	public EditorPage getPaginaActual(){
		// Throws IndexOutOfBoundsException when the page list is empty.
		return paginas.get(paginaActual);
	}
	
	public void cambiarPagina(EditorPage pagina){
		// Pages are matched with equals; for an unknown page the current index is left unchanged
		// and a log line is written.
		if (paginas.contains(pagina)){
			paginaActual=paginas.indexOf(pagina);
		}else ConectorInformes.sendLog("ERROR: Cambiando a una pagina inexistente: "+pagina.getName());
	}

	public ArrayList<EditorPage> getPaginas() {
		return paginas;
	}
	
	/**
	 * With false, returns the first Reverso page without removing it, or null if there is none.
	 * With true, appends a new Reverso page the size of the report on each call and returns it.
	 */
	public EditorPage activarReverso(boolean activar){
		EditorPage paginaReverso=null;
		if (!activar){
			for (EditorPage pagina : getPaginas())
				if (pagina.getTipo()==TipoPagina.Reverso){
					paginaReverso=pagina;
					break;
				}
		}else{
			paginaReverso=new EditorPage(this, "Reverso", this.getMmBounds().width, this.getMmBounds().height, null);
			paginaReverso.setTipo(TipoPagina.Reverso);
			paginas.add(paginaReverso);
		}
		return paginaReverso;
	}
	
	/**
	 * When an earlier page is removed, the index is shifted so it still points at the same page.
	 * Removing the current page makes the following page current, or the previous one if it was last.
	 */
	public void eliminarPagina(EditorPage pagina){
		if (paginas.contains(pagina)){
			int posicion=getPaginas().indexOf(pagina);
			getPaginas().remove(pagina);
			// Example: with pages A, B, C and C current (index 2), removing A shifts the index to
			// 1, which still points to C.
			if (posicion<paginaActual) paginaActual--;
			// Example: with A, B, C and C current, removing C leaves two pages, so index 2 becomes
			// 1 (B). Removing the only page leaves the index at 0.
			if (paginaActual>=getPaginas().size() && paginaActual>0) paginaActual--;
		}else ConectorInformes.sendLog("Se intento eliminar una pagina no existente");
	}

	public int getPeriodos() {
		return periodos;
	}

	public void setPeriodos(int periodos) {
		this.periodos = periodos;
		// Also updates the static period count in GeneradorDeInformes, so the two values stay
		// equal.
		GeneradorDeInformes.setPeriodos(periodos);
	}
	
	public ArrayList<Formula> getFormulas() {
		// The live lists and map are returned, so callers that modify them change this report
		// directly.
		return formulas;
	}

	public ArrayList<SchemaTable> getTablas() {
		return tablas;
	}

	public HashMap<Integer, EditorSection> getSeccionesFormulas() {
		return seccionesFormulas;
	}

	public String getDocumentoDOC() {
		return documentoDOC;
	}

	public void setDocumentoDOC(String documentoDOC) {
		this.documentoDOC = documentoDOC;
	}
	
	public void setDimension(TipoDimension tipo){
		// Only records the unit; nothing in this class converts stored sizes when it changes.
		this.tipoDimension = tipo;
	}
	
	public TipoDimension getDimension(){
		return this.tipoDimension;
	}

}
