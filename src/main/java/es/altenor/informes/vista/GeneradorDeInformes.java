/*
 * Builds an SWT editor for print templates: a sheet canvas inside a ContenedorDeInforme and a tab
 * folder whose tabs depend on the TipoDocumento passed to the constructor. Templates enter through
 * cargar, which opens an existing XML, ZIP or backup file or builds a blank Documento, and through
 * importar; both end in cargarDocumento, which rebuilds the EditorReport tree by way of
 * cargarSeccion and cargarCampo. generarDocumentos and generarBackup write the report back as XML,
 * and the save path also packs it with its images into a ZIP. Colors, fonts, images, barcodes and
 * the available-field catalogue live in static fields, so every instance shares them and each
 * constructor replaces some of them. The tabs are kept in step by broadcasting to every ITab in
 * listaTabs.
 */
package es.altenor.informes.vista;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesCodigosDeBarra;
import es.altenor.informes.controlador.funciones.FuncionesDocumentos;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.controlador.funciones.TraductorDePlantillas;
import es.altenor.informes.controlador.lectores.LectorDOMPlantillas;
import es.altenor.informes.modelo.ConfiguracionGrafica;
import es.altenor.informes.modelo.ConfiguracionPagina;
import es.altenor.informes.modelo.Documento;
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
import es.altenor.informes.modelo.condiciones.Condicion;
import es.altenor.informes.modelo.enums.TipoCampoCalculado;
import es.altenor.informes.modelo.enums.TipoCampoDato;
import es.altenor.informes.modelo.enums.TipoCodigoBarras;
import es.altenor.informes.modelo.enums.TipoDimension;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoFormato;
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
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.informes.vista.elementos.LineaDeInforme;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.enums.TipoElementoArbol;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.generador.componentes.EditorOptions;
import es.altenor.widgets.generador.componentes.GestorIDs;
import es.altenor.widgets.generador.componentes.SelectorListado;
import es.altenor.widgets.generador.constantes.ParametrosGenerador;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.schemas.SchemaTable;
import es.altenor.widgets.resources.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Composite principal del generador de informes.
 *
 * Contiene el lienzo principal y las tabs para los distintos ajustes de la plantilla
 */
public class GeneradorDeInformes extends Composite {
	/**
	 * Enum con todos los colores que este composite y sus elementos contenidos
	 * pueden usar
	 */
	public static enum TipoColor {
		/**
		 * Each of these values gets its own color in inicializarColores; getColor hands back
		 * colorPorDefecto for a null key or any value that has no color.
		 */
		FONDO, DOCUMENTO, SECCION, SOMBRA, MARGEN, ZONA_MARGENES, SECCION_ACTUAL, SECCION_HIJA, 
		FONDO_DOCUMENTO, MARGEN_DOCUMENTO, ZONA_SUBSECCIONES, MARGEN_SECCION_FORMULA
	}

	/**
	 * Static and shared by all instances; every constructor builds a new map, and the Dispose
	 * listener disposes the colors of whichever map is current at that moment.
	 */
	private static HashMap<TipoColor, Color> mapaColores = null;
	/**
	 * Fallback returned by getColor; it is also recreated by each constructor and disposed by the
	 * Dispose listener.
	 */
	private static Color colorPorDefecto = null;

	// Barra de herramientas
	private EditorOptions options = null;

	// lienzoGraficos
	private EditorReport report = null;
	/**
	 * Outermost section, sized to the whole sheet (80x90 for tickets, A4 otherwise); the report
	 * sits inside it, and refrescarTabs resizes the container to its millimetre bounds.
	 */
	private EditorSection zonaMargenes = null;
	/**
	 * Drawing surface that owns the loaded sections and elements, tracks the current section and
	 * notifies observers when the report changes.
	 */
	private ContenedorDeInforme container = null;

	// Panel de tabs
	private TabFolder tabs = null;

	// Tabs
	private TabDocumento tabDocumento = null;
	/**
	 * Only the tabs that suit the document type are created in crearTabs; the rest stay null, so
	 * code that uses them checks for null first.
	 */
	private TabSchema tabSchema = null;
	private TabCampos tabCampos = null;
	private TabFormulas tabFormulas = null;
	private TabMemoria tabMemoria = null;

	// Ventanas
	private Shell shellSelector = null;

	/**
	 * Kept so dialogs have a shell to open on and so the Exit and Save toolbar buttons can dispose
	 * the whole window, not just this composite.
	 */
	private Composite parent = null;
	/**
	 * Static catalogue of the field sections a template may use; it is replaced by each
	 * constructor and read by cargar, cargarSeccion and the tab listener.
	 */
	private static GestorCamposDisponibles camposDisponibles = null;

	// Recursos y datos
	private static HashMap<String, Font> mapaFuentesTTF = null;
	/**
	 * Static copy of this widget's display, taken in the constructor, so the static font loader
	 * works only once an instance has been built.
	 */
	private static Display display = null;
	private static Image icono = null;
	/**
	 * Image cache keyed by template-relative id or by file name, filled by cargarImagen and
	 * disposed in widgetDisposed.
	 */
	private static HashMap<String, Image> mapaImagenes = null;
	private static Image logo = null;
	/**
	 * Preview barcode images keyed by the field that shows them, so regenerating a field's barcode
	 * replaces its earlier entry.
	 */
	private static HashMap<CampoCodigoBarrasDeInforme, Image> mapaCodigosBarras = null;
	/**
	 * Barcode image files written into the templates folder; widgetDisposed deletes each one that
	 * still exists.
	 */
	private static HashSet<File> ficherosCodigosBarras = null;

	/**
	 * Fixed for the life of the editor; it picks the margin-zone size, the tabs and the layout of
	 * a blank template.
	 */
	private TipoDocumento tipoDocumento = null;

	/**
	 * Display text last chosen in the field selector; the next selector opens with that entry
	 * highlighted.
	 */
	private String ultimaSeleccion = null;
	/**
	 * Makes the automatic-chart question appear at most once, on the first visit to the fields
	 * tab.
	 */
	private boolean tabCamposVisitada = false;

	/**
	 * Static period count with its own setter and getter, held apart from the report's getPeriodos
	 * value.
	 */
	private static int periodos = 0;
	/**
	 * True when cargar built a blank template because the file did not exist; loading a file or
	 * importing sets it back to false.
	 */
	private static boolean documentoNuevo = false;

	public static final String GENERADOR = "generador";
	public static final String ARBOL = "arbol";

	public static final int ID_LIENZO_PRINCIPAL = 2;
	/**
	 * Every tab that is created is added here, so repintar, seleccionarHoja, desSeleccionar and
	 * refrescarTabs reach them in creation order.
	 */
	private ArrayList<ITab> listaTabs = new ArrayList<>();

	/**
	 * Constructor
	 *
	 * @param padre      Composite o Shell al que se adjunta este composite
	 * @param estilo     Estilo del Composite
	 * @param tipo       Tipo de documento
	 * @param serie32    Si se muestra la barra de herramientas
	 */
	public GeneradorDeInformes(Composite padre, int estilo, TipoDocumento tipo, boolean serie32) {
		// The constructor fills shared static state first (colors, field catalogue, display,
		// icon), then builds the margin zone and the report, and only then the widgets, because
		// the tabs take the container and report as arguments.
		super(padre, estilo);
		tipoDocumento = tipo;
		// The static document type on FuncionesGraficas is overwritten here, so the most recently
		// built editor decides its value for all of them.
		FuncionesGraficas.td = tipo;
		// The fallback color must exist before anything calls getColor.
		colorPorDefecto = new Color(null, 200, 50, 200);
		inicializarColores();
		camposDisponibles = new GestorCamposDisponibles(tipo);
		parent = padre;
		display = getDisplay();

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		setLayout(gridLayout);
		// The icon is stored in a static field so getIcono can serve it to other windows;
		// widgetDisposed disposes it.
		icono = new Image(null, ResourceManager.getImage("altenor.png"));
		if (padre instanceof Shell && icono != null) {
			((Shell) padre).setImage(icono);
		}
		// Section ids are reset before the margin zone and report register theirs, so a second
		// editor does not inherit ids from the first one.
		GestorIDs.getGestorIDs().reset();

		/* Se crea el panel comun */

		container = new ContenedorDeInforme(this, 210.0, 297.0, "Contenedor");

		// Tickets use a fixed 80x90 zone; every other type takes the A4 sheet size returned by
		// getDimensionesHoja with its second argument true.
		switch (tipoDocumento) {
		case Ticket:
			zonaMargenes = new EditorSection(null, "ZonaMargenes", 80.0, 90.0, 0, TipoSeccion.ZonaMargenes, null);
			break;
		default:
			zonaMargenes = new EditorSection(null, "ZonaMargenes",
					FuncionesGraficas.getDimensionesHoja(TipoFormato.A4, true).getWidth(),
					FuncionesGraficas.getDimensionesHoja(TipoFormato.A4, true).getHeight(), 0, TipoSeccion.ZonaMargenes,
					null);
			break;
		}
		// The margin zone is registered with GestorIDs and set as the container content before the
		// report is nested inside it.
		GestorIDs.getGestorIDs().addSection(zonaMargenes.getId());
		container.getSecciones().add(zonaMargenes);
		container.setContent(zonaMargenes);

		// The report is created as a child of the margin zone, so later code that sizes
		// report.getParent() is sizing this zone.
		report = new EditorReport(zonaMargenes, tipoDocumento, "informe", 1);
		GestorIDs.getGestorIDs().addSection(report.getId());

		// Lays the report out inside the zone before the tabs read its bounds.
		report.ajustarReport();

		// When hosted directly in a Shell, the window title joins the localized tab title and the
		// report type name.
		if(padre instanceof Shell) {
			((Shell) padre).setText(ResourceManager.getText("GeneradorDeInformes", "tabDocumento") +  " - " + report.getTipo().name());
		}

		// Generator colors and the two flags are set before crearComponentes, so the widgets built
		// there start with magnetic edges and series 32 compatibility turned off.
		ParametrosGenerador.iniciarColores(getDisplay());
		ParametrosGenerador.B_BORDES_MAGNETICOS = false;
		ParametrosGenerador.B_COMPATIBILIDAD_SERIE_32 = false;
		crearComponentes(serie32);

		// Only the colors are released here; images, fonts, icon and barcode files are freed in
		// widgetDisposed, registered from crearComponentes.
		this.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (colorPorDefecto != null)
					colorPorDefecto.dispose();
				for (Color color : mapaColores.values()) {
					if (color != null)
						color.dispose();
				}
			}
		});
	}

	/**
	 * Crea los widgets
	 *
	 * @param serie32 Si se muestra la barra de herramientas
	 */
	private void crearComponentes(boolean serie32) {
		// The toolbar is optional; when it is absent, options stays null and
		// iniciarOpcionesGenerales adds no buttons.
		if (serie32) {
			options = new EditorOptions(this, SWT.NONE);
			options.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
		}
		tabs = new TabFolder(this, SWT.NONE);
		// The tab folder spans both grid columns and takes all remaining space.
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 3));
		tabs.setLayout(new FillLayout());
		crearTabs();
		// On every tab change the current section is reselected and all tabs refreshed, so a tab
		// never shows state left over from another tab's edits.
		tabs.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The automatic-chart question appears only for a new Informe, only on the fields
				// tab and only on its first visit.
				if (report.getTipo() == TipoDocumento.Informe && documentoNuevo) {
					if (e.item instanceof TabItem) {
						if (((TabItem) e.item).getControl() == tabCampos && !tabCamposVisitada) {
							int respuesta = FuncionesAvisos.mostrarPreguntaPredefinida(getShell(),
									"GeneradorDeInformes", "AVISO_TITULO_GENERACION_GRAFICA_AUTOMATICA",
									"AVISO_MENSAJE_GENERACION_GRAFICA_AUTOMATICA", SWT.YES | SWT.NO);
							if (respuesta == SWT.YES) {
								// The chart is added to the current section; when the report has
								// formulas it is given a default configuration, the report's
								// periods and every formula before its preview is built.
								CampoGraficaDeInforme grafica = (CampoGraficaDeInforme) container
										.addGrafica(null, container.getSeccionActual());
								if (grafica != null) {
									if (!report.getFormulas().isEmpty()) {
										grafica.setConfiguracion(
												new ConfiguracionGrafica("Titulo", "Categorias", "Valores", true, false));
										// A period count of 0 leaves the chart with no periods
										// selected. Periods are numbered from 1, as at printing.
										if (report.getPeriodos() != 0) {
											for (int i = 0; i < report.getPeriodos(); i++) {
												grafica.getPeriodos().add(i + 1);
											}
										}
										// Formulas are linked by their resolution identifier
										// rather than by their display name.
										for (Formula formula : report.getFormulas()) {
											grafica.getFormulas().add(formula.getIdentificadorDeResolucion());
										}
									}
									grafica.crearSimulacion();
								}
							}
							// Set whatever the user answered, so the question does not appear
							// again.
							tabCamposVisitada = true;
						}
					}
				}
				// Without a current section, the refresh targets the report's current page.
				EditorSection seccion = null;
				if (container.getSeccionActual() != null) {
					seccion = container.getSeccionActual();
					container.cambiarSeccion(container.getSeccionActual().getId());
				} else {
					seccion = report.getPaginaActual();
				}
				refrescarTabs(seccion);
				// Listado templates take their available fields from the schema tab, so the
				// catalogue is reloaded from its XML after each tab change.
				if (tipoDocumento == TipoDocumento.Listado) {
					camposDisponibles.loadXML(tabSchema.getSeccionesXML());
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// A default selection (for example a double click) is handled the same way as a
				// plain selection.
				widgetSelected(e);
			}
		});

		// Routes disposal to the private widgetDisposed method, which frees the static image,
		// barcode and icon resources.
		this.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				GeneradorDeInformes.this.widgetDisposed(e);
			}
		});

		// Toolbar buttons are added last, after the tabs they act on exist.
		iniciarOpcionesGenerales();
	}

	/**
	 * Crea todas las tabs
	 */
	private void crearTabs() {
		// Tab contents are created before their TabItems; the fields tab is built first but its
		// item is added last, so its header sits at the right of the folder.
		TabItem itemTabDocumento = null;
		TabItem itemTabCampos = null;
		TabItem itemTabSchema = null;
		TabItem itemTabFormulas = null;
		TabItem itemTabMemoria = null;
		// A MemoriaContable template gets only the Memoria tab; all other types get Documento,
		// then Schema (Listado) or Formulas (Informe), then Campos.
		if (tipoDocumento != TipoDocumento.MemoriaContable) {
			// The fields tab is the first entry of listaTabs, so broadcasts reach it before the
			// document tab.
			tabCampos = new TabCampos(tabs, SWT.NONE, container, report);
			listaTabs.add(tabCampos);

			tabDocumento = new TabDocumento(tabs, SWT.NONE, container, report);
			listaTabs.add(tabDocumento);

			itemTabDocumento = new TabItem(tabs, SWT.NONE);
			itemTabDocumento.setControl(tabDocumento);
			itemTabDocumento.setText(ResourceManager.getText("GeneradorDeInformes", "tabDocumento"));

			// Only one of the schema and formula tabs is created, chosen by document type; other
			// types get neither.
			if (tipoDocumento == TipoDocumento.Listado) {
				tabSchema = new TabSchema(tabs, SWT.NONE, container, report);
				listaTabs.add(tabSchema);

				itemTabSchema = new TabItem(tabs, SWT.NONE);
				itemTabSchema.setControl(tabSchema);
				itemTabSchema.setText(ResourceManager.getText("GeneradorDeInformes", "tabSchema"));
			} else if (tipoDocumento == TipoDocumento.Informe) {
				tabFormulas = new TabFormulas(tabs, SWT.NONE, container, report);
				listaTabs.add(tabFormulas);

				itemTabFormulas = new TabItem(tabs, SWT.NONE);
				itemTabFormulas.setControl(tabFormulas);
				itemTabFormulas.setText(ResourceManager.getText("GeneradorDeInformes", "tabFormulas"));
			}

			itemTabCampos = new TabItem(tabs, SWT.NONE);
			itemTabCampos.setControl(tabCampos);
			itemTabCampos.setText(ResourceManager.getText("GeneradorDeInformes", "tabCampos"));

		} else {
			// For MemoriaContable, tabCampos stays null, so limpiar returns false without clearing
			// anything.
			tabMemoria = new TabMemoria(tabs, SWT.NONE, container, report);
			listaTabs.add(tabMemoria);

			itemTabMemoria = new TabItem(tabs, SWT.NONE);
			itemTabMemoria.setControl(tabMemoria);
			itemTabMemoria.setText(ResourceManager.getText("GeneradorDeInformes", "tabMemoria"));
		}
	}

	/**
	 * Inicializa la barra de herramientass
	 */
	private void iniciarOpcionesGenerales() {
		// Four buttons are added in a fixed order: exit without saving, save and close, import,
		// and save as a copy.
		if (options != null) {

			Image image = new Image(null, ResourceManager.getImage("limpiar_32.png"));
			String toolTip = ResourceManager.getText("OptionsToolBar", "btAbandon_toolTip");
			EditorOptionsActions action = EditorOptionsActions.Exit;
			Listener listener = new Listener() {

				public void handleEvent(Event event) {

					// Leaving without saving discards the backup file and then closes the whole
					// window by disposing the parent.
					eliminarBackup();
					parent.dispose();
				}
			};
			options.addToolBarItem(image, toolTip, action, listener);

			image = new Image(null, ResourceManager.getImage("validar_32.png"));
			toolTip = ResourceManager.getText("OptionsToolBar", "btValidate_toolTip");
			action = EditorOptionsActions.Save;
			listener = new Listener() {

				public void handleEvent(Event event) {
					// Saving overwrites the template's own path when it has one, then removes the
					// backup and closes the window.
					generarDocumentos(true);
					eliminarBackup();
					parent.dispose();
				}
			};
			options.addToolBarItem(image, toolTip, action, listener);

			image = new Image(null, ResourceManager.getImage("import_32.png"));
			toolTip = ResourceManager.getText("OptionsToolBar", "btImport_toolTip");
			action = EditorOptionsActions.Load;
			listener = new Listener() {

				public void handleEvent(Event event) {
					// Import first asks about unsaved changes, so it can be cancelled before any
					// file dialog opens.
					importar();
				}
			};
			options.addToolBarItem(image, toolTip, action, listener);

			image = new Image(null, ResourceManager.getImage("export_32.png"));
			toolTip = ResourceManager.getText("OptionsToolBar", "btExport_toolTip");
			action = EditorOptionsActions.SaveAs;
			listener = new Listener() {

				public void handleEvent(Event event) {
					// Save as always opens the file dialog and suggests the report name followed
					// by " Copia".
					generarDocumentos(false);
				}
			};
			options.addToolBarItem(image, toolTip, action, listener);
		}
	}

	/**
	 * Importa una plantilla desde cualquier origen
	 */
	public void importar() {
		// The current name and origin are kept so they can be restored after a template is
		// imported.
		String fichero = null;
		String nombre = report.getName();
		String ruta = report.getOrigen();

		// Nothing happens when the user cancels the unsaved-changes question; answering Yes saves
		// before importing.
		if (confirmarBorrado()) {
			String[] filtro = { "*.zip" };
			fichero = FuncionesGenericas
					.openFileDialog(parent.getShell().getDisplay().getActiveShell(),
							SWT.OPEN, null, filtro, null, null)[0];
			if (fichero != null) {
				// A chosen ZIP is copied into the templates folder and unpacked there; its XML is
				// taken as the same base name, for example plantilla.zip gives plantilla.xml next
				// to the copy.
				if (fichero.endsWith(".zip")) {
					File file = new File(fichero);
					FuncionesGenericas.copiarFichero(file.getAbsolutePath(),
							ConectorInformes.getTemplatesPath() + file.getName());
					file = new File(ConectorInformes.getTemplatesPath() + file.getName());

					// An archive that fails to unpack is logged and ends the import without
					// touching the editor.
					if (!FuncionesGenericas.descomprimirFicheroZipEnRuta(file.getAbsolutePath(),
							file.getParent() + File.separator)) {
						ConectorInformes.sendLog("No se pudo descomprimir el fichero " + fichero);
						return;
					}

					fichero = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - ".zip".length())
							+ ".xml";
				}
				Documento documento = null;

				// Only files ending in .xml are translated, compared without regard to case;
				// anything else leaves documento null and the editor unchanged.
				if (fichero.toLowerCase().endsWith(".xml")) {
					documento = TraductorDePlantillas.traducirPlantilla(new File(fichero), null, this.tipoDocumento);
				}

				if (documento != null) {
					// A template of another document type is rejected with a warning, because the
					// tabs and the field catalogue were built for this type.
					if (documento.getTipo() == tipoDocumento) {
						documentoNuevo = false;
						// The canvas is cleared without asking, because the question was already
						// answered in confirmarBorrado.
						limpiar(false);
						actualizarDimension(documento.getDimension());
						cargarDocumento(documento);

					} else {
						FuncionesAvisos.mostrarAvisoPredefinido(parent.getShell(), "GeneradorDeInformes",
								"TITLE_DOCUMENTO_TIPO_ERRONEO", "MSG_DOCUMENTO_TIPO_ERRONEO");
					}
				}
			}
			// Name and origin are restored in every case, so the imported content is saved under
			// the current template's name and path.
			report.setName(nombre);
			report.setOrigen(ruta);
			refrescarTabs(report);
		}
	}

	/**
	 * Cuando el composite se dispone, se libera los recursos
	 *
	 * @param e Evento
	 */
	private void widgetDisposed(DisposeEvent e) {
		// Frees the shared generator colors, the icon, the field selector window, every cached
		// image and barcode that is still alive, and deletes the barcode files written to disk.
		ParametrosGenerador.eliminarColores();
		if (icono != null)
			icono.dispose();
		if (shellSelector != null)
			shellSelector.dispose();
		// Images are checked with isDisposed because cargarImagen may already have replaced or
		// freed some of them.
		if (mapaImagenes != null) {
			for (Image imagen : mapaImagenes.values()) {
				if (imagen != null && !imagen.isDisposed())
					imagen.dispose();
			}
		}

		if (mapaCodigosBarras != null) {
			for (Image imagen : mapaCodigosBarras.values()) {
				if (imagen != null && !imagen.isDisposed())
					imagen.dispose();
			}
		}

		// Each barcode file is deleted only if it still exists, so files already gone do no harm.
		if (ficherosCodigosBarras != null) {
			Iterator<File> iterador = ficherosCodigosBarras.iterator();
			while (iterador.hasNext()) {
				File file = iterador.next();
				if (file != null && file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Carga una plantilla desde un fichero
	 *
	 * @param file Fichero XML con la plantilla
	 */
	public void cargar(File file, String nombre) {
		// Every template loaded here is measured in millimetres.
		TipoDimension dimension = TipoDimension.MILIMETROS;
		actualizarDimension(dimension);
		if (file != null) {
			String ruta = file.getAbsolutePath();
			Documento documento = null;

			/*
			 * Caso A: Fichero existe
			 */
			if (file.exists()) {
				// An existing file is read as ZIP, backup or plain XML depending on its extension,
				// compared without regard to case.
				documentoNuevo = false;
				// The ZIP is copied and unpacked in the templates folder, but ruta keeps the
				// original path with .zip replaced by .xml.
				if (file.getAbsolutePath().toLowerCase().endsWith(".zip")) {
					FuncionesGenericas.copiarFichero(file.getAbsolutePath(),
							ConectorInformes.getTemplatesPath() + file.getName());
					file = new File(ConectorInformes.getTemplatesPath() + file.getName());
					if (!FuncionesGenericas.descomprimirFicheroZipEnRuta(file.getAbsolutePath(), file.getParent())) {
						ConectorInformes.sendLog("No se pudo descomprimir el fichero " + file.getAbsolutePath());
						return;
					}
					// For example, a file named plantilla.zip leaves ruta as the same path ending
					// in plantilla.xml.
					ruta = ruta.substring(0, ruta.length() - ".zip".length()) + ".xml";
				} else if (file.getAbsolutePath().toLowerCase().endsWith(".backup")) {
					String ficheroXML = ConectorInformes.getTemplatesPath()
							+ file.getName().substring(0, file.getName().length() - ".backup".length()) + ".xml";
					FuncionesGenericas.copiarFichero(file.getAbsolutePath(), ficheroXML);
					file = new File(ficheroXML);
					ruta = ficheroXML;
				}
				// The translation is given the editor's own type, which it may use to check or
				// shape the template.
				documento = TraductorDePlantillas.traducirPlantilla(new File(ruta), null, this.tipoDocumento);

			} else {
				/*
				 * Caso B: Fichero no existe
				 */
				documentoNuevo = true;
				// Ids start at 1 and each ++id or id++ hands out the next one; in the Documento
				// case the page gets 2, the header 3, the bodies 4 and up, and the footer the next
				// free id.
				int id = 1;

				// Only a lower-case .zip ending is swapped for .xml here; the template is new, so
				// nothing is unpacked.
				if (file.getAbsolutePath().endsWith(".zip")) {
					ruta = ruta.substring(0, ruta.length() - ".zip".length()) + ".xml";
				}
				Seccion cabecera = null;
				Seccion cuerpo = null;
				Seccion pie = null;

				ConfiguracionPagina configuracion = null;
				// Each document type gets its own blank layout on an A4 sheet, except tickets,
				// which use a custom 80x90 millimetre page.
				switch (tipoDocumento) {

				/* CASO A: Documento de tipo Documento */
				case Documento:
					configuracion = new ConfiguracionPagina(TipoFormato.A4, 210.0, 297.0);
					// Blank Documento templates start with 15, 15, 10 and 10 millimetre margins,
					// passed in the order the constructor takes them.
					configuracion.setMargenes(15.0, 15.0, 10.0, 10.0);
					documento = new Documento(nombre, tipoDocumento, configuracion, dimension);
					// Creamos la página principal
					Pagina pagina = new Pagina(documento, ++id, "Principal");
					documento.addPagina(pagina);

					// Creamos la cabecera
					id++;
					cabecera = new Seccion(pagina, id, "fld_cabecera", TipoSeccion.Cabecera, 10.0, 15.0, 190.0, 60.0,
							null);
					cabecera.setFlotante(false);
					pagina.addSeccion(cabecera);

					// One body section is created for each catalogue section other than header and
					// footer, stacked 8 mm apart from y=75, so the first sits at 75 and the second
					// at 83.
					int cuerpos = 0;
					// Creamos los cuerpos
					for (String seccionCuerpo : getCamposDisponibles().getSecciones()) {
						if (!seccionCuerpo.equals("fld_pie") && !seccionCuerpo.equals("fld_cabecera")) {
							id++;
							cuerpo = new Seccion(pagina, id, seccionCuerpo, TipoSeccion.Cuerpo, 10.0, 75.0 + 8 * cuerpos,
									190.0, 8.0, seccionCuerpo);
							pagina.addSeccion(cuerpo);
							cuerpos++;
						}
					}

					// Creamos el pie
					id++;
					// The footer is fixed 242 mm down with 40 mm of height, so it ends at 282 mm.
					pie = new Seccion(pagina, id, "fld_pie", TipoSeccion.Pie, 10.0, 242.0, 190.0, 40.0, null);
					pie.setFlotante(false);
					pagina.addSeccion(pie);
					break;

				// CASO B: Creamos documento de tipo listado
				case Listado:
					// Listado and Informe templates get one page with a header section whose id is
					// the literal 3, which matches the id the counter would hand out next.
					configuracion = new ConfiguracionPagina(TipoFormato.A4, 210.0, 297.0);
					documento = new Documento(nombre, tipoDocumento, configuracion, dimension);
					// Creamos la página principal
					pagina = new Pagina(documento, ++id, "Principal");
					documento.addPagina(pagina);

					// Creamos la cabecera
					cabecera = new Seccion(pagina, 3, "fld_cabecera", TipoSeccion.Cabecera, 0.0, 0.0, 210.0, 60.0,
							null);
					cabecera.setFlotante(false);
					pagina.addSeccion(cabecera);

					break;

				// CASO C: Creamos documento de tipo Memoria Contable
				case MemoriaContable:
					configuracion = new ConfiguracionPagina(TipoFormato.A4, 210.0, 297.0);
					documento = new Documento(nombre, tipoDocumento, configuracion, dimension);
					// A blank MemoriaContable template starts with five periods and no pages.
					documento.setPeriodos(5);
					break;
				// No document is built for Vale, so documento stays null and the final check skips
				// loading.
				case Vale:
					break;
				case Informe:
					// Creamos documento de tipo Informe
					configuracion = new ConfiguracionPagina(TipoFormato.A4, 210.0, 297.0);
					// An Informe template's header covers the whole 210x297 sheet, since content
					// is laid out freely on the page.
					documento = new Documento(nombre, tipoDocumento, configuracion, dimension);

					// Creamos la página principal
					pagina = new Pagina(documento, ++id, "Principal");
					documento.addPagina(pagina);

					// Creamos la sección cabecera con las dimensiones
					cabecera = new Seccion(pagina, 3, "fld_cabecera", TipoSeccion.Cabecera, 0.0, 0.0, 210.0, 297.0,
							null);
					cabecera.setFlotante(false);
					pagina.addSeccion(cabecera);
					break;

				/* CASO D: Documento de tipo Ticket */
				case Ticket:
					// The ticket stacks header (0 to 40 mm), one body (40 to 50 mm) and footer (50
					// to 90 mm) on an 80x90 page.
					configuracion = new ConfiguracionPagina(TipoFormato.PERSONALIZADO_MM, 80.0, 90.0);
					documento = new Documento(nombre, tipoDocumento, configuracion, dimension);
					// Creamos la página principal
					pagina = new Pagina(documento, ++id, "Principal");
					documento.addPagina(pagina);

					// Creamos la cabecera
					id++;
					cabecera = new Seccion(pagina, id, "fld_cabecera", TipoSeccion.Cabecera, 0.0, 0.0, 80.0, 40.0, null);

					// Creamos el cuerpo
					cuerpo = null;
					// Only the first body section of the catalogue is used; when there is none, a
					// generic fld_cuerpo body takes its place.
					Iterator iterator = getCamposDisponibles().getSeccionesCuerpo().iterator();
					if (iterator.hasNext()) {
						String seccionCuerpo = (String) iterator.next();
						id++;
						cuerpo = new Seccion(pagina, id, seccionCuerpo, TipoSeccion.Cuerpo, 0.0, 40.0, 80.0, 10.0,
								seccionCuerpo);
					}

					if (cuerpo == null) {
						id++;
						cuerpo = new Seccion(pagina, id, "fld_cuerpo", TipoSeccion.Cuerpo, 0.0, 40.0, 80.0, 10.0, null);
					}

					// Creamos el pie
					id++;
					pie = new Seccion(pagina, id, "fld_pie", TipoSeccion.Pie, 0.0, 50.0, 80.0, 40.0, null);

					// Ponemos la cabecera no flotante para que podamos
					// reposicionarla

					cabecera.setFlotante(false);
					// Sections are added in header, body, footer order, after the header is made
					// non-floating.
					pagina.addSeccion(cabecera);
					pagina.addSeccion(cuerpo);
					pagina.addSeccion(pie);

					break;
				case Etiqueta:
					// Etiqueta templates keep an A4 sheet with a single 80x30 header holding one
					// label's content.
					configuracion = new ConfiguracionPagina(TipoFormato.A4, 210.0, 297.0);
					documento = new Documento(nombre, tipoDocumento, configuracion, dimension);
					// Creamos la página principal
					pagina = new Pagina(documento, ++id, "Principal");
					documento.addPagina(pagina);

					// Creamos la cabecera
					cabecera = new Seccion(pagina, 3, "fld_cabecera", TipoSeccion.Cabecera, 0.0, 0.0, 80.0, 30.0, null);

					// Ponemos la cabecera no flotante para que podamos
					// reposicionarla
					cabecera.setFlotante(false);
					pagina.addSeccion(cabecera);
					break;

				// Any other type gets a bare page with no sections.
				default:
					configuracion = new ConfiguracionPagina(TipoFormato.A4, 210.0, 297.0);
					documento = new Documento(nombre, tipoDocumento, configuracion, dimension);
					// Creamos la página principal
					pagina = new Pagina(documento, ++id, "Principal");
					documento.addPagina(pagina);
					break;
				}
			}

			// The origin is set before loading, so cargarDocumento copies it to the report and
			// later saves and backups know the path.
			if (documento != null) {
				documento.setOrigen(ruta);
				cargarDocumento(documento);
				refrescarTabs(report);
			}
		}
	}

	private void actualizarDimension(TipoDimension tipo) {
	}

	/**
	 * Genera el XML de la plantilla y lo comprime junto a sus recursos en un ZIP
	 *
	 * @param sobreescribir Si es true, y la plantilla dispone de ruta,
	 *                      sobreescribe el fichero
	 */
	public void generarDocumentos(boolean sobreescribir) {
		String rutaGuardado;
		String ficheroXML;
		String ficheroZIP;

		// With an existing origin a save writes straight back to it; a copy, or a template without
		// origin, asks for a path with a suggested name.
		if (sobreescribir && report.getOrigen() != null && !report.getOrigen().equals("")) {
			rutaGuardado = report.getOrigen();
		} else {
			String nombreSugerido = null;

			String[] filtro = new String[1];
			filtro[0] = "*.zip";

			if (!sobreescribir) {
				nombreSugerido = report.getName() + " Copia" + ".zip";
			} else {
				nombreSugerido = report.getName() + ".zip";
			}

			rutaGuardado = FuncionesGenericas.openFileDialog(parent.getShell(), SWT.SAVE, null, filtro,
					null, nombreSugerido)[0];
		}

		// The chosen path loses a trailing .xml or .zip, so both files share a base; for example
		// informe.zip gives informe.xml and informe.zip.
		if (rutaGuardado != null && !rutaGuardado.equals("")) {
			if (rutaGuardado.endsWith(".xml")) {
				rutaGuardado = rutaGuardado.substring(0, rutaGuardado.length() - ".xml".length());
			} else if (rutaGuardado.endsWith(".zip")) {
				rutaGuardado = rutaGuardado.substring(0, rutaGuardado.length() - ".zip".length());
			}

			ficheroXML = rutaGuardado + ".xml";
			ficheroZIP = rutaGuardado + ".zip";

			File fileXML = new File(ficheroXML);
			Documento documento = null;

			if (this.report.getTipo() == TipoDocumento.Listado) {
				if (tabSchema != null) {
					tabSchema.getSeccionesXML();
				}
			}

			// Si el fichero ya existe, preguntamos si queremos sobreescribir
			if (fileXML.exists()) {
				// Overwriting is assumed when saving in place; only save as asks before replacing
				// an existing XML.
				int respuesta = SWT.YES;
				if (!sobreescribir) {
					respuesta = FuncionesAvisos.mostrarPreguntaPredefinida(parent.getShell(), "OptionsToolBar",
							"titleYaExistente", "msgYaExistente", SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				}

				// Si elegimos sobreescribir, reconstruimos el documento y lo
				// generamos
				if (respuesta == SWT.YES) {
					// The old XML is deleted and regenerated from the current report; if the user
					// says No, the existing XML is left and is still packed below.
					fileXML.delete();
					documento = FuncionesDocumentos.generarDocumento(report);
					LectorDOMPlantillas.generarDocumento(documento, fileXML);
				}

				// Sino existe, lo generamos.
			} else {
				// The report is turned into a model Documento first, then written out as XML.
				documento = FuncionesDocumentos.generarDocumento(report);
				LectorDOMPlantillas.generarDocumento(documento, fileXML);
			}

			// Comprimimos XML e imágenes en un ZIP
			ArrayList<String> ficheros = report.getListaImagenes();
			// The ZIP receives the template images, the XML and, for MemoriaContable, the linked
			// DOC file from the templates folder.
			ArrayList<String> nombres = new ArrayList<String>();
			ficheros.add(ficheroXML);
			if (report.getDocumentoDOC() != null && report.getTipo() == TipoDocumento.MemoriaContable) {
				ficheros.add(ConectorInformes.getTemplatesPath() + File.separator + report.getDocumentoDOC());
			}

			// Generamos lista con nombre de los ficheros
			for (String fichero : ficheros) {
				// Each entry name is the bare file name, so the ZIP holds a flat list of files.
				if (!nombres.contains(fichero)) {
					nombres.add(new File(fichero).getName());
				}
			}
			// A failure to compress is only logged; the XML written above stays on disk.
			if (!FuncionesGenericas.comprimirFicheros(ficheroZIP, ficheros, nombres)) {
				ConectorInformes.sendLog("Error al comprimir el fichero");
			}
		}
	}

	/**
	 * Generar backup de la plantilla actual
	 */
	public void generarBackup() {
		// The backup lies next to the origin with its extension swapped, for example plantilla.zip
		// gives plantilla.backup; a name without a dot just gets .backup appended.
		if (report != null && report.getOrigen() != null) {
			String rutaBackup = report.getOrigen();
			File fileBackup = new File(rutaBackup);
			if (fileBackup.getName().contains(".")) {
				rutaBackup = fileBackup.getParentFile().getAbsolutePath() + File.separator
						+ fileBackup.getName().substring(0, fileBackup.getName().lastIndexOf(".")) + ".backup";
			} else {
				rutaBackup = fileBackup.getAbsolutePath() + ".backup";
			}
			fileBackup = new File(rutaBackup);
			Documento documento = null;
			// Any earlier backup is deleted first, then the current report is written in its
			// place.
			fileBackup.delete();

			if (this.report.getTipo() == TipoDocumento.Listado) {
				if (tabSchema != null) {
					tabSchema.getSeccionesXML();
				}
			}
			// The backup holds only the XML, with no images, and cargar reads it back through its
			// .backup branch.
			documento = FuncionesDocumentos.generarDocumento(report);
			LectorDOMPlantillas.generarDocumento(documento, fileBackup);
		}
	}

	/**
	 * Elimina el backup de plantilla actual
	 */
	private void eliminarBackup() {
		// Derives the backup path the same way generarBackup does, so it removes exactly that
		// file.
		if (report != null && report.getOrigen() != null) {
			String rutaBackup = report.getOrigen();
			File fileBackup = new File(rutaBackup);
			if (fileBackup.getName().contains(".")) {
				rutaBackup = fileBackup.getParentFile().getAbsolutePath() + File.separator
						+ fileBackup.getName().substring(0, fileBackup.getName().lastIndexOf(".")) + ".backup";
			} else {
				rutaBackup = fileBackup.getAbsolutePath() + ".backup";
			}
			fileBackup = new File(rutaBackup);
			fileBackup.delete();
		}
	}

	/* METODOS DE CONTROL PARA TABS */

	/**
	 * Refresca todas las pestañas
	 */
	public void repintar() {
		// Every tab repaints itself, in the order the tabs were created.
		Iterator it = listaTabs.iterator();
		while (it.hasNext()) {
			((ITab) it.next()).repintar();
		}
	}

	/**
	 * Selecciona una hoja
	 *
	 * @param id id de la hoja
	 */
	public void seleccionarHoja(int id) {
		// Each tab is told about the selected sheet id so all of them show the same selection.
		Iterator it = listaTabs.iterator();
		while (it.hasNext()) {
			((ITab) it.next()).seleccionarHoja(id);
		}

	}

	/**
	 * Deselecciona una hoja
	 */
	public void desSeleccionar() {
		// Passes false to each tab's desSeleccionar.
		Iterator it = listaTabs.iterator();
		while (it.hasNext()) {
			((ITab) it.next()).desSeleccionar(false);
		}
	}

	/**
	 * Limpia el documento
	 *
	 * @param confirmar Si es true, muestra un mensaje de confirmación para
	 *                  limpiar el documento
	 * @return Devuelve si se ha limpiado el documento
	 */
	public boolean limpiar(boolean confirmar) {
		boolean limpiado = false;
		// Clearing is delegated to the fields tab, which may ask first; the other tabs are
		// refreshed only when it really cleared.
		if (tabCampos != null) {
			limpiado = tabCampos.limpiar(confirmar);
			if (limpiado) {
				refrescarTabs(report);
			}
		}
		return limpiado;
	}

	/**
	 * Comprueba si existe un elemento con ese nombre
	 *
	 * @param nombre Nombre del elemento
	 * @return Devuelve true si encuentra un elemento
	 */
	public boolean buscarNombre(String nombre) {
		boolean bEncontrado = false;

		// A name is taken when it matches the report, any section, or any element or area inside a
		// section; element search runs only while a current section exists.
		if (report.getName().equals(nombre)) {
			bEncontrado = true;
		} else {
			if (container.getSeccion(nombre) != null) {
				bEncontrado = true;
			} else {
				if (container.getSeccionActual() != null) {
					Iterator<EditorSection> iterador = container.getSecciones().iterator();
					while (iterador.hasNext()) {
						EditorSection seccion = iterador.next();
						EditorElement elemento = null;
						elemento = seccion.findElementByName(nombre);
						if (elemento == null) {
							elemento = seccion.findAreaByName(nombre);
						}
						if (elemento != null) {
							bEncontrado = true;
						}
					}
				}
			}
		}
		return bEncontrado;
	}

	/**
	 * Refresca las tabs
	 */
	public void refrescar() {
		if (report != null) {
			refrescarTabs(report);
		}
	}

	/**
	 * Ajusta el contenedor y refresca todas las tabs
	 *
	 * @param elemento Elemento a refrescar
	 */
	private void refrescarTabs(EditorElement elemento) {
		// The container is resized to the margin zone first, so tabs that read its size during
		// refresh see the current sheet size.
		container.setSize(zonaMargenes.getMmBounds().width, zonaMargenes.getMmBounds().height);
		Iterator itElementos = listaTabs.iterator();
		while (itElementos.hasNext()) {
			((ITab) itElementos.next()).refrescar(elemento);
		}
	}

	public EditorReport getReport() {
		return report;
	}

	public static GestorCamposDisponibles getCamposDisponibles() {
		return camposDisponibles;
	}

	/**
	 * Pide confirmación al usuario si quiere guardar el documento
	 *
	 * @return false si el usuario cancela
	 */

	private boolean confirmarBorrado() {
		boolean confirmacion = true;
		// Cancel returns false; Yes saves in place and returns true; No returns true without
		// saving, and an unmodified report returns true at once.
		if (report != null && report.isModificado()) {
			int respuesta = FuncionesAvisos.mostrarPreguntaPredefinida(parent.getShell(), "GeneradorDeInformes",
					"titleConfirmarBorrado", "msgConfirmarBorrado",
					SWT.ICON_QUESTION | SWT.CANCEL | SWT.YES | SWT.NO);
			if (respuesta == SWT.CANCEL) {
				confirmacion = false;
			} else if (respuesta == SWT.YES) {
				generarDocumentos(true);
			}
		}
		return confirmacion;
	}

	/**
	 * Cargar en memoria una fuente
	 *
	 * @param fuentesTTF ruta de la fuente
	 */
	public static void cargarFuentesTTF(ArrayList<String> fuentesTTF) {
		// Fonts are cached by file name; files that are already cached are skipped.
		if (mapaFuentesTTF == null) {
			mapaFuentesTTF = new HashMap<String, Font>();
		}
		InputStream is;
		for (int i = 0; i < fuentesTTF.size(); i++) {
			if (!mapaFuentesTTF.containsKey(fuentesTTF.get(i))) {
				Font fuente = null;
				try {
					java.awt.Font fuenteAWT = null;
					try {
						String ficheroFuente = ConectorInformes.getFontsPath() + fuentesTTF.get(i);
						// The font file is registered with the SWT display and also read through
						// AWT to learn its family name and style.
						display.loadFont(ficheroFuente);
						is = new FileInputStream(ficheroFuente);
						fuenteAWT = java.awt.Font.createFont(0, is);
						is.close();

					} catch (Exception ex) {
						fuente = null;
					}
					if (fuenteAWT != null) {
						FontData cargada = null;

						// Among the scalable display fonts of that family, the first one with the
						// same style as the AWT font is taken and opened at 10 points.
						FontData[] listaFuentes = display.getFontList(fuenteAWT.getName(), true);

						for (int x = 0; x < listaFuentes.length; x++) {
							if (listaFuentes[x].getStyle() == fuenteAWT.getStyle()) {
								cargada = listaFuentes[x];
								break;
							}
						}

						if (cargada != null) {
							fuente = new Font(display, cargada.getName(), 10, cargada.getStyle());
						} else {
							fuente = null;
						}
					}

				} catch (Exception ex) {
					fuente = null;
				}

				// A font that fails to load or match is not cached, so a later getFuenteTTF call
				// tries again and returns null meanwhile.
				if (fuente != null) {
					mapaFuentesTTF.put(fuentesTTF.get(i), fuente);
				}
			}
		}
	}

	/**
	 * Retorna la fuente
	 *
	 * @param nombre Nombre de la fuente
	 * @return Fuente
	 */
	public static Font getFuenteTTF(String nombre) {
		ConectorInformes.sendLog("pidiendo fuente " + nombre);
		// Missing fonts are loaded on demand, one file at a time, before the lookup.
		if (mapaFuentesTTF == null || !mapaFuentesTTF.containsKey(nombre)) {
			ArrayList<String> fuentes = new ArrayList<String>();
			fuentes.add(nombre);
			cargarFuentesTTF(fuentes);
		}
		return mapaFuentesTTF.get(nombre);
	}

	private void inicializarColores() {
		// Colors are created on a null device and a new map replaces the previous one; the colors
		// of an earlier instance are left to that instance's Dispose listener.
		mapaColores = new HashMap<GeneradorDeInformes.TipoColor, Color>();

		for (TipoColor tipo : TipoColor.values()) {
			Color color = null;
			switch (tipo) {
			case DOCUMENTO:
				color = new Color(null, 255, 255, 255);
				break;
			case FONDO:
				color = new Color(null, 150, 150, 150);
				break;
			case FONDO_DOCUMENTO:
				color = new Color(null, 255, 255, 255);
				break;
			case MARGEN:
				color = new Color(null, 0, 0, 0);
				break;
			case MARGEN_DOCUMENTO:
				color = new Color(null, 218, 218, 218);
				break;
			case MARGEN_SECCION_FORMULA:
				color = new Color(null, 235, 235, 235);
				break;
			case SECCION:
				color = new Color(null, 136, 136, 136);
				break;
			case SECCION_ACTUAL:
				color = new Color(null, 230, 0, 0);
				break;
			case SECCION_HIJA:
				color = new Color(null, 255, 140, 140);
				break;
			case SOMBRA:
				color = new Color(null, 80, 80, 80);
				break;
			case ZONA_MARGENES:
				color = new Color(null, 240, 240, 240);
				break;
			case ZONA_SUBSECCIONES:
				color = new Color(null, 246, 187, 39);
				break;
			default:
				break;
			}
			mapaColores.put(tipo, color);
		}
	}

	/**
	 * Retorna el color asociado con el elemento
	 *
	 * @param tipo Tipo del elemento que utiliza el color
	 * @return Color elegido
	 */
	public static Color getColor(TipoColor tipo) {
		Color color = null;
		// A null key or an unmapped type falls back to colorPorDefecto rather than returning null.
		if (tipo != null) {
			color = mapaColores.get(tipo);
		}
		if (color == null) {
			color = colorPorDefecto;
		}
		return color;
	}

	/**
	 * Retorna el ícono de la aplicación
	 *
	 * @return Ícono de la aplicación
	 */
	public static Image getIcono() {
		return icono;
	}

	/**
	 * Carga el logotipo
	 *
	 * @return Logotipo en formato Image
	 */
	public static Image cargarLogo() {
		Image logotipo = null;
		if (ConectorInformes.getLogo() != null) {
			// The previous logo is disposed before the new one is read, so a failed load leaves no
			// logo and returns null.
			if (logo != null) {
				logo.dispose();
			}
			try {
				logo = new Image(null, ConectorInformes.getLogo());
				logotipo = logo;
			} catch (Exception e) {
				logotipo = null;
			}
		}
		return logotipo;
	}

	/**
	 * Carga la imagen y la guarda en memoria, evitando múltiples instancias
	 *
	 * @param idImagen ID de la imagen
	 * @return Imagen
	 */
	public static Image cargarImagen(String idImagen) {
		Image imagen = null;
		try {
			if (idImagen != null) {
				if (mapaImagenes == null) {
					mapaImagenes = new HashMap<String, Image>();
				}
				// A cached image that was disposed is reloaded from the templates folder under the
				// same id.
				if (mapaImagenes.containsKey(idImagen)) {

					imagen = mapaImagenes.get(idImagen);
					if (imagen != null && imagen.isDisposed()) {
						imagen = new Image(null, ConectorInformes.getTemplatesPath() + idImagen);
						mapaImagenes.put(idImagen, imagen);
					}
				} else {
					// An id containing a path separator is a file on disk; it is cached under its
					// bare file name and copied into the templates folder so the saved template
					// can find it.
					if (idImagen.contains(File.separator)) {
						File fileImagen = new File(idImagen);
						if (fileImagen.exists() && fileImagen.isFile()) {

							// If an image with the same file name is already cached, that entry is
							// reused, even when it came from another folder.
							if (mapaImagenes.containsKey(fileImagen.getName())) {
								imagen = mapaImagenes.get(fileImagen.getName());
								if (imagen != null && imagen.isDisposed()) {
									imagen = new Image(null, ConectorInformes.getTemplatesPath() + fileImagen.getName());
									mapaImagenes.put(fileImagen.getName(), imagen);
								}
							} else {
								imagen = new Image(null, fileImagen.getAbsolutePath());
								mapaImagenes.put(fileImagen.getName(), imagen);
								FuncionesGenericas.copiarFichero(fileImagen.getAbsolutePath(),
										ConectorInformes.getTemplatesPath() + fileImagen.getName());
							}
						}
					} else {
						// Any other id is read from the templates folder; a missing file leaves
						// the result null and caches nothing.
						File fileImagen = new File(ConectorInformes.getTemplatesPath() + idImagen);
						if (fileImagen.exists() && fileImagen.isFile()) {
							imagen = new Image(null, ConectorInformes.getTemplatesPath() + idImagen);
							mapaImagenes.put(idImagen, imagen);
						}
					}
				}
			}
		} catch (Exception e) {
			ConectorInformes.sendLog("Excepcion al cargar imagen: " + idImagen);
			ConectorInformes.sendLog(e.getMessage());
		}
		return imagen;
	}

	/**
	 * Carga el código de barras y lo guarda en memoria, evitando múltiples
	 * instancias
	 *
	 * @param codigoBarras ID del código de barras
	 * @param campo Campo donde se usa el código de barras
	 */
	public static void cargarcodigoBarras(String codigoBarras,
			CampoCodigoBarrasDeInforme campo) {
		if (codigoBarras != null) {
			String codigoBase = null;
			if (mapaCodigosBarras == null) {
				mapaCodigosBarras = new HashMap<CampoCodigoBarrasDeInforme, Image>();
			}
			// EAN128 and CODE128 fields are drawn with a GS1-style sample string, every other type
			// with a short numeric sample.
			if (campo.getTipoCodigo().equals(
					TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL)
					|| campo.getTipoCodigo().equals(TipoCodigoBarras.EAN128_GS1)
					|| campo.getTipoCodigo()
							.equals(TipoCodigoBarras.CODE128)) {
				codigoBase = "(02)01231231231232(17)200402(10)190120";
			} else {
				codigoBase = "19712345";
			}
			// The image is written into the templates folder at the field's millimetre size and is
			// cached only if generation succeeds.
			if (FuncionesCodigosDeBarra.generarCodigoBarras(
					campo.getTipoCodigo(), new File(
							ConectorInformes.getTemplatesPath() + codigoBarras),
					codigoBase, null, campo.getMmBounds().width,
					campo.getMmBounds().height)) {
				Image imagen = new Image(null,
						ConectorInformes.getTemplatesPath() + codigoBarras);
				mapaCodigosBarras.put(campo, imagen);
				if (ficherosCodigosBarras == null) {
					ficherosCodigosBarras = new HashSet<File>();
				}
				// The file is recorded so widgetDisposed can delete it.
				ficherosCodigosBarras.add(new File(ConectorInformes
						.getTemplatesPath() + codigoBarras));
			}
		}
	}

	/**
	 * Retorna una imagen de codigo de barras
	 *
	 * @param campo Campo de códioo de barras
	 * @return Código de barras en formato Image
	 */
	public static Image getCodigoBarras(CampoCodigoBarrasDeInforme campo) {
		Image imagen = null;
		// Returns null for a field whose barcode was never generated or failed.
		if (mapaCodigosBarras != null && mapaCodigosBarras.containsKey(campo)) {
			imagen = mapaCodigosBarras.get(campo);
		}
		return imagen;
	}

	/**
	 * Muestra una ventana para seleccionar un campo
	 *
	 * @param mapa Mapa con campos seleccionables
	 * @return ID del campo elegido, sino devuelve null
	 */
	public String mostrarVentanaSeleccionCampo(LinkedHashMap<String, String> mapa) {
		// Only one selector window exists at a time; an open one is disposed first.
		if (shellSelector != null) {
			shellSelector.dispose();
		}
		shellSelector = new Shell(getDisplay());

		shellSelector.setBackgroundMode(SWT.INHERIT_DEFAULT);
		shellSelector.setLayout(new FillLayout());
		shellSelector.setSize(200, 200 + 105);
		shellSelector.setText("Campos");

		ArrayList<String> lista = new ArrayList<String>();

		// Display texts are listed in the map's insertion order, and the entry equal to the last
		// choice is preselected (position 0 otherwise).
		Iterator<String> iterador = mapa.values().iterator();
		int posicion = 0;
		while (iterador.hasNext()) {
			String campo = iterador.next();
			lista.add(campo);
			if (ultimaSeleccion != null && campo.equals(ultimaSeleccion)) {
				posicion = lista.size() - 1;
			}
		}
		// The selector is placed 300 pixels right and 300 down from the parent window's location.
		shellSelector.setLocation(parent.getLocation().x + 300, parent.getLocation().y + 300);

		SelectorListado selector = new SelectorListado(shellSelector, lista);

		String nombre = selector.open(posicion);
		if (nombre != null) {
			ultimaSeleccion = nombre;
			String id = null;
			// The chosen text is mapped back to the first key with that value, so duplicate texts
			// always resolve to the earliest key.
			Iterator<String> iteradorId = mapa.keySet().iterator();
			while (iteradorId.hasNext()) {
				String actual = iteradorId.next();
				if (mapa.get(actual).equals(nombre)) {
					id = actual;
					break;
				}
			}
			return id;
		}
		return null;
	}

	/**
	 * Carga todo el documento en el informe
	 *
	 * @param documento Documento a cargar
	 */
	public void cargarDocumento(Documento documento) {
		if (documento != null) {
			// Ids are reset and the report and its parent marked as used, so the section and field
			// ids read from the file can be claimed without clashing with them.
			GestorIDs.getGestorIDs().reset();
			if (report.getParent() != null) {
				GestorIDs.getGestorIDs().setIdUsed(report.getParent().getId());
			}
			GestorIDs.getGestorIDs().setIdUsed(report.getId());
			report.setDimension(documento.getDimension());
			// The report takes the usable area inside the margins and sits at the left and top
			// margins, while its parent takes the whole sheet.
			report.setHeight(documento.getConfiguracionPagina()
					.getAltoUtilizable());
			report.setWidth(documento.getConfiguracionPagina()
					.getAnchoUtilizable());
			report.setPosition(documento.getConfiguracionPagina()
					.getMargenIzquierdo(), documento.getConfiguracionPagina()
					.getMargenSuperior(),false);
			report.getParent().setHeight(documento
					.getConfiguracionPagina().getAlto());
			report.getParent().setWidth(documento
					.getConfiguracionPagina().getAncho());
			report.setName(documento.getNombre());
			report.setOrigen(documento.getOrigen());
			report.setApaisado(documento.isApaisado());
			report.setPapelContuno(documento.isPapelContinuo());
			report.setMargenes(documento.getConfiguracionPagina()
					.getMargenSuperior(), documento.getConfiguracionPagina()
					.getMargenInferior(), documento.getConfiguracionPagina()
					.getMargenDerecho(), documento.getConfiguracionPagina()
					.getMargenIzquierdo());
			report.setFormato(documento.getConfiguracionPagina().getFormato());
			report.setFuenteTexto(documento.getFuenteTexto());
			report.setFontEffect(documento.getFontEffect());
			report.setFuenteNumero(documento.getFuenteNumero());
			report.setFuenteFecha(documento.getFuenteFecha());

			report.setVariasPaginas(documento.isVariasPaginas());
			report.setReversoUltimaPag(documento.reversoUltimaPagina());
			// Type-specific settings follow; Etiqueta relayouts at once because rows, columns and
			// gaps change the report's size.
			switch (report.getTipo()) {
			case Documento:
				report.setFilas(documento.getConfiguracionPagina().getFilas());
				break;
			case Etiqueta:
				report.setMargenHorizontal(documento.getConfiguracionPagina()
						.getMargenHorizontal());
				report.setMargenVertical(documento.getConfiguracionPagina()
						.getMargenVertical());
				report.setFilas(documento.getConfiguracionPagina().getFilas());
				report.setColumnas(documento.getConfiguracionPagina()
						.getColumnas());
				report.ajustarReport();
				break;
			case MemoriaContable:
			case Informe:

				report.setPeriodos(documento.getPeriodos());
				report.setDocumentoDOC(documento.getDocumentoDOC());
				report.setFilas(documento.getConfiguracionPagina().getFilas());
				// Formulas are replaced with copies, so edits in the editor do not change the
				// loaded Documento.
				report.getFormulas().clear();
				for (Formula formula : documento.getFormulas()) {
					report.getFormulas().add(new Formula(formula));
				}

				break;
			case Listado:
				// Listado tables are appended to the report's list, then the schema tab reloads
				// from the report when it exists.
				for (SchemaTable tabla : documento.getTablas()) {
					report.getTablas().add(tabla);
				}
				if (tabSchema != null) {
					tabSchema.cargarReport();
				}
				break;
			default:
				break;
			}
			// The report is loaded into the container and observers notified before pages are
			// added, then notified again once everything is in place.
			container.cargarSeccion(report);

			container.getObservable().setObservableChanged();
			container.getObservable().notifyObservers(report);

			// Id of the first section found, used to make that section current again after all
			// sections are loaded.
			int idPrimera = -1;

			// Each model page becomes an EditorPage the size of the report at position 0,0; its
			// sections are loaded recursively and fields placed directly on the page are added
			// last.
			for (Pagina pagina : documento.getPaginas()) {
				EditorPage nuevaPagina = new EditorPage(report,
						pagina.getNombre(), report.getMmBounds().width,
						report.getMmBounds().height, pagina.getId());

				nuevaPagina.setTipo(pagina.getTipo());
				nuevaPagina.setPosition(0.0, 0.0);
				container.cargarSeccion(nuevaPagina);
				report.getPaginas().add(nuevaPagina);

				for (Seccion seccion : pagina.getSecciones()) {
					if (idPrimera < 0) {
						idPrimera = seccion.getId();
					}
					cargarSeccion(seccion, nuevaPagina);
					// Each loaded section is made current in turn while loading.
					container.cambiarSeccion(seccion.getId());
				}
				if (idPrimera > 0) {
					container.cambiarSeccion(idPrimera);
				}
				for (Campo campo : pagina.getCampos()) {
					cargarCampo(campo, nuevaPagina);
				}
			}

			// The final relayout, deselection, notification and repaint run once after all pages
			// are in place.
			if (report != null) {
				report.ajustarReport();

				container.activeElements.deselectAllElements();

				container.getObservable().setObservableChanged();
				container.getObservable().notifyObservers(report);

				repintar();
			}
		} else {
			ConectorInformes
					.sendLog("El documento no existe o su estructura no es correcta");
		}
	}

	/**
	 * Carga una sección en el informe
	 *
	 * @param seccion Sección a cargar
	 * @param padre   Elemento padre
	 */
	@SuppressWarnings("rawtypes")
	private void cargarSeccion(Seccion seccion, EditorSection padre) {
		// A body section typed with the generic fld_cuerpo that the catalogue lacks is retyped to
		// the only body section when there is exactly one.
		if (!camposDisponibles.getSecciones().contains(
				seccion.getTipoCamposDisponibles())
				&& seccion.getTipoSeccion() == TipoSeccion.Cuerpo) {
			if (seccion.getTipoCamposDisponibles().equals("fld_cuerpo")
					&& camposDisponibles.getSeccionesCuerpo().size() == 1) {
				seccion.setTipoCamposDisponibles(camposDisponibles
						.getSeccionesCuerpo().get(0));
			}
		}
		// A section whose field type is not in the catalogue is skipped together with all its
		// child sections and fields.
		if (camposDisponibles.getSecciones().contains(
				seccion.getTipoCamposDisponibles())) {
			EditorSection nuevaSeccion = new EditorSection(padre,
					seccion.getNombre(), seccion.getAncho(), seccion.getAlto(),
					seccion.getId(), seccion.getTipoSeccion(),
					seccion.getTipoCamposDisponibles());
			nuevaSeccion.setPosition(seccion.getX(), seccion.getY());
			nuevaSeccion.setTipoRepeticion(seccion.getTipoRepeticion());
			nuevaSeccion.setTipoMargen(seccion.getTipoMargen());
			nuevaSeccion.setFlotante(seccion.isFlotante());
			nuevaSeccion.setExtensible(seccion.isExtensible());

			nuevaSeccion.setMostrarMargenes(seccion.isMostrarMargenes());
			nuevaSeccion.setColorMargen(seccion.getColorMargen());
			nuevaSeccion.setFondo(seccion.getFondo());
			nuevaSeccion.setInterlineado(seccion.getInterlineado());
			nuevaSeccion.setMargenHijas(seccion.getMargenHijas());

			container.cargarSeccion(nuevaSeccion);
			// Formula, formula-description and period-description sections are also indexed by id
			// in the report.
			switch (nuevaSeccion.getTipoSeccion()) {
			case Formulas:
			case DescripcionFormulas:
			case DescripcionPeriodos:
				report.getSeccionesFormulas().put(nuevaSeccion.getId(),
						nuevaSeccion);
				break;
			default:
				break;
			}

			// Child sections are loaded before this section's fields, recursing to any depth.
			for (int i = 0; i < seccion.getSecciones().size(); i++) {
				cargarSeccion(seccion.getSecciones().get(i), nuevaSeccion);
			}

			for (int i = 0; i < seccion.getCampos().size(); i++) {
				cargarCampo(seccion.getCampos().get(i), nuevaSeccion);
			}
		}
	}

	/**
	 * Carga un campo en el informe
	 *
	 * @param campo Campo a cargar
	 * @param padre Elemento padre
	 */
	private void cargarCampo(Campo campo, EditorSection padre) {
		// Maps each model field class to its editor element; the order of the instanceof tests
		// decides which branch a field takes.
		CampoDeInforme elemento = null;

		// Si es de tipo imagen
		if (campo instanceof CampoImagen) {
			CampoImagenDeInforme imagen = new CampoImagenDeInforme(padre,
					campo.getX(), campo.getY(), campo.getAncho(),
					campo.getAlto(), campo.getNombre(), campo.getId());
			imagen.setImagen(((CampoImagen) campo).getImagen());
			imagen.setLogo(((CampoImagen) campo).isLogo());
			imagen.setAngulo(((CampoImagen) campo).getAngulo());
			elemento = imagen;
		} else if (campo instanceof CampoFormula) {
			CampoFormulaDeInforme formula = new CampoFormulaDeInforme(padre,
					campo.getX(), campo.getY(), campo.getAncho(),
					campo.getAlto(), campo.getNombre(), campo.getId(),
					((CampoFormula) campo).getFormula());
			formula.setPeriodo(((CampoFormula) campo).getPeriodo());
			formula.setMascara(((CampoFormula) campo).getMascara());
			formula.setAngulo(((CampoFormula) campo).getAngulo());
			elemento = formula;
		} else if (campo instanceof CampoGrafica) {
			CampoGraficaDeInforme grafica = new CampoGraficaDeInforme(padre,
					campo.getX(), campo.getY(), campo.getAncho(),
					campo.getAlto(), campo.getNombre(), campo.getId());
			grafica.setTipo(((CampoGrafica) campo).getTipo());
			grafica.setRepetirPorPeriodo(((CampoGrafica) campo)
					.isRepetirPorPeriodo());
			grafica.setConfiguracion(((CampoGrafica) campo).getConfiguracion());
			grafica.getPeriodos().addAll(((CampoGrafica) campo).getPeriodos());
			grafica.getFormulas().addAll(((CampoGrafica) campo).getFormulas());
			grafica.crearSimulacion();
			elemento = grafica;

		} else if (campo instanceof CampoTexto) {
			CampoTextoDeInforme texto = new CampoTextoDeInforme(padre,
					campo.getX(), campo.getY(), campo.getAncho(),
					campo.getAlto(), campo.getNombre(), campo.getId(),
					((CampoTexto) campo).isExtendido());
			texto.setTexto(((CampoTexto) campo).getTexto());
			texto.setTipoAjuste(((CampoTexto) campo).getTipoAjuste());
			texto.setAngulo(((CampoTexto) campo).getAngulo());
			elemento = texto;
		} else if (campo instanceof CampoDato) {
			// Multi-font fields are tested inside the data-field branch, so they are reached only
			// when they also pass the CampoDato test.
			if (campo instanceof CampoMultiFuente) {
				CampoMultiFuenteDeInforme multifuente = new CampoMultiFuenteDeInforme(
						padre, campo.getX(), campo.getY(), campo.getAncho(),
						campo.getAlto(), campo.getNombre(), campo.getId());
				multifuente
						.setFuentes(((CampoMultiFuente) campo).getFuentes());
				multifuente.setSeparador(((CampoMultiFuente) campo)
						.getSeparador());
				elemento = multifuente;
			} else {
				CampoDatoDeInforme campoDato = new CampoDatoDeInforme(padre,
						campo.getX(), campo.getY(), campo.getAncho(),
						campo.getAlto(), campo.getNombre(), campo.getId());
				campoDato.setTipoAjuste(((CampoDato) campo).getTipoAjuste());
				campoDato.setTipoDTD(((CampoDato) campo).getTipoDTD());
				campoDato.setMascara(((CampoDato) campo).getMascara());
				campoDato.setAngulo(((CampoDato) campo).getAngulo());
				// The data subtype is set from the model class; a data field matching none of
				// these classes keeps its default subtype.
				if (campo instanceof CampoDatoString) {
					campoDato.setTipoCampo(TipoCampoDato.DatoString);
				} else if (campo instanceof CampoDatoDouble) {
					campoDato.setTipoCampo(TipoCampoDato.DatoDouble);
				} else if (campo instanceof CampoDatoFecha) {
					campoDato.setTipoCampo(TipoCampoDato.DatoFecha);
				} else if (campo instanceof CampoDatoImagenAdjunta) {
					campoDato.setTipoCampo(TipoCampoDato.DatoImagenAdjunta);
				} else if (campo instanceof CampoDatoQR) {
					campoDato.setTipoCampo(TipoCampoDato.DatoQR);
				} else if (campo instanceof CampoDatoQRVerifactu) {
					campoDato.setTipoCampo(TipoCampoDato.DatoQRVerifactu);
				}
				elemento = campoDato;
			}
		} else if (campo instanceof CampoCodigoBarras) {
			CampoCodigoBarrasDeInforme codigoBarras = new CampoCodigoBarrasDeInforme(
					padre, campo.getX(), campo.getY(), campo.getAncho(),
					campo.getAlto(), campo.getNombre(), campo.getId());
			codigoBarras.setTipoCodigo(((CampoCodigoBarras) campo)
					.getTipoCodigo());
			codigoBarras.setMostrarTexto(((CampoCodigoBarras) campo)
					.isMostrarTexto());
			codigoBarras
					.setMascara(((CampoCodigoBarras) campo).getMascara());
			codigoBarras
					.setAngulo(((CampoCodigoBarras) campo).getAngulo());
			elemento = codigoBarras;
		} else if (campo instanceof CampoCalculado) {
			CampoCalculadoDeInforme campoCalculado = new CampoCalculadoDeInforme(
					padre, campo.getX(), campo.getY(), campo.getAncho(),
					campo.getAlto(), campo.getNombre(), campo.getId());
			if (campo instanceof CampoCalculadoInt) {
				campoCalculado.setTipoCalculado(TipoCampoCalculado.CalculadoInteger);
			} else if (campo instanceof CampoCalculadoDouble) {
				campoCalculado.setTipoCalculado(TipoCampoCalculado.CalculadoDouble);
			}
			elemento = campoCalculado;
		} else if (campo instanceof CampoCuadro) {
			// Los cuadros se añaden directamente, sin las propiedades comunes
			CuadroDeInforme cuadro = new CuadroDeInforme(padre,
					campo.getX(), campo.getY(), campo.getAncho(),
					campo.getAlto(), campo.getNombre(), campo.getId());
			cuadro.setTipo(campo.getTipoMargen());
			cuadro.setColor(campo.getColor());
			cuadro.setFondo(campo.getFondo());
			cuadro.setTipoRepeticion(campo.getTipoRepeticion());
			// Boxes and lines are added here and leave elemento null, so the shared font, margin
			// and color settings below never touch them.
			container.addElemento(cuadro, padre);
		} else if (campo instanceof CampoLinea) {
			// Las líneas se añaden directamente, sin las propiedades comunes
			LineaDeInforme linea = new LineaDeInforme(padre,
					campo.getX(), campo.getY(), campo.getAncho(),
					campo.getAlto(), campo.getNombre(), campo.getId(),
					((CampoLinea) campo).isInversa());
			linea.setColor(campo.getColor());
			container.addElemento(linea, padre);
		} else if (campo instanceof CampoCondicionado) {
			CampoCondicionadoDeInforme condicionado = new CampoCondicionadoDeInforme(
					padre, campo.getX(), campo.getY(), campo.getAncho(),
					campo.getAlto(), campo.getNombre(), campo.getId());
			condicionado.setAltoDetalle(((CampoCondicionado) campo).getAltoDetalle());
			condicionado.setAnchoDetalle(((CampoCondicionado) campo).getAnchoDetalle());
			condicionado.setXDetalle(((CampoCondicionado) campo).getXDetalle());
			condicionado.setYDetalle(((CampoCondicionado) campo).getYDetalle());
			condicionado.setMostrarDetalle(((CampoCondicionado) campo).isMostrarDetalle());
			for (Condicion condicion : ((CampoCondicionado) campo).getListaCondiciones().getCondiciones()) {
				condicionado.getListaCondiciones().addCondicion(condicion);
			}
			elemento = condicionado;
		}

		// Every other element gets the shared visual settings and the data binding before it is
		// added to the container.
		if (elemento != null) {
			elemento.setAlineacion(campo.getAlineacion());
			elemento.setColor(campo.getColor());
			elemento.setColorMargen(campo.getColorMargen());
			elemento.setFondo(campo.getFondo());
			elemento.setFontSize(campo.getFontSize());
			elemento.setFuente(campo.getFuente());
			elemento.setFontEffect(campo.getFontEffect());
			elemento.setFuenteTTF(campo.getFuenteTTF());
			elemento.setMostrarMargenes(campo.isMostrarMargenes());
			elemento.setTipoMargen(campo.getTipoMargen());
			elemento.setTipoRepeticion(campo.getTipoRepeticion());
			elemento.setCampoDeInforme(campo.getCampoDeInforme());
			container.addElemento(elemento, padre);
		}
	}

	public static void setPeriodos(int periodos) {
		GeneradorDeInformes.periodos = periodos;
	}

	public static int getPeriodos() {
		return periodos;
	}

	/**
	 * Static, so it reflects the last template that any editor loaded or created.
	 */
	public static boolean isDocumentoNuevo() {
		return documentoNuevo;
	}

	/**
	 * Builds the tree menu entries allowed under a node, relying on case fall-through; for a
	 * CAMPO_INFORME in a Listado the result is SUBIR, BAJAR, DUPLICAR, ELIMINAR, SEPARADOR,
	 * CAMPO_CALCULADO, then the common element types plus barcode, conditioned and multi-font
	 * fields.
	 */
	public ArrayList<TipoElementoArbol> elementosPermitidos(TipoElementoArbol elementoPadre) {
		ArrayList<TipoElementoArbol> permitidos = new ArrayList<TipoElementoArbol>();

		boolean campo = false;
		switch (elementoPadre) {
		case PAGINA:
			// Only Documento pages may hold sections; every page may hold images, labels, boxes
			// and extended text.
			if (report.getTipo() == TipoDocumento.Documento) {
				permitidos.add(TipoElementoArbol.SECCION);
			}
			permitidos.add(TipoElementoArbol.IMAGEN);
			permitidos.add(TipoElementoArbol.ETIQUETA_INFORME);
			permitidos.add(TipoElementoArbol.CUADRO_INFORME);
			permitidos.add(TipoElementoArbol.TEXTO_EXTENDIDO);
			break;
		// Field nodes add move, duplicate and delete entries and then fall through to SECCION with
		// campo set to true.
		case CAMPO_INFORME:
		case CAMPO_CALCULADO:
		case ETIQUETA_INFORME:
		case TEXTO_EXTENDIDO:
		case CUADRO_INFORME:
		case IMAGEN:
		case CODIGO_BARRAS:
		case LINEA:
		case CAMPO_CONDICIONADO:
		case CAMPO_MULTIFUENTE:
		case FORMULA:
		case GRAFICA:
			permitidos.add(TipoElementoArbol.SUBIR);
			permitidos.add(TipoElementoArbol.BAJAR);
			permitidos.add(TipoElementoArbol.DUPLICAR);
			permitidos.add(TipoElementoArbol.ELIMINAR);
			campo = true;
		// A section on its own reaches this case with campo false, which in a Documento adds
		// delete and new-section entries instead of the separator.
		case SECCION:
			if(campo) {
				permitidos.add(TipoElementoArbol.SEPARADOR);
			}
			switch (report.getTipo()) {
			case Documento:
				if (!campo) {
					permitidos.add(TipoElementoArbol.ELIMINAR);
					permitidos.add(TipoElementoArbol.SECCION);
				}

				break;
			case Listado:
				permitidos.add(TipoElementoArbol.CAMPO_CALCULADO);
				break;
			// Informe adds formula, chart and extended text, then falls through to the break
			// shared with Ticket, Vale and other types.
			case Informe:
				permitidos.add(TipoElementoArbol.FORMULA);
				permitidos.add(TipoElementoArbol.GRAFICA);
				permitidos.add(TipoElementoArbol.TEXTO_EXTENDIDO);
			case Ticket:
			case Vale:
			default:
				break;
			}
			permitidos.add(TipoElementoArbol.CAMPO_INFORME);
			permitidos.add(TipoElementoArbol.ETIQUETA_INFORME);
			permitidos.add(TipoElementoArbol.CUADRO_INFORME);
			permitidos.add(TipoElementoArbol.IMAGEN);
			permitidos.add(TipoElementoArbol.TEXTO_EXTENDIDO);

			// Barcodes, conditioned and multi-font fields are offered for every type except
			// Informe.
			if (report.getTipo() != TipoDocumento.Informe) {
				permitidos.add(TipoElementoArbol.CODIGO_BARRAS);
				permitidos.add(TipoElementoArbol.CAMPO_CONDICIONADO);
				permitidos.add(TipoElementoArbol.CAMPO_MULTIFUENTE);
			}
			break;
		// Formula sections add chart, formula and extended text, then fall through to the image,
		// label and box entries shared with the two description sections.
		case SECCION_FORMULAS:
			permitidos.add(TipoElementoArbol.GRAFICA);
            permitidos.add(TipoElementoArbol.FORMULA);
            permitidos.add(TipoElementoArbol.TEXTO_EXTENDIDO);
		case SECCION_DESCRIPCION_FORMULAS:
		case SECCION_DESCRIPCION_PERIODOS:
			permitidos.add(TipoElementoArbol.IMAGEN);
            permitidos.add(TipoElementoArbol.ETIQUETA_INFORME);
            permitidos.add(TipoElementoArbol.CUADRO_INFORME);
			break;
		default:
			break;
		}
		return permitidos;
	}
}
