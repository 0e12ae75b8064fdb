/*
 * Builds an SWT tab that edits the formula list of an EditorReport and the Word template it fills.
 * The form at the top mirrors the formula of the selected table row: each field listener writes
 * the changed value straight into that Formula and its row cell through the shared itemActual, so
 * itemActual must point at the row being edited or be null. Picking a .docx copies it to the
 * templates folder and reloads the report, which rebuilds the table, the next resolution id and
 * the combo of substitution ids found in the document. The sustituciones set keeps two formulas
 * from sharing a substitution id, and deleting a formula can strip its id from the ACU and OPE
 * parameters of other formulas.
 */
package es.altenor.informes.vista;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesPOI;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.GestorTiposFormula;
import es.altenor.widgets.modelos.formulas.TipoFormula;
import es.altenor.widgets.resources.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TabMemoria extends Composite implements ITab {

	/**
	 * One row per Formula of the report; each row carries its Formula under the FORMULA data key,
	 * and its cells follow the column-index constants below.
	 */
	private Table tablaFormulas = null;

	private StyledText descripcionFormula = null;

	private StyledText parametrosFormula = null;

	private StyledText rutaDocumento = null;

	private Button botonSeleccionarDocumento = null;

	private Combo tipoFormula = null;

	private Combo idSustitucion = null;

	private Combo periodo = null;

	private Button botonAgregarFormula = null;

	private Button botonEliminarFormula = null;

	private Button botonValorAbsoluto = null;

	private Image imagenAgregar = null;

	private Image imagenEliminar = null;

	private Image imagenFicheros = null;

	private EditorReport report = null;

	/**
	 * Row whose Formula the form is editing. Null means the form holds values for a formula not
	 * yet added, and every field listener then does nothing.
	 */
	private TableItem itemActual = null;

	/**
	 * Next resolution id to hand out; cargarReport raises it above the highest id already in the
	 * report.
	 */
	private int identificador = 1;

	/**
	 * Substitution ids already taken by some formula, checked so a second formula cannot take the
	 * same one.
	 */
	private HashSet<String> sustituciones = new HashSet<String>();

	/**
	 * Maps each type combo label, built as id plus " - " plus description, back to its
	 * TipoFormula; the empty label maps to a placeholder type with an empty id.
	 */
	private HashMap<String, TipoFormula> mapaTipos = new HashMap<String, TipoFormula>();

	/**
	 * Sorted ids read from the current template document, offered in the idSustitucion combo.
	 */
	private ArrayList<String> identificadoresDeSustitucion = new ArrayList<String>();

	/**
	 * Key under which each TableItem stores its Formula.
	 */
	private static final String FORMULA = "formula";

	private static final String NOMBRE_PERIODO = "Periodo ";

	private static final String VACIO = "";

	/**
	 * Column indexes, matching the order in which the six TableColumns are created in
	 * crearComponentes.
	 */
	private static final int DESCRIPCION = 0;

	private static final int TIPO = 1;

	private static final int PARAMETROS = 2;

	private static final int IDENTIFICADOR = 3;

	private static final int ID_SUSTITUCION = 4;

	private static final int PERIODO = 5;

	/**
	 * Images are created before crearComponentes because the buttons use them, and the report is
	 * loaded last, once every widget that cargarReport fills exists.
	 */
	public TabMemoria(Composite parent, int style, ContenedorDeInforme container, EditorReport report) {
		super(parent, style);
		setLayout(new GridLayout(1, true));
		this.report = report;

		imagenAgregar = new Image(getDisplay(), ResourceManager.getImage("add.png"));
		imagenEliminar = new Image(getDisplay(), ResourceManager.getImage("limpiar.png"));
		imagenFicheros = new Image(getDisplay(), ResourceManager.getImage("form_yellow.png"));

		crearComponentes();

		// SWT images hold native resources that garbage collection does not free, so they are
		// released when this tab is disposed.
		addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				disposeWidget();
			}
		});

		cargarReport();

	}

	private void crearComponentes() {

		// Documento Word de la plantilla: se copia a la carpeta de plantillas y se leen sus etiquetas
		Group grupoDocumento = new Group(this, SWT.NONE);
		grupoDocumento.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grupoDocumento.setText(ResourceManager.getText("GeneradorDeInformes", "grupoNuevoDocumento"));
		grupoDocumento.setLayout(new GridLayout(3, false));
		Label labelDocumento = new Label(grupoDocumento, SWT.NONE);
		labelDocumento.setText(ResourceManager.getText("GeneradorDeInformes", "rutaDocumento"));
		rutaDocumento = new StyledText(grupoDocumento, SWT.BORDER | SWT.SINGLE);
		rutaDocumento.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		rutaDocumento.setEditable(false);
		botonSeleccionarDocumento = new Button(grupoDocumento, SWT.PUSH);
		botonSeleccionarDocumento.setImage(imagenFicheros);
		botonSeleccionarDocumento.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "toolTipSeleccionarDocumento"));
		botonSeleccionarDocumento.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				String[] extensiones = { "*.docx" };
				String[] resultados = FuncionesGenericas.openFileDialog(getShell(), SWT.OPEN, null, extensiones, null, null);
				// The dialog result is used as a pair: the first entry is the path copied from,
				// the second is the file name placed under the templates folder and stored in the
				// report. A null first entry means nothing was chosen. cargarReport then reads the
				// substitution ids from the copied file.
				if (resultados[0] != null) {
					FuncionesGenericas.copiarFichero(resultados[0], ConectorInformes.getTemplatesPath() + resultados[1]);
					report.setDocumentoDOC(resultados[1]);
					cargarReport();
				}
			}
		});

		Group grupoNuevaFormula = new Group(this, SWT.NONE);
		grupoNuevaFormula.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grupoNuevaFormula.setText(ResourceManager.getText("GeneradorDeInformes", "grupoNuevaFormula"));
		grupoNuevaFormula.setLayout(new GridLayout(6, false));

		Label labelDescripcion = new Label(grupoNuevaFormula, SWT.NONE);
		labelDescripcion.setText(ResourceManager.getText("GeneradorDeInformes", "decripcionFormula"));
		labelDescripcion.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		descripcionFormula = new StyledText(grupoNuevaFormula, SWT.BORDER | SWT.SINGLE);
		descripcionFormula.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

		descripcionFormula.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Each field listener follows the same pattern: write the new value into the
				// selected row's Formula and echo it in that row's cell. They also fire when
				// cargarItem fills the form, which just writes back the same values.
				if (itemActual != null) {
					Formula formula = (Formula) itemActual.getData(FORMULA);
					formula.setDescripcion(descripcionFormula.getText());
					itemActual.setText(DESCRIPCION, descripcionFormula.getText());
				}

			}
		});
		Label labelTipo = new Label(grupoNuevaFormula, SWT.NONE);
		labelTipo.setText(ResourceManager.getText("GeneradorDeInformes", "tipoFormula"));
		labelTipo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		tipoFormula = new Combo(grupoNuevaFormula, SWT.BORDER | SWT.READ_ONLY);
		tipoFormula.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		tipoFormula.add(VACIO);
		// Placeholder for the blank entry, so looking up an empty combo text still yields a type
		// with an empty id instead of null.
		mapaTipos.put(VACIO, new TipoFormula(VACIO, VACIO, 0, false));
		for (TipoFormula tipo : GestorTiposFormula.getTipos()) {
			tipoFormula.add(tipo.getId() + " - " + tipo.getDescripcion());
			mapaTipos.put(tipo.getId() + " - " + tipo.getDescripcion(), tipo);
		}

		tipoFormula.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (itemActual != null) {
					Formula formula = (Formula) itemActual.getData(FORMULA);
					formula.setTipo(mapaTipos.get(tipoFormula.getText()));
					itemActual.setText(TIPO, mapaTipos.get(tipoFormula.getText()).getId());
				}
			}
		});

		Label labelIdentificadorSustitucion = new Label(grupoNuevaFormula, SWT.NONE);
		labelIdentificadorSustitucion.setText(ResourceManager.getText("GeneradorDeInformes", "identificadorSustitucion"));
		labelIdentificadorSustitucion.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		idSustitucion = new Combo(grupoNuevaFormula, SWT.BORDER | SWT.READ_ONLY);
		idSustitucion.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

		idSustitucion.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (itemActual != null) {
					Formula formula = (Formula) itemActual.getData(FORMULA);
					// Un identificador de sustitución solo puede usarlo una fórmula
					if (idSustitucion.getText().equals(VACIO) || !sustituciones.contains(idSustitucion.getText())) {
						// Frees the formula's previous id before taking the new one. Choosing the
						// blank entry also lands here and adds the empty string to the set, but
						// the blank is never refused because both this listener and the add button
						// test for it before checking the set.
						if (formula.getIdentificadorDeSustitucion() != null) {
							sustituciones.remove(formula.getIdentificadorDeSustitucion());
						}
						formula.setIdentificadorDeSustitucion(idSustitucion.getText());
						itemActual.setText(ID_SUSTITUCION, idSustitucion.getText());
						sustituciones.add(formula.getIdentificadorDeSustitucion());
					} else {
						// The id is taken; warn only when another formula holds it. Reloading a
						// formula into the form sets its own id again, and that must pass without
						// a warning.
						if (!idSustitucion.getText().equals(formula.getIdentificadorDeSustitucion())) {
							FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "TITULO_VALOR_SUSTITUCION_USADO",
									"MENSAJE_VALOR_SUSTITUCION_USADO");
						}
					}
				}
			}
		});
		Label labelParametro = new Label(grupoNuevaFormula, SWT.NONE);
		labelParametro.setText(ResourceManager.getText("GeneradorDeInformes", "parametroFormula"));
		labelParametro.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		parametrosFormula = new StyledText(grupoNuevaFormula, SWT.BORDER | SWT.SINGLE);
		parametrosFormula.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		parametrosFormula.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (itemActual != null) {
					Formula formula = (Formula) itemActual.getData(FORMULA);
					formula.setParametros(parametrosFormula.getText());
					itemActual.setText(PARAMETROS, parametrosFormula.getText());
				}

			}
		});

		Label labelPeriodo = new Label(grupoNuevaFormula, SWT.NONE);
		labelPeriodo.setText(ResourceManager.getText("GeneradorDeInformes", "periodo"));
		labelPeriodo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		periodo = new Combo(grupoNuevaFormula, SWT.BORDER | SWT.READ_ONLY);
		periodo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		// Entries are "Periodo 1" to "Periodo 5"; no blank entry is added here.
		for (int i = 1; i <= 5; i++) {
			periodo.add(NOMBRE_PERIODO + i);
		}
		periodo.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event e) {
				if (itemActual != null) {
					Formula formula = (Formula) itemActual.getData(FORMULA);
					// Combo index is zero-based, so selecting "Periodo 3" at index 2 stores period
					// 3.
					formula.setPeriodo(periodo.getSelectionIndex() + 1);
					itemActual.setText(PERIODO, periodo.getText());
				}
			}
		});

		botonValorAbsoluto = new Button(grupoNuevaFormula, SWT.CHECK);
		botonValorAbsoluto.setText(ResourceManager.getText("GeneradorDeInformes", "valorAbsolutoFormula"));
		botonValorAbsoluto.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 1, 1));
		botonValorAbsoluto.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				if (itemActual != null) {
					Formula formula = (Formula) itemActual.getData(FORMULA);
					formula.setValorAbsoluto(botonValorAbsoluto.getSelection());
				}
			}
		});


		Group grupoFormulas = new Group(this, SWT.NONE);
		grupoFormulas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grupoFormulas.setText(ResourceManager.getText("GeneradorDeInformes", "grupoFormulas"));
		grupoFormulas.setLayout(new GridLayout(2, false));

		tablaFormulas = new Table(grupoFormulas, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
		tablaFormulas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		tablaFormulas.setLinesVisible(true);
		tablaFormulas.setHeaderVisible(true);


		tablaFormulas.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {

				// Reacts only when a different single row is picked, so clicking the row already
				// being edited does not reload the form over it.
				if (tablaFormulas.getSelectionCount() == 1 && itemActual != tablaFormulas.getSelection()[0]) {
					itemActual = tablaFormulas.getSelection()[0];
					cargarItem();
				}
			}
		});

		TableColumn columnaDescripcion = new TableColumn(tablaFormulas, SWT.NONE);
		columnaDescripcion.setText(ResourceManager.getText("GeneradorDeInformes", "columnaDescripcionFormula"));
		columnaDescripcion.setWidth(350);

		TableColumn columnaTipo = new TableColumn(tablaFormulas, SWT.NONE);
		columnaTipo.setText(ResourceManager.getText("GeneradorDeInformes", "columnaTipoFormula"));
		columnaTipo.setWidth(80);

		TableColumn columnaParametros = new TableColumn(tablaFormulas, SWT.NONE);
		columnaParametros.setText(ResourceManager.getText("GeneradorDeInformes", "columnaParametros"));
		columnaParametros.setWidth(130);

		TableColumn columnaIdentificador = new TableColumn(tablaFormulas, SWT.NONE);
		columnaIdentificador.setText(ResourceManager.getText("GeneradorDeInformes", "columnaIdentificador"));
		columnaIdentificador.setWidth(80);

		TableColumn columnaSustitucion = new TableColumn(tablaFormulas, SWT.NONE);
		columnaSustitucion.setText(ResourceManager.getText("GeneradorDeInformes", "columnaSustitucion"));
		columnaSustitucion.setWidth(130);

		TableColumn columnaPeriodo = new TableColumn(tablaFormulas, SWT.NONE);
		columnaPeriodo.setText(ResourceManager.getText("GeneradorDeInformes", "columnaPeriodo"));
		columnaPeriodo.setWidth(80);


		botonAgregarFormula = new Button(grupoFormulas, SWT.PUSH);
		botonAgregarFormula.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		botonAgregarFormula.setImage(imagenAgregar);
		botonAgregarFormula.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "toolTipAgregarFormula"));
		botonAgregarFormula.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {

				Formula formula = new Formula();

				// Sin fórmula seleccionada, la nueva toma los valores ya introducidos en el formulario
				if (itemActual == null) {


					formula.setDescripcion(descripcionFormula.getText());
					formula.setTipo(mapaTipos.get(tipoFormula.getText()));
					formula.setParametros(parametrosFormula.getText());
					formula.setValorAbsoluto(botonValorAbsoluto.getSelection());

					if (!periodo.getText().equals(VACIO)) {
						// Strips the "Periodo " prefix: "Periodo 3" becomes 3.
						formula.setPeriodo(Integer.valueOf(periodo.getText().substring(NOMBRE_PERIODO.length())));
					}
					if (!idSustitucion.getText().equals(VACIO)) {
						// Un identificador de sustitución solo puede usarlo una fórmula
						if (sustituciones.contains(idSustitucion.getText())) {
							FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "TITULO_VALOR_SUSTITUCION_USADO",
									"MENSAJE_VALOR_SUSTITUCION_USADO");
						} else {
							formula.setIdentificadorDeSustitucion(idSustitucion.getText());
							sustituciones.add(formula.getIdentificadorDeSustitucion());
						}
					}

				}

				// When a formula was selected, the new Formula keeps the values its constructor
				// gives it, and cargarItem below puts those into the form in place of the old
				// formula's values.
				itemActual = new TableItem(tablaFormulas, SWT.NONE);
				itemActual.setData(FORMULA, formula);

				// Post-increment: with identificador at 8 the formula gets 8 and the next one will
				// get 9.
				formula.setIdentificadorDeResolucion(identificador++);

				report.getFormulas().add(formula);
				cargarItem();

				// setSelection does not send a Selection event, so itemActual was assigned
				// directly rather than through the table listener.
				tablaFormulas.deselectAll();
				tablaFormulas.setSelection(itemActual);

			}
		});

		botonEliminarFormula = new Button(grupoFormulas, SWT.PUSH);
		botonEliminarFormula.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		botonEliminarFormula.setImage(imagenEliminar);
		botonEliminarFormula.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "toolTipEliminarFormula"));
		botonEliminarFormula.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				if (itemActual != null) {
					Formula formula = (Formula) itemActual.getData(FORMULA);

					// Rows whose ACU or OPE parameters reference this formula's resolution id.
					ArrayList<TableItem> itemsImplicados = comprobarItemsImplicados(formula.getIdentificadorDeResolucion());

					// Defaults to NO so a formula nobody references is removed without asking;
					// with references, CANCEL or closing the dialog matches neither case and
					// nothing is removed.
					int respuesta = SWT.NO;

					if (!itemsImplicados.isEmpty()) {
						respuesta = FuncionesAvisos.mostrarPreguntaPredefinida(getShell(), "GeneradorDeInformes",
								"TITULO_ELIMINAR_FORMULA_IMPLICADA", "MENSAJE_ELIMINAR_FORMULA_IMPLICADA", SWT.YES | SWT.NO | SWT.CANCEL);
					}

					// YES: quita las referencias y elimina; NO: solo elimina; otra respuesta: cancela
					switch (respuesta) {
					case SWT.YES: {

						// No break here: YES falls through into NO, so references are stripped
						// first and then the formula is removed.
						modificarImplicados(itemsImplicados, formula.getIdentificadorDeResolucion());
					}
					case SWT.NO: {

						if (formula.getIdentificadorDeSustitucion() != null) {
							sustituciones.remove(formula.getIdentificadorDeSustitucion());
						}
						report.getFormulas().remove(formula);
						tablaFormulas.remove(tablaFormulas.indexOf(itemActual));
						// Cleared before limpiar so the Modify events that limpiar triggers skip
						// their write-back instead of touching the row just removed.
						itemActual = null;
						limpiar();
						break;
					}
					}
				}
			}
		});
	}

	// Busca las fórmulas cuyos parámetros hacen referencia al identificador dado
	private ArrayList<TableItem> comprobarItemsImplicados(int identificador) {

		// ACU parameters are read as a comma list with spaces ignored, and an id matches only as a
		// whole element, in the middle, alone, first or last: id 1 matches "4, 1, 7" but not
		// "11,7". OPE parameters match an id written in braces, so {1} does not match {11}.
		ArrayList<TableItem> implicados = new ArrayList<TableItem>();
		for (TableItem item : tablaFormulas.getItems()) {
			Formula formula = (Formula) item.getData(FORMULA);
			if (formula != null) {
				if (formula.getTipo().getId().equals("ACU")) {
					String textoCompacto = formula.getParametros().replace(" ", VACIO);
					if (textoCompacto.contains("," + identificador + ",")
							|| textoCompacto.equals(String.valueOf(identificador))
							|| textoCompacto.startsWith(identificador + ",")
							|| textoCompacto.endsWith("," + identificador)) {
						implicados.add(item);
					}
				} else if (formula.getTipo().getId().equals("OPE")) {
					if (formula.getParametros().contains("{" + identificador + "}")) {
						implicados.add(item);
					}
				}
			}
		}

		return implicados;
	}

	// Quita las referencias al identificador: en ACU se elimina de la lista, en OPE se sustituye por 0
	private void modificarImplicados(ArrayList<TableItem> items, int identificador) {
		// Removing id 4 from ACU: "1, 4, 7" compacts to "1,4,7" and becomes "1,7"; "4,7" becomes
		// "7"; "1,4" is cut by the length of "4," (2) to "1"; "4" alone becomes empty. Each test
		// reads the compacted original, and the stored text loses its spaces.
		for (TableItem item : items) {
			Formula formula = (Formula) item.getData(FORMULA);
			if (formula.getTipo().getId().equals("ACU")) {
				String textoCompacto = formula.getParametros().replace(" ", VACIO);
				if (textoCompacto.contains("," + identificador + ",")) {

					formula.setParametros(textoCompacto.replace("," + identificador + ",", ","));
				}
				if (textoCompacto.equals(String.valueOf(identificador))) {

					formula.setParametros(VACIO);
				}
				if (textoCompacto.startsWith(identificador + ",")) {
					formula.setParametros(textoCompacto.substring((identificador + ",").length()));
				}
				if (textoCompacto.endsWith("," + identificador)) {

					formula.setParametros(textoCompacto.substring(0, textoCompacto.length() - (identificador + ",").length()));
				}
			} else if (formula.getTipo().getId().equals("OPE")) {
				// Every {4} becomes 0, so "{4}*2+{5}" turns into "0*2+{5}".
				formula.setParametros(formula.getParametros().replace("{" + identificador + "}",
						"0"));
			}
			// The row cell is refreshed because the parameters changed outside the form.
			item.setText(PARAMETROS, formula.getParametros());
		}
	}

	/**
	 * Copies the selected Formula into both the form and its table row; itemActual must be
	 * non-null. Setting the form widgets fires their Modify listeners, which write the same values
	 * back into the same Formula. A type with an empty id shows as the blank entry rather than " -
	 * ".
	 */
	private void cargarItem() {

		Formula formula = (Formula) itemActual.getData(FORMULA);
		descripcionFormula.setText(formula.getDescripcion());
		if (formula.getTipo().getId().equals(VACIO)) {
			tipoFormula.setText(VACIO);
		} else {
			tipoFormula.setText(formula.getTipo().getId() + " - " + formula.getTipo().getDescripcion());
		}
		parametrosFormula.setText(formula.getParametros());
		idSustitucion.setText(formula.getIdentificadorDeSustitucion());
		botonValorAbsoluto.setSelection(formula.isValorAbsoluto());

		itemActual.setText(DESCRIPCION, formula.getDescripcion());
		itemActual.setText(TIPO, formula.getTipo().getId());
		itemActual.setText(PARAMETROS, formula.getParametros());
		itemActual.setText(ID_SUSTITUCION, formula.getIdentificadorDeSustitucion());
		itemActual.setText(IDENTIFICADOR, String.valueOf(formula.getIdentificadorDeResolucion()));
		// Period n is shown as "Periodo n", the label of combo entry n-1.
		periodo.setText(NOMBRE_PERIODO + formula.getPeriodo());
		itemActual.setText(PERIODO, NOMBRE_PERIODO + formula.getPeriodo());
	}

	/**
	 * Blanks every form field and unticks the absolute-value box; its caller sets itemActual to
	 * null first so no formula is changed.
	 */
	private void limpiar() {

		descripcionFormula.setText(VACIO);
		parametrosFormula.setText(VACIO);
		tipoFormula.clearSelection();
		tipoFormula.setText(VACIO);
		idSustitucion.setText(VACIO);
		periodo.setText(VACIO);
		botonValorAbsoluto.setSelection(false);

	}

	/**
	 * Each image is disposed once, skipping any that is already disposed.
	 */
	private void disposeWidget() {

		if (imagenAgregar != null && !imagenAgregar.isDisposed()) {
			imagenAgregar.dispose();
		}
		if (imagenEliminar != null && !imagenEliminar.isDisposed()) {
			imagenEliminar.dispose();
		}
		if (imagenFicheros != null && !imagenFicheros.isDisposed()) {
			imagenFicheros.dispose();
		}
	}

	/**
	 * Rebuilds the tab from the report: document path and substitution ids, one row per formula,
	 * the taken-ids set and the id counter. The counter is raised past the largest id seen, so
	 * with ids 3 and 7 it ends at 8. Each row is loaded through cargarItem as it is created, then
	 * the first row, if any, is selected and reloaded so the form shows it.
	 */
	private void cargarReport() {
		// Cleared here so ids from an earlier document do not pile up when
		// cargarIdentificadoresDeSustitucion adds the new ones.
		identificadoresDeSustitucion.clear();
		if (report.getDocumentoDOC() != null) {
			if (rutaDocumento != null) {
				rutaDocumento.setText(report.getDocumentoDOC());
			}
			cargarIdentificadoresDeSustitucion(report.getDocumentoDOC());
		}
		tablaFormulas.removeAll();
		for (Formula formula : report.getFormulas()) {
			itemActual = new TableItem(tablaFormulas, SWT.NONE);
			itemActual.setData(FORMULA, formula);
			if (formula.getIdentificadorDeSustitucion() != null) {
				sustituciones.add(formula.getIdentificadorDeSustitucion());
			}
			if (identificador <= formula.getIdentificadorDeResolucion()) {
				identificador = formula.getIdentificadorDeResolucion() + 1;
			}
			cargarItem();
		}

		if (tablaFormulas.getItemCount() > 0) {
			tablaFormulas.setSelection(0);
			tablaFormulas.select(0);
			itemActual = tablaFormulas.getSelection()[0];
			cargarItem();
		}

	}

	/**
	 * Reads the ids from the copy under the templates folder; a null result adds none. The combo
	 * is refilled with a leading blank entry so a formula can have no substitution id.
	 */
	private void cargarIdentificadoresDeSustitucion(String nombreFichero) {

		HashSet<String> ids = FuncionesPOI.extraerIdentificadores(new File(ConectorInformes.getTemplatesPath() + nombreFichero));
		if (ids != null) {
			identificadoresDeSustitucion.addAll(ids);
		}
		Collections.sort(identificadoresDeSustitucion);
		idSustitucion.removeAll();
		idSustitucion.add(VACIO);
		for (String identificador : identificadoresDeSustitucion) {
			idSustitucion.add(identificador);
		}

	}

	@Override
	public void refrescar(EditorElement elemento) {

		cargarReport();
	}

	@Override
	public void repintar() {

	}

	@Override
	public void seleccionarHoja(int id) {

	}

	@Override
	public void desSeleccionar(boolean repintar) {

	}
}
