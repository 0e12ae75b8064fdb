/*
 * Shows a modal dialog in which the user builds an ordered list of date ranges, picks a printer
 * and, in the accounting-memory mode, a .docx template, then hands those choices back to the
 * caller. The static open method creates the shell and this composite, optionally pre-fills five
 * yearly rows, and runs the SWT event loop until the shell is disposed; it then reads the periods,
 * printer and template name back from the composite. Toolbar actions add, remove and reorder rows
 * in the table, whose first two columns hold dd/MM/yyyy text and whose third holds a 1-based
 * position. validar turns that text into Periodo objects only when the row count meets the
 * required number, and then closes the shell, which ends the loop in open.
 */
package es.altenor.informes.vista;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.vo.ImpresionVO;
import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.enums.Mes;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.generador.componentes.EditorOptions;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.resources.ResourceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SelectorDePeriodos extends Composite {
	
	/**
	 * Period lengths offered in the type combo; each constant's nombre is the localized text
	 * looked up when the enum is initialised, and that text, not the constant, is what the combo
	 * holds and what the listeners compare against.
	 */
	private enum TipoPeriodo {
		MENSUAL("SELECTOR_PERIODOS_PERIODO_MENSUAL"), 
		BIMENSUAL("SELECTOR_PERIODOS_PERIODO_BIMENSUAL"),
		TRIMESTRAL("SELECTOR_PERIODOS_PERIODO_TRIMESTRAL"),
		CUATRIMESTRAL("SELECTOR_PERIODOS_PERIODO_CUATRIMESTRAL"),
		SEMESTRAL("SELECTOR_PERIODOS_PERIODO_SEMESTRAL"),
		ANUAL("SELECTOR_PERIODOS_PERIODO_ANUAL"),
		LIBRE("SELECTOR_PERIODOS_PERIODO_LIBRE");
		
		private String nombre;
		
		TipoPeriodo(String nombre){
			this.nombre = ResourceManager.getText("GeneradorDeInformes", nombre);
		}
		
		/**
		 * Reverse lookup from the displayed combo text to the constant by comparing localized
		 * names; returns null when no constant's text matches, and the first constant in
		 * declaration order wins if two texts are equal.
		 */
		private static TipoPeriodo getTipo(String nombre) {
			for(TipoPeriodo tipo:values()) {
			    if (tipo.nombre.equals(nombre)) {
			        return tipo;
			    }
			}
			return null;
		}		
	}

	/**
	 * Number of periods the caller requires: 0 means any positive count is accepted and adding has
	 * no limit; otherwise adding stops at this count and validar demands exactly this many rows.
	 */
	private int periodos;
	/**
	 * Filled only by validar, in table order; stays empty if the dialog is closed any other way,
	 * and open copies it into the caller's list.
	 */
	private ArrayList<Periodo> listaPeriodos = new ArrayList<Periodo>();
	private ArrayList<String> impresoras;
	/**
	 * Printer name taken from the combo; set to the first entry on creation and updated on each
	 * selection, so it is the value open returns.
	 */
	private String impresora = null;
	/**
	 * Name of the template file copied into the templates folder; stays null until a document is
	 * chosen.
	 */
	private String documentoPlantilla = null;
	private boolean esMemoriaContable = false;
	
	private static final String MASCARA_FECHA = "dd/MM/yyyy";
	/**
	 * Shared parser and formatter for the dd/MM/yyyy text kept in the table rows.
	 */
	private static final SimpleDateFormat formateador = new SimpleDateFormat(MASCARA_FECHA);
	/**
	 * Free-date input is accepted either as eight bare digits or as dd/mm/yyyy with slashes; both
	 * reduce to the ddMMyyyy form once slashes are stripped.
	 */
	private static final String VALIDADOR_FECHA = "[0-9]{8}";
	private static final String VALIDADOR_FECHA_SEPARADOR = "[0-9]{2}/[0-9]{2}/[0-9]{4}";
	/**
	 * Pattern for the slash-free form that validarFechas parses with leniency turned off.
	 */
	private static final String MASCARA_VALIDACION = "ddMMyyyy";
	
	private StyledText anyoDesde;
	private Combo mesDesde;
	private StyledText fechaDesde;
	private Combo tipoPeriodo;
	private StyledText anyoHasta;
	private Combo mesHasta;
	private StyledText fechaHasta;
	private Button permitirFechaLibre;
	private Table tablaPeriodos;
	private EditorOptions opcionesDePantalla = null;
	private Label labelRestantes;
	
	private Combo comboImpresoras;
	private StyledText rutaDocumento = null;
	private Button botonSeleccionarDocumento = null;
	private Image imagenFicheros = null;

	/**
	 * Reachable only through open. The memoria flag must be stored before crearComponentes runs,
	 * because that method decides from it whether to build the document group.
	 */
	private SelectorDePeriodos(Composite parent, int style, int periodos, ArrayList<String> impresoras,
					boolean periodosMemoria) {
		super(parent, style | 0x40 | 0x10000);
		
		this.periodos = periodos;
		this.impresoras = impresoras;
		this.setMemoriaContable(periodosMemoria);
		
		setLayout(new GridLayout(1, true));
		
		imagenFicheros = new Image(getDisplay(), ResourceManager.getImage("form_yellow.png"));
		
		crearComponentes();
	}
	
	/**
	 * Builds the toolbar, the optional document group, the printer group, the date input group and
	 * the period table in that order, which is also their vertical order in the one-column grid.
	 * Listeners close over fields such as tablaPeriodos and mesHasta that are assigned later in
	 * this method; that works because they only run after construction finishes.
	 */
	private void crearComponentes() {
		// Oyentes
		VerifyListener verifyAnyo = new VerifyListener() {			
			// Accepts deletions (empty text) and single-digit insertions only; because the regex
			// must match the whole inserted text, pasting several characters at once is rejected
			// even if they are all digits.
			public void verifyText(VerifyEvent e) {
				if (!e.text.equals("") && !e.text.matches("[0-9]"))
					e.doit = false;
				else
					e.doit = true;
			}
		};
		
		VerifyListener verifyFecha = new VerifyListener() {			
			// Same rule as the year filter but also lets a slash through, so typed dd/mm/yyyy or
			// bare digits both reach the field.
			public void verifyText(VerifyEvent e) {
				if (!e.text.equals("") && !e.text.matches("[0-9/]"))
					e.doit = false;
				else
					e.doit = true;
			}
		};
		
		opcionesDePantalla = new EditorOptions(this, SWT.NONE);
		opcionesDePantalla.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Image image = new Image(null, ResourceManager
				.getImage("limpiar_32.png"));
		String toolTip = ResourceManager.getText("GeneradorDeInformes",
				"SELECTOR_PERIODOS_SALIR").trim();
		EditorOptionsActions action = EditorOptionsActions.Exit;
		// Exit only closes the shell; listaPeriodos stays empty, so open returns no periods.
		Listener listener = new Listener() {
			
			public void handleEvent(Event event) {
				cerrar();
				
			}
		};
		
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		image = new Image(null, ResourceManager.getImage("validar_32.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes",
				"SELECTOR_PERIODOS_GUARDAR").trim();
		action = EditorOptionsActions.Validate;
		listener = new Listener() {
			public void handleEvent(Event event) {
				validar();
			}
		};
		
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		image = new Image(null, ResourceManager.getImage("nodoOpcion.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes",
				"SELECTOR_PERIODOS_AGREGAR").trim();
		action = EditorOptionsActions.AddItem;
		listener = new Listener() {
			public void handleEvent(Event event) {
				// A limit of 0 means unlimited; otherwise a new row is allowed only while fewer
				// rows exist than required, e.g. with periodos 3 and 3 rows the warning is shown
				// instead.
				if (periodos == 0 || periodos > tablaPeriodos.getItemCount()) 
					agregarPeriodo();
				else
					FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "SELECTOR_PERIODOS_ERROR", "SELECTOR_PERIODOS_ERROR_PERIODOS_EXCEDIDOS");
			}
		};
		
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		image = new Image(null, ResourceManager.getImage("eliminarNodoOpcion.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes",
				"SELECTOR_PERIODOS_ELIMINAR").trim();
		action = EditorOptionsActions.RemoveItem;
		listener = new Listener() {
			public void handleEvent(Event event) {
				// The table is single-selection, so this checks that one row is chosen; after
				// removal the ids are renumbered and the remaining count refreshed.
				if (tablaPeriodos.getSelectionCount() == 1) {
					tablaPeriodos.remove(tablaPeriodos.getSelectionIndex());			
					actualizarIds();
					actualizarRestantes();
				} else 
					FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "SELECTOR_PERIODOS_ERROR", "SELECTOR_PERIODOS_ERROR_SIN_SELECCION");
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		image = new Image(null, ResourceManager.getImage("arrow_down_blue_32.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes",
				"SELECTOR_PERIODOS_BAJAR").trim();
		action = EditorOptionsActions.ItemDown;
		listener = new Listener() {
			public void handleEvent(Event event) {
				// Requires a selected row that is not the last one; getSelectionIndex returns -1
				// when nothing is selected, which fails the first test.
				if (tablaPeriodos.getSelectionIndex() >= 0 && tablaPeriodos.getSelectionIndex() < tablaPeriodos.getItemCount()-1) {
					TableItem itemActual = tablaPeriodos.getItem(tablaPeriodos.getSelectionIndex());
					TableItem itemModificado = tablaPeriodos.getItem(tablaPeriodos.getSelectionIndex()+1);
					int nuevoIndice = tablaPeriodos.getSelectionIndex()+1;
					String fechaDesde = itemActual.getText(0);
					String fechaHasta = itemActual.getText(1);
					// The rows themselves stay in place and only their from/to texts are swapped,
					// so the id column must be rewritten afterwards and the selection moved to
					// follow the moved texts.
					itemActual.setText(0, itemModificado.getText(0));
					itemActual.setText(1, itemModificado.getText(1));
					itemModificado.setText(0, fechaDesde);
					itemModificado.setText(1, fechaHasta);
					tablaPeriodos.deselectAll();
					tablaPeriodos.select(nuevoIndice);
					actualizarIds();
				}
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		image = new Image(null, ResourceManager.getImage("arrow_up_blue_32.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes",
				"SELECTOR_PERIODOS_SUBIR").trim();
		action = EditorOptionsActions.ItemUp;
		listener = new Listener() {
			public void handleEvent(Event event) {
				// An index of 0 (first row) or -1 (no selection) leaves the table unchanged.
				if (tablaPeriodos.getSelectionIndex() > 0) {
					TableItem itemActual = tablaPeriodos.getItem(tablaPeriodos.getSelectionIndex());
					TableItem itemModificado = tablaPeriodos.getItem(tablaPeriodos.getSelectionIndex()-1);
					int nuevoIndice = tablaPeriodos.getSelectionIndex()-1;
					String fechaDesde = itemActual.getText(0);
					String fechaHasta = itemActual.getText(1);
					itemActual.setText(0, itemModificado.getText(0));
					itemActual.setText(1, itemModificado.getText(1));
					itemModificado.setText(0, fechaDesde);
					itemModificado.setText(1, fechaHasta);
					tablaPeriodos.deselectAll();
					tablaPeriodos.select(nuevoIndice);
					actualizarIds();
				}
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		// The document group is built only in memoria mode, which is why rutaDocumento and
		// botonSeleccionarDocumento stay null otherwise.
		if(esMemoriaContable()) {
			Group grupoDocumento = new Group(this, SWT.NONE);
			grupoDocumento.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			grupoDocumento.setText(ResourceManager.getText("GeneradorDeInformes", "grupoNuevoDocumento"));
			grupoDocumento.setLayout(new GridLayout(3, false));

			Label labelDocumento = new Label(grupoDocumento, SWT.NONE);
			labelDocumento.setText(ResourceManager.getText("GeneradorDeInformes", "rutaDocumento"));
			labelDocumento.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			
			rutaDocumento = new StyledText(grupoDocumento, SWT.BORDER | SWT.SINGLE);
			rutaDocumento.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			rutaDocumento.setEnabled(true);
			
			botonSeleccionarDocumento = new Button(grupoDocumento, SWT.PUSH);
			botonSeleccionarDocumento.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			botonSeleccionarDocumento.setImage(imagenFicheros);
			botonSeleccionarDocumento.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "toolTipSeleccionarDocumento"));
			botonSeleccionarDocumento.addListener(SWT.Selection, new Listener() {
				
				@Override
				public void handleEvent(Event e) {
					
					String documentoDOC = null;
					String[] extensiones = { "*.docx" };
					// resultados[0] is the chosen file path, or null when nothing was picked;
					// resultados[1] is the part appended to the templates path and kept as the
					// template name.
					String[] resultados = FuncionesGenericas.openFileDialog(getShell(), SWT.OPEN, null, extensiones, null, null);

					if (resultados[0] != null) {
						documentoDOC = resultados[0];
					}

					if (documentoDOC != null) {

						String rutaDestino = ConectorInformes.getTemplatesPath() + resultados[1];

						// The chosen .docx is copied into the templates folder and only the copied
						// name is stored; the text field shows the destination path, not the
						// source.
						FuncionesGenericas.copiarFichero(documentoDOC, rutaDestino);

						setDocumentoPlantilla(resultados[1]);

						rutaDocumento.setText(rutaDestino);
					}
				}
			});
		}
		
		// Impresoras
		Group grupoImpresoras = new Group(this, SWT.NONE);
		grupoImpresoras.setLayout(new GridLayout(1, false));
		grupoImpresoras.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		grupoImpresoras.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_GRUPO_IMPRESORAS"));	
		
		comboImpresoras = new Combo(grupoImpresoras, SWT.READ_ONLY | SWT.BORDER);
		comboImpresoras.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// At least one printer is required, since get(0) throws IndexOutOfBoundsException on an
		// empty list; the combo starts on that first entry so impresora holds a value even if the
		// user never touches the combo.
		for (String impresora : impresoras) {
			comboImpresoras.add(impresora);
		}
		
		comboImpresoras.setText(impresoras.get(0));
		impresora = comboImpresoras.getText();
		
		comboImpresoras.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				impresora = comboImpresoras.getText();
				
			}
		});
		
		// Fechas
		Group grupoFechas = new Group(this, SWT.NONE);
		grupoFechas.setLayout(new GridLayout(6, false));
		grupoFechas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		grupoFechas.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_GRUPO_FECHAS"));
		
		Label labelAnyoDesde = new Label(grupoFechas, SWT.NONE);
		labelAnyoDesde.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		labelAnyoDesde.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_ANYO"));
		
		anyoDesde = new StyledText(grupoFechas, SWT.BORDER | SWT.SINGLE);
		anyoDesde.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		anyoDesde.addVerifyListener(verifyAnyo);
		
		Label labelMesDesde = new Label(grupoFechas, SWT.NONE);
		labelMesDesde.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		labelMesDesde.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_MES"));
		
		mesDesde = new Combo(grupoFechas, SWT.READ_ONLY | SWT.BORDER);
		mesDesde.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		for (Mes mes : Mes.values()) {
			mesDesde.add(mes.getNombre());
		}
		
		Label labelFechaDesde = new Label(grupoFechas, SWT.NONE);
		labelFechaDesde.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		labelFechaDesde.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_FECHA"));
		
		fechaDesde = new StyledText(grupoFechas, SWT.BORDER | SWT.SINGLE);
		fechaDesde.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		fechaDesde.addVerifyListener(verifyFecha);
		fechaDesde.setEnabled(false);
		fechaDesde.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		Label labelTipo = new Label(grupoFechas, SWT.NONE);
		labelTipo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		labelTipo.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_TIPO"));
		
		tipoPeriodo = new Combo(grupoFechas, SWT.READ_ONLY | SWT.BORDER);
		tipoPeriodo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		for (TipoPeriodo tipo : TipoPeriodo.values()) {
			tipoPeriodo.add(tipo.nombre);
		}
		
		// Monthly is the default type, which is why the end month and year are created disabled
		// further down and the end date is derived.
		tipoPeriodo.setText(TipoPeriodo.MENSUAL.nombre);
		
		tipoPeriodo.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				// Only the free type lets the user pick the end month and year; for every other
				// type the end is computed from the start in agregarPeriodo.
				if (tipoPeriodo.getText().equals(TipoPeriodo.LIBRE.nombre)) {
					mesHasta.setEnabled(true);
					anyoHasta.setEnabled(true);
					anyoHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
				} else {
					mesHasta.setEnabled(false);
					anyoHasta.setEnabled(false);
					anyoHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				}
			}
		});
		
		// Created before tablaPeriodos exists, so actualizarRestantes must tolerate a null table
		// at this point and counts zero rows.
		labelRestantes = new Label(grupoFechas, SWT.NONE);
		labelRestantes.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 4, 1));
		actualizarRestantes();
		
		Label labelAnyoHasta = new Label(grupoFechas, SWT.NONE);
		labelAnyoHasta.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		labelAnyoHasta.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_ANYO"));
		
		anyoHasta = new StyledText(grupoFechas, SWT.BORDER | SWT.SINGLE);
		anyoHasta.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		anyoHasta.addVerifyListener(verifyAnyo);
		
		Label labelMesHasta = new Label(grupoFechas, SWT.NONE);
		labelMesHasta.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		labelMesHasta.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_MES"));
		
		mesHasta = new Combo(grupoFechas, SWT.READ_ONLY | SWT.BORDER);
		mesHasta.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		for (Mes mes : Mes.values()) {
			mesHasta.add(mes.getNombre());
		}
		
		mesHasta.setEnabled(false);
		anyoHasta.setEnabled(false);
		anyoHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		Label labelFechaHasta = new Label(grupoFechas, SWT.NONE);
		labelFechaHasta.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		labelFechaHasta.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_FECHA"));
		
		fechaHasta = new StyledText(grupoFechas, SWT.BORDER | SWT.SINGLE);
		fechaHasta.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		fechaHasta.addVerifyListener(verifyFecha);
		fechaHasta.setEnabled(false);
		fechaHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		// When checked, typed start and end dates replace the month/year inputs entirely;
		// agregarPeriodo and validarFechas branch on this same checkbox.
		permitirFechaLibre = new Button(grupoFechas, SWT.CHECK);
		permitirFechaLibre.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1));
		permitirFechaLibre.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_PERMITIR_FECHA"));
		
		permitirFechaLibre.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				if (permitirFechaLibre.getSelection()) {
					anyoDesde.setEnabled(false);
					anyoHasta.setEnabled(false);
					mesDesde.setEnabled(false);
					mesHasta.setEnabled(false);
					tipoPeriodo.setEnabled(false);
					fechaDesde.setEnabled(true);
					fechaHasta.setEnabled(true);
					fechaHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
					fechaDesde.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
					anyoDesde.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					anyoHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				} else {
					// Unchecking restores month mode, but the end month and year come back only
					// when the type is free, matching the rule in the type listener.
					anyoDesde.setEnabled(true);
					mesDesde.setEnabled(true);
					tipoPeriodo.setEnabled(true);
					fechaDesde.setEnabled(false);
					fechaHasta.setEnabled(false);
					fechaHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					fechaDesde.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					anyoDesde.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
					if (tipoPeriodo.getText().equals(TipoPeriodo.LIBRE.nombre)) {
						mesHasta.setEnabled(true);
						anyoHasta.setEnabled(true);
						anyoHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
					}
				}				
			}
		});
		
		// Periodos
		Group grupoPeriodos = new Group(this, SWT.NONE);
		grupoPeriodos.setLayout(new GridLayout(1, true));
		grupoPeriodos.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grupoPeriodos.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_GRUPO_PERIODOS"));
		
		// Column 0 holds the start text, 1 the end text and 2 the position written by
		// actualizarIds; validar and the move actions read columns 0 and 1 by index.
		tablaPeriodos = new Table(grupoPeriodos, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		tablaPeriodos.setLinesVisible(true);
		tablaPeriodos.setHeaderVisible(true);
		tablaPeriodos.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		TableColumn columnaDesde = new TableColumn(tablaPeriodos, SWT.NONE);
		columnaDesde.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_COLUMNA_FECHA_DESDE"));
		columnaDesde.setWidth(140);
		
		TableColumn columnaHasta = new TableColumn(tablaPeriodos, SWT.NONE);
		columnaHasta.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_COLUMNA_FECHA_HASTA"));
		columnaHasta.setWidth(140);
		
		TableColumn columnaId = new TableColumn(tablaPeriodos, SWT.NONE);
		columnaId.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_COLUMNA_ID"));
		columnaId.setWidth(40);
		
		
		
	}
	
	public void cerrar() {
		getShell().close();
	}
	
	/**
	 * Accepts the table only when it has rows and, if a count is required, exactly that many;
	 * otherwise it warns and leaves the dialog open. On success each row is parsed into a Periodo
	 * numbered by its position from 1; a row that fails to parse is logged and left out, and the
	 * shell is then closed.
	 */
	public void validar() {
		// Se valida el numero de periodos
		if (tablaPeriodos.getItemCount() <= 0 || (periodos!=0 && periodos!=tablaPeriodos.getItemCount()))
			FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "SELECTOR_PERIODOS_ERROR", "SELECTOR_PERIODOS_ERROR_PERIODOS_INSUFICIENTES");
		else {
			for (int i = 0; i < tablaPeriodos.getItemCount(); i++) {
				TableItem item = tablaPeriodos.getItem(i);				
				Date fechaDesde;
				Date fechaHasta;
				try {
					fechaDesde = formateador.parse(item.getText(0));
					fechaHasta = formateador.parse(item.getText(1));
					listaPeriodos.add(new Periodo(i+1, fechaDesde, fechaHasta));
				} catch (Exception e) {
					ConectorInformes.sendLog(e, "Excepcion al formatear fecha");
				} 
			}
			
			// Aviso antes de cerrar (despues la ventana ya no existe), solo en la memoria, que tiene documento
			if(esMemoriaContable() && (documentoPlantilla == null || documentoPlantilla.equals(""))) {
				FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "SELECTOR_PERIODOS_ERROR", "SELECTOR_PERIODOS_ERROR_ARCHIVO_NO_SELECCIONADO");
			} 
			
			cerrar();
		}
	}
	
	/**
	 * Holds periods only after a successful validar; the same list object is returned, not a copy.
	 */
	public ArrayList<Periodo> getPeriodos() {
		return listaPeriodos;
	}
	
	/**
	 * Hides the label when no count is required; otherwise shows the localized prefix followed by
	 * required minus existing rows, e.g. 4 required and 1 row gives 3.
	 */
	private void actualizarRestantes() {
		if (periodos==0)
			labelRestantes.setVisible(false);
		else {
			int creados = 0;
			
			if (tablaPeriodos!=null) {
				creados = tablaPeriodos.getItemCount();
			}
			
			labelRestantes.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_PERIODOS_RESTANTES") + (periodos-creados));
		}
	}
	
	/**
	 * Writes 1..n into column 2 in current table order; must run after any insert, removal or swap
	 * because the id texts do not update themselves.
	 */
	private void actualizarIds() {
		int i = 1;
		for (TableItem item : tablaPeriodos.getItems()) {
			item.setText(2, String.valueOf(i++));
		}
	}
	
	/**
	 * Turns the inputs into one new row; validarFechas returns null or the resource key of a
	 * warning. In free-date mode the digits are re-slashed into dd/MM/yyyy. In month mode the
	 * start is the first of the chosen month, and the end is the first of the chosen end month for
	 * the free type, or otherwise the start plus the period length minus one day. After the row is
	 * added, ids and the remaining count are refreshed and the text inputs cleared.
	 */
	private void agregarPeriodo() {
		String textoDesde = null;
		String textoHasta = null;
		
		String validacion = validarFechas();
		if (validacion == null) {
			if (permitirFechaLibre.getSelection()) {
				// Strips any slashes and then reinserts them at fixed positions, so eight bare
				// digits ddmmyyyy or an already slashed value both end as dd/mm/yyyy;
				// validarFechas has already required one of those two shapes.
				String aux = fechaDesde.getText().replace("/", "");
				textoDesde = aux.substring(0, 2) + "/" + aux.substring(2, 4) + "/" + aux.substring(4);
				aux = fechaHasta.getText().replace("/", "");
				textoHasta = aux.substring(0, 2) + "/" + aux.substring(2, 4) + "/" + aux.substring(4);
			} else {
				// The month number is the Mes ordinal plus one, padded to two digits: ordinal 2
				// gives 03.
				int mes = Mes.getMes(mesDesde.getText()).ordinal() + 1;
				textoDesde = "01/" + (mes<10?"0"+mes:mes) + "/" +  anyoDesde.getText();
				
				if (tipoPeriodo.getText().equals(TipoPeriodo.LIBRE.nombre)) {
					mes = Mes.getMes(mesHasta.getText()).ordinal() + 1;
					textoHasta = "01/" + (mes<10?"0"+mes:mes) + "/" +  anyoHasta.getText();
				} else {
					// Falls back to the current moment if parsing fails, and the failure is
					// logged.
					Date fechaDesde = new Date();
					try {
						fechaDesde = formateador.parse(textoDesde);
					} catch (Exception e) {
						ConectorInformes.sendLog(e, "Excepcion al parsear la fecha");
					}
					
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(fechaDesde);
					
					// Adds the period length to the first of the start month, then the step back
					// of one day below reaches the last day of the period: a start of 01/03 with
					// TRIMESTRAL becomes 01/06 and then 31/05 of the same year, and ANUAL turns
					// 01/01 into 31/12.
					switch (TipoPeriodo.getTipo(tipoPeriodo.getText())) {
						case ANUAL:
							calendar.add(Calendar.YEAR, 1);
							break;
							
						case MENSUAL:
							calendar.add(Calendar.MONTH, 1);
							break;
							
						case BIMENSUAL:
							calendar.add(Calendar.MONTH, 2);
							break;
							
						case TRIMESTRAL:
							calendar.add(Calendar.MONTH, 3);
							break;
							
						case CUATRIMESTRAL:
							calendar.add(Calendar.MONTH, 4);
							break;
							
						case SEMESTRAL:
							calendar.add(Calendar.MONTH, 6);
							break;
	
						default:
							break;
					}
					
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					
					textoHasta = formateador.format(calendar.getTime());
				}
			}
			
			if(textoDesde != null && textoHasta != null) {
			
				TableItem item = new TableItem(tablaPeriodos, SWT.NONE);
				
				item.setText(0, textoDesde);
				item.setText(1, textoHasta);
			
				actualizarIds();
				actualizarRestantes();
				resetear();
			}	
		} else
			FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "SELECTOR_PERIODOS_ERROR", validacion);
	}

	/**
	 * Returns null when the current inputs can form a period, otherwise the resource key of the
	 * message to show. Free-date mode parses both dates strictly and requires each to lie between
	 * 01/01/1970 and now, with the start not after the end. Month mode requires a start month and
	 * a four-digit year from 1970 to the current year, and for the free type the same checks on
	 * the end plus an end month later than the start.
	 */
	private String validarFechas() {
		if (permitirFechaLibre.getSelection()) {
			if ((!fechaDesde.getText().matches(VALIDADOR_FECHA) && !fechaDesde.getText().matches(VALIDADOR_FECHA_SEPARADOR)) ||
					(!fechaHasta.getText().matches(VALIDADOR_FECHA) && !fechaHasta.getText().matches(VALIDADOR_FECHA_SEPARADOR)))
				return "SELECTOR_PERIODOS_ERROR_FECHA";
			else {
				String desde = fechaDesde.getText().replace("/", "");
				String hasta = fechaHasta.getText().replace("/", "");
				
				try {
					SimpleDateFormat formateador = new SimpleDateFormat(MASCARA_VALIDACION);
					// With leniency off, impossible dates such as day 31 in a 30-day month throw,
					// and the catch turns that into the generic date error.
					formateador.setLenient(false);
					Date dateDesde = formateador.parse(desde);
					Date dateHasta = formateador.parse(hasta);
					Date dateOrigen = formateador.parse("01011970");
					Date dateActual = new Date();
					
					if (dateDesde.before(dateOrigen) || dateHasta.before(dateOrigen) || 
							dateDesde.after(dateActual) || dateHasta.after(dateActual))
						return "SELECTOR_PERIODOS_ERROR_ANYO";
					else {
						if (dateDesde.after(dateHasta))
							return "SELECTOR_PERIODOS_ERROR_FECHAS_INVERTIDAS";
						else 
							return null;
					}
				} catch (Exception e) {
					return "SELECTOR_PERIODOS_ERROR_FECHA";
				}
			}
		} else {
			if (mesDesde.getText().equals(""))
				return "SELECTOR_PERIODOS_ERROR_MES";
			
			// Length 4 is the only shape check on the year; the verify listener lets only digits
			// into the field, so Integer.valueOf below gets a digit string.
			if (anyoDesde.getText().length() != 4)
				return "SELECTOR_PERIODOS_ERROR_ANYO";
			else {
				int anyo = Integer.valueOf(anyoDesde.getText());
				 Date actual = new Date();
				SimpleDateFormat format = new SimpleDateFormat("yyyy");
				int anyoActual = Integer.valueOf(format.format(actual));
				
				if (anyo < 1970 || anyo > anyoActual)
					return "SELECTOR_PERIODOS_ERROR_ANYO";
				else {
					if (tipoPeriodo.getText().equals(TipoPeriodo.LIBRE.nombre)) {
						if (mesHasta.getText().equals(""))
							return "SELECTOR_PERIODOS_ERROR_MES";
						
						if (anyoHasta.getText().length() != 4)
							return "SELECTOR_PERIODOS_ERROR_ANYO";
						else {
							int anyo1 = Integer.valueOf(anyoHasta.getText());
							Date actual1 = new Date();
							SimpleDateFormat format1 = new SimpleDateFormat("yyyy");
							int anyoActual1 = Integer.valueOf(format1.format(actual1));
							
							if (anyo1 < 1970 || anyo1 > anyoActual1)
								return "SELECTOR_PERIODOS_ERROR_ANYO";
							else {
								// A later start year is rejected as inverted, and so is an equal
								// year whose start month has the same or a higher getOrden than
								// the end month.
								if (Integer.valueOf(anyoDesde.getText()) > anyo1 ||
										Integer.valueOf(anyoDesde.getText()) == anyo1 && Mes.getMes(mesDesde.getText()).getOrden() >= Mes.getMes(mesHasta.getText()).getOrden())
									return "SELECTOR_PERIODOS_ERROR_FECHAS_INVERTIDAS";
								else
									return null;
							}
						}
					} else
						return null;
				}
			}
		}
	}
	
	/**
	 * Clears only the text fields; the month combos, the type and the checkbox keep their values
	 * for the next row.
	 */
	private void resetear() {
		anyoDesde.setText("");
		anyoHasta.setText("");
		fechaDesde.setText("");
		fechaHasta.setText("");
	}

	/**
	 * Pre-fills five full calendar years, the most recent being the year before the current one
	 * and each following row one year older: with current year Y the rows run from Y-1 down to
	 * Y-5. Rows are appended after any existing ones and numbered afterwards.
	 */
	public void generarPeriodosMemoria() {
		
		int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
		
		for(int i = 0; i < 5; i ++) {
			
			String textoDesde = "01/01/"+(year-i);
			String textoHasta = "31/12/"+(year-i);
			TableItem item = new TableItem(tablaPeriodos, SWT.NONE);
			
			item.setText(0, textoDesde);
			item.setText(1, textoHasta);
		}
		
		actualizarIds();
		actualizarRestantes();
		resetear();

	}

	/**
	 * Blocks the caller while the dialog runs its own event loop, then appends the validated
	 * periods to lista and returns the printer and template name. lista works as an output
	 * parameter and receives nothing if the user closed the dialog without validating.
	 */
	public static ImpresionVO open(Display display, ArrayList<String> impresoras, int periodos, ArrayList<Periodo> lista, boolean periodosMemoria, boolean serie32) {
		
		String impresora = null;
		String docPlantilla = null;
		
		Shell dialogShell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		dialogShell.setSize(380, 420);
		dialogShell.setLayout(new FillLayout());
		dialogShell.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS"));
		
		Image imagen = GeneradorDeInformes.getIcono();
		if (imagen != null && !imagen.isDisposed())
			dialogShell.setImage(imagen);

		
		// The selector's Java fields stay readable after the shell and its widgets are disposed,
		// which the reads after the loop depend on.
		SelectorDePeriodos selector = new SelectorDePeriodos(dialogShell, SWT.NONE, periodos, impresoras, periodosMemoria);

		
		FuncionesGenericas.centraVentana(dialogShell);
		
		// Pre-filling happens before the shell opens, so the yearly rows are visible as soon as
		// the dialog appears.
		if (periodosMemoria)
			selector.generarPeriodosMemoria();
		
		dialogShell.open();

		// Standard SWT modal loop: it ends only once cerrar or the window's close button disposes
		// the shell.
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		lista.addAll(selector.getPeriodos());
		impresora = selector.getImpresora();
		docPlantilla = selector.getDocumentoPlantilla();
		
		ImpresionVO impresionVO = new ImpresionVO(impresora, docPlantilla);
		
		return impresionVO;

	}

	public String getDocumentoPlantilla() {
		return documentoPlantilla;
	}

	public void setDocumentoPlantilla(String documentoPlantilla) {
		this.documentoPlantilla = documentoPlantilla;
	}

	public String getImpresora() {
		return impresora;
	}

	public boolean esMemoriaContable() {
		return esMemoriaContable;
	}

	public void setMemoriaContable(boolean esMemoriaContable) {
		this.esMemoriaContable = esMemoriaContable;
	}
}
