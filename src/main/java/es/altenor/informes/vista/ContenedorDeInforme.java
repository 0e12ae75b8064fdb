/*
 * Builds and edits the section tree of a report editor canvas. Pages and sections are created with
 * sizing rules, and report elements are placed inside a section at the spot its getNextElementArea
 * returns. Two pieces of state are shared. listaSecciones is the registry that getSeccion
 * searches, and the inherited areaActual is the current section that most element add methods use
 * when no parent is given. A section must be in listaSecciones before cambiarSeccion is called on
 * its id, or the switch is only logged. New names are made unique by asking the generator whether
 * each candidate already exists.
 */
package es.altenor.informes.vista;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.enums.TipoAjusteSeccion;
import es.altenor.informes.modelo.enums.TipoCampoDato;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoPagina;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.informes.vista.elementos.CampoCalculadoDeInforme;
import es.altenor.informes.vista.elementos.CampoCodigoBarrasDeInforme;
import es.altenor.informes.vista.elementos.CampoCondicionadoDeInforme;
import es.altenor.informes.vista.elementos.CampoDatoDeInforme;
import es.altenor.informes.vista.elementos.CampoFormulaDeInforme;
import es.altenor.informes.vista.elementos.CampoGraficaDeInforme;
import es.altenor.informes.vista.elementos.CampoImagenDeInforme;
import es.altenor.informes.vista.elementos.CampoMultiFuenteDeInforme;
import es.altenor.informes.vista.elementos.CampoTextoDeInforme;
import es.altenor.informes.vista.elementos.CuadroDeInforme;
import es.altenor.informes.vista.elementos.EditorPage;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.informes.vista.elementos.LineaDeInforme;
import es.altenor.widgets.editor.elements.EditorArea;
import es.altenor.widgets.editor.elements.EditorContainer;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.editor.elements.MmRectangle;
import es.altenor.widgets.enums.TipoDTD;
import es.altenor.widgets.generador.componentes.GestorIDs;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.UUID;

import org.eclipse.swt.graphics.FontData;

public class ContenedorDeInforme  extends EditorContainer {
	
	/**
	 * Prefixes for generated element and page names: generarNombre turns "Campo_dato" into
	 * "Campo_dato_000", then "Campo_dato_001" and so on, until the generator reports the name as
	 * free. S_TEXTO also serves as the placeholder text of new text fields.
	 */
	private static final String S_CODIGO_BARRAS = "Codigo_barras";
	private static final String S_CAMPO_DATO = "Campo_dato";
	private static final String S_CAMPO_CALCULADO = "Campo_calculado";
	private static final String S_IMAGEN = "Imagen";
	private static final String S_GRAFICA = "Grafica";
	private static final String S_CAMPO_CONDICIONADO = "Campo_condicionado";
	private static final String S_CAMPO_MULTIFUENTE = "Campo_multifuente";
	private static final String S_TEXTO = "Texto";
	private static final String S_CUADRO = "Cuadro";
	private static final String S_FORMULA = "Formula";
	private static final String S_PAGINA = "Pagina";
	
	 /**
	  * Flat registry of every page and section loaded or created through this container, nested
	  * ones included. getSeccion, and therefore cambiarSeccion and setSeccionActual, only find
	  * sections listed here.
	  */
	 private ArrayList<EditorSection> listaSecciones = null;
	 /**
	  * Owner of the report model. It supplies the current page, the report fonts and the period
	  * count, answers name-clash queries, selects the sheet for a section and repaints.
	  */
	 private GeneradorDeInformes generador = null;
	 
	/**
	 * Constructor que crea el contenedor de informe.
	 * 
	 * @param generador		Generador de informes.
	 * @param ancho			Ancho del contenedor.
	 * @param alto			Alto del contenedor.
	 * @param nombre			Nombre del contenedor.
	 */
	public ContenedorDeInforme(GeneradorDeInformes generador, double ancho, double alto, String nombre) {
		super(ancho, alto, nombre);
		this.generador = generador;
		// Starts with an empty registry; sections only enter it through cargarSeccion, addSeccion
		// or addPagina.
		listaSecciones = new ArrayList<EditorSection>();
	}
	
	/**
	 * Función que carga una sección en el contenedor de informes.
	 * 
	 * @param seccion	Sección cargada en el contenedor.
	 * 
	 */
	public void cargarSeccion(EditorSection seccion) {
		if (seccion != null) {
			// A loaded section becomes the current area even when the view does not switch to it
			// below.
			areaActual = seccion;
			listaSecciones.add(seccion);
			GestorIDs.getGestorIDs().addSection(seccion.getId());
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(seccion);
			// The sheet is selected and the view switched only when the displayed content's name
			// equals the empty string; otherwise the section is registered and announced but the
			// shown page stays the same. The section is already in listaSecciones here, which
			// cambiarSeccion needs in order to find it.
			if (this.getContent().getName().equals("")) {
				generador.seleccionarHoja(seccion.getId());
				cambiarSeccion(seccion.getId());
			}
		}
	}
	
	/**
	 * Función que añade una sección en el contenedor de informe.
	 * 
	 * @param parent	Sección padre.
	 * @param tipo		Tipo de la sección a añadir.
	 * @param tipoCampos	Conjunto de campos que acepta la sección.
	 * @param nombre		Nombre de la sección a añadir. Null si se ha de generar.
	 * @param tipoAjuste	Manera de ajustar la sección en el eje Y de la página.
	 * @return Sección insertada.
	 */
	public EditorSection addSeccion(EditorSection parent, TipoSeccion tipo, String tipoCampos, String nombre, TipoAjusteSeccion tipoAjuste) {
		EditorSection seccion = null;
		
		EditorSection padre = parent;
		
		TipoSeccion tipoSeccion = tipo;
		if (parent != null) {
			if (parent.getTipoSeccion() == TipoSeccion.Cuerpo) {
				tipoSeccion = TipoSeccion.ZonaCuerpo;
			} else if (parent.getTipoSeccion() == TipoSeccion.ZonaCuerpo) {
				tipoSeccion = TipoSeccion.Cuerpo;
			}
		}
		
		// Headers, footers, sections without a parent and anything placed under a footer go
		// straight onto the report's current page. Under a header, only the three formula-related
		// types stay nested. The null test comes first, so the later parent.getTipoSeccion() calls
		// are never reached with a null parent.
		if ((padre == null) || (tipo == TipoSeccion.Pie) || 
				(tipo == TipoSeccion.Cabecera) || 
				(parent.getTipoSeccion() == TipoSeccion.Pie) || 
				(parent.getTipoSeccion() == TipoSeccion.Cabecera && (tipo != TipoSeccion.Formulas) && (tipo != TipoSeccion.DescripcionFormulas) && (tipo != TipoSeccion.DescripcionPeriodos))) {
			padre = generador.getReport().getPaginaActual();
		}
		// Width defaults to the full parent width; only the formula and description cases narrow
		// it.
		double ancho = padre.getMmBounds().width;
		double alto = 0;
		MmRectangle area = null;
		boolean empotrarAlPie = false;
		switch(tipoAjuste) {
			case AJUSTAR_AL_PADRE:
				alto = padre.getMmBounds().height;
				break;
			case CUERPO_FINAL:
				// A closing body is at most 10 mm tall and at least 10 mm shorter than its parent;
				// for example, a 15 mm parent gives min(10, 5) = 5 mm. empotrarAlPie asks
				// getNextElementArea to anchor it at the bottom.
				alto = Math.min(10, padre.getMmBounds().height - 10);
				empotrarAlPie = true;
				break;
			case CUERPO_LISTADO:
			case CUERPO_LISTADO_2:
			case CUERPO_LISTADO_3:
			case CUERPO_LISTADO_4:
			case CUERPO_LISTADO_5:
			case CUERPO_LISTADO_6:
			case CUERPO_LISTADO_7:
			case CUERPO_LISTADO_8:
				// Listing bodies grow 10 mm per depth level. A level with depth 2 in a 150 mm
				// parent gets min(10 + 20, 140) = 30 mm, while in a 25 mm parent the cap of parent
				// height minus 10 gives 15 mm.
				alto = Math.min(10 + 10 * tipoAjuste.getProfundidad(), padre.getMmBounds().height - 10);
				empotrarAlPie = true;
				break;
			case FORMULAS:
				// The formula and description columns share one width: 15 % of the parent, capped
				// at 50 mm (a 200 mm parent gives 30 mm, a 400 mm parent gives 50 mm). Both start
				// 20 mm below the parent top and are 25 mm shorter than it. The formula column
				// starts at x + 10 + width, so with a 30 mm width the description column at x + 5
				// ends at x + 35, leaving a 5 mm gap between the two.
				alto = padre.getMmBounds().height - 25;
				ancho = Math.min(50, padre.getMmBounds().width * 0.15);
				area = new MmRectangle(padre.getMmBounds().x + 10 + ancho, padre.getMmBounds().y + 20, ancho, alto);
				break;
			case DESCRIPCION_FORMULAS:
				alto = padre.getMmBounds().height - 25;
				ancho = Math.min(50, padre.getMmBounds().width * 0.15);
				area = new MmRectangle(padre.getMmBounds().x + 5, padre.getMmBounds().y + 20, ancho, alto);
				break;
			case DESCRIPCION_PERIODOS:
				// The periods description is a 10 mm band at the formula column's x, starting 5 mm
				// below the parent top. It therefore ends at y + 15, above the formula column's
				// start at y + 20.
				alto = 10;
				ancho = Math.min(50, padre.getMmBounds().width * 0.15);
				area = new MmRectangle(padre.getMmBounds().x + 10 + ancho, padre.getMmBounds().y + 5, ancho, alto);
				break;
			default:
				// Any other adjustment takes 30 % of the parent height, for example 60 mm of a 200
				// mm page.
				alto = padre.getMmBounds().height * 0.3;
				break;
		}
		
		// Only the three column cases fix their own position; every other case asks the parent for
		// the next free area of the computed size.
		if (area == null) {
			area = padre.getNextElementArea(ancho, alto, empotrarAlPie);
		}
		
		// The name comes from generarNombreSeccion. The explicit name, or tipoCampos when no name
		// is given, is only used as the base for Cuerpo sections; other types use a fixed base or
		// the enum constant name.
		seccion = new EditorSection(padre, generarNombreSeccion(tipo, padre, nombre == null ? tipoCampos : nombre), ancho, alto, null, tipo, tipoCampos);
		
		seccion.setPosition(area.x, area.y);
		// The new section must be current and in listaSecciones before cambiarSeccion looks it up
		// by id; otherwise that call would only log a missing section.
		areaActual = seccion;
		listaSecciones.add(seccion);
		GestorIDs.getGestorIDs().addSection(seccion.getId());
		this.getObservable().setObservableChanged();
		this.getObservable().notifyObservers(seccion);
		generador.seleccionarHoja(seccion.getId());
		cambiarSeccion(seccion.getId());
		
		return seccion;
	}
	
	/**
	 * Función que añade y carga una página como sección en el contenedor del informe.
	 * 
	 * @param pagina		Página a añadir.
	 */
	public void addPagina(EditorPage pagina) {
		EditorPage nuevaPagina = null;
		if (pagina != null) {
			nuevaPagina = pagina;
		} else {
			// A missing page is built with the report's full size and a generated "Pagina_NNN"
			// name. A page passed in keeps its own priority and type and is not registered with
			// GestorIDs here.
			nuevaPagina = new EditorPage(generador.getReport(), generarNombre(S_PAGINA), generador.getReport().getMmBounds().width, generador.getReport().getMmBounds().height, null);
	
			// Priority is one below the last page's and never above -1: a last priority of -3
			// gives -4, while a last priority of 5 gives min(-1, 4) = -1. The report must already
			// hold at least one page, since the last one is read by index.
			int prioridad = Math.min(-1, generador.getReport().getPaginas().get(generador.getReport().getPaginas().size() - 1).getPriority() - 1);
			nuevaPagina.setPriority(prioridad);
			nuevaPagina.setTipo(TipoPagina.Normal);
			GestorIDs.getGestorIDs().addSection(nuevaPagina.getId());
		}
		// Every page, new or given, is placed at the origin and made the current area.
		nuevaPagina.setPosition(0, 0);
		areaActual = nuevaPagina;
		listaSecciones.add(nuevaPagina);
		this.getObservable().setObservableChanged();
		this.getObservable().notifyObservers(nuevaPagina);
		generador.seleccionarHoja(nuevaPagina.getId());

		// The page joins the report's page list after the sheet selection and before the view
		// switch.
		generador.getReport().getPaginas().add(nuevaPagina);
		cambiarSeccion(nuevaPagina.getId());
		// In documents of type Informe, each new page gets a header that fills its parent. Because
		// addSeccion sends Cabecera sections to the report's current page, the header lands on
		// whichever page the report reports as current at that point.
		if (generador.getReport().getTipo() == TipoDocumento.Informe) {
			addSeccion(nuevaPagina, TipoSeccion.Cabecera, "fld_cabecera", null, TipoAjusteSeccion.AJUSTAR_AL_PADRE);
		}
	}

	/**
	 * Función que añade un elemento en el contenedor de informes.
	 * Implementado para elementos genéricos.
	 * Se carga en el área actual.
	 * 
	 * @param elemento		Elemento a añadir.
	 * @param parent			Sección padre.
	 */
	public void addElemento(EditorElement elemento, EditorSection parent) {
		// Routes an existing element to the matching add method by its runtime type. The extra
		// name arguments are null because the element already carries its own name. Elements of
		// any other type are ignored, and nothing is registered for them.
		if (elemento instanceof CampoDatoDeInforme) {
			addCampoDato(((CampoDatoDeInforme) elemento), parent, null, null, null);
		}  else if (elemento instanceof CampoCalculadoDeInforme) {
			addCampoCalculado(((CampoCalculadoDeInforme) elemento), parent);
		} else if (elemento instanceof CampoImagenDeInforme) {
			addImagen(((CampoImagenDeInforme) elemento), parent);
		} else if (elemento instanceof CampoFormulaDeInforme) {
			addFormula(((CampoFormulaDeInforme) elemento), parent, ((CampoFormulaDeInforme) elemento).getFormula());
		} else if (elemento instanceof CampoGraficaDeInforme) {
			addGrafica(((CampoGraficaDeInforme) elemento), parent);
		} else if (elemento instanceof CampoCodigoBarrasDeInforme) {
			addCampoCodigoBarras(((CampoCodigoBarrasDeInforme) elemento), parent);
		} else if (elemento instanceof CampoCondicionadoDeInforme) {
			addCampoCondicionado(((CampoCondicionadoDeInforme) elemento), parent, null, null);
		} else if (elemento instanceof CampoMultiFuenteDeInforme) {
			addCampoMultiFuente(((CampoMultiFuenteDeInforme) elemento), parent, null, null);
		} else if (elemento instanceof CampoTextoDeInforme) {
			CampoTextoDeInforme campoTexto = (CampoTextoDeInforme) elemento;
			// Text fields are split by their extended flag, so each reaches the method for that
			// variant.
			if (campoTexto.isExtendido()) {
				addTextoExtendido(((CampoTextoDeInforme) elemento), parent);
			} else {
				addTexto(((CampoTextoDeInforme) elemento), parent);
			}
		} else if (elemento instanceof CuadroDeInforme) {
			addCuadro(((CuadroDeInforme) elemento), parent);
		} else if (elemento instanceof LineaDeInforme) {
			addLinea(((LineaDeInforme) elemento), parent);
		}
	}

	/**
	 * Función que añade un campo de dato en el contenedor de informes.
	 * 
	 * 
	 * @param nodo		Campo a añadir.
	 * @param parent			Sección padre.
	 * @param nombreCampo	Nombre del campo. Si es null, se debe generar automáticamente su nombre.
	 * @param nombreCampoInforme		Nombre del campo del informe al que esta ligado.
	 * @param tipoDTD		Tipo de dato del campo.
	 * @return Campo añadido.
	 */
	public EditorElement addCampoDato(CampoDatoDeInforme  nodo, EditorSection parent, String nombreCampo, String nombreCampoInforme, TipoDTD.DTDType tipoDTD) {

		// As in most add methods, a null parent falls back to the current section. With no current
		// section either, nothing is added and null is returned.
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			CampoDatoDeInforme campo = nodo;
			// A supplied field is added as it is; only a null field triggers the type mapping,
			// naming and default styling below.
			if (campo == null) {
				TipoCampoDato tipo = null;
				// The DTD type picks the field kind. No DTD, or an unmatched one, gives a string
				// field; numeric and date DTDs are mapped through the TipoDTD helpers; the image
				// and QR DTDs are matched by id.
				if (tipoDTD == null) {
					tipo = TipoCampoDato.DatoString;
				} else if (TipoDTD.isDatoNumerico(tipoDTD.getId())) {
					tipo = TipoCampoDato.DatoDouble;
				} else if (TipoDTD.isDatoFecha(tipoDTD.getId())) {
					tipo = TipoCampoDato.DatoFecha;
				} else if (tipoDTD.getId() == TipoDTD.DTDType.DTD_IMG_ADJ.getId()) {
					tipo = TipoCampoDato.DatoImagenAdjunta;
				} else if (tipoDTD.getId() == TipoDTD.DTDType.DTD_QR.getId()) {
					tipo = TipoCampoDato.DatoQR;
				} else if (tipoDTD.getId() == TipoDTD.DTDType.DTD_QR_VERIFACTU.getId()) {
					tipo = TipoCampoDato.DatoQRVerifactu;
				} else {
					tipo = TipoCampoDato.DatoString;
				}
				
				// A caller's name is kept when free, and otherwise suffixed _1, _2 and so on by
				// comprobarNombre. Without a name, a "Campo_dato_NNN" name is generated.
				if (nombreCampo == null) {
					nombreCampo = generarNombre(S_CAMPO_DATO);
				} else {
					nombreCampo = comprobarNombre(nombreCampo);
				}
				

				FontData fuente = null;
				int fontEffect = 0;
				String mascara = null;
				String angulo = null;
				PropertiesUtils.TextAlign alineacion = null;
				// Defaults per kind: dates use the report's date font and mask dd/MM/yy; strings
				// use the text font and an empty mask; doubles, attached images and QR codes use
				// the number font, mask #,##0.00 and right alignment. DatoQRVerifactu falls to
				// default, so it gets no font, mask or alignment and keeps the 8 mm height.
				switch (tipo) {
					case DatoFecha:
						fuente = generador.getReport().getFuenteFecha();
						mascara = "dd/MM/yy";
						angulo = "0";
						break;
					case DatoString:
						fuente = generador.getReport().getFuenteTexto();
						mascara = "";
						angulo = "0";
						break;
					case DatoDouble:
						fuente = generador.getReport().getFuenteNumero();
						mascara = "#,##0.00";
						alineacion = PropertiesUtils.TextAlign.Right;
						angulo = "0";
						break;
					case DatoImagenAdjunta:
						fuente = generador.getReport().getFuenteNumero();
						mascara = "#,##0.00";
						alineacion = PropertiesUtils.TextAlign.Right;
						angulo = "0";
						break;
					case DatoQR:
						fuente = generador.getReport().getFuenteNumero();
						mascara = "#,##0.00";
						alineacion = PropertiesUtils.TextAlign.Right;
						angulo = "0";
						break;
					default:
						break;
				}	
				double alto = 8;
				if (fuente != null) {
					// Height is the font height times 1.5 passed through pixelesAMilimetros; with
					// no font it stays 8 mm.
					alto = FuncionesGraficas.pixelesAMilimetros(fuente.getHeight() * 1.5);
				}
				// Width is 40 mm unless the section is narrower than 50 mm; for example, a 30 mm
				// section gives 20 mm.
				double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
				campo = new CampoDatoDeInforme(seccion, area.x, area.y, ancho, alto, nombreCampo, null);
				campo.setCampoDeInforme(nombreCampoInforme);
				// Without a DTD the field is stored as DTD_string, matching the DatoString kind
				// chosen above.
				if (tipoDTD != null) {
					campo.setTipoDTD(tipoDTD);
				} else {
					campo.setTipoDTD(TipoDTD.DTDType.DTD_string);
				}
				campo.setTipoCampo(tipo);
				if (alineacion != null) {
					campo.setAlineacion(alineacion);
				}
				if (mascara != null) {
					campo.setMascara(mascara);
				}
				if (fuente != null) {
					// The report-wide font effect is applied only together with a font, so fields
					// without a default font receive no effect here.
					campo.setFuente(fuente.getName(), fuente.getStyle(), fuente.getHeight());
					campo.setFontEffect(generador.getReport().getFontEffect());
				}
			}
			// The element add methods, apart from addLineaGuia, all end with these three steps in
			// this order: add to the section, map the element to the section id in GestorIDs, then
			// notify observers.
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
		
	}

	/**
	 * Función que duplica un campo de dato en el contenedor de informes.
	 * 
	 * @param nodo		Campo a añadir.
	 * @param parent			Sección padre.
	 * @return Campo añadido.
	 */
	public EditorElement addDupCampoDato(CampoDatoDeInforme nodo, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			CampoDatoDeInforme campo = null;
			if (nodo != null) {
				// This mapping knows string, double, date, attached image and QR. Other DTD types
				// are copied as strings.
				TipoCampoDato tipo = null;
				if (nodo.getTipoDTD() == null) {
					tipo = TipoCampoDato.DatoString;
				} else if (TipoDTD.isDatoNumerico(nodo.getTipoDTD().getId())) {
					tipo = TipoCampoDato.DatoDouble;
				} else if (TipoDTD.isDatoFecha(nodo.getTipoDTD().getId())) {
					tipo = TipoCampoDato.DatoFecha;
				} else if (nodo.getTipoDTD().getId() == TipoDTD.DTDType.DTD_IMG_ADJ.getId()) {
					tipo = TipoCampoDato.DatoImagenAdjunta;
				} else if (nodo.getTipoDTD().getId() == TipoDTD.DTDType.DTD_QR.getId()) {
					tipo = TipoCampoDato.DatoQR;
				} else if (nodo.getTipoDTD().getId() == TipoDTD.DTDType.DTD_QR_VERIFACTU.getId()) {
					tipo = TipoCampoDato.DatoQRVerifactu;
				} else {
					tipo = TipoCampoDato.DatoString;
				}
				// The copy's name is the source name cut at its first underscore and then made
				// unique; for example, "Campo_dato_002" becomes "Campo", or "Campo_1" if that is
				// taken.
				String nombreCampo = comprobarNombreDup(nodo.getName());
	
				String mascara = null;
				String angulo = null;
				FontData fuente = null;
				PropertiesUtils.TextAlign alineacion = null;
				// DatoDouble has no break, so it sets right alignment and then also copies mask,
				// angle and font like dates and strings. Attached image and QR kinds copy none of
				// these.
				switch (tipo) {
					case DatoDouble:
						alineacion = PropertiesUtils.TextAlign.Right;
					case DatoFecha:
					case DatoString:
						mascara = nodo.getMascara();
						angulo = nodo.getAngulo();
						// The font is rebuilt into a new FontData from the source's name, size and
						// style before being applied to the copy.
						fuente = new FontData(nodo.getFuente().getName(), nodo.getFuente().getSize(), nodo.getFuente().getStyle());
						break;
					default:
						break;
				}
				
				double ancho = nodo.getMmBounds().width;
				double alto = nodo.getMmBounds().height;
				// The copy keeps the source's size but is placed at the section's next free area,
				// not at the source's position.
				MmRectangle area = seccion.getNextElementArea(nodo.getMmBounds().width, nodo.getMmBounds().height);
					
				
				campo = new CampoDatoDeInforme(seccion, area.x, area.y, ancho, alto, nombreCampo, null);
				campo.setCampoDeInforme(nodo.getCampoDeInforme());
				campo.setTipoDTD(nodo.getTipoDTD());
	
				campo.setTipoCampo(tipo);
				// Alignment is only taken over for double fields, and then it is the source's
				// alignment rather than the right alignment chosen above.
				if (alineacion != null) {
					campo.setAlineacion(nodo.getAlineacion());
				}
				if (mascara != null) {
					campo.setMascara(mascara);
				}
				if (angulo != null) {
					campo.setAngulo(angulo);
				}
				if (fuente != null) {
					campo.setFuente(fuente.getName(), fuente.getStyle(), fuente.getHeight());
				}

			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	
	/**
	 * Función que añade una fórmula en el contenedor de informes.
	 * 
	 * 
	 * @param nodo		Suma a añadir.
	 * @param parent			Sección padre.
	 * @param formula		Fórmula a la cual está ligada la suma.
	 * @return Suma añadida.
	 */
	public EditorElement addFormula(CampoFormulaDeInforme nodo, EditorSection parent, Formula formula) {
		// Unlike most add methods, there is no fallback to the current section: without a parent,
		// nothing is added and null is returned.
		if (parent != null) {
			FontData fuente = generador.getReport().getFuenteNumero();
			double alto = 8;
			if (fuente != null) {
				alto = FuncionesGraficas.pixelesAMilimetros(fuente.getHeight() * 1.5);
			}
			double ancho = Math.min(parent.getMmBounds().width - 10, 40);
			MmRectangle area = parent.getNextElementArea(ancho, alto);
	
			CampoFormulaDeInforme campo = nodo;
			if (campo == null) {
				// With zero periods, a new formula field spans the full parent width instead of
				// the 40 mm default.
				if (generador.getReport().getPeriodos() == 0) {
					ancho = parent.getMmBounds().width;
				}
				// Each DescripcionFormulas section among the parent's siblings gets a full-width
				// text holding the formula's description. Creating a new formula therefore needs a
				// non-null formula and a parent that itself has a parent.
				for (EditorElement elemento : parent.getParent().getElements()) {
					if (elemento instanceof EditorSection) {
						if (((EditorSection) elemento).getTipoSeccion() == TipoSeccion.DescripcionFormulas) {
							EditorSection descFormulas = (EditorSection) elemento;
							MmRectangle areaTexto = descFormulas.getNextElementArea(descFormulas.getMmBounds().width, alto);
							CampoTextoDeInforme texto = new CampoTextoDeInforme(descFormulas, areaTexto.x, areaTexto.y, descFormulas.getMmBounds().width, alto, generarNombre(S_TEXTO), null, false);
							texto.setTexto(formula.getDescripcion());
							addTexto(texto, descFormulas);
						}
					}
				}

				// The area is taken again with the final width, after the description texts were
				// placed, replacing the one computed above.
				area = parent.getNextElementArea(ancho, alto);
				campo = new CampoFormulaDeInforme(parent, area.x, area.y, ancho, alto, generarNombre(S_FORMULA), null, formula);
				// New formula fields start with the #,##0.00 number mask.
				campo.setMascara("#,##0.00");
			}
			parent.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(parent.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	
	/**
	 * Función que duplica una fórmula en el contenedor de información.
	 * 
	 * @param nodo	Suma a añadir.
	 * @param parent		Sección padre.
	 * @param formula	Fórmula a la cual está ligada la suma.
	 * @return Suma añadida.
	 */
	public EditorElement addDupFormula(CampoFormulaDeInforme nodo, EditorSection parent, Formula formula) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			// parent is pinned to the resolved section before the loop below reuses seccion for
			// each description section, so the copy still goes into the original section.
			parent = seccion;
			CampoFormulaDeInforme campo = null;
			if (nodo != null) {
				
				FontData fuente = new FontData(nodo.getFuente().getName(), nodo.getFuente().getSize(), nodo.getFuente().getStyle());
				
				// The copy starts with the source's size; with zero periods its width is widened
				// to the whole section, as for new formulas.
				double ancho = nodo.getMmBounds().width;
				double alto = nodo.getMmBounds().height;
				MmRectangle area = seccion.getNextElementArea(nodo.getMmBounds().width, nodo.getMmBounds().height);

				if (generador.getReport().getPeriodos() == 0) {
					ancho = parent.getMmBounds().width;
				}
				for (EditorElement elemento : parent.getParent().getElements()) {
					if (elemento instanceof EditorSection) {
						if (((EditorSection) elemento).getTipoSeccion() == TipoSeccion.DescripcionFormulas) {
							seccion = (EditorSection) elemento;
							MmRectangle areaTexto = seccion.getNextElementArea(seccion.getMmBounds().width, alto);
							CampoTextoDeInforme texto = new CampoTextoDeInforme(seccion, areaTexto.x, areaTexto.y, seccion.getMmBounds().width, alto, generarNombre(S_TEXTO), null, false);
							texto.setTexto(formula.getDescripcion());
							addTexto(texto, seccion);
						}
					}
				}

				area = parent.getNextElementArea(ancho, alto);
				// The copy gets a fresh "Formula_NNN" name and the formula passed in, not a name
				// derived from the source.
				campo = new CampoFormulaDeInforme(parent, area.x, area.y, ancho, alto, generarNombre(S_FORMULA), null, formula);
				campo.setMascara("#,##0.00");
			}
			parent.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(parent.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	
	/**
	 * Función que añade un campo de gráfico en el contenedor.
	 * 
	 * @param imagen		Imagen a refrescar.
	 * @param parent		Sección padre.
	 * @return Campo de gráfico añadido.
	 */
	public EditorElement addGrafica(CampoGraficaDeInforme imagen, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			// New charts default to 30 mm high and 40 mm wide, each reduced to the section's size
			// minus 10 mm when the section is smaller. The area is computed even for a supplied
			// chart but only used when one is created.
			double alto = Math.min(seccion.getMmBounds().height - 10, 30);
			double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
			MmRectangle area = seccion.getNextElementArea(ancho, alto);
			CampoGraficaDeInforme campo = imagen;
			if (campo == null) {
				campo = new CampoGraficaDeInforme(seccion, area.x, area.y, ancho, alto, generarNombre(S_GRAFICA), null);
			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	
	/**
	 * Función que duplica un campo de gráfico en el contenedor.
	 * 
	 * @param grafica	Gráfico a duplicar.
	 * @param parent		Sección padre.
	 * @return Campo de gráfico añadido.
	 */
	public EditorElement addDupGrafica(CampoGraficaDeInforme grafica, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			double ancho = grafica.getMmBounds().width;
			double alto = grafica.getMmBounds().height;
			MmRectangle area = seccion.getNextElementArea(ancho, alto);
	
			CampoGraficaDeInforme campo = null;
			if (grafica != null) {
				// The copy keeps the source's size and takes a name from generarNombreDup; for
				// example, "Grafica_004" yields "Grafica_000" or the next free number.
				campo = new CampoGraficaDeInforme(seccion, area.x, area.y, ancho, alto, generarNombreDup(grafica.getName()), null);
			}
			
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}

	/**
	 * Función que añade un dato calculado en el contenedor.
	 * 
	 * @param calculado		Dato calculado.
	 * @return Dato calculado añadido.
	 */
	public EditorElement addCampoCalculado(CampoCalculadoDeInforme calculado, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {

			// A calculated field is sized like a number data field: the report's number font
			// height times 1.5, or 8 mm without a font, and at most 40 mm wide.
			FontData fuente = generador.getReport().getFuenteNumero();
			double alto = 8;
			if (fuente != null) {
				alto = FuncionesGraficas.pixelesAMilimetros(fuente.getHeight() * 1.5);
			}
			double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
			MmRectangle area = seccion.getNextElementArea(ancho, alto);
			CampoCalculadoDeInforme campo = calculado;
			if (campo == null) {
				campo = new CampoCalculadoDeInforme(seccion, area.x, area.y, ancho, alto, generarNombre(S_CAMPO_CALCULADO), null);
			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		
		}
		return null;
	}
	
	/**
	 * Función que duplica un dato calculado en el contenedor.
	 * 
	 * @param calculado		Dato calculado.
	 * @return Dato calculado añadido.
	 */
	public EditorElement addDupCampoCalculado(CampoCalculadoDeInforme calculado, EditorSection parent) {
		
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {

			double ancho = calculado.getMmBounds().width;
			double alto = calculado.getMmBounds().height;
			MmRectangle area = seccion.getNextElementArea(ancho, alto);
	
			// Only the size and a derived name are carried over to the copy.
			CampoCalculadoDeInforme campo = new CampoCalculadoDeInforme(seccion, area.x, area.y, ancho, alto, generarNombreDup(calculado.getName()), null);
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	

	/**
	 * Función que añade una imagen en el contenedor.
	 * 
	 * @param imagen		Imagen a refrescar.
	 * @return Imagen añadida.
	 */
	public EditorElement addImagen(CampoImagenDeInforme imagen, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			// Images use the same default box as charts: up to 30 mm by 40 mm, reduced to the
			// section size minus 10 mm.
			double alto = Math.min(seccion.getMmBounds().height - 10, 30);
			double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
			MmRectangle area = seccion.getNextElementArea(ancho, alto);
			CampoImagenDeInforme campo = imagen;
			if (campo == null) {
				campo = new CampoImagenDeInforme(seccion, area.x, area.y, ancho, alto, generarNombre(S_IMAGEN), null);
			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	
	/**
	 * Función que duplica una imagen en el contenedor.
	 * 
	 * @param imagen		Imagen a refrescar.
	 * @return Imagen añadida.
	 */
	public EditorElement addDupImagen(CampoImagenDeInforme imagen, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		// Both a target section and a source image are required; otherwise null is returned and
		// nothing is added.
		if ((seccion != null) && (imagen != null)) {
			double ancho = imagen.getMmBounds().width;
			double alto = imagen.getMmBounds().height;
			MmRectangle area = seccion.getNextElementArea(ancho, alto);
	
			CampoImagenDeInforme campo = new CampoImagenDeInforme(seccion, area.x, area.y, ancho, alto, generarNombreDup(imagen.getName()), null);
			// The copy is given the source's image through setImagen.
			campo.setImagen(imagen.getImagen());
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	
	/**
	 * Función que añade un código de barras en el contenedor.
	 * 
	 * @param codigoBarras	Campo de código de barras.
	 * @param parent			Sección padre.
	 * @return Campo de código de barras añadido.
	 */
	public EditorElement addCampoCodigoBarras(CampoCodigoBarrasDeInforme  codigoBarras, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			
			CampoCodigoBarrasDeInforme campo = codigoBarras;
			// New barcodes are 15 mm high and up to 40 mm wide.
			if (codigoBarras == null) {
				double alto = 15;
				double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
				campo = new CampoCodigoBarrasDeInforme(seccion, area.x, area.y, ancho, alto, generarNombre(S_CODIGO_BARRAS), null);
			}
			
			// Every call, including one with a supplied field, hands
			// GeneradorDeInformes.cargarcodigoBarras a freshly generated random "<uuid>.png" file
			// name together with the field.
			String name = UUID.randomUUID().toString();
			String ficheroCodigoBarras = name + ".png";
			GeneradorDeInformes.cargarcodigoBarras(ficheroCodigoBarras, campo);
			
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}

	/**
	 * Función que duplica un código de barras en el contenedor.
	 * 
	 * @param codigoBarras	Campo de código de barras.
	 * @return Campo de código de barras añadido.
	 */
	public EditorElement addDupCampoCodigoBarras(CampoCodigoBarrasDeInforme codigoBarras, EditorSection parent) {
		
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if ((seccion != null) && (codigoBarras != null)) {
			CampoCodigoBarrasDeInforme campo = null;
			double ancho = codigoBarras.getMmBounds().width;
			double alto = codigoBarras.getMmBounds().height;
			MmRectangle area = seccion.getNextElementArea(ancho, alto);

			campo = new CampoCodigoBarrasDeInforme(seccion, area.x, area.y, ancho, alto, generarNombreDup(codigoBarras.getName()), null);
			// The barcode type is copied before cargarcodigoBarras is called, so that call
			// receives a field that already carries the source's type.
			campo.setTipoCodigo(codigoBarras.getTipoCodigo());

			String name = UUID.randomUUID().toString();
			String ficheroCodigoBarras = name + ".png";
			GeneradorDeInformes.cargarcodigoBarras(ficheroCodigoBarras, campo);

			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}

	/**
	 * Función que añade un campo condicionado en el contenedor.
	 * 
	 * @param condicionado	Campo condicionado.
	 * @param parent			Sección padre.
	 * @param nombreCampo	Nombre del campo.
	 * @param nombreCampoInforme 	Nombre del campo del informe al que está ligado.
	 * @return Campo condicionado añadido.
	 */
	public EditorElement addCampoCondicionado(CampoCondicionadoDeInforme  condicionado, EditorSection parent, String nombreCampo, String nombreCampoInforme) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {

			CampoCondicionadoDeInforme campo = condicionado;
			// Only a new conditioned field gets a name and a report field link; a supplied one
			// keeps its own.
			if (condicionado == null) {
				if (nombreCampo == null) {
					nombreCampo = generarNombre(S_CAMPO_CONDICIONADO);
				} else {
					nombreCampo = comprobarNombre(nombreCampo);
				}
				// New conditioned fields are 15 mm high and at most 40 mm wide.
				double alto = 15;
				double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
				campo = new CampoCondicionadoDeInforme(seccion, area.x, area.y, ancho, alto, nombreCampo, null);
				campo.setCampoDeInforme(nombreCampoInforme);
			}
			
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}

	/**
	 * Función que duplica un campo condicionado en el contenedor.
	 * 
	 * @param condicionado	Campo condicionado.
	 * @return Campo condicionado añadido.
	 */
	public EditorElement addDupCampoCondicionado(CampoCondicionadoDeInforme condicionado, EditorSection parent) {
		
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			CampoCondicionadoDeInforme campo = null;
			if (condicionado != null) {
				// The duplicate is named from the text before the source's first underscore, then
				// suffixed _1, _2 and so on while that name is taken.
				String nombreCampo = comprobarNombreDup(condicionado.getName());
				double ancho = condicionado.getMmBounds().width;
				double alto = condicionado.getMmBounds().height;
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
	
				campo = new CampoCondicionadoDeInforme(seccion, area.x, area.y, ancho, alto, nombreCampo, null);
				// The copy stays linked to the same report field as the source.
				campo.setCampoDeInforme(condicionado.getCampoDeInforme());
			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	
	/**
	 * Función que añade un campo multifuente en el contenedor.
	 * 
	 * @param multifuente	Campo multifuente.
	 * @param parent			Sección padre.
	 * @param nombreCampo	Nombre del campo.
	 * @param nombreCampoInforme 	Nombre del campo del informe al que está ligado.
	 * @return Campo multifuente añadido.
	 */
	public EditorElement addCampoMultiFuente(CampoMultiFuenteDeInforme  multifuente, EditorSection parent, String nombreCampo, String nombreCampoInforme) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {

			CampoMultiFuenteDeInforme campo = multifuente;

			// A new multi-source field is built like a conditioned one: the caller's name is
			// checked, or a "Campo_multifuente_NNN" name generated; it is 15 mm high and linked to
			// nombreCampoInforme.
			if (campo == null) {
				if (nombreCampo == null) {
					nombreCampo = generarNombre(S_CAMPO_MULTIFUENTE);
				} else {
					nombreCampo = comprobarNombre(nombreCampo);
				}
				double alto = 15;
				double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
				campo = new CampoMultiFuenteDeInforme(seccion, area.x, area.y, ancho, alto, nombreCampo, null);
				campo.setCampoDeInforme(nombreCampoInforme);
			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}

	/**
	 * Función que duplica un campo de multifuente en el contenedor.
	 * 
	 * @param multifuente	Campo de multifuente.
	 * @return Campo de multifuente añadido.
	 */
	public EditorElement addDupCampoMultiFuente(CampoMultiFuenteDeInforme multifuente, EditorSection parent) {
		
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			CampoMultiFuenteDeInforme campo = null;
			if (multifuente != null) {
				String nombreCampo = comprobarNombreDup(multifuente.getName());
				double ancho = multifuente.getMmBounds().width;
				double alto = multifuente.getMmBounds().height;
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
	
				campo = new CampoMultiFuenteDeInforme(seccion, area.x, area.y, ancho, alto, nombreCampo, null);
				// The copy keeps the source's size and report field link, under a name cut at the
				// source's first underscore.
				campo.setCampoDeInforme(multifuente.getCampoDeInforme());
			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	
	/**
	 * Función que añade un campo de texto en el contenedor.
	 * 
	 * @param texto		Campo de texto.
	 * @param parent			Sección padre.
	 * @return Campo de texto añadido.
	 */
	public EditorElement addTexto(CampoTextoDeInforme texto, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			CampoTextoDeInforme campo = texto;
			if (campo == null) {
				// New texts take the report's text font, with that font's height times 1.5 as
				// their height (8 mm without a font), and start with the placeholder text "Texto".
				FontData fuente = generador.getReport().getFuenteTexto();
				double alto = 8;
				if (fuente != null) {
					alto = FuncionesGraficas.pixelesAMilimetros(fuente.getHeight() * 1.5);
				}
				double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
				// The last constructor argument is false here and true in addTextoExtendido; that
				// is the only difference between the two methods.
				campo = new CampoTextoDeInforme(seccion, area.x, area.y, ancho, alto, generarNombre(S_TEXTO), null, false);
				campo.setTexto(S_TEXTO);
				if (fuente != null) {
					campo.setFuente(fuente.getName(), fuente.getStyle(), fuente.getHeight());
				}
			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	
	/**
	 * Función que duplica un campo de texto en el contenedor.
	 * 
	 * @param texto		Campo de texto.
	 * @return Campo de texto añadido.
	 */
	public EditorElement addDupTexto(CampoTextoDeInforme texto, EditorSection parent) {
		
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			CampoTextoDeInforme campo = null;
			if (texto != null) {
				// Text, font and size are copied; the copy is created with false as the last
				// constructor argument, like addTexto.
				FontData fuente = new FontData(texto.getFuente().getName(), texto.getFuente().getSize(), texto.getFuente().getStyle());
				double ancho = texto.getMmBounds().width;
				double alto = texto.getMmBounds().height;
				MmRectangle area = seccion.getNextElementArea(texto.getMmBounds().width, texto.getMmBounds().height);
	
				campo = new CampoTextoDeInforme(seccion, area.x, area.y, ancho, alto, generarNombreDup(texto.getName()), null, false);
				campo.setTexto(texto.getTexto());
				campo.setFuente(fuente.getName(), fuente.getStyle(), fuente.getHeight());
			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}

	/**
	 * Función que añade un campo de texto extendido en el contenedor.
	 * 
	 * @param texto		Campo de texto.
	 * @param parent			Sección padre.
	 * @return Campo de texto añadido.
	 */
	public EditorElement addTextoExtendido(CampoTextoDeInforme texto, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			CampoTextoDeInforme campo = texto;
			if (campo == null) {
				FontData fuente = generador.getReport().getFuenteTexto();
				double alto = 8;
				if (fuente != null) {
					alto = FuncionesGraficas.pixelesAMilimetros(fuente.getHeight() * 1.5);
				}
				double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
				// Same steps as addTexto, except that true is passed as the last constructor
				// argument.
				campo = new CampoTextoDeInforme(seccion, area.x, area.y, ancho, alto, generarNombre(S_TEXTO), null, true);
				campo.setTexto(S_TEXTO);
				if (fuente != null) {
					campo.setFuente(fuente.getName(), fuente.getStyle(), fuente.getHeight());
				}
			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}
	
	/**
	 * Función que duplica un campo de texto extendido en el contenedor.
	 * 
	 * @param texto		Campo de texto.
	 * @return Campo de texto añadido.
	 */
	public EditorElement addDupTextoExtendido(CampoTextoDeInforme texto, EditorSection parent) {
		
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			CampoTextoDeInforme campo = null;
			if (texto != null) {
		
				FontData fuente = new FontData(texto.getFuente().getName(), texto.getFuente().getSize(), texto.getFuente().getStyle());
				double ancho = texto.getMmBounds().width;
				double alto = texto.getMmBounds().height;
				MmRectangle area = seccion.getNextElementArea(texto.getMmBounds().width, texto.getMmBounds().height);

				// The copy passes true as the last constructor argument, like addTextoExtendido,
				// and otherwise matches addDupTexto.
				campo = new CampoTextoDeInforme(seccion, area.x, area.y, ancho, alto, generarNombreDup(texto.getName()), null, true);
				campo.setTexto(texto.getTexto());
				campo.setFuente(fuente.getName(), fuente.getStyle(), fuente.getHeight());
			}
			seccion.addElement(campo);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), campo);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(campo);
			return campo;
		}
		return null;
	}

	/**
	 * Función que añade un cuadro en el contenedor.
	 * 
	 * @param cuadro		Cuadro.
	 * @param parent			Sección padre.
	 * @return Cuadro añadido.
	 */
	public EditorElement addCuadro(CuadroDeInforme cuadro, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			CuadroDeInforme cuadrote = cuadro;
			if (cuadrote == null) {
				// New boxes are 30 mm high, up to 40 mm wide, and coloured black (RGB 0, 0, 0).
				double alto =  30;
				double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
				
				cuadrote = new CuadroDeInforme(seccion, area.x, area.y, ancho, alto, generarNombre(S_CUADRO), null);
				cuadrote.setColor(new Color(0,  0,  0));
			}
			seccion.addElement(cuadrote);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), cuadrote);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(cuadrote);
			return cuadrote;
		}
		return null;
	}
	
	/**
	 * Función que duplica un cuadro en el contenedor.
	 * 
	 * @param cuadro		Cuadro.
	 * @return Cuadro añadido.
	 */
	public EditorElement addDupCuadro(CuadroDeInforme cuadro, EditorSection parent) {
		
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			CuadroDeInforme cuadrote = null;
			if (cuadro != null) {
		
				double ancho = cuadro.getMmBounds().width;
				double alto = cuadro.getMmBounds().height;
				MmRectangle area = seccion.getNextElementArea(cuadro.getMmBounds().width, cuadro.getMmBounds().height);

				cuadrote = new CuadroDeInforme(seccion, area.x, area.y, ancho, alto, generarNombreDup(cuadro.getName()), null);
				// The copy takes the source's colour and size, but its position comes from the
				// section's next free area.
				cuadrote.setColor(cuadro.getColor());
			}
			seccion.addElement(cuadrote);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), cuadrote);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(cuadrote);
			return cuadrote;
		}
		return null;
	}

	/**
	 * Función que añade una línea en el contenedor.
	 * 
	 * @param linea		Línea.
	 * @param parent			Sección padre.
	 * @return Línea añadida.
	 */
	public EditorElement addLinea(LineaDeInforme linea, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			LineaDeInforme lineaNueva = linea;
			if (linea == null) {
				double alto = 30;
				double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
				// New lines get a box 30 mm high and up to 40 mm wide, and no name argument.
				lineaNueva = new LineaDeInforme(seccion, area.x, area.y, ancho, alto, null, null, false);
			}
			seccion.addElement(lineaNueva);
			GestorIDs.getGestorIDs().setSectionToElement(seccion.getId(), lineaNueva);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(lineaNueva);
			return lineaNueva;
		}
		return null;
	}
	
	/**
	 * Función que crea una línea guía sin añadirla al contenedor.
	 * 
	 * @param linea		Línea.
	 * @param parent			Sección padre.
	 * @return Línea guía.
	 */
	public EditorElement addLineaGuia(LineaDeInforme linea, EditorSection parent) {
		EditorSection seccion = null;
		if (parent != null) {
			seccion = parent;
		} else {
			seccion = this.getSeccionActual();
		}
		if (seccion != null) {
			LineaDeInforme lineaNueva = linea;
			if (linea == null) {
				double alto = 30;
				double ancho = Math.min(seccion.getMmBounds().width - 10, 40);
				MmRectangle area = seccion.getNextElementArea(ancho, alto);
				lineaNueva = new LineaDeInforme(seccion, area.x, area.y, ancho, alto, null, null, false);
			}
			// The line is returned without being added to the section, registered with GestorIDs
			// or announced, so it stays outside the section's elements unless the caller adds it.
			// A supplied line is returned unchanged.
			return lineaNueva;
		}
		return null;
	}

	/**
	 * Obtiene las secciones del contenedor.
	 * 
	 * @return Colección de secciones.
	 */
	public ArrayList<EditorSection> getSecciones() {
		// Returns the registry list itself, so changes made by a caller also change what
		// getSeccion finds.
		return listaSecciones;
	}

	/**
	 * Función que limpia el contenedor.
	 */
	public void limpiar() {
		EditorSection report = null;

		// The selection is reset, and the current area, if any, selected again, before any section
		// is torn down.
		activeElements.deselectAllElements();
		if (areaActual != null) {
			activeElements.selectSection(areaActual);
		}
		for (int i = 0; i < listaSecciones.size(); i++) {
			EditorSection seccion = listaSecciones.get(i);
			// The report itself is only remembered here and emptied after the loop. ZonaMargenes
			// sections are neither emptied nor removed from the container, yet they also leave the
			// registry when it is cleared below.
			if (seccion instanceof EditorReport) {
				report = seccion;
			} else if (seccion.getTipoSeccion() != TipoSeccion.ZonaMargenes) {
				seccion.removeElements();
				seccion.clearElements();
				removeElement(seccion.getId());
			}
		}
		// After clearing there is no current section, so add methods called with a null parent
		// return null until a section is loaded or selected.
		listaSecciones.clear();
		areaActual = null;
		if (report != null) {
			report.removeElements();
			report.clearElements();
		}
	}
	
	/**
	 * OBtiene el generador de informes.
	 * 
	 * @return Generador de informes.
	 */
	public GeneradorDeInformes getGenerador() {
		return generador;
	}

	public EditorSection getSeccion(int idSeccion) {
		for (int i = 0; i < listaSecciones.size(); i++) {
			// Linear search by id: the first match wins, and an unknown id gives null.
			if (listaSecciones.get(i).getId() == idSeccion) {
				return listaSecciones.get(i);
			}
		}
		return null;
	}

	public EditorSection getSeccion(String nombreSeccion) {

		for (int i = 0; i < listaSecciones.size(); i++) {
			// Matches by comparing each stored section's name with equals, returning the first
			// match.
			if (listaSecciones.get(i).getName().equals(nombreSeccion)) {
				return listaSecciones.get(i);
			}
		}
		return null;
	}

	public EditorSection getSeccionActual() {
		// Assumes the inherited current area is an EditorSection; the add methods rely on this
		// cast when no parent is given.
		return (EditorSection) areaActual;
	}

	public void setSeccionActual(Integer idSeccion) {
		EditorSection seccion = null;
		// A null id selects the report's current page, and an id not in the registry leaves the
		// current area unchanged. Unlike cambiarSeccion, this method selects, shows, announces and
		// repaints nothing.
		if (idSeccion != null) {
			seccion = getSeccion(idSeccion.intValue());
		} else {
			seccion = generador.getReport().getPaginaActual();
		}
		if (seccion != null) {
			areaActual = seccion;
		}
	}
	
	/**
	 * Función que cambia la sección actual.
	 * 
	 * @param idSeccion	Identificador de la sección a la que cambiar.
	 */
	public void cambiarSeccion(Integer idSeccion) {
		EditorSection seccion = null;
		if (idSeccion != null) {
			// A null id switches to the report itself rather than to a page.
			seccion = getSeccion(idSeccion.intValue());
		} else {
			seccion = generador.getReport();
		}
		if (seccion != null) {
			
			activeElements.deselectAllElements();
			
			// Walks up from the section's parent to the nearest enclosing EditorPage and shows
			// that page. The section itself is not tested, and if no ancestor is a page, the
			// displayed content stays as it was.
			EditorArea padre = seccion.getParent();
			while ((padre != null) && !(padre instanceof EditorPage)) {
				padre = padre.getParent();
			}
			
			if (padre != null) {
				setContent(padre);
				generador.getReport().cambiarPagina((EditorPage) padre);
			}
			// The section becomes current and selected and is told to update its observable;
			// observers are notified before the repaint.
			areaActual = seccion;
			activeElements.selectSection(seccion);
			seccion.setActualizarObservable(true);
			this.getObservable().setObservableChanged();
			this.getObservable().notifyObservers(seccion);
		
			generador.repintar();
		} else {
			// Unknown ids are only logged; the current section and the view stay unchanged.
			ConectorInformes.sendLog("Cambiando a seccion inexistente: " + idSeccion);
		}
	}

	public void eliminarSeccionActual() {
		if (areaActual != null) {
			
			// Nested sections are dropped from the registry and GestorIDs first, depth first,
			// through eliminarSeccion.
			for (EditorElement elemento: areaActual.getElements()) {
				if (elemento instanceof EditorSection) {
					eliminarSeccion((EditorSection) elemento);
				}
			}
			EditorSection padreEliminado = (EditorSection) areaActual.getParent();
			// Deleting a page also removes it from the report. Afterwards the report's first
			// remaining page, if any, replaces the parent as the section to return to.
			if (areaActual instanceof EditorPage) {
				EditorReport report = (EditorReport) areaActual.getParent();
				report.eliminarPagina((EditorPage) areaActual);
				if (!report.getPaginas().isEmpty()) {
					padreEliminado = (EditorSection) report.getPaginas().get(0);
				}
			}
			areaActual.clearElements();
			areaActual.removeElements();
			//eliminar section
			GestorIDs.getGestorIDs().delSection(areaActual.getId());
			// areaActual still points at the deleted section here, so both the registry removal
			// and removeElement act on it; the switch to another section has to come after these
			// two lines.
			listaSecciones.remove(getSeccionActual());
			removeElement(getSeccionActual().getId());
			
			// With the registry empty there is nothing to switch to. Otherwise the view moves to
			// the parent, or to the first page when a page was deleted, and its sheet is selected.
			if (listaSecciones.isEmpty()) {
				areaActual = null;
			} else {
				cambiarSeccion(padreEliminado.getId());
				generador.seleccionarHoja(areaActual.getId());
			}
		}
	}
	
	/**
	 * Recursive helper: child sections go first, then the section's own elements are cleared, its
	 * id removed from GestorIDs and the section dropped from the registry. Unlike
	 * eliminarSeccionActual, it does not call removeElement.
	 */
	private void eliminarSeccion(EditorSection seccion) {
		if (seccion != null) {
			for (EditorElement elemento: seccion.getElements()) {
				if (elemento instanceof EditorSection) {
					eliminarSeccion((EditorSection) elemento);
				}
			}
			seccion.clearElements();
			seccion.removeElements();
			//eliminar section
			GestorIDs.getGestorIDs().delSection(seccion.getId());
			listaSecciones.remove(seccion);
		}
	}
	
	
	/**
	 * Tries prefix_000, prefix_001 and so on, asking the generator each time, until a name is not
	 * in use. For example, with "Texto_000" and "Texto_001" taken, it returns "Texto_002".
	 */
	private String generarNombre(String sufijo) {
		String nombre;
		int contador = 0;
		nombre = sufijo + "_00" + contador;
		while (generador.buscarNombre(nombre)) {
			if (contador < 10) {
				nombre = sufijo + "_00" + (++contador);
			} else if (contador < 100) {
				nombre = sufijo + "_0" + (++contador);
			} else {
				nombre = sufijo + "_" + (++contador);
			}
		}
		return nombre;
	}
	
	private String generarNombreDup(String nombreDuplicado) {
		String nombre;
		int contador = 0;
		// The base is the source name up to its last underscore, so "Cuadro_003" restarts
		// numbering from "Cuadro_000". A name without an underscore is used whole as the base.
		int end = nombreDuplicado.contains("_") ? nombreDuplicado.lastIndexOf('_'):nombreDuplicado.length();
		String sufijo = nombreDuplicado.substring(0,end);
		
		nombre = sufijo + "_00" + contador;
		while (generador.buscarNombre(nombre)) {
			if (contador < 10) {
				nombre = sufijo + "_00" + (++contador);
			} else if (contador < 100) {
				nombre = sufijo + "_0" + (++contador);
			} else {
				nombre = sufijo + "_" + (++contador);
			}
		}
		return nombre;
	}
	
	
	/**
	 * Keeps the name when it is free; otherwise appends _1, _2 and so on to the original name.
	 * With "total" and "total_1" taken, it returns "total_2".
	 */
	private  String comprobarNombre(String nombre) {

		String nuevoNombre = nombre;
		int contador = 0;
		while (generador.buscarNombre(nuevoNombre)) {
			nuevoNombre = nombre + "_" + (++contador);
		}
		return nuevoNombre;
	}
	
	private String comprobarNombreDup(String nombre) {
		// Cuts at the first underscore, not the last as generarNombreDup does: "Campo_dato_002"
		// gives the base "Campo", tried as is and then as "Campo_1", "Campo_2".
		int end = nombre.contains("_") ? nombre.indexOf('_'):nombre.length();
		String sufijo = nombre.substring(0,end);
		String nuevoNombre = sufijo;
		int contador = 0;
		while (generador.buscarNombre(nuevoNombre)) {
			nuevoNombre = sufijo + "_" + (++contador);
		}
		return nuevoNombre;
	}
	
	
	private String generarNombreSeccion(TipoSeccion tipo, EditorSection parent, String tipoCuerpo) {
		int contador = 0;

		// Headers and footers have fixed bases, Cuerpo uses tipoCuerpo when it is non-null and
		// non-empty, and every other type uses its enum constant name.
		String base = "";
		switch (tipo) {
			case Cabecera: base = "fld_cabecera"; break;
			case Cuerpo:
				base = "fld_cuerpo";
				if ((tipoCuerpo != null) && !tipoCuerpo.equals("")) {
					base = tipoCuerpo;
				}
			break;
			case Pie: base = "fld_pie"; break;
			default: base = tipo.name(); break;
		}
	
		String nombre = base;
		// Clashes add a two-digit counter starting at 00: with "fld_cabecera" taken, the next try
		// is "fld_cabecera_00", then "_01" up to "_09", and from counter 10 on the plain number,
		// such as "fld_cabecera_10".
		while (generador.buscarNombre(nombre)) {
			if (contador < 10) {
				nombre = base + "_0";	
			} else {
				nombre = base + "_";	
			}
			nombre = nombre + contador++;
		}
		return nombre;
	}

	
	

	
	
}
