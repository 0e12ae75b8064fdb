/*
 * Builds the settings tab for one report: paper format, sheet size, orientation, margins, extra
 * controls that depend on the document type, fonts, a legend and a live preview. The tab works on
 * two objects: `report`, which holds margins, minimum sizes, rows, periods and fonts, and its
 * parent section `margenes`, whose millimetre bounds are the full sheet size. Each edit handler
 * reads the spinner and turns inches into millimetres when the format is inch-based. It then
 * checks the proposed layout with `validarDimensiones`, and either writes it to the model and
 * refreshes the preview, or warns and puts the spinner back from the model. `actualizarSpinners`
 * goes the other way, pushing model values into the spinners, scaled by `FACTOR_SPINNERS`. The
 * constructor builds every widget before `cargarReport` reads the model into them, and `refrescar`
 * repeats that sync whenever the selection changes.
 */
package es.altenor.informes.vista;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.constantes.ConstantesInformes;
import es.altenor.informes.modelo.enums.TipoAjusteSeccion;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoFormato;
import es.altenor.informes.modelo.enums.TipoPagina;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.informes.vista.elementos.CampoFormulaDeInforme;
import es.altenor.informes.vista.elementos.CampoTextoDeInforme;
import es.altenor.informes.vista.elementos.EditorPage;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.widgets.editor.elements.EditorArea;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.generador.constantes.ParametrosGenerador;
import es.altenor.widgets.resources.ResourceManager;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Dimension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class TabDocumento extends Composite implements ITab {

	/**
	 * The report being edited. Every handler reads its current margins, minimums and format from
	 * here and writes accepted changes back to it.
	 */
	private EditorReport report = null;
	/**
	 * The report's parent cast to `EditorSection`. Its `getMmBounds()` width and height act as the
	 * full sheet size in millimetres throughout this class, while the report itself is often sized
	 * to its minimum.
	 */
	private EditorSection margenes = null;
	/**
	 * The editor container, used to add pages and sections, switch the current section, delete the
	 * current section and remove elements.
	 */
	private ContenedorDeInforme container = null;

	/**
	 * Parent composite whose shell owns the warning and question dialogs shown by the handlers.
	 */
	private Composite padre = null;
	// Datos del documento
	private Combo comboFormato = null;
	/**
	 * Landscape check box. Its handler swaps the sheet's width and height.
	 */
	private Button botonOrientacion = null;
	/**
	 * Check box bound to the report's multi-page flag.
	 */
	private Button botonTF = null;
	/**
	 * Created only for `Documento` reports, like `botonReverso`. It stays null for other types, so
	 * code reaching it must first test the type.
	 */
	private Button botonReversoUltimaPag = null;
	/**
	 * Size spinners hold hundredths of a unit. For example, 21000 means 210.00 mm, or 210.00
	 * inches under the inch format.
	 */
	private Spinner spinnerAnchoDocumento = null;
	private Spinner spinnerAltoDocumento = null;
	private Spinner spinnerMargenIzquierdo = null;
	private Spinner spinnerMargenDerecho = null;
	private Spinner spinnerMargenSuperior = null;
	private Spinner spinnerMargenInferior = null;
	/**
	 * `spinnerFilas` exists for `Documento` and `Etiqueta` reports, and `spinnerColumnas` only for
	 * `Etiqueta`. Both are null otherwise.
	 */
	private Spinner spinnerFilas = null;
	private Spinner spinnerColumnas = null;
	private Button botonReverso = null;
	private Button botonMostrarMargenes = null;
	/**
	 * Gap spinners between label rows and columns, created only for `Etiqueta`. They use the same
	 * hundredths scale as the margin spinners.
	 */
	private Spinner spinnerMargenVertical = null;
	private Spinner spinnerMargenHorizontal = null;

	/**
	 * Page count, row count, dynamic-period switch and fixed period count. These are created only
	 * for `Informe` and `MemoriaContable` reports.
	 */
	private Spinner spinnerHojasInforme = null;
	private Spinner spinnerFilasInforme = null;
	private Button botonPeriodosDinamicos = null;
	private Spinner spinnerPeriodosFijosInforme = null;

	/**
	 * Push buttons that open a font dialog for the text, number and date fonts respectively.
	 */
	private Button botonFuenteTexto = null;
	private Button botonFuenteNumero = null;
	private Button botonFuenteFecha = null;

	/**
	 * Resets the sheet and report to defaults through `establecerValoresPorDefecto`.
	 */
	private Button botonValoresDefecto = null;

	/**
	 * Disabled text fields that only display a description of the chosen fonts.
	 */
	private Text fuenteTexto = null;
	private Text fuenteNumero = null;
	private Text fuenteFecha = null;

	/**
	 * Preview of the page layout, redrawn through `actualizarPrevisualizacion` after each accepted
	 * change.
	 */
	private PrevisualizadorDocumento previsualizador = null;

	/**
	 * Legend swatches and the shared button icon. This class creates them, so `disposeWidget`
	 * releases them.
	 */
	private Image imagenZonaImprimible = null;
	private Image imagenZonaMargenes = null;
	private Image imagenZonaPagina = null;
	private Image imagenBotones = null;

	/**
	 * Size and margin labels. The format combo rewrites them with inch or millimetre captions.
	 */
	private Label labelAncho = null;
	private Label labelAlto = null;

	private Label labelMargenIzquierdo = null;
	private Label labelMargenDerecho = null;
	private Label labelMargenSuperior = null;
	private Label labelMargenInferior = null;

	/**
	 * Gap labels, non-null only for `Etiqueta` reports. This is why the format handler checks them
	 * for null.
	 */
	private Label labelMargenVertical = null;
	private Label labelMargenHorizontal = null;

	/**
	 * Legend colours created by this class and released in `disposeWidget`.
	 */
	private Color colorZonaMargenes = null;
	private Color colorZonaImprimible = null;
	private Color colorZonaPagina = null;

	/**
	 * Upper limits for custom sizes, in millimetres and inches, before scaling.
	 * `actualizarSpinners` multiplies them by `FACTOR_SPINNERS`, so 100000 mm becomes a spinner
	 * maximum of 10000000.
	 */
	private final static int MAX_MM_ANCHO = 100000;
	private final static int MAX_MM_ALTO = 100000;
	private final static int MAX_PULGADAS_ANCHO = 4000;
	private final static int MAX_PULGADAS_ALTO = 4000;
	/**
	 * Unlike the size limits, this value is used directly as the margin spinners' maximum in
	 * hundredths, so it shows as 200.00 units.
	 */
	private final static int MAX_MM_MARGEN = 20000;
	/**
	 * Number of decimals the spinners display. It must stay consistent with `FACTOR_SPINNERS` (100
	 * = 10^2), or the shown value and the value read back would differ.
	 */
	private final static int DECIMALES = 2;
	/**
	 * Converts between model values and the spinners' integers. Multiply on the way in and divide
	 * on the way out, so 12.5 mm is stored as 1250 and read back as 1250 / 100 = 12.5.
	 */
	private final static int FACTOR_SPINNERS = 100;// Para poder tener decimales
													// en los spinner
	private static final int INCREMENTO = 100;

	/**
	 * Sets up resources, stores the report and its sheet section, builds all widgets, registers
	 * cleanup on dispose and finally loads the model into the widgets. `cargarReport` needs every
	 * spinner to exist, so it must run after `crearComponentes`.
	 */
	public TabDocumento(Composite parent, int style, ContenedorDeInforme container, EditorReport report) {
		super(parent, style);
		this.padre = parent;
		// Two equal-width columns. Each group below takes one cell, except the preview (three
		// rows) and the button row (both columns).
		this.setLayout(new GridLayout(2, true));

		this.colorZonaMargenes = new Color(null, 204, 153, 102);
		this.colorZonaImprimible = new Color(null, 51, 153, 204);
		this.colorZonaPagina = new Color(null, 75, 190, 75);
		this.imagenBotones = new Image(null, ResourceManager.getImage("gears.png"));
		this.container = container;
		this.report = report;
		// The sheet size lives in the parent section, not in the report. This cast assumes the
		// report was placed inside an `EditorSection`.
		this.margenes = (EditorSection) report.getParent();
		crearComponentes();
		// Images and colours are not released automatically with the widget, so they are freed
		// when this composite is disposed.
		addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				disposeWidget();
			}
		});
		cargarReport();
	}

	/**
	 * Metodo privado para crear los componentes de la ventana
	 */
	private void crearComponentes() {

		// Parte de datos generales del documento
		Group grupoDimensiones = new Group(this, SWT.NONE);
		// Dimensions group: format, width, height and orientation, laid out as label and control
		// pairs in two columns.
		grupoDimensiones.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grupoDimensiones.setText(ResourceManager.getText("GeneradorDeInformes", "grupoDocumentoDimensiones"));
		grupoDimensiones.setLayout(new GridLayout(2, true));

		// Label + Combo Formato
		Label labelFormato = new Label(grupoDimensiones, SWT.NONE);
		labelFormato.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelFormato.setText(ResourceManager.getText("GeneradorDeInformes", "labelFormato"));
		this.comboFormato = new Combo(grupoDimensiones, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.comboFormato.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Rellenar combo de formatos con sus correspondientes predefinidos
		for (TipoFormato tipo : TipoFormato.values()) {
			comboFormato.add(tipo.getTexto());
		}

		// Applies a new paper format. It picks the sheet size for that format, validates it
		// against the current margins and grid, and then stores the format or reverts the combo.
		// In both cases it readjusts the report and resyncs spinners and preview.
		this.comboFormato.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				TipoFormato formato = TipoFormato.getFormato((comboFormato.getText()));
				// For `Ticket` reports, choosing a predefined format shows a warning. The answer
				// is not consulted, and the change continues below.
				if (formato != TipoFormato.PERSONALIZADO_MM && formato != TipoFormato.PERSONALIZADO_PULGADAS
						&& report.getTipo() == TipoDocumento.Ticket) {
					Display display = Display.getDefault();
					Shell shell = new Shell(display);
					MessageBox messageBox = new MessageBox(shell,SWT.ICON_WARNING | SWT.YES);
					messageBox.setText(ResourceManager.getText("GeneradorDeInformes","avisoCambioFormatoTicketTitulo" ));
					messageBox.setMessage(ResourceManager.getText("GeneradorDeInformes","avisoCambioFormatoTicketMensaje" ));
					int buttonID = messageBox.open();
					System.out.println(buttonID);
				}
				// Cambiar las etiquetas en caso de estar en pulgadas
				if (formato == TipoFormato.PERSONALIZADO_PULGADAS) {
					labelAncho.setText(ResourceManager.getText("GeneradorDeInformes", "labelAnchoPulgadas"));
					labelAlto.setText(ResourceManager.getText("GeneradorDeInformes", "labelAltoPulgadas"));
					labelMargenIzquierdo
							.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenIzquierdoPulgadas"));
					labelMargenDerecho
							.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenDerechoPulgadas"));
					labelMargenSuperior
							.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenSuperiorPulgadas"));
					labelMargenInferior
							.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenInferiorPulgadas"));
					if (labelMargenVertical != null) {
						labelMargenVertical
								.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenVerticalPulgadas"));
					}
					if (labelMargenHorizontal != null) {
						labelMargenHorizontal
								.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenHorizontalPulgadas"));
					}
				} else {
					labelAncho.setText(ResourceManager.getText("GeneradorDeInformes", "labelAncho"));
					labelAlto.setText(ResourceManager.getText("GeneradorDeInformes", "labelAlto"));
					labelMargenIzquierdo
							.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenIzquierdo"));
					labelMargenDerecho.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenDerecho"));
					labelMargenSuperior.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenSuperior"));
					labelMargenInferior.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenInferior"));
					if (labelMargenVertical != null) {
						labelMargenVertical
								.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenVertical"));
					}
					if (labelMargenHorizontal != null) {
						labelMargenHorizontal
								.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenHorizontal"));
					}
				}
				double ancho;
				double alto;
				// Custom formats keep the current sheet size. Predefined ones look up the standard
				// sheet, passing the negated landscape flag, the same argument convention
				// `establecerValoresPorDefecto` uses with `true` for A4.
				switch (formato) {
				case PERSONALIZADO_MM:
				case PERSONALIZADO_PULGADAS:
					ancho = margenes.getMmBounds().width;
					alto = margenes.getMmBounds().height;
					break;
				default:
					ancho = FuncionesGraficas
							.getDimensionesHoja(formato, !report.isApaisado()).getWidth();
					alto = FuncionesGraficas
							.getDimensionesHoja(formato, !report.isApaisado()).getHeight();
					break;
				}
				if (validarDimensiones(ancho, alto, report.getMargenSuperior(), report.getMargenInferior(),
						report.getMargenIzquierdo(), report.getMargenDerecho(), report.getFilas(),
						report.getColumnas(), report.getMargenHorizontal(), report.getMargenVertical())) {
					// For a predefined format the report shrinks to its minimum size and the sheet
					// section takes the standard sheet size. Custom formats leave both sizes as
					// they are.
					if (formato != TipoFormato.PERSONALIZADO_MM && formato != TipoFormato.PERSONALIZADO_PULGADAS) {
						report.setSize(report.getAnchoMinimo(), report.getAltoMinimo());
						margenes.setSize(FuncionesGraficas
								.getDimensionesHoja(formato, !report.isApaisado()).getWidth(),
								FuncionesGraficas
										.getDimensionesHoja(formato, !report.isApaisado()).getHeight());
					}
					report.setFormato(TipoFormato.getFormato((comboFormato.getText())));
				} else {
					FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
							"titleDimensionesNoValidas", "msgDimensionesNoValidas");
					comboFormato.setText(report.getFormato().name());
				}
				// This adjustment runs before the spinner sync, because `actualizarSpinners` reads
				// the sheet size and margins to compute the ranges and selections.
				report.ajustarReport();
				// Actualizar spinner
				actualizarSpinners();
				actualizarPrevisualizacion();
			}
		});

		// Label + text ancho
		labelAncho = new Label(grupoDimensiones, SWT.NONE);
		labelAncho.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelAncho.setText(ResourceManager.getText("GeneradorDeInformes", "labelAncho"));
		this.spinnerAnchoDocumento = new Spinner(grupoDimensiones, SWT.BORDER);
		this.spinnerAnchoDocumento.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Applies a new sheet width. It converts from hundredths, and from inches if needed, to
		// millimetres, then validates it with the current height, margins and grid.
		this.spinnerAnchoDocumento.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// For example, a selection of 21000 gives 210.0. Under the inch format, 850 gives
				// 8.5 inches, which is then converted to millimetres before validation.
				double valor = (double) spinnerAnchoDocumento.getSelection() / FACTOR_SPINNERS;// 2
																								// digitos
																								// de
																								// precision
				if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
					valor = FuncionesGraficas.pulgadasAMilimetros(valor);
				}
				if (validarDimensiones(valor, margenes.getMmBounds().height, report.getMargenSuperior(),
						report.getMargenInferior(), report.getMargenIzquierdo(), report.getMargenDerecho(),
						report.getFilas(), report.getColumnas(), report.getMargenHorizontal(),
						report.getMargenVertical())) {

					// Pages, their sections and the report are all set to the report's minimum
					// width. Only the sheet section takes the new width, so the printable content
					// keeps its own size inside the wider or narrower sheet.
					double anchoMinimo = report.getAnchoMinimo();
					for (EditorElement elemento : report.getElements()) {
						if (elemento instanceof EditorPage) {
							elemento.setWidth(anchoMinimo);
						}
					}
					for (EditorPage pagina : report.getPaginas()) {
						for (EditorElement elemento : pagina.getElements()) {
							if (elemento instanceof EditorSection) {
								((EditorSection) elemento).setWidth(anchoMinimo);
							}
						}
						pagina.setWidth(anchoMinimo);
					}
					report.setWidth(anchoMinimo);
					margenes.setSize(valor, margenes.getMmBounds().height);
					report.ajustarReport();
					actualizarPrevisualizacion();
				} else {
					// On rejection the spinner is restored from the unchanged sheet width,
					// converted back to inches when needed, so widget and model agree again.
					FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
							"titleDimensionesNoValidas", "msgDimensionesNoValidas");
					if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
						spinnerAnchoDocumento.setSelection((int) (FuncionesGraficas
								.milimetrosAPulgadas((margenes.getMmBounds().width)) * FACTOR_SPINNERS));
					} else {
						spinnerAnchoDocumento.setSelection((int) (margenes.getMmBounds().width * FACTOR_SPINNERS));
					}
				}
			}
		});

		// Label + text alto
		labelAlto = new Label(grupoDimensiones, SWT.NONE);
		labelAlto.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelAlto.setText(ResourceManager.getText("GeneradorDeInformes", "labelAlto"));
		this.spinnerAltoDocumento = new Spinner(grupoDimensiones, SWT.BORDER);
		this.spinnerAltoDocumento.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Applies a new sheet height. Unlike the width handler, the pages and the report take the
		// new height itself.
		this.spinnerAltoDocumento.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				double valor = (double) spinnerAltoDocumento.getSelection() / FACTOR_SPINNERS;// 2
																								// digitos
																								// de
																								// precision
				if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
					valor = FuncionesGraficas.pulgadasAMilimetros(valor);
				}
				if (validarDimensiones(margenes.getMmBounds().width, valor, report.getMargenSuperior(),
						report.getMargenInferior(), report.getMargenIzquierdo(), report.getMargenDerecho(),
						report.getFilas(), report.getColumnas(), report.getMargenHorizontal(),
						report.getMargenVertical())) {

					double altoMinimo = valor;
					for (EditorElement elemento : report.getElements()) {
						if (elemento instanceof EditorPage) {
							elemento.setHeight(altoMinimo);
						}
					}
					for (EditorPage pagina : report.getPaginas()) {
						for (EditorElement elemento : pagina.getElements()) {
							if (elemento instanceof EditorSection) {
								// Each section is set to 30% of its page's current height minus 10
								// mm. The page is resized only afterwards, so the old height is
								// used: a page of 297 mm gives 297 × 0.3 − 10 = 79.1 mm.
								double altura = pagina.getMmBounds().height * 0.3 - 10.0;
								((EditorSection) elemento).setHeight(altura);
							}
						}
						pagina.setHeight(altoMinimo);
					}
					report.setHeight(altoMinimo);
					margenes.setSize(margenes.getMmBounds().width, valor);
					report.ajustarReport();
					actualizarPrevisualizacion();
				} else {
					FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
							"titleDimensionesNoValidas", "msgDimensionesNoValidas");
					if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
						spinnerAltoDocumento.setSelection((int) (FuncionesGraficas
								.milimetrosAPulgadas((margenes.getMmBounds().height)) * FACTOR_SPINNERS));
					} else {
						spinnerAltoDocumento.setSelection((int) (margenes.getMmBounds().height * FACTOR_SPINNERS));
					}
				}
			}
		});

		// Label + checkBox apaisado
		Label labelOrientacion = new Label(grupoDimensiones, SWT.NONE);
		labelOrientacion.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelOrientacion.setText(ResourceManager.getText("GeneradorDeInformes", "labelOrientacion"));
		this.botonOrientacion = new Button(grupoDimensiones, SWT.CHECK);
		this.botonOrientacion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Toggles landscape by swapping the sheet's width and height. For example, 210 × 297
		// becomes 297 × 210. The swapped size is validated against the current margins before
		// anything changes.
		this.botonOrientacion.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				boolean isApaisado = botonOrientacion.getSelection();
				double ancho = margenes.getMmBounds().height;
				double alto = margenes.getMmBounds().width;
				if (validarDimensiones(ancho, alto, report.getMargenSuperior(), report.getMargenInferior(),
						report.getMargenIzquierdo(), report.getMargenDerecho(), report.getFilas(),
						report.getColumnas(), report.getMargenHorizontal(), report.getMargenVertical())) {
					// On acceptance both the sheet section and the report take the swapped size.
					// The spinners are then resynced, because the limits for predefined formats
					// depend on orientation.
					margenes.setSize(ancho, alto);
					report.setSize(ancho, alto);
					report.setApaisado(botonOrientacion.getSelection());
					report.ajustarReport();
					// Actualizar spinner por si aumenta o reduce el tamaño
					// mínimo
					actualizarSpinners();
					actualizarPrevisualizacion();
				} else {
					FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
							"titleDimensionesNoValidas", "msgDimensionesNoValidas");
					// Rejection unticks or reticks the box, so it keeps matching the unchanged
					// orientation.
					botonOrientacion.setSelection(!isApaisado);
				}
			}
		});

		// Parte de márgenes del documento

		Group grupoMargenes = new Group(this, SWT.NONE);
		// Margins group. Each of the four handlers converts and validates only its own margin,
		// with the other three taken from the report.
		grupoMargenes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grupoMargenes.setText(ResourceManager.getText("GeneradorDeInformes", "grupoDocumentoMargenes"));
		grupoMargenes.setLayout(new GridLayout(2, true));

		// Label + textBox margen izquierdo

		labelMargenIzquierdo = new Label(grupoMargenes, SWT.NONE);
		labelMargenIzquierdo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelMargenIzquierdo.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenIzquierdo"));
		this.spinnerMargenIzquierdo = new Spinner(grupoMargenes, SWT.BORDER);
		this.spinnerMargenIzquierdo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Applies a new left margin. Unlike the size handlers, margin handlers do not call
		// `ajustarReport`; they only store the value and redraw the preview.
		this.spinnerMargenIzquierdo.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				double valor = (double) spinnerMargenIzquierdo.getSelection() / FACTOR_SPINNERS;// 2
																								// digitos
																								// de
																								// precision
				if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
					valor = FuncionesGraficas.pulgadasAMilimetros(valor);
				}
				if (validarDimensiones(margenes.getMmBounds().width, margenes.getMmBounds().height,
						report.getMargenSuperior(), report.getMargenInferior(), valor, report.getMargenDerecho(),
						report.getFilas(), report.getColumnas(), report.getMargenHorizontal(),
						report.getMargenVertical())) {

					// `setMargenes` takes positions top, bottom, right, left, as the four margin
					// handlers show. Here only the left slot is filled and the others are null.
					report.setMargenes(null, null, null, valor);
					actualizarPrevisualizacion();
				} else {
					FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
							"titleDimensionesNoValidas", "msgDimensionesNoValidas");

					if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
						spinnerMargenIzquierdo.setSelection((int) (FuncionesGraficas
								.milimetrosAPulgadas((report.getMargenIzquierdo())) * FACTOR_SPINNERS));
					} else {
						// Restores the spinner from the report's stored left margin, scaled to
						// hundredths.
						spinnerMargenIzquierdo.setSelection((int) (report.getMargenIzquierdo() * FACTOR_SPINNERS));
					}
				}
			}
		});

		// Label + textBox margen derecho
		labelMargenDerecho = new Label(grupoMargenes, SWT.NONE);
		labelMargenDerecho.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelMargenDerecho.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenDerecho"));
		this.spinnerMargenDerecho = new Spinner(grupoMargenes, SWT.BORDER);
		this.spinnerMargenDerecho.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		this.spinnerMargenDerecho.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				double valor = (double) spinnerMargenDerecho.getSelection() / FACTOR_SPINNERS;// 2
																								// digitos
																								// de
																								// precision
				if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
					valor = FuncionesGraficas.pulgadasAMilimetros(valor);
				}
				if (validarDimensiones(margenes.getMmBounds().width, margenes.getMmBounds().height,
						report.getMargenSuperior(), report.getMargenInferior(), report.getMargenIzquierdo(), valor,
						report.getFilas(), report.getColumnas(), report.getMargenHorizontal(),
						report.getMargenVertical())) {

					// Right margin goes in the third position of `setMargenes`.
					report.setMargenes(null, null, valor, null);
					actualizarPrevisualizacion();
				} else {
					FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
							"titleDimensionesNoValidas", "msgDimensionesNoValidas");
					if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
						spinnerMargenDerecho.setSelection((int) (FuncionesGraficas
								.milimetrosAPulgadas((report.getMargenDerecho())) * FACTOR_SPINNERS));
					} else {
						spinnerMargenDerecho.setSelection((int) (report.getMargenDerecho() * FACTOR_SPINNERS));
					}
				}
			}
		});

		// Label + textBox margen superior
		labelMargenSuperior = new Label(grupoMargenes, SWT.NONE);
		labelMargenSuperior.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelMargenSuperior.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenSuperior"));
		this.spinnerMargenSuperior = new Spinner(grupoMargenes, SWT.BORDER);
		this.spinnerMargenSuperior.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		this.spinnerMargenSuperior.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				double valor = (double) spinnerMargenSuperior.getSelection() / FACTOR_SPINNERS;// 2
																								// digitos
																								// de
																								// precision
				if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
					valor = FuncionesGraficas.pulgadasAMilimetros(valor);
				}
				if (validarDimensiones(margenes.getMmBounds().width, margenes.getMmBounds().height, valor,
						report.getMargenInferior(), report.getMargenIzquierdo(), report.getMargenDerecho(),
						report.getFilas(), report.getColumnas(), report.getMargenHorizontal(),
						report.getMargenVertical())) {

					// Top margin goes in the first position of `setMargenes`.
					report.setMargenes(valor, null, null, null);
					actualizarPrevisualizacion();
				} else {
					FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
							"titleDimensionesNoValidas", "msgDimensionesNoValidas");
					if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
						spinnerMargenSuperior.setSelection((int) (FuncionesGraficas
								.milimetrosAPulgadas((report.getMargenSuperior())) * FACTOR_SPINNERS));
					} else {
						spinnerMargenSuperior.setSelection((int) (report.getMargenSuperior() * FACTOR_SPINNERS));
					}
				}
			}
		});

		// Label + textBox margen inferior
		labelMargenInferior = new Label(grupoMargenes, SWT.NONE);
		labelMargenInferior.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelMargenInferior.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenInferior"));
		this.spinnerMargenInferior = new Spinner(grupoMargenes, SWT.BORDER);
		this.spinnerMargenInferior.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		this.spinnerMargenInferior.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				double valor = (double) spinnerMargenInferior.getSelection() / FACTOR_SPINNERS;// 2
																								// digitos
																								// de
																								// precision
				if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
					valor = FuncionesGraficas.pulgadasAMilimetros(valor);
				}
				if (validarDimensiones(margenes.getMmBounds().width, margenes.getMmBounds().height,
						report.getMargenSuperior(), valor, report.getMargenIzquierdo(), report.getMargenDerecho(),
						report.getFilas(), report.getColumnas(), report.getMargenHorizontal(),
						report.getMargenVertical())) {

					// Bottom margin goes in the second position of `setMargenes`.
					report.setMargenes(null, valor, null, null);
					actualizarPrevisualizacion();
				} else {
					FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
							"titleDimensionesNoValidas", "msgDimensionesNoValidas");
					if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
						spinnerMargenInferior.setSelection((int) (FuncionesGraficas
								.milimetrosAPulgadas((report.getMargenInferior())) * FACTOR_SPINNERS));
					} else {
						spinnerMargenInferior.setSelection((int) (report.getMargenInferior() * FACTOR_SPINNERS));
					}
				}
			}
		});

		// Shared spinner setup: two decimals, arrow steps of 1.00 unit and a minimum of zero. The
		// size maxima are set later per format in `actualizarSpinners`. SWT clamps selections to
		// the range, so this setup must come before any value is loaded.
		spinnerAnchoDocumento.setDigits(DECIMALES);
		spinnerAnchoDocumento.setIncrement(INCREMENTO);
		spinnerAnchoDocumento.setMinimum(0);

		spinnerAltoDocumento.setDigits(DECIMALES);
		spinnerAltoDocumento.setIncrement(INCREMENTO);
		spinnerAltoDocumento.setMinimum(0);

		spinnerMargenDerecho.setDigits(DECIMALES);
		spinnerMargenDerecho.setIncrement(INCREMENTO);
		spinnerMargenDerecho.setMinimum(0);
		spinnerMargenDerecho.setMaximum(MAX_MM_MARGEN);

		spinnerMargenIzquierdo.setDigits(DECIMALES);
		spinnerMargenIzquierdo.setIncrement(INCREMENTO);
		spinnerMargenIzquierdo.setMinimum(0);
		spinnerMargenIzquierdo.setMaximum(MAX_MM_MARGEN);

		spinnerMargenSuperior.setDigits(DECIMALES);
		spinnerMargenSuperior.setIncrement(INCREMENTO);
		spinnerMargenSuperior.setMinimum(0);
		spinnerMargenSuperior.setMaximum(MAX_MM_MARGEN);

		spinnerMargenInferior.setDigits(DECIMALES);
		spinnerMargenInferior.setIncrement(INCREMENTO);
		spinnerMargenInferior.setMinimum(0);
		spinnerMargenInferior.setMaximum(MAX_MM_MARGEN);

		// Otras propiedades
		Group grupoOtros = new Group(this, SWT.NONE);
		grupoOtros.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grupoOtros.setText(ResourceManager.getText("GeneradorDeInformes", "grupoDocumentoOtros"));
		grupoOtros.setLayout(new GridLayout(2, true));

		Label labelTF = new Label(grupoOtros, SWT.NONE);
		labelTF.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelTF.setText(ResourceManager.getText("GeneradorDeInformes", "labelVariasPaginas"));
		this.botonTF = new Button(grupoOtros, SWT.CHECK);
		this.botonTF.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The check box starts from the report's flag, and its handler writes every change
		// straight back, with no validation.
		this.botonTF.setSelection(report.isVariasPaginas());
		this.botonTF.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				report.setVariasPaginas(botonTF.getSelection());
			}
		});

		// The per-type extras are built here, after `botonTF` exists, because the `Documento`
		// branch adds a second listener to it.
		cargarGrupoOtros(grupoOtros);
		// Apartado de previsualización
		Group grupoPrevisualizacion = new Group(this, SWT.NONE);
		grupoPrevisualizacion.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 3));
		grupoPrevisualizacion.setText(ResourceManager.getText("GeneradorDeInformes", "grupoPrevisualizacion"));
		grupoPrevisualizacion.setLayout(new GridLayout(1, false));

		// The preview is bound to the same report instance, so it reflects the model whenever
		// `actualizar` is called.
		previsualizador = new PrevisualizadorDocumento(grupoPrevisualizacion, report);
		previsualizador.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Apartado de fuentes

		Group grupoFuentes = new Group(this, SWT.NONE);
		grupoFuentes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grupoFuentes.setText(ResourceManager.getText("GeneradorDeInformes", "grupoFuentes"));
		grupoFuentes.setLayout(new GridLayout(3, true));

		// Fuente texto
		Label labelFuenteTexto = new Label(grupoFuentes, SWT.NONE);
		labelFuenteTexto.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelFuenteTexto.setText(ResourceManager.getText("GeneradorDeInformes", "labelFuenteTexto"));
		fuenteTexto = new Text(grupoFuentes, SWT.BORDER);
		fuenteTexto.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Until the model is loaded, all three font fields show the default font.
		// `actualizarSpinners` overwrites them with the report's own fonts when those are set.
		FontData fuentePorDefecto = ConstantesInformes.FUENTE_POR_DEFECTO;
		fuenteTexto
				.setText(
						PropertiesUtils.getTextFontFromParams(fuentePorDefecto.getName(), fuentePorDefecto.getHeight(),
								fuentePorDefecto.getStyle(), 0));
		fuenteTexto.setEnabled(false);
		botonFuenteTexto = new Button(grupoFuentes, SWT.PUSH);
		botonFuenteTexto.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		// Cargar imagen para el botón
		botonFuenteTexto.setImage(imagenBotones);
		botonFuenteTexto.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// The dialog opens on the report's current text font when one is set. Cancelling
				// returns null and leaves everything unchanged.
				FontDialog dialogo = new FontDialog(getShell());
				if (report.getFuenteTexto() != null) {
					FontData[] fuentes = { report.getFuenteTexto() };
					dialogo.setFontList(fuentes);
				}
				FontData fuente = dialogo.open();
				// Only a returned font with a non-empty name is stored.
				if (fuente != null && !fuente.getName().equals("")) {
					int effect = 0;
					try {
						// Subrayado y tachado solo accesibles en Windows
						Class<?> logFontClass = Class.forName("org.eclipse.swt.internal.win32.LOGFONT");
						Object logFont = FontData.class.getField("data").get(fuente);
						int ul = logFontClass.getField("lfUnderline").getInt(logFont);
						// Strike-out contributes 2 and underline contributes its raw value. For
						// example, underline 1 with strike-out 1 gives 1 | 2 = 3, which is passed
						// as the fourth argument when describing the font.
						int so = logFontClass.getField("lfStrikeOut").getInt(logFont) == 1 ? 2
								: 0;
						effect = ul | so;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					report.setFuenteTexto(fuente);
					fuenteTexto.setText(PropertiesUtils.getTextFontFromParams(fuente.getName(), fuente.getHeight(),
							fuente.getStyle(), effect));
				}
			}
		});

		// Fuente número
		Label labelFuenteNumero = new Label(grupoFuentes, SWT.NONE);
		labelFuenteNumero.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelFuenteNumero.setText(ResourceManager.getText("GeneradorDeInformes", "labelFuenteNumero"));
		fuenteNumero = new Text(grupoFuentes, SWT.BORDER);
		fuenteNumero.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		fuenteNumero.setText(PropertiesUtils.getTextFontFromParams(fuentePorDefecto.getName(),
				fuentePorDefecto.getHeight(), fuentePorDefecto.getStyle()));
		fuenteNumero.setEnabled(false);
		botonFuenteNumero = new Button(grupoFuentes, SWT.PUSH);
		botonFuenteNumero.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		// Cargar imagen para el botón
		botonFuenteNumero.setImage(imagenBotones);
		botonFuenteNumero.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Number font: same dialog flow as the text font, but any non-null result is
				// stored and the description has no underline or strike-out part.
				FontDialog dialogo = new FontDialog(getShell());
				if (report.getFuenteNumero() != null) {
					FontData[] fuentes = { report.getFuenteNumero() };
					dialogo.setFontList(fuentes);
				}
				FontData fuente = dialogo.open();
				if (fuente != null) {
					report.setFuenteNumero(fuente);
					fuenteNumero.setText(PropertiesUtils.getTextFontFromParams(fuente.getName(), fuente.getHeight(),
							fuente.getStyle()));
				}
			}
		});
		// Fuente fecha
		Label labelFuenteFecha = new Label(grupoFuentes, SWT.NONE);
		labelFuenteFecha.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelFuenteFecha.setText(ResourceManager.getText("GeneradorDeInformes", "labelFuenteFecha"));
		fuenteFecha = new Text(grupoFuentes, SWT.BORDER);
		fuenteFecha.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		fuenteFecha.setText(PropertiesUtils.getTextFontFromParams(fuentePorDefecto.getName(),
				fuentePorDefecto.getHeight(), fuentePorDefecto.getStyle()));
		fuenteFecha.setEnabled(false);
		botonFuenteFecha = new Button(grupoFuentes, SWT.PUSH);
		botonFuenteFecha.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		// Cargar imagen para el botón
		botonFuenteFecha.setImage(imagenBotones);
		botonFuenteFecha.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Date font: same flow as the number font.
				FontDialog dialogo = new FontDialog(getShell());
				if (report.getFuenteFecha() != null) {
					FontData[] fuentes = { report.getFuenteFecha() };
					dialogo.setFontList(fuentes);
				}
				FontData fuente = dialogo.open();
				if (fuente != null) {
					report.setFuenteFecha(fuente);
					fuenteFecha.setText(PropertiesUtils.getTextFontFromParams(fuente.getName(), fuente.getHeight(),
							fuente.getStyle()));
				}
			}
		});

		// Leyenda
		Group grupoLeyenda = new Group(this, SWT.NONE);
		grupoLeyenda.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		grupoLeyenda.setText(ResourceManager.getText("GeneradorDeInformes", "grupoLeyenda"));
		grupoLeyenda.setLayout(new GridLayout(2, false));

		// Each legend swatch is a 16 × 16 image filled with its zone colour. The GC is disposed
		// before the variable is reused for the next image.
		this.imagenZonaMargenes = new Image(Display.getCurrent(), 16, 16);
		// GC para dibujar sobre la imagen
		GC gc = new GC(imagenZonaMargenes);
		gc.setBackground(colorZonaMargenes);
		gc.fillRectangle(imagenZonaMargenes.getBounds());
		gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		gc.drawRectangle(imagenZonaMargenes.getBounds());
		gc.dispose();

		// Etiqueta zona margenes
		Label labelZonaMargenes = new Label(grupoLeyenda, SWT.NONE);
		labelZonaMargenes.setImage(imagenZonaMargenes);

		labelZonaMargenes.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		Label leyendaZonaMargenes = new Label(grupoLeyenda, SWT.NONE);
		leyendaZonaMargenes.setText(ResourceManager.getText("GeneradorDeInformes", "zonaMargenes"));
		leyendaZonaMargenes.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// Dibujar imagen zona imprimible
		this.imagenZonaImprimible = new Image(Display.getCurrent(), 16, 16);
		// GC para dibujar sobre la imagen
		gc = new GC(imagenZonaImprimible);
		gc.setBackground(colorZonaImprimible);
		gc.fillRectangle(imagenZonaImprimible.getBounds());
		gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		gc.drawRectangle(imagenZonaMargenes.getBounds());
		gc.dispose();
		// Etiqueta zona imprimible
		Label labelZonaImprimible = new Label(grupoLeyenda, SWT.NONE);
		labelZonaImprimible
				.setText(ResourceManager.getText("GeneradorDeInformes", "zonaImprimible"));
		labelZonaImprimible.setImage(imagenZonaImprimible);
		labelZonaImprimible.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		Label leyendaZonaImprimible = new Label(grupoLeyenda, SWT.NONE);
		leyendaZonaImprimible.setText(ResourceManager.getText("GeneradorDeInformes", "zonaImprimible"));
		leyendaZonaImprimible.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		// Dibujar imagen orla verde
		imagenZonaPagina = new Image(Display.getCurrent(), 16, 16);
		// GC para dibujar sobre la imagen
		gc = new GC(imagenZonaPagina);
		gc.setBackground(colorZonaPagina);
		gc.fillRectangle(imagenZonaPagina.getBounds());
		gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		gc.drawRectangle(imagenZonaPagina.getBounds());
		// Etiqueta zona pagina
		Label labelZonaPagina = new Label(grupoLeyenda, SWT.NONE);
		labelZonaPagina.setText(ResourceManager.getText("GeneradorDeInformes", "zonaPagina"));
		labelZonaPagina.setImage(imagenZonaPagina);
		labelZonaPagina.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		Label leyendaZonaPagina = new Label(grupoLeyenda, SWT.NONE);
		leyendaZonaPagina.setText(ResourceManager.getText("GeneradorDeInformes", "zonaPagina"));
		leyendaZonaPagina.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// Liberar el GC
		gc.dispose();

		// Grupo de botones
		Composite grupoBotones = new Composite(this, SWT.NONE);
		// Button row spanning both grid columns and aligned to the right.
		grupoBotones.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 2, 1));
		grupoBotones.setLayout(new GridLayout(1, true));

		// Boton para establecer los valores por defecto
		botonValoresDefecto = new Button(grupoBotones, SWT.PUSH);
		botonValoresDefecto.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1));
		botonValoresDefecto.setText(ResourceManager.getText("GeneradorDeInformes", "botonValoresDefecto"));
		botonValoresDefecto.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				establecerValoresPorDefecto();
			}
		});
	}

	/**
	 * Releases the images and colours this class created. The colours are created in the
	 * constructor before any listener exists, so they are set by the time this runs.
	 */
	private void disposeWidget() {
		if (imagenZonaImprimible != null) {
			imagenZonaImprimible.dispose();
		}
		if (imagenZonaMargenes != null) {
			imagenZonaMargenes.dispose();
		}
		if (imagenZonaPagina != null) {
			imagenZonaPagina.dispose();
		}
		if (imagenBotones != null) {
			imagenBotones.dispose();
		}
		colorZonaMargenes.dispose();
		colorZonaImprimible.dispose();
		colorZonaPagina.dispose();
	}

	/**
	 * Método para actualizar los datos
	 */
	private void cargarReport() {
		// Actualizar el formato
		comboFormato.select(report.getFormato().ordinal());
		botonOrientacion.setSelection(report.isApaisado());
		botonTF.setSelection(report.isVariasPaginas());
		if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
			spinnerMargenSuperior.setSelection((int) (FuncionesGraficas.milimetrosAPulgadas((report.getMargenSuperior()))
					* FACTOR_SPINNERS));
			spinnerMargenInferior.setSelection((int) (FuncionesGraficas.milimetrosAPulgadas((report.getMargenInferior()))
					* FACTOR_SPINNERS));
			spinnerMargenDerecho.setSelection(
					(int) (FuncionesGraficas.milimetrosAPulgadas((report.getMargenDerecho()))
							* FACTOR_SPINNERS));
			spinnerMargenIzquierdo.setSelection((int) (FuncionesGraficas
					.milimetrosAPulgadas((report.getMargenIzquierdo())) * FACTOR_SPINNERS));
		} else {
			spinnerMargenSuperior.setSelection((int) (report.getMargenSuperior() * FACTOR_SPINNERS));
			spinnerMargenInferior.setSelection((int) (report.getMargenInferior() * FACTOR_SPINNERS));
			spinnerMargenDerecho.setSelection((int) (report.getMargenDerecho() * FACTOR_SPINNERS));
			spinnerMargenIzquierdo.setSelection((int) (report.getMargenIzquierdo() * FACTOR_SPINNERS));
		}
		actualizarSpinners();
	}

	/**
	 * Pushes the model into the spinners for the current format. Custom formats get wide fixed
	 * maxima, and their size spinners are enabled unless the report is a `Ticket`. Predefined
	 * formats get the standard sheet size, locked in disabled spinners. Each maximum is set before
	 * its selection, because SWT clamps the selection to the current range.
	 */
	private void actualizarSpinners() {
		switch (report.getFormato()) {
		case PERSONALIZADO_MM:
			if (report.getTipo() != TipoDocumento.Ticket) {
				activar(spinnerAnchoDocumento);
				activar(spinnerAltoDocumento);
			}
			// With millimetres, for example, a width of 210 mm loads as 21000 against a maximum of
			// 100000 × 100.
			spinnerAnchoDocumento.setMaximum(MAX_MM_ANCHO * FACTOR_SPINNERS);
			spinnerAltoDocumento.setMaximum(MAX_MM_ALTO * FACTOR_SPINNERS);
			spinnerAltoDocumento.setMinimum(0);
			spinnerAnchoDocumento.setMinimum(0);
			spinnerAnchoDocumento.setSelection((int) (margenes.getMmBounds().width * FACTOR_SPINNERS));
			spinnerAltoDocumento.setSelection((int) (margenes.getMmBounds().height * FACTOR_SPINNERS));
			spinnerMargenSuperior.setSelection((int) (report.getMargenSuperior() * FACTOR_SPINNERS));
			spinnerMargenInferior.setSelection((int) (report.getMargenInferior() * FACTOR_SPINNERS));
			spinnerMargenDerecho.setSelection((int) (report.getMargenDerecho() * FACTOR_SPINNERS));
			spinnerMargenIzquierdo.setSelection((int) (report.getMargenIzquierdo() * FACTOR_SPINNERS));
			break;
		case PERSONALIZADO_PULGADAS:
			if (report.getTipo() != TipoDocumento.Ticket) {
				activar(spinnerAnchoDocumento);
				activar(spinnerAltoDocumento);
			}
			spinnerAnchoDocumento.setMaximum(MAX_PULGADAS_ANCHO * FACTOR_SPINNERS);
			spinnerAltoDocumento.setMaximum(MAX_PULGADAS_ALTO * FACTOR_SPINNERS);
			spinnerAltoDocumento.setMinimum(0);
			spinnerAnchoDocumento.setMinimum(0);
			spinnerAnchoDocumento.setSelection((int) (FuncionesGraficas
					.milimetrosAPulgadas((margenes.getMmBounds().width)) * FACTOR_SPINNERS));
			spinnerAltoDocumento.setSelection((int) (FuncionesGraficas
					.milimetrosAPulgadas((margenes.getMmBounds().height)) * FACTOR_SPINNERS));
			spinnerMargenSuperior.setSelection(
					(int) (FuncionesGraficas.milimetrosAPulgadas((report.getMargenSuperior())) * FACTOR_SPINNERS));
			spinnerMargenInferior.setSelection(
					(int) (FuncionesGraficas.milimetrosAPulgadas((report.getMargenInferior())) * FACTOR_SPINNERS));
			spinnerMargenDerecho.setSelection(
					(int) (FuncionesGraficas.milimetrosAPulgadas((report.getMargenDerecho())) * FACTOR_SPINNERS));
			spinnerMargenIzquierdo.setSelection(
					(int) (FuncionesGraficas.milimetrosAPulgadas((report.getMargenIzquierdo())) * FACTOR_SPINNERS));
			break;
		default:
			// Predefined format: the standard sheet size (for example 210 × 297 for portrait A4)
			// becomes both maximum and selection. The minimum is the content minimum plus the two
			// matching margins, so a minimum width of 150 with margins of 10 and 10 gives 17000.
			Dimension dimension = FuncionesGraficas
					.getDimensionesHoja(report.getFormato(), !report.isApaisado());
			spinnerAnchoDocumento.setMaximum(dimension.width * FACTOR_SPINNERS);
			spinnerAltoDocumento.setMaximum(dimension.height * FACTOR_SPINNERS);
			spinnerAltoDocumento.setMinimum((int) ((report.getAltoMinimo() + report.getMargenInferior()
					+ report.getMargenSuperior()) * FACTOR_SPINNERS));
			spinnerAnchoDocumento.setMinimum((int) ((report.getAnchoMinimo() + report.getMargenDerecho()
					+ report.getMargenIzquierdo()) * FACTOR_SPINNERS));
			spinnerAnchoDocumento.setSelection(dimension.width * FACTOR_SPINNERS);
			spinnerAltoDocumento.setSelection(dimension.height * FACTOR_SPINNERS);
			desactivar(spinnerAnchoDocumento);
			desactivar(spinnerAltoDocumento);
			spinnerMargenSuperior.setSelection((int) (report.getMargenSuperior() * FACTOR_SPINNERS));
			spinnerMargenInferior.setSelection((int) (report.getMargenInferior() * FACTOR_SPINNERS));
			spinnerMargenDerecho.setSelection((int) (report.getMargenDerecho() * FACTOR_SPINNERS));
			spinnerMargenIzquierdo
					.setSelection((int) (report.getMargenIzquierdo() * FACTOR_SPINNERS));
			break;
		}

		// Label grid values exist only for `Etiqueta`. Gaps are shown in inches or millimetres to
		// match the format.
		if (report.getTipo() == TipoDocumento.Etiqueta) {
			if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
				spinnerMargenHorizontal.setSelection(
						(int) ((FuncionesGraficas.milimetrosAPulgadas(report.getMargenHorizontal())) * FACTOR_SPINNERS));
				spinnerMargenVertical.setSelection(
						(int) ((FuncionesGraficas.milimetrosAPulgadas(report.getMargenVertical())) * FACTOR_SPINNERS));
			} else {
				spinnerMargenHorizontal.setSelection((int) (report.getMargenHorizontal() * FACTOR_SPINNERS));
				spinnerMargenVertical.setSelection((int) (report.getMargenVertical() * FACTOR_SPINNERS));
			}
			spinnerFilas.setSelection(report.getFilas());
			spinnerColumnas.setSelection(report.getColumnas());

		} else {
			// For `Informe` and `MemoriaContable`, the page spinner mirrors the actual page count.
			// A period count of 0 marks dynamic periods.
			if (report.getTipo() == TipoDocumento.Informe || report.getTipo() == TipoDocumento.MemoriaContable) {
				spinnerFilasInforme.setSelection(report.getFilas());
				spinnerHojasInforme.setSelection(report.getPaginas().size());
				// Period settings can be changed only while the document is new. For an existing
				// document both controls are disabled.
				if (!GeneradorDeInformes.isDocumentoNuevo()) {
					spinnerPeriodosFijosInforme.setEnabled(false);
					botonPeriodosDinamicos.setEnabled(false);
				} else {
					botonPeriodosDinamicos.setEnabled(true);
					if (report.getPeriodos() == 0) {
						// se pone temporalmente a false pero cuando se active
						// de nuevo se pondra activo
						spinnerPeriodosFijosInforme.setEnabled(false);
					} else {
						spinnerPeriodosFijosInforme.setEnabled(true);
					}
				}
				if (report.getPeriodos() == 0) {
					botonPeriodosDinamicos.setSelection(true);
				} else {
					botonPeriodosDinamicos.setSelection(false);
				}
				// With dynamic periods this sets 0, which SWT clamps to the spinner's minimum of
				// 1.
				spinnerPeriodosFijosInforme.setSelection(report.getPeriodos());
			}
		}
		if (report.getTipo() == TipoDocumento.Documento) {
			spinnerFilas.setSelection(report.getFilas());
		}

		// Font descriptions are rebuilt from the report with the three-argument form, so the text
		// font shown here carries no underline or strike-out part.
		if (report.getFuenteFecha() != null) {
			fuenteFecha.setText(PropertiesUtils.getTextFontFromParams(report
					.getFuenteFecha().getName(),
					report.getFuenteFecha().getHeight(), report.getFuenteFecha()
							.getStyle()));
		}
		if (report.getFuenteNumero() != null) {
			fuenteNumero.setText(PropertiesUtils
					.getTextFontFromParams(report.getFuenteNumero().getName(),
							report.getFuenteNumero().getHeight(), report
									.getFuenteNumero().getStyle()));
		}
		if (report.getFuenteTexto() != null) {
			fuenteTexto.setText(PropertiesUtils.getTextFontFromParams(report
					.getFuenteTexto().getName(), report.getFuenteTexto()
					.getHeight(), report.getFuenteTexto().getStyle()));
		}

	}

	/**
	 * Actualizar combos
	 */

	private void actualizarCombos() {
		// Selects the combo entry by enum ordinal, which relies on the fill order from
		// `crearComponentes`.
		this.comboFormato.select(report.getFormato().ordinal());
	}

	/**
	 * Método para actualizar los componentes que no sean de texto
	 */
	private void actualizarComponentes() {
		// Según el tipo de informe que lo muestre todo o no y una cosa u otra
		switch (report.getTipo()) {
		case Documento:
		case Listado:
		case Vale:
		case MemoriaContable:
		case Informe:
			// No se cambia nada
			activar(comboFormato);
			activar(botonOrientacion);
			activar(spinnerAnchoDocumento);
			activar(spinnerAltoDocumento);
			activar(spinnerMargenIzquierdo);
			activar(spinnerMargenDerecho);
			activar(spinnerMargenSuperior);
			activar(spinnerMargenInferior);
			break;
		case Ticket:
			// No se deja cambiar la orientación
			activar(comboFormato);
			desactivar(botonOrientacion);
			activar(spinnerAnchoDocumento);
			activar(spinnerAltoDocumento);
			activar(spinnerMargenIzquierdo);
			activar(spinnerMargenDerecho);
			activar(spinnerMargenSuperior);
			activar(spinnerMargenInferior);
			break;
		case Etiqueta:
			activar(comboFormato);
			activar(botonOrientacion);
			activar(spinnerAnchoDocumento);
			activar(spinnerAltoDocumento);
			activar(spinnerMargenIzquierdo);
			activar(spinnerMargenDerecho);
			activar(spinnerMargenSuperior);
			activar(spinnerMargenInferior);
			break;
		default:
			break;
		}
	}

	/**
	 * Actualizar la previsualización
	 */
	private void actualizarPrevisualizacion() {
		this.previsualizador.actualizar();
	}

	/**
	 * Método para refrescar los datos mostrados al seleccionar un objeto
	 * distinto
	 */
	@Override
	public void refrescar(EditorElement e) {
		botonOrientacion.setSelection(report.isApaisado());
		botonTF.setSelection(report.isVariasPaginas());
		if (report.getTipo() == TipoDocumento.Documento) {
			// The reverse-side state is not stored as a flag. It is derived by looking for any
			// page of type `Reverso`, and the last-page option is only enabled when one exists.
			boolean reverso = false;
			for (EditorPage ep : report.getPaginas()) {
				if (ep.getTipo() == TipoPagina.Reverso) {
					reverso = true;
					break;
				}
			}
			this.botonReverso.setSelection(reverso);
			this.botonReversoUltimaPag.setEnabled(reverso);
			this.botonReversoUltimaPag.setSelection(report.reversoUltimaPagina());
		} else {
			if (report.getTipo() == TipoDocumento.Informe || report.getTipo() == TipoDocumento.MemoriaContable) {
				spinnerHojasInforme.setSelection(report.getPaginas().size());
				spinnerFilasInforme.setSelection(report.getFilas());
				// Dynamic periods (0) only tick the box and leave the fixed spinner's value alone.
				// A fixed count also loads the spinner.
				if (report.getPeriodos() == 0) {
					botonPeriodosDinamicos.setSelection(true);
				} else {
					botonPeriodosDinamicos.setSelection(false);
					spinnerPeriodosFijosInforme.setSelection(report.getPeriodos());
				}
			}
		}
		// Order matters: enabling by type first, then `actualizarSpinners`, which may disable the
		// size spinners for predefined formats, then the preview and the combo.
		actualizarComponentes();
		actualizarSpinners();
		actualizarPrevisualizacion();
		actualizarCombos();
	}

	/** ********** Métodos varios ********* **/

	private void desactivar(Control control) {
		if (control instanceof StyledText) {
			((StyledText) control).setText("");
		} else if (control instanceof Combo) {
			((Combo) control).setText("");
		} else if (control instanceof Table) {
			((Table) control).removeAll();
		}
		control.setEnabled(false);
	}

	private void activar(Control control) {
		control.setEnabled(true);
	}

	@Override
	public void repintar() {
		// No hace nada
	}

	/**
	 * Establecer las dimensiones, TF y márgenes POR DEFECTO
	 */
	public void establecerValoresPorDefecto() {
		switch (report.getTipo()) {
		case Documento:
		case Ticket:
		case Listado:
		case MemoriaContable:
		case Informe:
		case Vale:
		case Etiqueta:
			margenes.setSize(
					FuncionesGraficas.getDimensionesHoja(TipoFormato.A4, true).getWidth(),
					FuncionesGraficas.getDimensionesHoja(TipoFormato.A4, true).getHeight());
			break;
		default:
			break;
		}
		report.reset();
		// Refrescar información
		refrescar(null);
	}

	/**
	 * Método para validar las dimensiones del report y sus áreas de impresión
	 *
	 * @param ancho
	 *            Ancho total escogido del report
	 * @param alto
	 *            Alto total escogido del report
	 * @param margenSuperior
	 *            Margen superior escogido/default para el report
	 * @param margenInferior
	 *            Margen inferior escogido/default para el report
	 * @param margenIzquierdo
	 *            Margen izquierdo escogido/default para el report
	 * @param margenDerecho
	 *            Margen derecho escogido/default para el report
	 * @param filas
	 *            Filas de la etiqueta incluido su margen horizontal, o área util
	 *            de impresion para los tipos vale, informe, listado...
	 * @param columnas
	 *            Columnas de la etiqueta incluido su margen vertical o área
	 *            util de impresion para los tipos vale, informe, listado...
	 * @param margenHorizontal
	 *            Margen horizontal entre filas de etiquetas
	 * @param margenVertical
	 *            Margen vertical entre columnas de etiquetas
	 * @return TRUE si las dimensiones son factibles - FALSE si no
	 */
	private boolean validarDimensiones(double ancho, double alto, double margenSuperior, double margenInferior,
			double margenIzquierdo, double margenDerecho, int filas, int columnas, double margenHorizontal,
			double margenVertical) {
		boolean dimensionesValidas = false;
		if (report.getTipo() == TipoDocumento.Etiqueta) {
			// Each label's width is the sheet width minus side margins and the gaps between
			// columns, divided by the number of columns. For example, (210 − 10 − 10 − 5 × 2) / 3
			// = 60 mm, which must reach `getAnchoMinimo()`; height works the same with rows.
			double anchoFila = (ancho - margenDerecho - margenIzquierdo - margenVertical * (columnas - 1)) / columnas;
			double altoFila = (alto - margenSuperior - margenInferior - margenHorizontal * (filas - 1)) / filas;

			if (anchoFila >= report.getAnchoMinimo() && altoFila >= report.getAltoMinimo()) {
				dimensionesValidas = true;
			}
		} else if (report.getTipo() == TipoDocumento.Documento) {
			dimensionesValidas = true;
		} else {
			// Non-label types, for example a 210 mm sheet with 10 mm margins, leave 190 mm, which
			// must be at least the report's minimum width. Height is checked the same way.
			if (ancho - margenDerecho - margenIzquierdo >= report.getAnchoMinimo()
					&& alto - margenSuperior - margenInferior >= report.getAltoMinimo()) {
				dimensionesValidas = true;
			}
		}
		return dimensionesValidas;
	}

	/**
	 * Método para ir cargando, según el tipo, TF, fechas, etc...
	 *
	 * @param grupoOtros
	 */
	private void cargarGrupoOtros(Group grupoOtros) {
		switch (report.getTipo()) {
		case Documento:

			// Para añadir la segunda cara
			Label labelReverso = new Label(grupoOtros, SWT.NONE);
			labelReverso.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelReverso.setText(ResourceManager.getText("GeneradorDeInformes", "labelActivarReverso"));
			// The reverse check box is not initialised here. `refrescar` derives its state from
			// the pages, and until then the last-page option below stays disabled.
			this.botonReverso = new Button(grupoOtros, SWT.CHECK);
			this.botonReverso.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			Label labelReversoUltimaPag = new Label(grupoOtros, SWT.NONE);
			labelReversoUltimaPag.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelReversoUltimaPag.setText(ResourceManager.getText("GeneradorDeInformes", "labelReversoUltimaPagina"));
			this.botonReversoUltimaPag = new Button(grupoOtros, SWT.CHECK);
			this.botonReversoUltimaPag.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			this.botonReversoUltimaPag.setSelection(report.reversoUltimaPagina());
			this.botonReversoUltimaPag.setEnabled(this.botonReverso.getSelection());
			this.botonReversoUltimaPag.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					report.setReversoUltimaPag(botonReversoUltimaPag.getSelection());
				}
			});

			this.botonTF.addListener(SWT.Selection, new Listener() {

				@Override
				public void handleEvent(Event e) {
					report.setVariasPaginas(botonTF.getSelection());
				}
			});

			// Adds or removes the reverse page. Ticking always activates it. When unticking, each
			// `Reverso` page is scanned for content, meaning any non-area element, a non-empty
			// area, or more than one element. The user is asked only if content is found.
			this.botonReverso.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					boolean isReverso = botonReverso.getSelection();

					// Starts as the opposite of the new state, so while unticking it is true.
					// Answering No to the question keeps it true, and `activarReverso(true)` is
					// then called.
					boolean activarReverso = !isReverso;
					EditorPage paginaReverso = null;
					botonReversoUltimaPag.setEnabled(isReverso);
					if (!isReverso) {
						boolean existeReverso = false;
						for (EditorPage pagina : report.getPaginas()) {
							if (pagina.getTipo() == TipoPagina.Reverso) {
								if (pagina.getElements().size() > 0) {

									// Se tienen que mirar todos los elementos
									// contenidos en la página
									for (EditorElement e2 : pagina.getElements()) {
										if ((e2 instanceof EditorArea && !(((EditorArea) e2).getElements().isEmpty()))
												|| !(e2 instanceof EditorArea)) {
											// Encontramos alguno no vacío
											existeReverso = true;
											break;
										}
									}

									if (pagina.getElements().size() > 1) {
										existeReverso = true;
									}

								}
							}
							if (existeReverso) {
								// Avisar antes de eliminar el reverso
								int respuesta = FuncionesAvisos.mostrarPreguntaPredefinida(padre.getShell(),
										"GeneradorDeInformes", "titleReversoExisten", "msgReversoExistente",
										SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
								if (respuesta == SWT.YES) {
									activarReverso = false;
								}
								// The search stops at the first reverse page with content,
								// whatever the answer.
								break;
							}
						}
						if (!existeReverso) {
							activarReverso = false;
						}
					} else {
						activarReverso = true;
					}
					// The report returns the affected page, or null when nothing changed. A
					// removed page is deleted by selecting it in the container. A new page is
					// placed at the origin, loaded, and given a header section sized to the report
					// bounds.
					paginaReverso = report.activarReverso(activarReverso);
					if (paginaReverso != null) {
						if (!activarReverso) {
							container.cambiarSeccion(paginaReverso.getId());
							container.eliminarSeccionActual();
						} else {
							paginaReverso.setPosition(0, 0);
							container.cargarSeccion(paginaReverso);
							EditorSection cabeceraReverso = new EditorSection(paginaReverso, "fld_reverso",
									report.getMmBounds().width, report.getMmBounds().height, null,
									TipoSeccion.Cabecera, null);
							cabeceraReverso.setPosition(0, 0);
							container.cargarSeccion(cabeceraReverso);
						}
					}
				}
			});

			// Para añadir filas a un documento
			Label labelFilas = new Label(grupoOtros, SWT.NONE);
			labelFilas.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelFilas.setText(ResourceManager.getText("GeneradorDeInformes", "labelFilas"));
			spinnerFilas = new Spinner(grupoOtros, SWT.BORDER);
			spinnerFilas.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Row count for `Documento` reports. Validation always passes for this type, so the
			// value is stored, the preview redrawn and the report adjusted. Any value above 1 then
			// shows a notice about where the feature applies.
			spinnerFilas.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {

					if (validarDimensiones(margenes.getMmBounds().width, margenes.getMmBounds().height,
							report.getMargenSuperior(), report.getMargenInferior(), report.getMargenIzquierdo(),
							report.getMargenDerecho(), spinnerFilas.getSelection(), report.getColumnas(),
							report.getMargenHorizontal(), report.getMargenVertical())) {

						report.setFilas(spinnerFilas.getSelection());
						actualizarPrevisualizacion();
						report.ajustarReport();
					} else {
						FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
								"titleDimensionesNoValidas", "msgDimensionesNoValidas");
						spinnerFilas.setSelection(report.getFilas());
					}
					if(spinnerFilas.getSelection()>1){
						FuncionesAvisos.mostrarAviso(padre.getShell(),"Aviso","Funcionalidad sólo aplicable a documentos de Tesorería (Cheques y Pagarés), en los cuales se imprime solo una linea de cuerpo");	
					}
				}

			});
			// Establecer mínimo y máximo y lo demás
			spinnerFilas.setMinimum(1);
			spinnerFilas.setIncrement(1);

			break;

		// `MemoriaContable` falls through and shares the `Informe` controls.
		case MemoriaContable:

		case Informe:
			// Para añadir/eliminar hojas
			Label labelHojas = new Label(grupoOtros, SWT.NONE);
			labelHojas.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelHojas.setText(ResourceManager.getText("GeneradorDeInformes", "labelHojasInforme"));
			this.spinnerHojasInforme = new Spinner(grupoOtros, SWT.BORDER);
			this.spinnerHojasInforme.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Compares the spinner with the actual page count. A higher value adds one page and
			// returns the editor to the section that was current, so focus does not move.
			// Otherwise the last page is removed. Each event adds or removes at most one page.
			this.spinnerHojasInforme.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					if (report.getPaginas().size() < spinnerHojasInforme.getSelection()) {
						// añadir página
						int id = container.getSeccionActual().getId();
						container.addPagina(null);
						container.cambiarSeccion(id);
					} else {
						// eliminar página (preguntar si tiene contenido)
						EditorPage pagina = report.getPaginas().get(report.getPaginas().size() - 1);
						boolean borrar = false;
						// A page counts as empty only if it holds exactly one element, that
						// element is a section, and the section has no children. Any other page
						// needs the user's confirmation, and a refusal resets the spinner to the
						// real page count.
						if (pagina.getElements().size() == 1 && pagina.getElements().get(0) instanceof EditorSection
								&& ((EditorSection) pagina.getElements().get(0)).getElements().isEmpty()) {
							borrar = true;
						} else {
							int respuesta = FuncionesAvisos.mostrarPreguntaPredefinida(getShell(),
									"GeneradorDeInformes", "TITLE_ELIMINAR_PAGINA_CON_ELEMENTOS",
									"MENSAJE_ELIMNAR_PAGINA_CON_ELEMENTOS", SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
							if (respuesta == SWT.YES) {
								borrar = true;
							}
						}
						if (borrar) {
							container.cambiarSeccion(pagina.getId());
							container.eliminarSeccionActual();
						} else {
							spinnerHojasInforme.setSelection((report.getPaginas().size()));
						}
					}
				}
			});
			// Establecer mínimo y máximo y lo demás
			spinnerHojasInforme.setMinimum(1);
			spinnerHojasInforme.setIncrement(1);

			// Filas del informe
			Label labelFilasInforme = new Label(grupoOtros, SWT.NONE);
			labelFilasInforme.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelFilasInforme.setText(ResourceManager.getText("GeneradorDeInformes", "labelFilasInforme"));
			this.spinnerFilasInforme = new Spinner(grupoOtros, SWT.BORDER);
			this.spinnerFilasInforme.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// The row count is stored without validation, unlike the label and document rows.
			this.spinnerFilasInforme.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					report.setFilas(spinnerFilasInforme.getSelection());
				}
			});
			// Establecer mínimo y máximo y lo demás
			spinnerFilasInforme.setMinimum(1);
			spinnerFilasInforme.setIncrement(1);

			// Grupo periodos
			Group grupoPeriodos = new Group(grupoOtros, SWT.NONE);
			grupoPeriodos.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			grupoPeriodos.setText(ResourceManager.getText("GeneradorDeInformes", "grupoInformePeriodos"));
			grupoPeriodos.setLayout(new GridLayout(2, true));
			// Boton de periodos dinamicos
			Label labelPeriodosDinamicos = new Label(grupoPeriodos, SWT.NONE);
			labelPeriodosDinamicos.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelPeriodosDinamicos.setText(ResourceManager.getText("GeneradorDeInformes", "labelPeriodosDinamicos"));
			this.botonPeriodosDinamicos = new Button(grupoPeriodos, SWT.CHECK);
			this.botonPeriodosDinamicos.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Switches between dynamic and fixed periods. `establecerPeriodosDinamicos` may ask
			// for confirmation and untick the box again.
			this.botonPeriodosDinamicos.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					establecerPeriodosDinamicos(botonPeriodosDinamicos.getSelection());
				}
			});
			// Numero de periodos fijos
			Label labelPeriodosFijos = new Label(grupoPeriodos, SWT.NONE);
			labelPeriodosFijos.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelPeriodosFijos.setText(ResourceManager.getText("GeneradorDeInformes", "labelPeriodosFijos"));
			spinnerPeriodosFijosInforme = new Spinner(grupoPeriodos, SWT.BORDER);
			spinnerPeriodosFijosInforme.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			spinnerPeriodosFijosInforme.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					report.setPeriodos(spinnerPeriodosFijosInforme.getSelection());
				}
			});
			// Establecer mínimo y máximo y lo demás
			spinnerPeriodosFijosInforme.setMinimum(1);
			spinnerPeriodosFijosInforme.setIncrement(1);
			break;

		case Etiqueta:

			Label labelFilasEtiqueta = new Label(grupoOtros, SWT.NONE);
			labelFilasEtiqueta.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelFilasEtiqueta.setText(ResourceManager.getText("GeneradorDeInformes", "labelFilas"));
			spinnerFilas = new Spinner(grupoOtros, SWT.BORDER);
			spinnerFilas.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Label rows and columns are validated with the grid formula using the proposed count.
			// Rejection warns and restores the stored count.
			spinnerFilas.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					if (validarDimensiones(margenes.getMmBounds().width, margenes.getMmBounds().height,
							report.getMargenSuperior(), report.getMargenInferior(), report.getMargenIzquierdo(),
							report.getMargenDerecho(), spinnerFilas.getSelection(), report.getColumnas(),
							report.getMargenHorizontal(), report.getMargenVertical())) {

						report.setFilas(spinnerFilas.getSelection());
						actualizarPrevisualizacion();
						report.ajustarReport();
					} else {
						FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
								"titleDimensionesNoValidas", "msgDimensionesNoValidas");
						spinnerFilas.setSelection(report.getFilas());
					}
				}

			});

			Label labelColumnas = new Label(grupoOtros, SWT.NONE);
			labelColumnas.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelColumnas.setText(ResourceManager.getText("GeneradorDeInformes", "labelColumnas"));
			spinnerColumnas = new Spinner(grupoOtros, SWT.BORDER);
			spinnerColumnas.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			spinnerColumnas.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					if (validarDimensiones(margenes.getMmBounds().width, margenes.getMmBounds().height,
							report.getMargenSuperior(), report.getMargenInferior(), report.getMargenIzquierdo(),
							report.getMargenDerecho(), report.getFilas(), spinnerColumnas.getSelection(),
							report.getMargenHorizontal(), report.getMargenVertical())) {

						report.setColumnas(spinnerColumnas.getSelection());
						actualizarPrevisualizacion();
						report.ajustarReport();
					} else {
						FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
								"titleDimensionesNoValidas", "msgDimensionesNoValidas");
						spinnerColumnas.setSelection(report.getColumnas());
					}
				}
			});

			labelMargenVertical = new Label(grupoOtros, SWT.NONE);
			labelMargenVertical.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelMargenVertical.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenVertical"));
			spinnerMargenVertical = new Spinner(grupoOtros, SWT.BORDER);
			spinnerMargenVertical.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Gap between label columns: converted like the margins and validated in the
			// `margenVertical` slot.
			spinnerMargenVertical.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					double margenVertical = (double) spinnerMargenVertical.getSelection() / FACTOR_SPINNERS;
					if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
						margenVertical = FuncionesGraficas.pulgadasAMilimetros(margenVertical);
					}
					if (validarDimensiones(margenes.getMmBounds().width, margenes.getMmBounds().height,
							report.getMargenSuperior(), report.getMargenInferior(), report.getMargenIzquierdo(),
							report.getMargenDerecho(), report.getFilas(), report.getColumnas(),
							report.getMargenHorizontal(), margenVertical)) {
						report.setMargenVertical(margenVertical);
						actualizarPrevisualizacion();
						report.ajustarReport();
					} else {
						FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
								"titleDimensionesNoValidas", "msgDimensionesNoValidas");
						if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
							spinnerMargenVertical.setSelection((int) (FuncionesGraficas.milimetrosAPulgadas(report.getMargenVertical()) * FACTOR_SPINNERS));
							} else {
								spinnerMargenVertical.setSelection((int) (report.getMargenVertical() * FACTOR_SPINNERS));
							}
					}
				}
			});

			labelMargenHorizontal = new Label(grupoOtros, SWT.NONE);
			labelMargenHorizontal.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			labelMargenHorizontal.setText(ResourceManager.getText("GeneradorDeInformes", "labelMargenHorizontal"));
			spinnerMargenHorizontal = new Spinner(grupoOtros, SWT.BORDER);
			spinnerMargenHorizontal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// Gap between label rows: converted like the margins and validated in the
			// `margenHorizontal` slot.
			spinnerMargenHorizontal.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					double margenHorizontal = (double) spinnerMargenHorizontal.getSelection() / FACTOR_SPINNERS;
					if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
						margenHorizontal = FuncionesGraficas.pulgadasAMilimetros(margenHorizontal);
					}
					if (validarDimensiones(margenes.getMmBounds().width, margenes.getMmBounds().height,
							report.getMargenSuperior(), report.getMargenInferior(), report.getMargenIzquierdo(),
							report.getMargenDerecho(), report.getFilas(), report.getColumnas(), margenHorizontal,
							report.getMargenVertical())) {
						report.setMargenHorizontal(margenHorizontal);
						actualizarPrevisualizacion();
						report.ajustarReport();
					} else {
						FuncionesAvisos.mostrarAvisoPredefinido(padre.getShell(), "GeneradorDeInformes",
								"titleDimensionesNoValidas", "msgDimensionesNoValidas");
						if (report.getFormato() == TipoFormato.PERSONALIZADO_PULGADAS) {
							spinnerMargenHorizontal
									.setSelection((int) (FuncionesGraficas.milimetrosAPulgadas(report.getMargenHorizontal()) * FACTOR_SPINNERS));
						} else {
							spinnerMargenHorizontal.setSelection((int) (report.getMargenHorizontal() * FACTOR_SPINNERS));
						}
					}
				}
			});

			// Establecer mínimo y máximo y lo demás
			spinnerFilas.setMinimum(1);
			spinnerFilas.setIncrement(1);
			// Establecer mínimo y máximo y lo demás

			spinnerColumnas.setMinimum(1);
			spinnerColumnas.setIncrement(1);
			// Establecer mínimo y máximo y lo demás

			spinnerMargenHorizontal.setDigits(DECIMALES);
			spinnerMargenHorizontal.setIncrement(INCREMENTO);
			spinnerMargenHorizontal.setMinimum(0);
			spinnerMargenHorizontal.setMaximum(MAX_MM_MARGEN);

			spinnerMargenVertical.setDigits(DECIMALES);
			spinnerMargenVertical.setIncrement(INCREMENTO);
			spinnerMargenVertical.setMinimum(0);
			spinnerMargenVertical.setMaximum(MAX_MM_MARGEN);
			break;
		default:
			break;
		}

		// Activar/Desactivar áreas de impresión
		Label labelMostrarMargenes = new Label(grupoOtros, SWT.NONE);
		labelMostrarMargenes.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		labelMostrarMargenes.setText(ResourceManager.getText("GeneradorDeInformes", "botonMostrarAreas"));
		botonMostrarMargenes = new Button(grupoOtros, SWT.CHECK);
		botonMostrarMargenes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Writes a static flag in `ParametrosGenerador`, so the setting is shared beyond this tab.
		// The box is not initialised from that flag.
		botonMostrarMargenes.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				ParametrosGenerador.B_MOSTRAR_AREAS_ELEMENTOS = botonMostrarMargenes.getSelection();
			}
		});
		// Invisible filler spanning both columns, used only to pad the grid.
		Label labelRelleno = new Label(grupoOtros, SWT.NONE);
		labelRelleno.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		labelRelleno.setVisible(false);

	}

	/**
	 * Switches between dynamic and fixed periods. Going to fixed while formula sections exist
	 * needs confirmation, because those sections are deleted. A refusal flips the check box back.
	 */
	private void establecerPeriodosDinamicos(boolean dinamicos) {
		int respuesta = SWT.YES;
		// Mirar si tenemos secciones de formulas o similares para informar al
		// usuario que se eliminarán al cambiar el tipo de periodos
		if (!dinamicos && !report.getSeccionesFormulas().isEmpty()) {
			respuesta = FuncionesAvisos.mostrarPreguntaPredefinida(getShell(), "GeneradorDeInformes",
					"TAB_DOCUMENTO_TITULO_AVISO_CAMBIO_PERIODOS", "TAB_DOCUMENTO_MENSAJE_AVISO_CAMBIO_PERIODOS",
					SWT.YES | SWT.NO);
		}
		if (respuesta == SWT.YES) {
			if (dinamicos) {
				// For each page, the first `EditorSection` is treated as the header. Its existing
				// formula fields are removed, and three sections (formulas, formula descriptions,
				// period descriptions) are added under it and registered in the report's
				// formula-section map by id.
				for (EditorPage pagina : report.getPaginas()) {
					EditorSection cabecera = null;
					for (EditorElement elemento : pagina.getElements()) {
						if (elemento instanceof EditorSection) {
							cabecera = (EditorSection) elemento;
							break;
						}
					}
					if (cabecera != null) {
						for (EditorElement elemento : cabecera.getElements()) {
							if (elemento instanceof CampoFormulaDeInforme) {
								container.removeElement(elemento.getId());
							}
						}
						// Crear seccion para todas las formulas
						EditorSection seccionFormulas = container.addSeccion(cabecera, TipoSeccion.Formulas,
								TipoSeccion.Formulas.name(), TipoSeccion.Formulas.name(), TipoAjusteSeccion.FORMULAS);
						report.getSeccionesFormulas().put(seccionFormulas.getId(), seccionFormulas);
						EditorSection seccionDescripcionFormulas = container.addSeccion(cabecera,
								TipoSeccion.DescripcionFormulas, TipoSeccion.DescripcionFormulas.name(),
								TipoSeccion.DescripcionFormulas.name(), TipoAjusteSeccion.DESCRIPCION_FORMULAS);
						report.getSeccionesFormulas().put(seccionDescripcionFormulas.getId(),
								seccionDescripcionFormulas);
						EditorSection seccionDescripcionPeriodos = container.addSeccion(cabecera,
								TipoSeccion.DescripcionPeriodos, TipoSeccion.DescripcionPeriodos.name(),
								TipoSeccion.DescripcionPeriodos.name(), TipoAjusteSeccion.DESCRIPCION_PERIODOS);
						report.getSeccionesFormulas().put(seccionDescripcionPeriodos.getId(),
								seccionDescripcionPeriodos);
						// The period-description section gets a fixed, centred text filling it,
						// with the placeholder `@{periodo}`. The editor then returns to the header
						// section.
						CampoTextoDeInforme texto = (CampoTextoDeInforme) container.addTexto(null,
								seccionDescripcionPeriodos);
						texto.setWidth(seccionDescripcionPeriodos.getMmBounds().width);
						texto.setHeight(seccionDescripcionPeriodos.getMmBounds().height);
						texto.setTexto("@{periodo}");
						texto.setFijo(true);
						texto.setAlineacion(PropertiesUtils.TextAlign.Center);
						container.cambiarSeccion(cabecera.getId());
					} else {
						ConectorInformes.sendLog("Seccion cabecera no encontrada al crear las secciones de formulas");
					}
				}
				this.spinnerPeriodosFijosInforme.setEnabled(false);
				// 0 is the report's marker for dynamic periods, and the fixed spinner is disabled
				// while it applies.
				if (report.getPeriodos() != 0) {
					report.setPeriodos(0);
				}
			} else {
				// Eliminar secciones de formulas
				for (EditorSection seccion : report.getSeccionesFormulas().values()) {
					container.cambiarSeccion(seccion.getId());
					container.eliminarSeccionActual();
				}
				report.getSeccionesFormulas().clear();
				this.spinnerPeriodosFijosInforme.setEnabled(true);
				// When leaving dynamic mode, the fixed count comes from the spinner, which is at
				// least 1, so the report no longer holds the 0 marker.
				if (report.getPeriodos() == 0) {
					// los valores fijos es el primero elegido por el usuario
					report.setPeriodos(spinnerPeriodosFijosInforme.getSelection());
				}
			}
		} else {
			// Cada vez que se llegue a este estado partiremos de que el usuario
			// sigue queriendo seguir con esos periodos dinamicos
			this.botonPeriodosDinamicos.setSelection(!dinamicos);
		}
	}

	/**
	 * Sheet and selection notifications from `ITab` need no action on this tab.
	 */
	@Override
	public void seleccionarHoja(int pIndice) {

	}

	@Override
	public void desSeleccionar(boolean guardar) {

	}
}
