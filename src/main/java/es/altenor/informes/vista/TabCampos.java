/*
 * Builds the report editor tab: a canvas viewer, a tree of the report's structure and a property
 * panel, all kept in step through the shared ContenedorDeInforme. The viewer's canvas, the tree
 * and the property panel register as observers on the container. The handlers here change the
 * container's current section or active elements and then notify those observers. Toolbar options
 * and a context menu on the tree call the same add, delete, duplicate and priority methods, gated
 * by the generator's list of element types allowed under a tree node. Most add methods resolve a
 * parent section, falling back to the report's current page, create the element through the
 * container, select it and redraw the canvas.
 */
package es.altenor.informes.vista;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.informes.vista.elementos.CampoCalculadoDeInforme;
import es.altenor.informes.vista.elementos.CampoCodigoBarrasDeInforme;
import es.altenor.informes.vista.elementos.CampoCondicionadoDeInforme;
import es.altenor.informes.vista.elementos.CampoDatoDeInforme;
import es.altenor.informes.vista.elementos.CampoGraficaDeInforme;
import es.altenor.informes.vista.elementos.CampoImagenDeInforme;
import es.altenor.informes.vista.elementos.CampoMultiFuenteDeInforme;
import es.altenor.informes.vista.elementos.CampoTextoDeInforme;
import es.altenor.informes.vista.elementos.CuadroDeInforme;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.widgets.comparators.ComparadorTreeItemPriority;
import es.altenor.widgets.editor.EditorTree;
import es.altenor.widgets.editor.EditorTreeOption;
import es.altenor.widgets.editor.EditorTreeToolActions;
import es.altenor.widgets.editor.EditorViewer;
import es.altenor.widgets.editor.elements.EditorArea;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.editor.elements.EditorGroup;
import es.altenor.widgets.enums.TipoElementoArbol;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.generador.componentes.GestorIDs;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.resources.ResourceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import utils.LogDatisa;

/**
 * Composite with a three-column grid. The viewer takes two columns and three rows, and the tree
 * and property panel share the third column. As an ITab it can be asked from outside to select a
 * tree leaf, refresh an element's selection or clear the selection.
 */
public class TabCampos extends Composite implements ITab
{

	/**
	 * Canvas viewer. Its editor canvas gets active-element updates from the container and carries
	 * the paint, key and mouse listeners added in addListeners.
	 */
	private EditorViewer				viewer				= null;
	/**
	 * Tree of document, pages, sections and elements. Each item carries "type" and "id" data, and
	 * the handlers read these back to decide what a selection or action means.
	 */
	private ArbolDeInforme				arbol				= null;
	/**
	 * Shared model and notification hub. Nearly every action here goes through it, so it must be
	 * assigned before crearComponentes runs.
	 */
	private ContenedorDeInforme			container			= null;
	private VisorPropiedadesInforme		propertyViewer		= null;
	/**
	 * The report being edited. Its tipo decides which toolbar options exist and when a section may
	 * be deleted or duplicated, and its current page is the fallback parent for new elements.
	 */
	private EditorReport				report				= null;
	/**
	 * Parent composite, kept for its shell and display so that dialogs and modal loops can be
	 * opened. Several add methods declare a local EditorSection also named padre, which hides this
	 * field inside those methods.
	 */
	private Composite					padre				= null;

	/**
	 * When true, selecting a section or page in the tree centers and zooms the canvas on the
	 * active section area.
	 */
	private boolean						autoZoom			= true;

	// ======================================================================================================================
	// ----------------
	// Constructores
	// ----------------

	public TabCampos(Composite parent, int style, ContenedorDeInforme container, EditorReport report)
	{
		super(parent, style);
		padre = parent;

		// Three columns with unequal widths allowed: the viewer's horizontalSpan of 2 leaves the
		// third column for the tree and property panel.
		GridLayout gl = new GridLayout(3, false);
		this.setLayout(gl);

		// report and container are stored first because crearComponentes reads both
		// (container.getGenerador, report.getName, report.getId).
		this.report = report;
		this.container = container;
		// The order matters. addPopUpArbol silently skips its work if arbol is still null, and
		// generarOpcionesArbol and addListeners use arbol and viewer directly, so components must
		// exist before either runs.
		crearComponentes();
		addPopUpArbol();
		generarOpcionesArbol();
		addListeners();

		viewer.setZoom(50);
	}

	// ======================================================================================================================

	private void crearComponentes()
	{
		// Viewer
		viewer = new EditorViewer(this, SWT.NONE, true, false, true);
		// Grabs space in both directions and spans three rows, so the viewer takes the full height
		// next to the tree and property column.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		gridData.verticalSpan = 3;
		viewer.setLayoutData(gridData);
		viewer.setContainer(container);

		// arbol
		arbol = new ArbolDeInforme(this, SWT.NONE, container.getGenerador());
		// Orders tree items through ComparadorTreeItemPriority. modificarPrioridad keeps each
		// swapped item's "prioridad" data equal to its element's priority.
		arbol.setComparador(new ComparadorTreeItemPriority());
		// The tree grabs vertical space only and spans two rows. The property panel below it grabs
		// neither way, so the tree takes whatever height is left in the column.
		GridData arbolData = new GridData(SWT.FILL, SWT.FILL, false, true);
		arbolData.verticalSpan = 2;
		arbol.setLayoutData(arbolData);
		// Root item for the whole document: no parent item, the report's name and id, and
		// DOCUMENTO type. Selecting it clears the current section in the tree listener.
		arbol.addItem(null, arbol.getImage(TipoElementoArbol.DOCUMENTO), report.getName(),
						TipoElementoArbol.DOCUMENTO, report.getId(), 0);

		// The canvas, the tree and the property panel follow changes to active elements. The tree
		// and property panel also get general container notifications, such as the report or the
		// selected group sent after key presses.
		container.addActiveElementsObserver(viewer.getEditorCanvas());
		container.addObserver(arbol);

		// propertyViewer
		propertyViewer = new VisorPropiedadesInforme(this, SWT.NONE);
		// The property panel reaches the generator and the tree through the widget data keys
		// "generador" and "arbol", not through constructor arguments.
		propertyViewer.setData("generador", container.getGenerador());
		propertyViewer.setData("arbol", arbol);
		GridData propData = new GridData(SWT.FILL, SWT.FILL, false, false);
		propertyViewer.setLayoutData(propData);

		container.addActiveElementsObserver(propertyViewer);
		container.addActiveElementsObserver(arbol);

		container.addObserver(propertyViewer);

	}

	// ======================================================================================================================

	private void addListeners()
	{

		// A tree selection drives the canvas. The selected item's "type" data chooses how the
		// container's current section and active elements change.
		arbol.addTreeListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event)
			{
				TreeItem item = (TreeItem) event.item;
				TipoElementoArbol tipo = (TipoElementoArbol) item.getData("type");
				LogDatisa.getLoggerAplicacion().info(tipo);
				// Sections and pages are handled the same way. The selection is cleared, the
				// current section is switched to the item's id, and that section is then selected
				// so sectionArea is set for the zoom step below.
				if (tipo == TipoElementoArbol.SECCION)
				{
					// Si es una seccion - cambiamos de seccion y seleccionamos la seccion en el viewer
					container.activeElements.deselectAllElements();
					// The id is stored as item data and parsed from its toString, so an item whose
					// id data is not numeric throws NumberFormatException here.
					container.cambiarSeccion(Integer.valueOf(item.getData("id").toString()));
					container.activeElements.selectSection(container.getSeccionActual());
				} else if (tipo == TipoElementoArbol.PAGINA)
				{
					// Si es una pagina - cambiamos de seccion y seleccionamos la seccion en el viewer
					container.activeElements.deselectAllElements();
					container.cambiarSeccion(Integer.valueOf(item.getData("id").toString()));
					container.activeElements.selectSection(container.getSeccionActual());
				} else if (tipo == TipoElementoArbol.DOCUMENTO)
				{
					// Si es el documento - cambiamos a null la seccion y notificamos al observer
					container.cambiarSeccion(null);
					container.getObservable().setObservableChanged();
					container.getObservable().notifyObservers(report);
				} else
				{
					// cualquier otro caso, estan seleccionando un elemento
					// Cambiamos de seccion acual segun el padre del elemento y seleccionamos el elemento en el viewer
					container.cambiarSeccion(Integer.valueOf(item.getParentItem().getData("id").toString()));
					viewer.selectElementById(Integer.valueOf(item.getData("id").toString()));
				}

				// Vale la pena hacer el zoom en la seccion?
				if (container.activeElements.sectionArea != null)
				{
					// Ha seleccionado una seccion, hacemos el centrado y zoom
					if (autoZoom)
					{
						viewer.getEditorCanvas().centerAndZoomElement(container.activeElements.sectionArea);
					}
				}
			}
		});

		// Every canvas repaint calls validar, whose body is empty.
		viewer.getEditorCanvas().addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e)
			{
				validar();
			}
		});
		viewer.getEditorCanvas().addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent event)
			{
				// Each arrow press moves all selected elements by 1.0 on one axis. Down adds to Y,
				// up subtracts from Y, left subtracts from X and right adds to X.
				double movimientoVertical = 1.0;
				double movimientoHorizontal = 1.0;
				EditorGroup elementos = container.activeElements.selectedElements;
				// Keys are ignored when nothing is selected, so Escape and Delete act only while a
				// selection exists.
				if (elementos != null && elementos.size() > 0)
				{
					switch (event.keyCode)
					{
						case SWT.ARROW_DOWN:
							elementos.movePositionY(movimientoVertical);
							break;
						case SWT.ARROW_UP:
							elementos.movePositionY(-movimientoVertical);
							break;
						case SWT.ARROW_LEFT:
							elementos.movePositionX(-movimientoHorizontal);
							break;
						case SWT.ARROW_RIGHT:
							elementos.movePositionX(movimientoHorizontal);
							break;
						// Escape clears both the container and tree selections and redraws.
						case SWT.ESC:
							desSeleccionar(true);
							break;
						case SWT.DEL:
							eliminarElemento();
							break;
						default:
							break;
					}
					// Observers get the selected group after every key press with a selection,
					// including keys that match no case.
					container.getObservable().setObservableChanged();
					container.getObservable().notifyObservers(elementos);
				}
			}
		});

		// On mouse release the container's current section is synced with the canvas. With no
		// active section area, the current section, if any, is reselected on the canvas by its
		// name. Otherwise the clicked area's id becomes the current section.
		viewer.getEditorCanvas().addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e)
			{
				if (container.activeElements.sectionArea == null)
				{
					if (container.getSeccionActual() != null)
						viewer.selectSectionByName(container.getSeccionActual().getName());
				} else
				{
					container.setSeccionActual(container.activeElements.sectionArea.getId());
				}
			}

			@Override
			public void mouseDown(MouseEvent e)
			{
			}

			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
			}
		});

	}

	// ======================================================================================================================

	private void generarOpcionesArbol()
	{
		// Secciones
		if (report.getTipo() == TipoDocumento.Documento)
		{
			String image = "box_add.png";
			String toolTip = ResourceManager.getText("TreeToolBar", "btAddSection_toolTip");
			EditorTreeToolActions action = EditorTreeToolActions.AddSection;
			// Each toolbar listener calls permitirCrearElemento when clicked, so a button acts
			// only if the tree node selected at that moment accepts that element type.
			Listener listener = (event) -> {
				// Logica para añadir una seccion
				if (permitirCrearElemento(TipoElementoArbol.SECCION))
				{
					addSeccion();
				}

			};
			arbol.agregarOpcion(TipoElementoArbol.SECCION, new EditorTreeOption(image, toolTip, action, listener));
		}

		// CampoInforme
		String image = "form_yellow_add.png";
		String toolTip = ResourceManager.getText("TreeToolBar", "btAddCampo_toolTip");
		EditorTreeToolActions action = EditorTreeToolActions.AddElement;
		Listener listener = (event) -> {
			// Logica para añadir un CampoInforme
			if (permitirCrearElemento(TipoElementoArbol.CAMPO_INFORME))
			{
				addCampo();
			}
		};
		arbol.agregarOpcion(TipoElementoArbol.CAMPO_INFORME, new EditorTreeOption(image, toolTip, action, listener));

		// CampoCalculado
		if (report.getTipo() == TipoDocumento.Listado)
		{
			image = "text_sum.png";
			toolTip = ResourceManager.getText("TreeToolBar", "btAddCampoCalculado_toolTip");
			action = EditorTreeToolActions.AddCalculatedElement;
			listener = (event) -> {
				// Logica para añadir un CampoCalculado
				if (permitirCrearElemento(TipoElementoArbol.CAMPO_CALCULADO))
				{
					addCampoCalculado();
				}
			};
			arbol.agregarOpcion(TipoElementoArbol.CAMPO_CALCULADO, new EditorTreeOption(image, toolTip, action,
							listener));
		} else if (report.getTipo() == TipoDocumento.Informe)
		{
			// Formulas
			image = "text_sum.png";
			toolTip = ResourceManager.getText("TreeToolBar", "btAddFormula_toolTip");
			action = EditorTreeToolActions.AddFormula;
			listener = (event) -> {
				// Logica para añadir una Formula
				if (permitirCrearElemento(TipoElementoArbol.FORMULA))
				{
					addFormula();
				}
			};
			arbol.agregarOpcion(TipoElementoArbol.FORMULA, new EditorTreeOption(image, toolTip, action, listener));

			// Grafica
			image = "grafica.png";
			toolTip = ResourceManager.getText("TreeToolBar", "btAddGrafica_toolTip");
			action = EditorTreeToolActions.AddGrafica;
			listener = (event) -> {
				// Logica para añadir una Grafica
				if (permitirCrearElemento(TipoElementoArbol.GRAFICA))
				{
					addGrafica();
				}
			};
			arbol.agregarOpcion(TipoElementoArbol.GRAFICA, new EditorTreeOption(image, toolTip, action, listener));

			// Texto extendido
			image = "extendedText.png";
			toolTip = ResourceManager.getText("TreeToolBar", "btAddTextoExtendido_toolTip");
			action = EditorTreeToolActions.AddExtendedText;
			listener = (event) -> {
				// Logica para añadir un Texto extendido
				if (permitirCrearElemento(TipoElementoArbol.TEXTO_EXTENDIDO))
				{
					addTextoExtendido();
				}
			};
			arbol.agregarOpcion(TipoElementoArbol.TEXTO_EXTENDIDO, new EditorTreeOption(image, toolTip, action,
							listener));
		}

		// Texto extendido
		image = "extendedText.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btAddTextoExtendido_toolTip");
		action = EditorTreeToolActions.AddExtendedText;
		listener = (event) -> {
			// Logica para añadir un Texto extendido
			if (permitirCrearElemento(TipoElementoArbol.TEXTO_EXTENDIDO))
			{
				addTextoExtendido();
			}
		};
		arbol.agregarOpcion(TipoElementoArbol.TEXTO_EXTENDIDO, new EditorTreeOption(image, toolTip, action, listener));

		// Texto
		image = "text.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btAddTexto_toolTip");
		action = EditorTreeToolActions.AddText;
		listener = (event) -> {
			// Logica para añadir un Label
			if (permitirCrearElemento(TipoElementoArbol.ETIQUETA_INFORME))
			{
				addLabel();
			}
		};
		arbol.agregarOpcion(TipoElementoArbol.ETIQUETA_INFORME, new EditorTreeOption(image, toolTip, action, listener));

		// Imagenes
		image = "photo_scenery.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btAddImagen_toolTip");
		action = EditorTreeToolActions.AddPicture;
		listener = (event) -> {
			// Logica para añadir una imagen
			if (permitirCrearElemento(TipoElementoArbol.IMAGEN))
			{
				addImagen();
			}
		};
		arbol.agregarOpcion(TipoElementoArbol.IMAGEN, new EditorTreeOption(image, toolTip, action, listener));

		// Barras
		image = "combo.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btAddCodigoBarras_toolTip");
		action = EditorTreeToolActions.AddBarCode;
		listener = (event) -> {
			// Logica para añadir un Codigo de barras
			if (permitirCrearElemento(TipoElementoArbol.CODIGO_BARRAS))
			{
				addCodigoBarras();
			}
		};
		arbol.agregarOpcion(TipoElementoArbol.CODIGO_BARRAS, new EditorTreeOption(image, toolTip, action, listener));

		// Campo Condicionado
		image = "campoCondicionado.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btAddCampoCondicionado_toolTip");
		action = EditorTreeToolActions.AddConditionField;
		listener = (event) -> {
			// Logica para añadir un Campo Condicionado
			if (permitirCrearElemento(TipoElementoArbol.CAMPO_CONDICIONADO))
			{
				addCampoCondicionado();
			}
		};
		arbol.agregarOpcion(TipoElementoArbol.CAMPO_CONDICIONADO, new EditorTreeOption(image, toolTip, action, listener));

		// Campo MultiFuente
		image = "campoMultiFuente.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btAddCampoMultiFuente_toolTip");
		action = EditorTreeToolActions.AddMultiFontField;
		listener = (event) -> {
			// Logica para añadir un campoMultiFuente
			if (permitirCrearElemento(TipoElementoArbol.CAMPO_MULTIFUENTE))
			{
				addCampoMultiFuente();
			}
		};
		arbol.agregarOpcion(TipoElementoArbol.CAMPO_MULTIFUENTE, new EditorTreeOption(image, toolTip, action, listener));

		// Marcas
		image = "selection.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btAddMark_toolTip");
		action = EditorTreeToolActions.AddMark;
		listener = (event) -> {
			// Logica para añadir una Marca
			if (permitirCrearElemento(TipoElementoArbol.CUADRO_INFORME))
			{
				addCuadro();
			}
		};
		arbol.agregarOpcion(TipoElementoArbol.CUADRO_INFORME, new EditorTreeOption(image, toolTip, action, listener));

		// Bajar elemento
		image = "arrow_down_blue.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btDownElement_toolTip");
		action = EditorTreeToolActions.DownElement;
		listener = (event) -> {
			// Logica para bajar prioridad de un elemento
			modificarPrioridad(false);
		};
		arbol.agregarOpcion(TipoElementoArbol.BAJAR, new EditorTreeOption(image, toolTip, action, listener));

		// Subir elemento
		image = "arrow_up_blue.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btUpElement_toolTip");
		action = EditorTreeToolActions.UpElement;
		listener = (event) -> {
			// Logica para subir prioridad de un elemento
			modificarPrioridad(true);
		};
		arbol.agregarOpcion(TipoElementoArbol.SUBIR, new EditorTreeOption(image, toolTip, action, listener));

		// Eliminar elemento
		image = "garbage.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btDelElement_toolTip");
		action = EditorTreeToolActions.DelElement;
		// Delete and duplicate also pass through permitirCrearElemento, using the ELIMINAR and
		// DUPLICAR types. That check tests them against the selected node itself rather than its
		// parent.
		listener = (event) -> {
			// Logica para eliminar un elemento
			if (permitirCrearElemento(TipoElementoArbol.ELIMINAR))
			{
				eliminarElemento();
			}
		};
		arbol.agregarOpcion(TipoElementoArbol.ELIMINAR, new EditorTreeOption(image, toolTip, action, listener));

		// Duplicar elemento
		image = "copy.png";
		toolTip = ResourceManager.getText("TreeToolBar", "btDupElement_toolTip");
		action = EditorTreeToolActions.DupElement;
		listener = (event) -> {
			// Logica para duplicar un elemento
			if (permitirCrearElemento(TipoElementoArbol.DUPLICAR))
			{
				duplicarElemento();
			}
		};
		arbol.agregarOpcion(TipoElementoArbol.DUPLICAR, new EditorTreeOption(image, toolTip, action, listener));

		// Runs once all options are registered, so the toolbar reflects the full set.
		arbol.refrescarOpciones();
	}

	// ======================================================================================================================
	private void addPopUpArbol()
	{

		if (arbol != null)
		{

			// One popup menu, owned by the parent's shell, is attached to the tree and rebuilt
			// each time it is shown.
			Menu menu = new Menu(padre.getShell(), SWT.POP_UP);
			arbol.addPopUp(menu);

			menu.addListener(SWT.Show, new Listener() {
				@Override
				public void handleEvent(Event event)
				{
					// Limpiamos el menu
					for (MenuItem menuItem : menu.getItems())
					{
						menuItem.dispose();
					}

					TreeItem[] treeItems = arbol.getSelection();

					// Entries are built only when exactly one tree item is selected. With none or
					// several, the menu opens empty.
					if (treeItems.length == 1)
					{
						TipoElementoArbol tipo = (TipoElementoArbol) treeItems[0].getData("type");

						MenuItem menuItem = null;

						// The generator returns the element types allowed under the selected
						// node's own type, and each one maps to a menu entry that calls the same
						// method as the toolbar. Unlike the toolbar, this path does not look at
						// the parent's type and does not call permitirCrearElemento.
						ArrayList<TipoElementoArbol> permitidos = container.getGenerador().elementosPermitidos(tipo);

						for (TipoElementoArbol permitido : permitidos)
						{
							String text = null;
							SelectionAdapter listener = null;
							switch (permitido)
							{
								case SECCION:
									text = ResourceManager.getText("GeneradorDeInformes", "menuArbolAddSeccion");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addSeccion();
										}
									};
									break;
								case CAMPO_INFORME:
									text = ResourceManager.getText("GeneradorDeInformes", "menuArbolAddCampo");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addCampo();
										}
									};
									break;
								case FORMULA:
									text = ResourceManager.getText("GeneradorDeInformes", "menuArbolAddFormula");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addFormula();
										}
									};
									break;
								case GRAFICA:
									text = ResourceManager.getText("GeneradorDeInformes", "menuArbolAddGrafica");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addGrafica();
										}
									};
									break;
								case CAMPO_CALCULADO:
									text = ResourceManager.getText("GeneradorDeInformes", "menuArbolAddCampoCalculado");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addCampoCalculado();
										}
									};
									break;
								case ETIQUETA_INFORME:
									text = ResourceManager.getText("GeneradorDeInformes", "menuArbolAddLabel");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addLabel();
										}
									};
									break;
								case TEXTO_EXTENDIDO:
									text = ResourceManager
													.getText("GeneradorDeInformes", "menuArbolAddTextoExtendido");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addTextoExtendido();
										}
									};
									break;
								case CUADRO_INFORME:
									text = ResourceManager.getText("GeneradorDeInformes", "menuArbolAddCuadro");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addCuadro();
										}
									};
									break;
								case IMAGEN:
									text = ResourceManager.getText("GeneradorDeInformes", "menuArbolAddImagen");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addImagen();
										}
									};
									break;
								case CODIGO_BARRAS:
									text = ResourceManager.getText("GeneradorDeInformes",
											"menuArbolAddCodigoBarras");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addCodigoBarras();
										}
									};
									break;
								case CAMPO_CONDICIONADO:
									text = ResourceManager.getText("GeneradorDeInformes",
											"menuArbolAddCampoCondicionado");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addCampoCondicionado();
										}
									};
									break;
								case CAMPO_MULTIFUENTE:
									text = ResourceManager.getText("GeneradorDeInformes",
											"menuArbolAddCampoMultiFuente");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											addCampoMultiFuente();
										}
									};
									break;
								case ELIMINAR:
									text = ResourceManager.getText("GeneradorDeInformes", "menuArbolEliminar");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											eliminarElemento();
										}
									};
									break;
								case DUPLICAR:
									text = ResourceManager.getText("GeneradorDeInformes", "menuArbolDuplicar");
									listener = new SelectionAdapter() {
										@Override
										public void widgetSelected(SelectionEvent e)
										{
											duplicarElemento();
										}
									};
									break;
								default:
									break;
							}

							// An allowed type with no case above produces no entry, only a log
							// line. That line names the selected node's type, not the type that
							// was unmatched.
							if (text != null && listener != null)
							{
								menuItem = new MenuItem(menu, SWT.PUSH);
								menuItem.setText(text);
								menuItem.addSelectionListener(listener);
							} else
							{
								ConectorInformes.sendLog("Seleccion de arbol no identificada: " + tipo);
							}

						}
					}

				}
			});

		}

	}

	// ======================================================================================================================

	private void addSeccion()
	{
		//seleccionamos la seccion actual o la pagina si no hay ninguna seccion
		EditorSection padreSeccion = container.getSeccionActual();
		// With no current section, the new section goes under the report's current page.
		if (padreSeccion == null) {
			padreSeccion = report.getPaginaActual();
		}
		// Application-modal dialog of 350 by 200, placed 100 pixels right of and below the parent
		// composite's location.
		Shell dialogShell = new Shell(padre.getDisplay(), SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
		dialogShell.setBounds(padre.getLocation().x + 100, padre.getLocation().y + 100, 350, 200);
		dialogShell.setLayout(new FillLayout());
		dialogShell.setText(ResourceManager.getText("GeneradorDeInformes", "tituloDialogoSecciones"));
		dialogShell.setImage(GeneradorDeInformes.getIcono());

		// The dialog gets the container, the parent section and the body sections from the
		// available fields. This method creates nothing itself.
		new DialogoDeSecciones(dialogShell, SWT.NONE, container, padreSeccion, 
					GeneradorDeInformes.getCamposDisponibles().getSeccionesCuerpo());

		dialogShell.open();
		// This local event loop blocks until the dialog is disposed, so repintar runs only after
		// the dialog closes.
		while (!dialogShell.isDisposed())
		{
			if (!padre.getDisplay().readAndDispatch()) padre.getDisplay().sleep();
		}
		repintar();
	}

	// ======================================================================================================================

	private void addCampo()
	{
		// Falls back to the report's current page when no section is current.
		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		// The parent's campos-disponibles type selects which field map the selection window shows.
		// The returned key then indexes the same map for the field value and is also used to look
		// up the field's type.
		String seccionCamposDisponbibles = padre.getTipoCamposDisponibles();
		
		String id = container.getGenerador().mostrarVentanaSeleccionCampo(
						GeneradorDeInformes.getCamposDisponibles().getCamposDeSeccion(seccionCamposDisponbibles));
		
		// A null id means no field was chosen, and nothing is created or redrawn.
		if (id != null)
		{

					EditorElement elemento = container.addCampoDato(null, padre, 
									GeneradorDeInformes.getCamposDisponibles().getCamposDeSeccion(seccionCamposDisponbibles).get(id), id, 
									GeneradorDeInformes.getCamposDisponibles().getTipoCampo(id));
					seleccionar(elemento);
				
			repintar();
		}

	}

	// ======================================================================================================================


	private void addCampoCalculado()
	{
		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		// seleccionar ignores a null result from the container, but the redraw runs either way.
		// The same pattern holds in the other simple add methods.
		EditorElement elemento = container.addCampoCalculado(null, padre);
		seleccionar(elemento);
		repintar();
	}

	// ======================================================================================================================

	private void addLabel()
	{
		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		EditorElement elemento = container.addTexto(null, padre);
		seleccionar(elemento);
		repintar();
	}

	// ======================================================================================================================

	private void addTextoExtendido()
	{
		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		EditorElement elemento = container.addTextoExtendido(null, padre);
		seleccionar(elemento);
		repintar();
	}

	// ======================================================================================================================

	private void addFormula()
	{
		// Unlike the other add methods, a null current section is not replaced by the page here.
		EditorSection padre = container.getSeccionActual();

		// With zero periods the current section is dropped, and the first entry of tipo Formulas
		// in report.getSeccionesFormulas is used instead. If none matches, padre stays null and
		// only a log line results.
		if (report.getPeriodos() == 0)
		{
			// Si no hay periodos intentaremos buscar directamente una seccion padre de formulas donde insertar
			padre = null;
			for (EditorSection seccion : report.getSeccionesFormulas().values())
			{
				if (seccion.getTipoSeccion() == TipoSeccion.Formulas)
				{
					padre = seccion;
					break;
				}
			}

		}

		if (padre != null)
		{
			// Generamos el mapa de formulas
			LinkedHashMap<String, String> mapaIdentificadores = new LinkedHashMap<String, String>();

			// Both maps are keyed by the formula's resolution identifier as a string, and
			// LinkedHashMap keeps the report's order. One map holds descriptions for the selection
			// window, the other holds the Formula objects. Example: identifier 3 described as
			// "Total" gives "3"→"Total" and "3"→that formula. A repeated identifier keeps the
			// later formula.
			LinkedHashMap<String, Formula> mapaFormulas = new LinkedHashMap<String, Formula>();
			for (Formula formula : report.getFormulas())
			{
				mapaIdentificadores.put(String.valueOf(formula.getIdentificadorDeResolucion()), formula.getDescripcion());
				mapaFormulas.put(String.valueOf(formula.getIdentificadorDeResolucion()), formula);
			}

			String id = container.getGenerador().mostrarVentanaSeleccionCampo(mapaIdentificadores);

			if (id != null)
			{
				// The chosen key comes from mapaIdentificadores, which has the same keys, so it
				// finds the matching Formula here.
				EditorElement elemento = container.addFormula(null, padre, mapaFormulas.get(id));
				seleccionar(elemento);
				repintar();
			}
		} else
		{
			ConectorInformes.sendLog("No se encontro una seccion padre valida para insertar la formula");
		}

	}

	// ======================================================================================================================

	private void addGrafica()
	{
		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		EditorElement elemento = container.addGrafica(null, padre);
		seleccionar(elemento);
		repintar();

	}

	// ======================================================================================================================

	private void seleccionar(EditorElement elemento)
	{
		// Clears any earlier selection so the new element is the only one selected. A null element
		// leaves the selection as it was.
		if (elemento != null)
		{
			container.activeElements.deselectAllElements();
			container.activeElements.selectElement(elemento);
		}

	}

	// ======================================================================================================================

	private void addImagen()
	{
		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		EditorElement elemento = container.addImagen(null, padre);
		seleccionar(elemento);
		repintar();
	}

	// ======================================================================================================================

	private void addCodigoBarras()
	{
		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		EditorElement elemento = container.addCampoCodigoBarras(null, padre);
		seleccionar(elemento);
		repintar();
	}

	// ======================================================================================================================

	private void addCampoCondicionado()
	{
		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		String seccionCamposDisponbibles = padre.getTipoCamposDisponibles();
		
		String id = container.getGenerador().mostrarVentanaSeleccionCampo(
				GeneradorDeInformes.getCamposDisponibles().getCamposDeSeccion(seccionCamposDisponbibles));
		
		if (id != null)
		{
			EditorElement elemento = container.addCampoCondicionado(null, padre, 
								GeneradorDeInformes.getCamposDisponibles().getCamposDeSeccion(seccionCamposDisponbibles).get(id), id);
			seleccionar(elemento);
			repintar();
		}
	}

	// ======================================================================================================================
	
	private void addCampoMultiFuente()
	{
		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		String seccionCamposDisponbibles = padre.getTipoCamposDisponibles();
		
		String id = container.getGenerador().mostrarVentanaSeleccionCampo(
				GeneradorDeInformes.getCamposDisponibles().getCamposDeSeccion(seccionCamposDisponbibles));
		
		if (id != null)
		{
			EditorElement elemento = container.addCampoMultiFuente(null, padre, 
							GeneradorDeInformes.getCamposDisponibles().getCamposDeSeccion(seccionCamposDisponbibles).get(id), id);
			seleccionar(elemento);
			repintar();
		}
	}

	// ======================================================================================================================

	private void addCuadro()
	{
		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		EditorElement elemento = container.addCuadro(null, padre);
		seleccionar(elemento);
		repintar();
	}

	// ======================================================================================================================

	public void repintar()
	{
		viewer.redrawCanvas();
	}

	// ======================================================================================================================

	public void validar()
	{
	}

	// ======================================================================================================================

	private void eliminarElemento()
	{
		TreeItem item = arbol.getCurrentItem();
		// A confirmation is asked either when a section node is selected in a report that is not
		// Ticket, Etiqueta or Vale while a section area is active, or when any element is
		// selected. && binds tighter than ||, so the element-count test stands on its own.
		if (item != null && (item.getData("type") == TipoElementoArbol.SECCION 
						&& report.getTipo() != TipoDocumento.Ticket
						&& report.getTipo() != TipoDocumento.Etiqueta
						&& report.getTipo() != TipoDocumento.Vale
						&& container.activeElements.sectionArea != null
						|| container.activeElements.selectedElements.size() != 0))
		{

			int respuesta = FuncionesAvisos.mostrarPreguntaPredefinida(padre.getShell(), "TreeToolBar",
							"titleConfirmarBorrado", "msgConfirmarBorrado", SWT.ICON_QUESTION | SWT.YES | SWT.NO);

			if (respuesta == SWT.YES)
			{
				// The same section test decides what is deleted: the current section when it
				// holds, otherwise every selected element.
				if (item.getData("type") == TipoElementoArbol.SECCION 
								&& report.getTipo() != TipoDocumento.Ticket
								&& report.getTipo() != TipoDocumento.Etiqueta
								&& report.getTipo() != TipoDocumento.Vale
								&& container.activeElements.sectionArea != null)
				{
					container.eliminarSeccionActual();
				} else
				{
					container.removeSelectedElements();
				}
				repintar();
			}

		}

	}

	// ======================================================================================================================

	private void duplicarElemento()
	{
		TreeItem item = arbol.getCurrentItem();
		if (item == null) return;
		// For Ticket, Etiqueta or Vale reports, or with no active section area, an empty selection
		// ends the method here. Otherwise execution continues past this block.
		if (report.getTipo() == TipoDocumento.Ticket
						|| report.getTipo() == TipoDocumento.Etiqueta
						|| report.getTipo() == TipoDocumento.Vale
						|| container.activeElements.sectionArea == null)
			{
			if (container.activeElements.selectedElements.size() == 0) return;
			}
					

		EditorSection padre = container.getSeccionActual();
		if (padre == null) padre = report.getPaginaActual();

		// Only the first selected element is duplicated. Its runtime class picks the matching
		// container addDup method, and the copy goes into the current section or page. Text fields
		// split on isExtendido, and a class not listed here is not duplicated.
		EditorElement elemento = container.activeElements.selectedElements.getElements().get(0);

		if (elemento instanceof CampoDatoDeInforme)
		{
			container.addDupCampoDato((CampoDatoDeInforme) elemento, padre);
		} else if (elemento instanceof CampoTextoDeInforme)
		{
			CampoTextoDeInforme campo = (CampoTextoDeInforme)elemento;
			if (campo.isExtendido()) {
				container.addDupTextoExtendido((CampoTextoDeInforme) elemento, padre);
			} else {
				container.addDupTexto((CampoTextoDeInforme) elemento, padre);
				
			}
			
		} else if (elemento instanceof CuadroDeInforme)
		{
			container.addDupCuadro((CuadroDeInforme) elemento, padre);
		} else if (elemento instanceof CampoImagenDeInforme)
		{
			container.addDupImagen((CampoImagenDeInforme) elemento, padre);
		} else if (elemento instanceof CampoCodigoBarrasDeInforme)
		{
			container.addDupCampoCodigoBarras((CampoCodigoBarrasDeInforme) elemento, padre);
		} else if (elemento instanceof CampoCondicionadoDeInforme)
		{
			container.addDupCampoCondicionado((CampoCondicionadoDeInforme) elemento, padre);
		} else if (elemento instanceof CampoMultiFuenteDeInforme)
		{
			container.addDupCampoMultiFuente((CampoMultiFuenteDeInforme) elemento, padre);
		} else if (elemento instanceof CampoGraficaDeInforme)
		{
			container.addDupGrafica((CampoGraficaDeInforme) elemento, padre);
		} else if (elemento instanceof CampoCalculadoDeInforme)
		{
			container.addDupCampoCalculado((CampoCalculadoDeInforme) elemento, padre);
		} 

		// The source element is the one reselected, because the addDup calls' results are not
		// kept.
		seleccionar(elemento);
		repintar();

	}

	// ======================================================================================================================

	private void modificarPrioridad(boolean aumentar)
	{
		
		// Acts on exactly one selected element. Areas and elements without a parent return before
		// any change.
		if (container.activeElements.selectedElements.size() == 1) {
			
			EditorElement elemento = container.activeElements.selectedElements.getElements().get(0);
			if (elemento instanceof EditorArea) return;

			if (elemento.getParent() == null) return;
			
			// The parent swaps priorities and returns the element it traded places with, or null.
			// On a swap, both tree items get their new "prioridad" data before the items are
			// exchanged, and the moved element is reselected.
			EditorElement elementoIntercambiado = elemento.getParent().changePriority(elemento, aumentar);
			if (elementoIntercambiado != null) {
				
				TreeItem itemIntercambiado = arbol.findItemById(elementoIntercambiado.getId());
				itemIntercambiado.setData("prioridad", elementoIntercambiado.getPriority());
				
				TreeItem item = arbol.findItemById(elemento.getId());
				item.setData("prioridad", elemento.getPriority());

				arbol.intercambiar(item, itemIntercambiado);
				arbol.seleccionarItem(elemento.getId());
				
			}
			// The canvas is redrawn even when no swap took place.
			repintar();
			
		} else if (container.activeElements.selectedElements.size() > 1) {
			FuncionesAvisos.mostrarAvisoPredefinido(
				padre.getShell(), "TreeToolBar", "TITLE_PRIORIDAD_MULTIPLES_ELEMENTOS", "MSG_PRIORIDAD_MULTIPLES_ELEMENTOS");
		}
	}
	
	// ======================================================================================================================
	
	@Override
	public void seleccionarHoja(int id)
	{
		arbol.seleccionarItem(id);
		
	}
	
	// ==================================================================================================
	public boolean limpiar(boolean confirmar)
	{
		// Returns true only when the report was cleared. Without confirmation the answer is set to
		// YES directly.
		boolean limpiado = false;
		int respuesta = SWT.NO;
		if (confirmar)
		{
			respuesta = FuncionesAvisos.mostrarPreguntaPredefinida(padre.getShell(),
							"OptionsToolBar", "titleConfirmarBorrado", "msgConfirmarBorrado",
							SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		} else
		{
			respuesta = SWT.YES;
		}

		if (respuesta == SWT.YES)
		{

			// The container is cleared, then the report is reset, then the shared id manager is
			// reset. After that the report's id, and its parent's if one exists, are marked used
			// so new elements cannot take them. Finally the report is sent to the observers.
			container.limpiar();
			report.reset();
			GestorIDs.getGestorIDs().reset();
			if (report.getParent() != null) GestorIDs.getGestorIDs().setIdUsed(report.getParent().getId());
			GestorIDs.getGestorIDs().setIdUsed(report.getId());
			container.getObservable().setObservableChanged();
			container.getObservable().notifyObservers(report);

			limpiado = true;

			repintar();
		}
		return limpiado;
	}

	// ======================================================================================================================

	public EditorTree getArbol()
	{
		return arbol;
	}

	// ======================================================================================================================

	public VisorPropiedadesInforme getPropiedades()
	{
		return propertyViewer;
	}

	// ======================================================================================================================

	@Override
	public void refrescar(EditorElement elemento)
	{
		
		// Selects the element on the canvas and in the tree by its id. A null element is ignored.
		if (elemento != null) {
			
			viewer.selectElementById(elemento.getId());
			arbol.seleccionarItem(elemento.getId());
		}
		
	}

	// ======================================================================================================================

	@Override
	public void desSeleccionar(boolean repintar)
	{
		// Each step checks for null first, so this can run before the components or the
		// container's active elements exist.
		if (container != null)
		{
			if (container.activeElements != null)
			{
				container.activeElements.deselectAllElements();
			}
		}

		if (arbol != null)
		{
			if (arbol.getSelection() != null)
			{
				if (arbol.getSelection().length > 0)
				{
					arbol.deselectAll();

				}
			}
		}

		if (repintar)
		{
			repintar();
		}
	}
	// ======================================================================================================================

	public void setAutoZoom(boolean autoZoom)
	{
		// Read by the tree selection listener each time, so a change takes effect on the next
		// selection.
		this.autoZoom = autoZoom;
	}

	/**
	 * Decides whether an action is allowed under the single selected tree node. With no selection
	 * or several, it returns false.
	 */
	private boolean permitirCrearElemento(TipoElementoArbol elemento) {
		boolean permitir = false;
		
		TreeItem[] treeItems = arbol.getSelection();

		if (treeItems.length == 1)
		{
			TipoElementoArbol tipoPadre = (TipoElementoArbol) treeItems[0].getData("type");
			
			// Para un elemento hoja se comprueba lo permitido en su padre
			if (tipoPadre != TipoElementoArbol.PAGINA
				&& !tipoPadre.isTipoSeccion()
				&& treeItems[0].getParentItem() != null
				&& elemento != TipoElementoArbol.ELIMINAR
				&& elemento != TipoElementoArbol.DUPLICAR) {
				tipoPadre = (TipoElementoArbol) treeItems[0].getParentItem().getData("type");
			}
	
			ArrayList<TipoElementoArbol> permitidos = container.getGenerador().elementosPermitidos(tipoPadre);
	
			// permitidos comes from the generator for the resolved type, and the result is true
			// only when it contains the requested type.
			if (permitidos.contains(elemento)) {
				permitir = true;
			}
		}
		
		return permitir;
	}
}
