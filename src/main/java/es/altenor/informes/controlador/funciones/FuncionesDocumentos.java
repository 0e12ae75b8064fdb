/*
 * Converts an editor's report tree of pages, sections and elements into a Documento model, and
 * prepares such a Documento for a field-position test. generarDocumento copies page setup and
 * document flags first, then walks each page. Sections go through generarSeccion, which recurses
 * into child sections, and leaf elements go through generarCampo, which picks a model class with
 * an instanceof chain and then copies shared properties. For the test, procesarDocumentoDePrueba
 * and procesarSeccionDePrueba trim fields, outline sections and draw a 10 mm grid, and
 * generarDatosDePrueba writes a temporary XML data file that repeats body sections. The static
 * B_DEBUG flag changes both which section fields survive the trimming and whether field values are
 * written to the XML.
 */
package es.altenor.informes.controlador.funciones;

import es.altenor.informes.controlador.VariablesInformes;
import es.altenor.informes.modelo.ConfiguracionGrafica;
import es.altenor.informes.modelo.ConfiguracionPagina;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.ISeccion;
import es.altenor.informes.modelo.Pagina;
import es.altenor.informes.modelo.Seccion;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.campos.CampoCalculado;
import es.altenor.informes.modelo.campos.CampoCalculadoDouble;
import es.altenor.informes.modelo.campos.CampoCalculadoInt;
import es.altenor.informes.modelo.campos.CampoCodigoBarras;
import es.altenor.informes.modelo.campos.CampoCondicionado;
import es.altenor.informes.modelo.campos.CampoCuadro;
import es.altenor.informes.modelo.campos.CampoDato;
import es.altenor.informes.modelo.campos.CampoDatoDouble;
import es.altenor.informes.modelo.campos.CampoDatoFecha;
import es.altenor.informes.modelo.campos.CampoDatoImagenAdjunta;
import es.altenor.informes.modelo.campos.CampoDatoQR;
import es.altenor.informes.modelo.campos.CampoDatoQRVerifactu;
import es.altenor.informes.modelo.campos.CampoDatoString;
import es.altenor.informes.modelo.campos.CampoFormula;
import es.altenor.informes.modelo.campos.CampoGrafica;
import es.altenor.informes.modelo.campos.CampoImagen;
import es.altenor.informes.modelo.campos.CampoLinea;
import es.altenor.informes.modelo.campos.CampoMultiFuente;
import es.altenor.informes.modelo.campos.CampoTexto;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoLinea;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.informes.vista.elementos.CampoCalculadoDeInforme;
import es.altenor.informes.vista.elementos.CampoCodigoBarrasDeInforme;
import es.altenor.informes.vista.elementos.CampoCondicionadoDeInforme;
import es.altenor.informes.vista.elementos.CampoDatoDeInforme;
import es.altenor.informes.vista.elementos.CampoDeInforme;
import es.altenor.informes.vista.elementos.CampoFormulaDeInforme;
import es.altenor.informes.vista.elementos.CampoGraficaDeInforme;
import es.altenor.informes.vista.elementos.CampoImagenDeInforme;
import es.altenor.informes.vista.elementos.CampoMultiFuenteDeInforme;
import es.altenor.informes.vista.elementos.CampoTextoDeInforme;
import es.altenor.informes.vista.elementos.CuadroDeInforme;
import es.altenor.informes.vista.elementos.EditorPage;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.informes.vista.elementos.EditorReportElement;
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.informes.vista.elementos.LineaDeInforme;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.schemas.SchemaTable;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class FuncionesDocumentos
{
	/**
	 * When true, test sections keep every field (if elementosFijos is set) instead of only texts
	 * and boxes, get no empty placeholder text, and their CampoDato fields are written to the test
	 * XML; when false, the XML holds only section tags.
	 */
	private static boolean B_DEBUG = false;

	/**
	 * Convierte un editor de informes en un documento.
	 * 
	 * @param estructura
	 * @return
	 */
	public static Documento generarDocumento(EditorReport estructura)
	{
		//Configuramos la pagina
		ConfiguracionPagina configuracion=new ConfiguracionPagina(estructura.getFormato(),estructura.getParent().getMmBounds().width,estructura.getParent().getMmBounds().height);
		// Margins are passed in the order top, bottom, right, left, as the ConfiguracionPagina
		// call expects them here.
		configuracion.setMargenes(estructura.getMargenSuperior(),estructura.getMargenInferior(),estructura.getMargenDerecho(),estructura.getMargenIzquierdo());

		// Label documents need the gaps between labels plus a rows-by-columns grid; plain
		// documents take only rows; Informe and MemoriaContable set rows further down; any other
		// type leaves rows and columns at whatever ConfiguracionPagina starts with.
		if (estructura.getTipo()==TipoDocumento.Etiqueta)
		{
			configuracion.setMargenVertical(estructura.getMargenVertical());
			configuracion.setMargenHorizontal(estructura.getMargenHorizontal());
			configuracion.setFilas(estructura.getFilas());
			configuracion.setColumnas(estructura.getColumnas());
		}
		else if (estructura.getTipo()==TipoDocumento.Documento)
			configuracion.setFilas(estructura.getFilas());

		// Dimension and name come straight from the editor; the font, orientation and paging flags
		// are then copied one by one.
		Documento documento=new Documento(estructura.getName(),estructura.getTipo(),configuracion,estructura.getDimension());
		documento.setFuenteTexto(estructura.getFuenteTexto());
		documento.setFuenteNumero(estructura.getFuenteNumero());
		documento.setFuenteFecha(estructura.getFuenteFecha());
		documento.setApaisado(estructura.isApaisado());
		documento.setPapelContuno(estructura.isPapelContinuo());
		documento.setVariasPaginas(estructura.isVariasPaginas());
		documento.setReversoUltimaPag(estructura.reversoUltimaPagina());

		// Only report-like types carry periods and an attached DOC document, and they also take
		// the editor's row count.
		if (estructura.getTipo()==TipoDocumento.Informe || estructura.getTipo()==TipoDocumento.MemoriaContable)
		{
			documento.setPeriodos(estructura.getPeriodos());
			documento.setDocumentoDOC(estructura.getDocumentoDOC());
			configuracion.setFilas(estructura.getFilas());
		}

		//Copiamos los esquemas
		for (SchemaTable tabla:estructura.getTablas())
			documento.getTablas().add(tabla);

		//Copiamos las formulas
		for (Formula formula:estructura.getFormulas())
			documento.getFormulas().add(new Formula(formula));
		
		//Procesamos las paginas
		for (EditorPage pagina:estructura.getPaginas())
		{
			// The page keeps the editor page's id and name and is registered on the document
			// before its sections and fields are converted.
			Pagina nuevaPagina=new Pagina(documento,pagina.getId(),pagina.getName());
			nuevaPagina.setTipo(pagina.getTipo());
			documento.addPagina(nuevaPagina);

			for (EditorElement elemento:pagina.getElements())
			{
				// At page level only sections and four element kinds (image, box, line, text) are
				// converted; any other editor element placed directly on a page is skipped.
				if (elemento instanceof EditorSection)
				{
					// generarSeccion returns null only when given a null section, so a section
					// found here is always converted.
					Seccion nuevaSeccion=generarSeccion((EditorSection) elemento,nuevaPagina);
					if (nuevaSeccion!=null)
						nuevaPagina.addSeccion(nuevaSeccion);
				}
				else if (elemento instanceof CampoImagenDeInforme || elemento instanceof CuadroDeInforme || elemento instanceof LineaDeInforme || elemento instanceof CampoTextoDeInforme)
				{
					Campo campo=generarCampo(elemento);
					if (campo!=null)
						nuevaPagina.addCampo(campo);
				}
			}
		}

		return documento;
	}

	/**
	 * Builds one model section and, recursively, all of its child sections and fields; padre is
	 * either the Pagina or the enclosing Seccion, so nesting depth follows the editor tree.
	 */
	private static Seccion generarSeccion(EditorSection seccion,ISeccion padre)
	{
		Seccion nuevaSeccion=null;
		
		if (seccion!=null)
		{
			//Compatibilidad con el nombre antiguo de la seccion de cuerpo
			if (seccion.getName().equals("fld_cuerpo"))
				seccion.setName("Linea_Documento");
			
			// Geometry is taken from getMmBounds, so x, y, width and height are in millimetres,
			// along with the section type and the kinds of fields it allows.
			nuevaSeccion=new Seccion(padre,seccion.getId(),seccion.getName(),seccion.getTipoSeccion(),seccion.getMmBounds().x,seccion.getMmBounds().y,seccion.getMmBounds().width,seccion.getMmBounds().height,seccion.getTipoCamposDisponibles());
			nuevaSeccion.setTipoRepeticion(seccion.getTipoRepeticion());
			nuevaSeccion.setTipoMargen(seccion.getTipoMargen());
			nuevaSeccion.setFlotante(seccion.isFlotante());
			nuevaSeccion.setExtensible(seccion.isExtensible());
			nuevaSeccion.setMostrarMargenes(seccion.isMostrarMargenes());
			nuevaSeccion.setColorMargen(seccion.getColorMargen());
			nuevaSeccion.setFondo(seccion.getFondo());
			nuevaSeccion.setInterlineado(seccion.getInterlineado());
			nuevaSeccion.setMargenHijas(seccion.getMargenHijas());
		
			//Procesamos los elementos
			for (int i=0; i < seccion.getElements().size(); i++)
			{
				EditorElement elemento=seccion.getElements().get(i);
				
				if (elemento instanceof EditorSection)
				{
					// Each child section is built with the new section as its parent before being
					// attached as a child.
					Seccion nueva=generarSeccion((EditorSection) elemento,nuevaSeccion);
					if (nuevaSeccion!=null)
						nuevaSeccion.addSeccionHija(nueva);
				}
				else if (elemento instanceof EditorReportElement || elemento instanceof CuadroDeInforme)
				{
					Campo campo=generarCampo(elemento);
					if (campo!=null)
						nuevaSeccion.addCampo(campo);
				}
			}
		}
		
		return nuevaSeccion;
	}
	
	/**
	 * Maps one editor element to its model field. The instanceof order matters: specific
	 * CampoDeInforme subclasses are tested before CampoDatoDeInforme, and boxes and lines are
	 * tested only after them. An element that matches none of the branches yields null.
	 */
	private static Campo generarCampo(EditorElement elemento)
	{
		Campo campo=null;

		// Id, millimetre bounds and name are read once and shared by every constructor below.
		int id=elemento.getId();
		double x=elemento.getMmBounds().x;
		double y=elemento.getMmBounds().y;
		double alto=elemento.getMmBounds().height;
		double ancho=elemento.getMmBounds().width;
		String nombre=elemento.getName();

		if (elemento instanceof CampoDeInforme)
		{
			if (elemento instanceof CampoCalculadoDeInforme)
			{
				CampoCalculadoDeInforme calculado=(CampoCalculadoDeInforme) elemento;

				// The calculated subtype picks the numeric class; both receive the operation and
				// the source field name, and the accumulation type is set after the switch.
				switch (calculado.getTipoCalculado())
				{
					case CalculadoDouble: campo=new CampoCalculadoDouble(id,nombre,x,y,ancho,alto,calculado.getOperacion(),calculado.getCampoDeInforme());
										  break;

					case CalculadoInteger: campo=new CampoCalculadoInt(id,nombre,x,y,ancho,alto,calculado.getOperacion(),calculado.getCampoDeInforme());
										   break;
				}

				((CampoCalculado) campo).setTipoAcumulado(calculado.getTipoAcumulado());
			}
			else if (elemento instanceof CampoCodigoBarrasDeInforme)
			{
				CampoCodigoBarrasDeInforme codigoBarras=(CampoCodigoBarrasDeInforme) elemento;

				// Barcode type, mask, angle and the show-text flag are copied after construction.
				campo=new CampoCodigoBarras(id,nombre,x,y,ancho,alto);
				((CampoCodigoBarras) campo).setTipoCodigo(codigoBarras.getTipoCodigo());
				((CampoCodigoBarras) campo).setMascara(codigoBarras.getMascara());
				((CampoCodigoBarras) campo).setAngulo(codigoBarras.getAngulo());
				((CampoCodigoBarras) campo).setMostrarTexto(codigoBarras.isMostrarTexto());
			}
			else if (elemento instanceof CampoCondicionadoDeInforme)
			{
				CampoCondicionadoDeInforme campoCondicionado=(CampoCondicionadoDeInforme) elemento;

				// A conditioned field has a second detail rectangle, set separately from its own
				// bounds, plus its list of conditions and whether the detail is shown.
				campo=new CampoCondicionado(id,nombre,x,y,ancho,alto);
				((CampoCondicionado) campo).setAltoDetalle(campoCondicionado.getAltoDetalle());
				((CampoCondicionado) campo).setAnchoDetalle(campoCondicionado.getAnchoDetalle());
				((CampoCondicionado) campo).setXDetalle(campoCondicionado.getXDetalle());
				((CampoCondicionado) campo).setYDetalle(campoCondicionado.getYDetalle());
				((CampoCondicionado) campo).setListaCondiciones(campoCondicionado.getListaCondiciones());
				((CampoCondicionado) campo).setMostrarDetalle(campoCondicionado.isMostrarDetalle());
			}
			else if (elemento instanceof CampoMultiFuenteDeInforme)
			{
				CampoMultiFuenteDeInforme campoMultiFuente=(CampoMultiFuenteDeInforme) elemento;

				// Alignment goes into the constructor here; separator and font list follow.
				campo=new CampoMultiFuente(id,nombre,x,y,ancho,alto,campoMultiFuente.getAlineacion());
				((CampoMultiFuente) campo).setSeparador(campoMultiFuente.getSeparador());
				((CampoMultiFuente) campo).setFuentes(campoMultiFuente.getFuentes());
			}
			else if (elemento instanceof CampoTextoDeInforme)
			{
				CampoTextoDeInforme texto=(CampoTextoDeInforme) elemento;
				
				// The fixed text and its extended flag are constructor arguments; fit type and
				// angle are set afterwards.
				campo=new CampoTexto(id,nombre,texto.getTexto(),x,y,ancho,alto,texto.isExtendido());
				((CampoTexto) campo).setTipoAjuste(texto.getTipoAjuste());
				((CampoTexto) campo).setAngulo(texto.getAngulo());
			}
			else if (elemento instanceof CampoImagenDeInforme)
			{
				CampoImagenDeInforme imagen=(CampoImagenDeInforme) elemento;
				
				// The image, the logo flag and the angle are copied after construction.
				campo=new CampoImagen(id,nombre,x,y,ancho,alto);
				((CampoImagen) campo).setImagen(imagen.getImagen());
				((CampoImagen) campo).setLogo(imagen.isLogo());
				((CampoImagen) campo).setAngulo(imagen.getAngulo());
			}
			else if (elemento instanceof CampoFormulaDeInforme)
			{
				CampoFormulaDeInforme formula=(CampoFormulaDeInforme) elemento;
				
				// The formula goes into the constructor; period, mask and angle follow.
				campo=new CampoFormula(id,nombre,x,y,ancho,alto,formula.getFormula());
				((CampoFormula) campo).setPeriodo(formula.getPeriodo());
				((CampoFormula) campo).setMascara(formula.getMascara());
				((CampoFormula) campo).setAngulo(formula.getAngulo());
			}
			else if (elemento instanceof CampoGraficaDeInforme)
			{
				CampoGraficaDeInforme grafica=(CampoGraficaDeInforme) elemento;
				
				// The chart field's formula and period lists are appended from the editor's lists,
				// and its configuration is built with new ConfiguracionGrafica from the editor's
				// one.
				campo=new CampoGrafica(id,nombre,x,y,ancho,alto);
				((CampoGrafica) campo).setTipo(grafica.getTipo());
				((CampoGrafica) campo).setRepetirPorPeriodo(grafica.isRepetirPorPeriodo());
				((CampoGrafica) campo).getFormulas().addAll(grafica.getFormulas());
				((CampoGrafica) campo).getPeriodos().addAll(grafica.getPeriodos());
				((CampoGrafica) campo).setConfiguracion(new ConfiguracionGrafica(grafica.getConfiguracion()));
			}
			//Ponemos esto el ultimo ya que todos los campos son CampoDeInforme y CampoDato se podria hacer como si se tratara de CampoDeInforme
			//Al final ponemos primero siempre las excepciones y despues ya los elementos que se van a tratar de forma general
			else if (elemento instanceof CampoDatoDeInforme)
			{
				CampoDatoDeInforme campoDato=(CampoDatoDeInforme) elemento;

				// The data type picks one of six subclasses, all built with the same alignment;
				// the four setters after the switch then apply to whichever was chosen.
				switch (campoDato.getTipoCampo())
				{
					case DatoDouble: campo=new CampoDatoDouble(id,nombre,x,y,ancho,alto,campoDato.getAlineacion());
									 break;

					case DatoString: campo=new CampoDatoString(id,nombre,x,y,ancho,alto,campoDato.getAlineacion());
								     break;
								     
					case DatoFecha: campo=new CampoDatoFecha(id,nombre,x,y,ancho,alto,campoDato.getAlineacion());
								    break;
								    
					case DatoImagenAdjunta: campo=new CampoDatoImagenAdjunta(id,nombre,x,y,ancho,alto,campoDato.getAlineacion());
								    		break;

					case DatoQR: campo = new CampoDatoQR(id,nombre,x,y,ancho,alto,campoDato.getAlineacion());
								 break;
								 
					case DatoQRVerifactu: campo = new CampoDatoQRVerifactu(id,nombre,x,y,ancho,alto,campoDato.getAlineacion());
								 		  break;
				}	
				
				((CampoDato) campo).setTipoAjuste(campoDato.getTipoAjuste());
				((CampoDato) campo).setMascara(campoDato.getMascara());
				((CampoDato) campo).setAngulo(campoDato.getAngulo());
				((CampoDato) campo).setTipoDTD(campoDato.getTipoDTD());
			}

			// Every CampoDeInforme branch ends here, so these shared properties (alignment, source
			// field, repetition, margins, colours, fonts, background) overwrite anything the
			// branch set; alignment passed to a constructor is set again with the same value.
			campo.setAlineacion(((CampoDeInforme) elemento).getAlineacion());
			campo.setCampoDeInforme(((CampoDeInforme) elemento).getCampoDeInforme());
			campo.setTipoRepeticion(((CampoDeInforme) elemento).getTipoRepeticion());
			campo.setMostrarMargenes(((CampoDeInforme) elemento).isMostrarMargenes());
			campo.setColor(((CampoDeInforme) elemento).getColor());
			campo.setColorMargen(((CampoDeInforme) elemento).getColorMargen());
			campo.setTipoMargen(((CampoDeInforme) elemento).getTipoMargen());
			campo.setFuente(((CampoDeInforme) elemento).getFuente());
			campo.setFontEffect(((CampoDeInforme) elemento).getFontEffect());
			campo.setFontSize(((CampoDeInforme) elemento).getFontSize());
			campo.setFuenteTTF(((CampoDeInforme) elemento).getFuenteTTF());
			campo.setFondo(((CampoDeInforme) elemento).getFondo());
		}
		else if (elemento instanceof CuadroDeInforme)
		{
			// Boxes take their margin type from the editor's getTipo(), and their margins are
			// always turned off regardless of the editor setting.
			campo=new CampoCuadro(id,nombre,x,y,ancho,alto);

			campo.setColor(((CuadroDeInforme) elemento).getColor());
			campo.setFondo(((CuadroDeInforme) elemento).getFondo());
			campo.setTipoMargen(((CuadroDeInforme) elemento).getTipo());
			campo.setTipoRepeticion(((CuadroDeInforme) elemento).getTipoRepeticion());
			campo.setMostrarMargenes(false);
		}
		else if (elemento instanceof LineaDeInforme)
		{
			// Lines keep only their bounds, the inverse flag and the colour.
			campo=new CampoLinea(id,nombre,x,y,ancho,alto,((LineaDeInforme) elemento).isInversa());
			campo.setColor(((LineaDeInforme) elemento).getColor());
		}

		return campo;
	}
	
	/**
	 * Preparamos el documento para hacer las pruebas de las posiciones de los campos.
	 * 
	 * @param documento
	 */
	public static void procesarDocumentoDePrueba(Documento documento,boolean elementosFijos)
	{
		// Sections are trimmed before the page's own fields, and the grid lines are added after
		// trimming, so they are never removed by it.
		for (Pagina pagina:documento.getPaginas())
		{
			//Procesamos los elementos de las secciones
			for (Seccion seccion:pagina.getSecciones())
				procesarSeccionDePrueba(seccion,elementosFijos,documento);
			
			//Procesamos a su vez los campos libres de la pagina
			ArrayList<Campo> camposFijos=new ArrayList<>();
			// With elementosFijos false nothing is kept, so every free page field is removed; with
			// it true only texts and boxes remain. B_DEBUG plays no part at page level.
			for (Campo campo:pagina.getCampos())
			{
				//Borramos los campos que no son fijos
				if (elementosFijos && (campo instanceof CampoTexto || campo instanceof CampoCuadro))
					camposFijos.add(campo);
			}
			// The kept fields are written back into the list returned by getCampos, keeping their
			// original order.
			pagina.getCampos().clear();
			pagina.getCampos().addAll(camposFijos);
			
			//Si no se esta testeando la pagina de la impresora, pintamos la cuadricula
			if (!VariablesInformes.B_TESTEAR_PAGINA_IMPRESORA)
			{
				// Grid ids continue from getMaxId and increase by one per line, so the first line
				// gets max+1.
				ConfiguracionPagina config=documento.getConfiguracionPagina();
				int id=documento.getMaxId();
				
				//Lineas verticales
				for (double i=0; i <= config.getAnchoUtilizable(); i=i+10)
				{
					id++;
					// Zero width and full usable height make each line vertical, starting at the
					// top margin.
					CampoLinea linea=new CampoLinea(id,"Linea_Prueba_" + id,config.getMargenIzquierdo() + i,config.getMargenSuperior(),0d,config.getAltoUtilizable(),false);
					linea.setColor(new Color(230,230,230));
					linea.setTipo(TipoLinea.Punteada);
					pagina.addCampo(linea);
				}
				
				//Lineas horizontales
				for (double i=0; i <= config.getAltoUtilizable(); i=i+10)
				{
					id++;
					// Zero height and full usable width make each line horizontal, starting at the
					// left margin.
					CampoLinea linea=new CampoLinea(id,"Linea_Prueba_" + id,config.getMargenIzquierdo(),config.getMargenSuperior() + i,config.getAnchoUtilizable(),0d,false);
					linea.setColor(new Color(230,230,230));
					linea.setTipo(TipoLinea.Punteada);
					pagina.addCampo(linea);
				}
			}
		}
	}
	
	/**
	 * Preparamos una seccion para la prueba. Se muestran sus margenes para identificar las secciones.
	 * 
	 * @param seccion
	 * @param elementosFijos
	 * @param documento
	 */
	public static void procesarSeccionDePrueba(Seccion seccion,boolean elementosFijos,Documento documento)
	{
		// Double margins outline each section so its extent can be seen in the test output.
		seccion.setMostrarMargenes(true);
		seccion.setTipoMargen(TipoLinea.Doble);

		//Nos quedamos solo con los campos fijos
		ArrayList<Campo> camposFijos=new ArrayList<Campo>();
		// Same keep rules as the page, except that with B_DEBUG on every field survives when
		// elementosFijos is true; with elementosFijos false the section is emptied.
		for (Campo campo:seccion.getCampos())
		{
			//Borramos los campos que no son un texto fijo
			if (elementosFijos)
			{
				if (B_DEBUG)
					camposFijos.add(campo);
				else if (campo instanceof CampoTexto || campo instanceof CampoCuadro)
					camposFijos.add(campo);
			}
		}
		seccion.getCampos().clear();
		seccion.getCampos().addAll(camposFijos);

		// The empty text takes the section's own x, y, width and height, and its id is
		// getMaxId()+1, also used as the name suffix, e.g. a section "Cabecera" with max id 40
		// gets "Cabecera_Prueba_41".
		if (!B_DEBUG)
		{
			//Por cada seccion metemos un texto vacio que ocupa toda su superficie
			Campo campo=new CampoTexto(documento.getMaxId() + 1,seccion.getNombre() + "_Prueba_" + (documento.getMaxId() + 1),"",seccion.getX(),seccion.getY(),seccion.getAncho(),seccion.getAlto(),false);
			seccion.addCampo(campo);
		}
		
		//Procesamos las secciones hijas
		for (Seccion subSeccion:seccion.getSecciones())
			procesarSeccionDePrueba(subSeccion,elementosFijos,documento);
	}
	
	/**
	 * Generamos un fichero XML temporal con datos falsos para el test de las posiciones de los campos en el informe.
	 * 
	 *  - Las secciones de cuerpo se escriben tres veces
	 *  - En los campos de dato ponemos un 1
	 * 
	 * @param documento
	 * @return ruta del fichero generado, o null si hay un error
	 */
	public static String generarDatosDePrueba(Documento documento)
	{
		// Returns the absolute path of the written file; any exception during creation or writing
		// yields null, so callers must check for it.
		String fichero=null;
		
		try
		{
			File temporal=File.createTempFile("testDocumento","");
			// The writer encodes UTF-8, matching the encoding declared in the XML header.
			OutputStreamWriter writer=new OutputStreamWriter(new FileOutputStream(temporal),"UTF-8");
			
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
			writer.write("<informe>\n");
			
			//Generamos los datos de la pagina
			for (Pagina pagina:documento.getPaginas())
			{
				// Only the page's top-level sections are written here; their child sections are
				// nested inside by the recursion.
				for (Seccion seccion:pagina.getSecciones())
				{
					//Repetimos las secciones de cuerpo
					if (seccion.getTipoSeccion() == TipoSeccion.Cuerpo)
					{
						escribirDatosSeccionDePrueba(writer,seccion);
						escribirDatosSeccionDePrueba(writer,seccion);
					}

					escribirDatosSeccionDePrueba(writer,seccion);
				}
			}
			
			writer.write("</informe>");
			// The path is read only after the writer has been closed.
			writer.close();
			
			fichero=temporal.getAbsolutePath();
		}
		catch (Exception e)
		{
			fichero=null;
		}
		
		return fichero;
	}
	
	/**
	 * Escribimos los datos de una seccion de prueba en el fichero.
	 * 
	 * @param writer
	 * @param seccion
	 * @throws IOException 
	 */
	private static void escribirDatosSeccionDePrueba(OutputStreamWriter writer,Seccion seccion) throws IOException
	{
		// The section name is inserted as it is into the name attribute, and the closing tag is
		// written with no newline after it.
		writer.write("<seccion name=\"" + seccion.getNombre() + "\">\n");

		//Generamos los datos de los campos
		if (B_DEBUG)
		{
			// Field values are written only with B_DEBUG on; otherwise each section element
			// contains just its nested child sections.
			for (Campo campo:seccion.getCampos())
				escribirDatosCampoDePrueba(writer,campo);
		}

		//Generamos los datos de las secciones hijas
		for (Seccion subSeccion:seccion.getSecciones())
			escribirDatosSeccionDePrueba(writer,subSeccion);
		
		writer.write("</seccion>");
	}
	
	/**
	 * Escribimos los datos de un campo de prueba en el fichero.
	 * 
	 * @param writer
	 * @throws IOException 
	 */
	private static void escribirDatosCampoDePrueba(OutputStreamWriter writer,Campo campo) throws IOException
	{
		// Only data fields produce an entry, named after their source field and always given the
		// value 1; other fields write nothing.
		if (campo instanceof CampoDato)
			writer.write("<campo name=\"" + campo.getCampoDeInforme() + "\" value=\"1\" />\n");
	}
}
