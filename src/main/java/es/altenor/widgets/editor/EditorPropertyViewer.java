package es.altenor.widgets.editor;

import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.EditorGroup;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.generador.funciones.FuncionesGenerador;
import es.altenor.widgets.resources.ResourceManager;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Hoja de propiedades del editor: una tabla (arbol SWT de tres columnas: nombre, valor y boton)
 * con una fila por propiedad del elemento observado. La subclase construye las filas en
 * loadTableFromProperties; esta clase aporta los editores genericos (spinners de posicion y
 * tamaño, fuente, color, estilo de linea, alineacion y texto en linea) y sigue la seleccion.
 */
public class EditorPropertyViewer extends Composite implements Observer {

	/** Tipo de editor que usa la hoja */
	public enum TipoEditor {
		EDITOR_INFORMES
	}

	protected Tree treeTable = null;

	/**
	 * Fila de cada propiedad. Al registrar filas se programa la recolocacion de los controles:
	 * GTK no da la posicion de una fila recien creada, asi que los editores se colocan de nuevo
	 * cuando termina de construirse la tabla.
	 */
	@SuppressWarnings("serial")
	protected Map<PropertyType, TreeItem> tableItemsMap = new HashMap<PropertyType, TreeItem>() {
		@Override
		public TreeItem put(PropertyType tipo, TreeItem item) {
			// Every put schedules a relayout, even when the same row is stored again. clear() does
			// not go through put and schedules nothing.
			programarRecolocacion();
			return super.put(tipo, item);
		}
	};
	/**
	 * Filas de grupo, por nombre de grupo. Cada grupo nuevo se despliega en cuanto tiene sus
	 * filas, para que los controles de sus filas queden a la vista.
	 */
	@SuppressWarnings("serial")
	protected Map<String, TreeItem> genericTableItemsMap = new HashMap<String, TreeItem>() {
		@Override
		public TreeItem put(String grupo, TreeItem item) {
			// Only rows not already stored are queued for expansion, so putting a group row again
			// does not expand it again.
			if (item != null && !containsValue(item)) gruposPorDesplegar.add(item);
			programarRecolocacion();
			return super.put(grupo, item);
		}
	};

	/** Elemento mostrado: un grupo de seleccion, una seccion o el documento */
	protected EditorElement observedElement = null;

	protected TreeEditor spinnerPositionXEditor = null;
	protected TreeEditor spinnerPositionYEditor = null;
	protected TreeEditor spinnerWidthEditor = null;
	protected TreeEditor spinnerHeightEditor = null;
	protected TreeEditor buttonFontEditor = null;
	protected TreeEditor buttonColorEditor = null;
	protected TreeEditor lineStyleEditor = null;
	protected TreeEditor textAlignEditor = null;
	/** Editor de texto en linea de las filas editables sin control propio */
	protected TreeEditor propertyEditor = null;

	protected FontDialog fontDialog = null;
	protected FileDialog fileDialog = null;
	protected ColorDialog colorDialog = null;

	protected final TipoEditor tipoEditor;

	/** Milisegundos tras los que se vuelven a colocar los controles de la tabla */
	private static final int RETARDO_RECOLOCACION = 100;
	/** Alto preferido de la tabla en pixeles */
	private static final int ALTO_TABLA = 340;

	/**
	 * Elemento cuyas filas estan cargadas cuando lo observado es el grupo de seleccion (el grupo
	 * es siempre el mismo objeto, asi que no basta compararlo a el).
	 */
	private EditorElement elementoMostrado = null;
	/**
	 * Group size when the rows were loaded. A different size rebuilds the rows even if the shown
	 * element is the same.
	 */
	private int elementosMostrados = 0;

	/**
	 * Keeps the many puts made while building the table down to a single asyncExec.
	 */
	private boolean recolocacionPendiente = false;
	private final List<TreeItem> gruposPorDesplegar = new ArrayList<TreeItem>();

	public EditorPropertyViewer(Composite parent, int style, TipoEditor tipo) {
		super(parent, style);
		this.tipoEditor = tipo;
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		treeTable = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		GridData datosTabla = new GridData(SWT.FILL, SWT.FILL, true, true);
		datosTabla.heightHint = ALTO_TABLA;
		treeTable.setLayoutData(datosTabla);
		treeTable.setHeaderVisible(true);
		treeTable.setLinesVisible(true);
		TreeColumn columna = new TreeColumn(treeTable, SWT.LEFT);
		columna.setText("Propiedad");
		columna.setWidth(130);
		columna = new TreeColumn(treeTable, SWT.LEFT);
		columna.setText("Valor");
		columna.setWidth(150);
		columna = new TreeColumn(treeTable, SWT.LEFT);
		// The third column has no header and holds the buttons.
		columna.setWidth(35);

		spinnerPositionXEditor = crearEditor(true);
		spinnerPositionYEditor = crearEditor(true);
		spinnerWidthEditor = crearEditor(true);
		spinnerHeightEditor = crearEditor(true);
		// The font and colour buttons keep their own width and sit at the left of the cell.
		buttonFontEditor = crearEditor(false);
		buttonColorEditor = crearEditor(false);
		lineStyleEditor = crearEditor(true);
		textAlignEditor = crearEditor(true);
		// A single editor is shared by every inline text row, so only one text can be open at a
		// time.
		propertyEditor = crearEditor(true);

		fontDialog = new FontDialog(getShell());
		fileDialog = new FileDialog(getShell());
		colorDialog = new ColorDialog(getShell());

		// Un clic en una fila editable sin control propio abre el texto en linea
		treeTable.addListener(SWT.MouseUp, (event) -> {
			// Only the left button opens the text.
			if (event.button != 1) return;
			// getItem returns null over empty space below the rows.
			TreeItem item = treeTable.getItem(new Point(event.x, event.y));
			if (item != null) abrirEditorTexto(item);
		});

		addDisposeListener((event) -> widgetDisposed(event));
	}

	/**
	 * Cuando termina de construirse la tabla despliega los grupos nuevos (un nodo sin hijos no se
	 * puede desplegar) y vuelve a colocar los controles de los editores. GTK calcula la posicion
	 * de las filas desplegadas mas tarde, por eso se recolocan otra vez pasado un momento.
	 */
	private void programarRecolocacion() {
		if (recolocacionPendiente || isDisposed()) return;
		recolocacionPendiente = true;
		// asyncExec runs once the current event has finished, that is, after the rows have been
		// built.
		getDisplay().asyncExec(() -> {
			// The flag is cleared first, so a put made while expanding or relaying out schedules a
			// new pass.
			recolocacionPendiente = false;
			if (treeTable.isDisposed()) return;
			for (TreeItem grupo : gruposPorDesplegar) {
				if (!grupo.isDisposed()) grupo.setExpanded(true);
			}
			gruposPorDesplegar.clear();
			recolocar();
			// A second pass 100 ms later picks up the row positions GTK computes after expanding.
			getDisplay().timerExec(RETARDO_RECOLOCACION, () -> recolocar());
		});
	}

	/**
	 * Coloca los controles de todos los editores sobre sus filas.
	 */
	private void recolocar() {
		// A Resize on the tree makes every TreeEditor set its control over its row again.
		if (!treeTable.isDisposed()) treeTable.notifyListeners(SWT.Resize, new Event());
	}

	private TreeEditor crearEditor(boolean ocuparCelda) {
		TreeEditor editor = new TreeEditor(treeTable);
		if (ocuparCelda) {
			editor.grabHorizontal = true;
		} else {
			editor.horizontalAlignment = SWT.LEFT;
		}
		return editor;
	}

	/**
	 * Abre un texto sobre la columna de valor de la fila. Al perder el foco (o con Intro) se
	 * aplica con editTableItem; con Escape se descarta.
	 */
	private void abrirEditorTexto(TreeItem item) {
		// Group rows and other rows without an EditorElementProperty are ignored.
		if (!(item.getData() instanceof EditorElementProperty)) return;
		EditorElementProperty property = (EditorElementProperty) item.getData();
		// Rows with their own control (data "CONTROL") use that control instead. Without an
		// observed element there is nothing to apply the value to.
		if (!property.editable || item.getData("CONTROL") != null || observedElement == null) return;
		// Any text already open is closed without applying its value.
		descartarEditorTexto();

		final Text text = new Text(treeTable, SWT.NONE);
		text.setText(item.getText(1));
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// The DESCARTADO mark applies the value at most once, and never after a discard.
				if (!text.isDisposed() && text.getData("DESCARTADO") == null) {
					text.setData("DESCARTADO", Boolean.TRUE);
					editTableItem(e);
				}
			}
		});
		text.addListener(SWT.Traverse, (event) -> {
			if (event.detail == SWT.TRAVERSE_RETURN) {
				// Enter moves the focus to the tree, and focusLost then applies the value.
				treeTable.forceFocus();
			} else if (event.detail == SWT.TRAVERSE_ESCAPE) {
				// doit = false keeps Escape from also traversing out of the text.
				event.doit = false;
				descartarEditorTexto();
			}
		});
		propertyEditor.setEditor(text, item, 1);
		text.selectAll();
		// The focus is set after setEditor, once the text has been placed over the cell.
		text.setFocus();
	}

	/**
	 * Cierra el texto en linea sin aplicar su valor.
	 */
	private void descartarEditorTexto() {
		Control control = propertyEditor.getEditor();
		if (control != null && !control.isDisposed()) {
			// The mark is set before dispose, because disposing a focused text can fire focusLost.
			control.setData("DESCARTADO", Boolean.TRUE);
			control.dispose();
		}
	}

	/**
	 * Sigue al modelo. Con null limpia la tabla; con el grupo de seleccion muestra sus
	 * propiedades (las del elemento si solo hay uno) reconstruyendo las filas solo si cambia el
	 * elemento, y con el grupo vacio quita las filas de los elementos; un elemento suelto (altas
	 * del contenedor) no cambia lo mostrado; si el elemento mostrado ya no esta en el modelo,
	 * limpia la tabla.
	 */
	public void update(Observable o, Object arg) {
		if (isDisposed()) return;
		if (arg == null) {
			limpiar();
		} else if (arg instanceof EditorGroup) {
			EditorGroup grupo = (EditorGroup) arg;
			if (grupo.size() == 0) {
				// Sin elementos seleccionados se quitan sus filas; una seccion o el documento que
				// muestre la subclase se conserva (al cambiar de seccion se vacia la seleccion
				// despues de mostrarla)
				if (observedElement instanceof EditorGroup) limpiar();
			} else {
				// The rows are rebuilt when the shown element changes or the number of selected
				// elements changes.
				boolean cambiado = !compararObservados(observedElement, grupo) || elementosMostrados != grupo.size();
				observedElement = grupo;
				// With one element the group gives that element. With several, the group itself is
				// what is shown.
				elementoMostrado = grupo.getObservedElement() != null ? grupo.getObservedElement() : grupo;
				elementosMostrados = grupo.size();
				Map<PropertyType, EditorElementProperty> properties = grupo.getProperties();
				loadTableFromProperties(properties, cambiado);
				// Reused rows get their texts from loadTableFromProperties. The spinners are
				// refreshed separately.
				if (!cambiado) refrescarSpinners(properties);
			}
		} else if (observedElement != null) {
			// For the group, what matters is the element whose rows are loaded, not the group
			// object.
			EditorElement mostrado = observedElement instanceof EditorGroup ? elementoMostrado : observedElement;
			if (mostrado != null && !EditorTree.estaEnModelo(mostrado)) limpiar();
		}
	}

	private void limpiar() {
		clearTable();
		observedElement = null;
		elementoMostrado = null;
		elementosMostrados = 0;
	}

	/**
	 * Pone en los spinners de posicion y tamaño los valores actuales cuando se reutilizan las
	 * filas (por ejemplo tras mover el elemento con el raton). El que tiene el foco no se toca y
	 * el dato del spinner (false) evita que el cambio se vuelva a aplicar al elemento.
	 */
	private void refrescarSpinners(Map<PropertyType, EditorElementProperty> properties) {
		TreeEditor[] editores = { spinnerPositionXEditor, spinnerPositionYEditor, spinnerWidthEditor, spinnerHeightEditor };
		PropertyType[] tipos = { PropertyType.PositionX, PropertyType.PositionY, PropertyType.Width, PropertyType.Height };
		for (int i = 0; i < editores.length; i++) {
			Control control = editores[i].getEditor();
			EditorElementProperty property = properties.get(tipos[i]);
			if (control instanceof Spinner && !control.isDisposed() && !control.isFocusControl() && property != null
					&& property.value != null) {
				Spinner spinner = (Spinner) control;
				try {
					// Spinners hold hundredths: "12.345" gives round(1234.5) = 1235.
					int valor = (int) Math.round(100 * Double.parseDouble(property.value));
					if (valor != spinner.getSelection()) {
						Object dato = spinner.getData();
						// While the data is false the spinner's change is not applied to the
						// element. The previous data is restored afterwards.
						spinner.setData(false);
						spinner.setSelection(valor);
						spinner.setData(dato);
					}
				} catch (NumberFormatException e) {
					// Valor no numerico: se deja el spinner como esta
				}
			}
		}
	}

	/**
	 * Construye las filas a partir de las propiedades. La subclase lo redefine; aqui se crea una
	 * fila de texto por propiedad.
	 *
	 * @param properties		Propiedades del elemento observado
	 * @param elementoCambiado	true si hay que reconstruir la tabla
	 */
	protected void loadTableFromProperties(Map<PropertyType, EditorElementProperty> properties, boolean elementoCambiado) {
		// Without a change, the existing rows are reused and matched by property type.
		if (elementoCambiado) clearTable();
		for (EditorElementProperty property : FuncionesGenerador.ordenarMapaPropiedades(properties.values())) {
			TreeItem item = tableItemsMap.get(property.type);
			if (item == null) item = createItem(property.type);
			item.setText(0, ResourceManager.getText("EditorElement", property.type.toString()));
			item.setText(1, property.value == null ? "" : property.value);
			item.setData(property);
			// Storing the row schedules the relayout of the editors.
			tableItemsMap.put(property.type, item);
		}
	}

	/**
	 * @return true si next muestra el mismo elemento que previous (se conservan las filas),
	 *         false si alguno es null o son elementos distintos (se reconstruyen)
	 */
	protected boolean compararObservados(EditorElement previous, EditorElement next) {
		if (previous == null || next == null) return false;
		// When the previous element is the group, it is the same object as next, so the element
		// loaded from it is compared instead.
		EditorElement anterior = previous instanceof EditorGroup ? elementoMostrado : previous;
		EditorElement nuevo = next;
		if (next instanceof EditorGroup) {
			nuevo = ((EditorGroup) next).getObservedElement() != null ? ((EditorGroup) next).getObservedElement() : next;
		}
		// Identity comparison. Two null elements count as different.
		return anterior != null && anterior == nuevo;
	}

	/**
	 * Crea una fila de primer nivel para la propiedad.
	 */
	protected TreeItem createItem(PropertyType tipo) {
		return new TreeItem(treeTable, SWT.NONE);
	}

	/**
	 * Libera los controles de los editores y vacia la tabla y los mapas de filas.
	 */
	protected void clearTable() {
		// The open text is closed first, without applying it.
		descartarEditorTexto();
		// The TreeEditors are kept for the next rows and only their controls are disposed.
		// propertyEditor's text was already handled above.
		TreeEditor[] editores = { spinnerPositionXEditor, spinnerPositionYEditor, spinnerWidthEditor,
				spinnerHeightEditor, buttonFontEditor, buttonColorEditor, lineStyleEditor, textAlignEditor };
		for (TreeEditor editor : editores) {
			if (editor != null && editor.getEditor() != null) editor.getEditor().dispose();
		}
		// removeAll comes after the controls are disposed, so no control is left over a removed
		// row.
		if (!treeTable.isDisposed()) treeTable.removeAll();
		// clear() bypasses the overridden put, so no relayout or expansion is queued here.
		tableItemsMap.clear();
		genericTableItemsMap.clear();
	}

	/**
	 * Libera los editores y sus controles al destruirse la hoja.
	 */
	protected void widgetDisposed(DisposeEvent e) {
		descartarEditorTexto();
		// Unlike clearTable, this includes propertyEditor and also disposes the TreeEditors
		// themselves.
		TreeEditor[] editores = { spinnerPositionXEditor, spinnerPositionYEditor, spinnerWidthEditor,
				spinnerHeightEditor, buttonFontEditor, buttonColorEditor, lineStyleEditor, textAlignEditor, propertyEditor };
		for (TreeEditor editor : editores) {
			if (editor != null) {
				if (editor.getEditor() != null) editor.getEditor().dispose();
				editor.dispose();
			}
		}
	}

	/**
	 * Aplica el texto en linea al perder el foco: lo copia a la fila y a la propiedad y se lo
	 * pasa al elemento.
	 */
	protected void editTableItem(FocusEvent e) {
		Text text = (Text) e.getSource();
		// propertyEditor's row is the row the text was opened on.
		TreeItem item = propertyEditor.getItem();
		if (item != null && !item.isDisposed() && observedElement != null) {
			item.setText(1, text.getText());
			EditorElementProperty property = (EditorElementProperty) item.getData();
			property.value = text.getText();
			observedElement.setProperty(property);
		}
		// The text is disposed even when there is no row or element to apply it to.
		text.dispose();
	}

	/**
	 * Boton de la fuente: abre el dialogo con la fuente de la fila y aplica la elegida,
	 * conservando el efecto (subrayado/tachado) que tuviera.
	 */
	protected void editFont(Event e) {
		TreeItem item = buttonFontEditor.getItem();
		if (item == null || item.isDisposed()) return;
		String textoActual = item.getText(1);
		// The effect stays 0 when the row is empty. Otherwise it is taken from the row, because
		// the dialog returns only name, height and style.
		int efecto = 0;
		if (textoActual != null && !textoActual.isEmpty()) {
			FontData actual = new FontData();
			actual.setName(PropertiesUtils.getFontName(textoActual));
			actual.setHeight(PropertiesUtils.getFontHeight(textoActual));
			actual.setStyle(PropertiesUtils.getFontStyle(textoActual));
			efecto = PropertiesUtils.getFontEfect(textoActual);
			fontDialog.setFontList(new FontData[] { actual });
		}
		FontData fontData = fontDialog.open();
		if (fontData != null) {
			String textFont = PropertiesUtils.getTextFontFromParams(fontData.getName(), fontData.getHeight(),
					fontData.getStyle(), efecto);
			// A font the program does not accept is replaced by the default font.
			if (!PropertiesUtils.isValidFont(textFont)) textFont = PropertiesUtils.getTextFontDefault();
			item.setText(1, textFont);
			EditorElementProperty property = (EditorElementProperty) item.getData();
			property.value = textFont;
			observedElement.setProperty(property);
		}
	}

	/**
	 * Boton del color: abre el dialogo con el color de la fila y aplica el elegido. Si se cancela
	 * se conserva el color actual.
	 */
	protected void editColor(Event e) {
		TreeItem item = buttonColorEditor.getItem();
		if (item == null || item.isDisposed()) return;
		Color color = PropertiesUtils.getColorFromText(item.getText(1));
		// A text that is not a colour opens the dialog with no preset colour.
		colorDialog.setRGB(color != null ? new RGB(color.getRed(), color.getGreen(), color.getBlue()) : null);
		RGB rgb = colorDialog.open();
		if (rgb != null) {
			item.setText(1, PropertiesUtils.getTextFromColor(new Color(rgb.red, rgb.green, rgb.blue)));
		}
		// The property is set and applied even when the dialog is cancelled, in which case it
		// re-applies the row's current text.
		EditorElementProperty property = (EditorElementProperty) item.getData();
		property.value = item.getText(1);
		observedElement.setProperty(property);
	}

	/**
	 * Combo del estilo de linea: muestra el texto traducido y guarda en la propiedad el codigo SWT
	 * (SWT.LINE_*) correspondiente.
	 */
	protected void changeLineStyle(ModifyEvent e) {
		TreeItem item = lineStyleEditor.getItem();
		CCombo combo = (CCombo) e.getSource();
		if (item == null || item.isDisposed()) return;
		item.setText(1, combo.getText());
		for (PropertiesUtils.LineStyle estilo : PropertiesUtils.LineStyle.values()) {
			// The match is made on the translated text. Without a match the row text changes but
			// the property does not.
			if (ResourceManager.getText("EditorElement", estilo.toString()).equals(combo.getText())) {
				EditorElementProperty property = (EditorElementProperty) item.getData();
				// Stores the numeric SWT line style as text.
				property.value = String.valueOf(estilo.getEstilo());
				observedElement.setProperty(property);
				return;
			}
		}
	}

	/**
	 * Combo de la alineacion: muestra el texto traducido y guarda en la propiedad el nombre de la
	 * constante de TextAlign.
	 */
	protected void changeTextAlign(ModifyEvent e) {
		TreeItem item = textAlignEditor.getItem();
		CCombo combo = (CCombo) e.getSource();
		if (item == null || item.isDisposed()) return;
		item.setText(1, combo.getText());
		for (PropertiesUtils.TextAlign align : PropertiesUtils.TextAlign.values()) {
			if (ResourceManager.getText("EditorElement", align.toString()).equals(combo.getText())) {
				EditorElementProperty property = (EditorElementProperty) item.getData();
				// Stores the constant name, not the translated text.
				property.value = align.name();
				observedElement.setProperty(property);
				return;
			}
		}
	}
}
