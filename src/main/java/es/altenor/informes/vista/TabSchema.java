package es.altenor.informes.vista;

import es.altenor.informes.modelo.enums.TipoAjusteSeccion;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.enums.TipoDTD;
import es.altenor.widgets.enums.TipoElementoArbol;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.modelos.schemas.ComparadorTableFieldPorTextoDescriptivo;
import es.altenor.widgets.modelos.schemas.GestorSchemas;
import es.altenor.widgets.modelos.schemas.Schema;
import es.altenor.widgets.modelos.schemas.SchemaTable;
import es.altenor.widgets.modelos.schemas.TableField;
import es.altenor.widgets.modelos.schemas.TableFilter;
import es.altenor.widgets.modelos.schemas.TableRelation;
import es.altenor.widgets.resources.ResourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.xerces.dom.DocumentImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Clase que representa y permite manejar la pestaña de "Esquema" de la ventana
 * de diseño de informes.
 */
public class TabSchema extends Composite implements ITab {

	/***********************************************************************************************************************
	 * Atributos
	 **********************************************************************************************************************/
	/**
	 * Report del editor de informes.
	 */
	private EditorReport report = null;

	/**
	 * Contenedor del informe.
	 */
	private ContenedorDeInforme container = null;

	/**
	 * Árbol de secciones.
	 */
	private Tree treeSecciones = null;

	/**
	 * Árbol de schema.
	 */
	private Tree treeSchema = null;

	/**
	 * Árbol de campos.
	 */
	private Tree treeCampos = null;

	/**
	 * Campo de búsqueda.
	 */
	private StyledText busqueda = null;

	/**
	 * Estructuras de datos que contendrán el schema tras ser cargado.
	 */
	private HashMap<String, ArrayList<String>> relaciones = new HashMap<String, ArrayList<String>>();
	private HashMap<String, SchemaTable> tablasSchema = new HashMap<String, SchemaTable>();

	/**
	 * HashMap de imágenes.
	 */
	private HashMap<String, Image> mapaImagenes = new HashMap<String, Image>();

	/**
	 * Estructura en la que se almacenan los resultados de la última búsqueda
	 * realizada.
	 */
	private ArrayList<TreeItem> itemsBusqueda = new ArrayList<TreeItem>();

	/**
	 * Filtros recogidos al generar el XML de las secciones.
	 */
	private HashSet<TableFilter> filtros = new HashSet<TableFilter>();

	/**
	 * Id de las imágenes utilizadas.
	 */
	private static final String IMAGEN_SCHEMA = "IMAGEN_SCHEMA";
	private static final String IMAGEN_TABLA = "IMAGEN_TABLA";
	private static final String IMAGEN_TABLA_RELACIONADA = "IMAGEN_TABLA_RELACIONADA";
	private static final String IMAGEN_SECCION = "IMAGEN_SECCION";
	private static final String IMAGEN_CAMPO = "IMAGEN_CAMPO";
	private static final String IMAGEN_DOCUMENTO = "IMAGEN_DOCUMENTO";
	private static final String IMAGEN_ANTERIOR = "IMAGEN_ANTERIOR";
	private static final String IMAGEN_SIGUIENTE = "IMAGEN_SIGUIENTE";
	private static final String IMAGEN_FILTRO = "IMAGEN_FILTRO";

	/**
	 * Claves de los datas utilizados en los árboles.
	 */
	private static final String TABLE = "TABLE";
	private static final String FIELD = "FIELD";
	private static final String FILTER = "FILTER";
	private static final String ORIGEN = "ORIGEN";
	private static final String POSICION = "POSICION";

	/**
	 * Variable que lleva cuenta de la posición usada en los datas de
	 * posicionamiento. Se usa sólo y exclusivamente para los items de
	 * treeSchema.
	 */
	private static int posicion = 0;

	// Constantes que indican el árbol desde el que se está realizando la acción
	private static final int TREE_SCHEMA = 1;
	private static final int TREE_SECCIONES = 2;

	/***********************************************************************************************************************
	 * Métodos
	 **********************************************************************************************************************/

	/**
	 * Constructor de la clase: crea la pestaña relacionada con un
	 * ContenedorDeInforme y con el report de dicho ContenedorDeInforme.
	 */
	public TabSchema(Composite parent, int style, ContenedorDeInforme container,
			EditorReport report) {
		super(parent, style);

		this.setLayout(new GridLayout(5, false));

		// Se crean los objetos Images para cada imagen.
		mapaImagenes.put(IMAGEN_SCHEMA, new Image(null, ResourceManager
				.getImage("data.png")));
		mapaImagenes.put(IMAGEN_TABLA, new Image(null, ResourceManager
				.getImage("insertarFila.png")));
		mapaImagenes.put(IMAGEN_TABLA_RELACIONADA, new Image(null,
				ResourceManager.getImage("table_refresh.png")));
		mapaImagenes.put(IMAGEN_SECCION, new Image(null, ResourceManager
				.getImage("box.png")));
		mapaImagenes.put(IMAGEN_CAMPO, new Image(null, ResourceManager
				.getImage("form_yellow.png")));
		mapaImagenes.put(IMAGEN_DOCUMENTO, new Image(null, ResourceManager
				.getImage("pantalla2.png")));
		mapaImagenes.put(IMAGEN_ANTERIOR, new Image(null, ResourceManager
				.getImage("arrow_up_blue.png")));
		mapaImagenes.put(IMAGEN_SIGUIENTE, new Image(null, ResourceManager
				.getImage("arrow_down_blue.png")));
		mapaImagenes.put(IMAGEN_FILTRO, new Image(null, ResourceManager
				.getImage("filter.png")));

		this.report = report;
		this.container = container;

		crearComponentes();
		cargarEsquema();

		// Se añade el listener para liberar las imágenes del mapaImagenes
		this.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Si el tab se está cerrando, se liberan las imágenes
				for (String imagen : mapaImagenes.keySet())
					mapaImagenes.get(imagen).dispose();
			}
		});
	}

	/**
	 * Crea y posiciona todos los componentes de la pestaña.
	 */
	private void crearComponentes() {
		/*
		 * Se crean los componentes del grupo de esquema, que consisten en un
		 * Tree de schema, el campo de búsqueda y los botones anterior y
		 * siguiente, todos ellos contenidos en un group.
		 */
		Group grupoEsquema = new Group(this, SWT.NONE);
		grupoEsquema.setLayout(new GridLayout(4, false));
		grupoEsquema.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				3, 2));
		grupoEsquema.setText(ResourceManager.getText("GeneradorDeInformes",
				"TAB_SCHEMA_GRUPO_ESQUEMA"));

		// Se crea el Label de búsqueda
		Label labelBusqueda = new Label(grupoEsquema, SWT.NONE);
		labelBusqueda.setText(ResourceManager.getText("GeneradorDeInformes",
				"TAB_SCHEMA_BUSQUEDA"));
		labelBusqueda.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1));

		// Se crea el campo del label de búsqueda
		busqueda = new StyledText(grupoEsquema, SWT.SINGLE | SWT.BORDER);
		busqueda.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		busqueda.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Any edit drops the cached results, so the next press of anterior or siguiente
				// rebuilds them for the new text.
				itemsBusqueda.clear();

			}
		});

		// Se crea el botón anterior
		Button botonAnterior = new Button(grupoEsquema, SWT.PUSH);
		botonAnterior.setImage(mapaImagenes.get(IMAGEN_ANTERIOR));
		botonAnterior.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false, 1, 1));
		botonAnterior.setToolTipText(ResourceManager.getText(
				"GeneradorDeInformes", "TAB_SCHEMA_BOTON_ANTERIOR"));
		botonAnterior.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {

				// Results are built lazily on the first press after a text change. If the search
				// text is empty, the list stays empty and the press does nothing.
				if (itemsBusqueda.isEmpty())
					generarBusqueda();

				// With nothing selected, the search starts from posicion, which is one past the
				// last position handed out. The backward loop then picks the last match. For
				// example, if positions 0..9 were assigned, posicion is 10 and the match with the
				// highest position is selected.
				int posicionActual = posicion;

				if (treeSchema.getSelectionCount() == 1)
					posicionActual = (Integer) treeSchema.getSelection()[0]
							.getData(POSICION);

				// Se recorren los resultados de la búsqueda en orden inverso
				for (int i = itemsBusqueda.size() - 1; i >= 0; i--) {
					int posicionItem = (Integer) itemsBusqueda.get(i).getData(
							POSICION);
					// Se selecciona el primer resultado anterior al item
					// seleccionado
					if (posicionItem < posicionActual) {
						treeSchema.setSelection(itemsBusqueda.get(i));
						break;
					}
				}
			}
		});

		// Se crea el botón de siguiente
		Button botonSiguiente = new Button(grupoEsquema, SWT.PUSH);
		botonSiguiente.setImage(mapaImagenes.get(IMAGEN_SIGUIENTE));
		botonSiguiente.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false, 1, 1));
		botonSiguiente.setToolTipText(ResourceManager.getText(
				"GeneradorDeInformes", "TAB_SCHEMA_BOTON_SIGUIENTE"));
		botonSiguiente.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (itemsBusqueda.isEmpty())
					generarBusqueda();

				// With nothing selected, the search starts from 0, so the first match whose
				// position is greater than 0 is selected.
				int posicionActual = 0;

				if (treeSchema.getSelectionCount() == 1)
					posicionActual = (Integer) treeSchema.getSelection()[0]
							.getData(POSICION);

				// Se recorren los resultados de la búsqueda en orden
				for (int i = 0; i < itemsBusqueda.size(); i++) {
					int posicionItem = (Integer) itemsBusqueda.get(i).getData(
							POSICION);
					// Se selecciona el primer resultado posterior al item
					// seleccionado
					if (posicionItem > posicionActual) {
						treeSchema.setSelection(itemsBusqueda.get(i));
						break;
					}
				}
			}
		});

		// Se crea el treeSchema.
		treeSchema = new Tree(grupoEsquema, SWT.SINGLE | SWT.BORDER
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		treeSchema.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				4, 1));
		treeSchema.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				recargarCampos(TREE_SCHEMA);
			}
		});

		Menu menuTreeSchema = new Menu(this.getShell(), SWT.POP_UP);
		treeSchema.setMenu(menuTreeSchema);
		menuTreeSchema.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {

				// Si el árbol de campos muestra los campos del árbol de
				// secciones, se recargan con los del árbol de schema
				if (treeCampos.getData(ORIGEN) != null
						&& (Integer) treeCampos.getData(ORIGEN) == TREE_SECCIONES)
					recargarCampos(TREE_SCHEMA);

				// Se borra el contenido del menú
				MenuItem[] menuItems = menuTreeSchema.getItems();

				// The menu is rebuilt on every show, so entries always match the item selected at
				// that moment.
				for (int i = 0; i < menuItems.length; i++)
					menuItems[i].dispose();

				// Dado que puede haber seleccionados varios items en el tree,
				// sólo se muestra el menú cuando esté un único item
				// seleccionado y sea una tabla
				TreeItem[] treeItems = treeSchema.getSelection();

				if (treeItems.length == 1) {
					TreeItem item = treeItems[0];

					// Las acciones del menú de treeSchema son 'agregar tabla'
					// y 'agregar tabla completa', en caso de que haya
					// seleccionada una tabla
					if (item.getData(TABLE) != null) {
						// agregarTabla(false) takes only the checked fields; agregarTabla(true)
						// takes every field listed.
						SelectionAdapter listener = new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								agregarTabla(false);
							}
						};

						MenuItem menuItem = new MenuItem(menuTreeSchema,
								SWT.PUSH);
						menuItem.setText(ResourceManager.getText(
								"GeneradorDeInformes",
								"TAB_SCHEMA_AGREGAR_TABLA"));
						menuItem.addSelectionListener(listener);

						listener = new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								agregarTabla(true);
							}
						};

						menuItem = new MenuItem(menuTreeSchema, SWT.PUSH);
						menuItem.setText(ResourceManager.getText(
								"GeneradorDeInformes",
								"TAB_SCHEMA_AGREGAR_TABLA_COMPLETA"));
						menuItem.addSelectionListener(listener);
					}
				}
			}
		});

		Group grupoSecciones = new Group(this, SWT.NONE);
		grupoSecciones.setLayout(new GridLayout(1, true));
		grupoSecciones.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 2, 1));
		grupoSecciones.setText(ResourceManager.getText("GeneradorDeInformes",
				"TAB_SCHEMA_GRUPO_SECCIONES"));

		// Se crea el árbol de secciones
		treeSecciones = new Tree(grupoSecciones, SWT.SINGLE | SWT.BORDER
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		treeSecciones.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		treeSecciones.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				recargarCampos(TREE_SECCIONES);
			}
		});

		Menu menuTreeSecciones = new Menu(this.getShell(), SWT.POP_UP);
		treeSecciones.setMenu(menuTreeSecciones);
		menuTreeSecciones.addListener(SWT.Show, new Listener() {
			@Override
			public void handleEvent(Event event) {

				// Si el árbol de campos muestra los campos del árbol de
				// schema, se recargan con los del árbol de secciones
				if (treeCampos.getData(ORIGEN) != null
						&& (Integer) treeCampos.getData(ORIGEN) == TREE_SCHEMA)
					recargarCampos(TREE_SECCIONES);

				// Se borra el contenido del menú
				MenuItem[] menuItems = menuTreeSecciones.getItems();

				for (int i = 0; i < menuItems.length; i++)
					menuItems[i].dispose();

				// Dado que puede haber seleccionados varios items en el tree,
				// sólo se muestra el menú cuando esté un único item
				// seleccionado (tabla, campo o filtro)
				TreeItem[] treeItems = treeSecciones.getSelection();

				if (treeItems.length == 1) {
					TreeItem item = treeItems[0];

					if (item.getData(TABLE) != null) {
						SelectionAdapter listener = new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								eliminarTabla(treeSecciones.getSelection()[0],
										true);
							}
						};

						MenuItem menuItem = new MenuItem(menuTreeSecciones,
								SWT.PUSH);
						menuItem.setText(ResourceManager.getText(
								"GeneradorDeInformes",
								"TAB_SCHEMA_ELIMINAR_TABLA"));
						menuItem.addSelectionListener(listener);
					} else if (item.getData(FIELD) != null) {
						// Si el campo no tiene ningún filtro, añade la opción
						// de agregar filtro
						if (item.getItemCount() == 0) {
							SelectionAdapter listener = new SelectionAdapter() {
								@Override
								public void widgetSelected(SelectionEvent e) {
									agregarFiltro();
								}
							};

							MenuItem menuItem = new MenuItem(menuTreeSecciones,
									SWT.PUSH);
							menuItem.setText(ResourceManager.getText(
									"GeneradorDeInformes",
									"TAB_SCHEMA_AGREGAR_FILTRO"));
							menuItem.addSelectionListener(listener);
						}

						SelectionAdapter listener = new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								eliminarCampo(treeSecciones.getSelection()[0]);
							}
						};

						MenuItem menuItem = new MenuItem(menuTreeSecciones,
								SWT.PUSH);
						menuItem.setText(ResourceManager.getText(
								"GeneradorDeInformes",
								"TAB_SCHEMA_ELIMINAR_CAMPO"));
						menuItem.addSelectionListener(listener);
					} else if (item.getData(FILTER) != null) {
						SelectionAdapter listener = new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								eliminarFiltro();
							}
						};

						MenuItem menuItem = new MenuItem(menuTreeSecciones,
								SWT.PUSH);
						menuItem.setText(ResourceManager.getText(
								"GeneradorDeInformes",
								"TAB_SCHEMA_ELIMINAR_FILTRO"));
						menuItem.addSelectionListener(listener);
					}
				}
			}
		});

		// Se crea la raíz del árbol
		TreeItem itemSecciones = new TreeItem(treeSecciones, SWT.NONE);
		itemSecciones.setText(ResourceManager.getText("GeneradorDeInformes",
				"TAB_SCHEMA_ITEM_SECCIONES"));
		itemSecciones.setImage(mapaImagenes.get(IMAGEN_DOCUMENTO));

		Group grupoCampos = new Group(this, SWT.NONE);
		grupoCampos.setLayout(new GridLayout(1, true));
		grupoCampos.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				2, 1));
		grupoCampos.setText(ResourceManager.getText("GeneradorDeInformes",
				"TAB_SCHEMA_GRUPO_CAMPOS"));

		treeCampos = new Tree(grupoCampos, SWT.CHECK | SWT.SINGLE | SWT.BORDER
				| SWT.FULL_SELECTION);
		treeCampos.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));

		treeCampos.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {

				// In a SWT.CHECK tree, toggling a check box also fires Selection. Selecting the
				// item keeps the highlighted row in step with the one toggled.
				treeCampos.setSelection((TreeItem) e.item);

				// Sólo se tratan los cambios de marcado cuando los campos
				// mostrados son los de una tabla del árbol de secciones
				if (treeCampos.getData(ORIGEN) != null) {
					Integer origen = (Integer) treeCampos.getData(ORIGEN);

					// Check changes only edit the sections tree when the fields belong to a single
					// table selected in treeSecciones. Toggles on fields loaded from treeSchema
					// are only stored as check marks, which agregarTabla reads later.
					if (origen == TREE_SECCIONES && e.item instanceof TreeItem
							&& treeSecciones.getSelectionCount() == 1
							&& treeSecciones.getSelection()[0].getData(TABLE) != null) {
						TreeItem treeItem = (TreeItem) e.item;
						TableField field = (TableField) treeItem.getData(FIELD);

						// Se busca el campo entre los campos de la tabla
						// seleccionada
						TreeItem itemEncontrado = null;

						// TableField equality decides whether the field is already present, so the
						// same field can never be added twice under one table.
						for (TreeItem itemCampo : treeSecciones.getSelection()[0]
								.getItems())
							if (itemCampo.getData(FIELD) != null
									&& itemCampo.getData(FIELD).equals(field))
								itemEncontrado = itemCampo;

						// Si no existe el campo en la tabla y se ha
						// marcado, se añade, pero si ya existe y se ha
						// desmarcado, se elimina
						if (itemEncontrado == null && treeItem.getChecked()) {
							TreeItem nuevoCampo = new TreeItem(
									treeSecciones.getSelection()[0], SWT.NONE);
							nuevoCampo.setImage(mapaImagenes.get(IMAGEN_CAMPO));
							nuevoCampo.setData(FIELD, field);
							nuevoCampo.setText(field.getTextoDescriptivo());
						} else if (itemEncontrado != null
								&& !treeItem.getChecked()) {
							// eliminarCampo may ask the user. When the answer is no, the check is
							// restored so the list stays consistent with the sections tree.
							boolean eliminado = eliminarCampo(itemEncontrado);

							// Si no se ha eliminado, se vuelve a marcar
							if (!eliminado)
								treeItem.setChecked(true);
						}
					}
				}
			}
		});
	}

	/**
	 * Carga en treeSchema el schema
	 */
	private void cargarEsquema() {

		// If the schema cannot be loaded, only the root item is created and the tree has no
		// tables.
		Schema schema = GestorSchemas
				.cargarEsquema("/es/altenor/widgets/resources/files/schema.xml");

		// Se rellena el árbol con las diferentes tablas del schema

		TreeItem itemSchema = new TreeItem(treeSchema, SWT.NONE);
		itemSchema.setText(ResourceManager.getText("GeneradorDeInformes",
				"TAB_SCHEMA_ITEM_SCHEMA"));
		itemSchema.setImage(mapaImagenes.get(IMAGEN_SCHEMA));
		// The root, each table and each relation item get positions in the same depth-first
		// preorder that buscarItems walks. That keeps itemsBusqueda sorted by POSICION, which both
		// navigation buttons rely on.
		itemSchema.setData(POSICION, posicion++);

		if (schema != null) {
			ArrayList<String> tablasLeidas = new ArrayList<String>();
			HashMap<String, String> mapaNombres = new HashMap<String, String>();

			// Se crean las estructuras de datos de las tablas
			for (SchemaTable tabla : schema.getTablas()) {
				// Tables are listed by descriptive text, and mapaNombres maps that text back to
				// the table name. Two tables with the same descriptive text keep only the last
				// name in mapaNombres.
				tablasLeidas.add(tabla.getTextoDescriptivo());
				mapaNombres.put(tabla.getTextoDescriptivo(), tabla.getName());

				// Se añade la tabla a la estructura de datos
				tablasSchema.put(tabla.getName(), tabla);

				// Se añade la tabla a la estructura de las relaciones
				relaciones.put(tabla.getName(), new ArrayList<String>());

				// Se guarda la estructura de las relaciones de la tabla
				for (TableRelation relacion : tabla.getRelaciones())
					relaciones.get(tabla.getName()).add(relacion.getTabla());
			}

			// Se ordenan las tablas alfabéticamente
			Collections.sort(tablasLeidas);

			for (String tablaLeida : tablasLeidas) {
				TreeItem itemTabla = new TreeItem(itemSchema, SWT.NONE);
				SchemaTable schemaTable = tablasSchema.get(mapaNombres
						.get(tablaLeida));
				itemTabla.setData(TABLE, schemaTable);
				itemTabla.setImage(mapaImagenes.get(IMAGEN_TABLA));
				itemTabla.setText(schemaTable.getTextoDescriptivo());
				itemTabla.setData(POSICION, posicion++);

				// Each direct relation starts with a fresh set. A table can therefore appear again
				// under different top-level relations, but never twice along one branch.
				if (!relaciones.get(schemaTable.getName()).isEmpty()) {

					for (String relacion : relaciones
							.get(schemaTable.getName())) {
						// Se crea un nuevo conjunto de tablas ya relacionadas
						HashSet<String> yaRelacionadas = new HashSet<String>();
						// crearItemRelacion fills the set as it goes, and the set is shared by the
						// whole subtree below this relation.
						crearItemRelacion(itemTabla, relacion, yaRelacionadas);
					}
				}
			}

			itemSchema.setExpanded(true);
		}
	}

	/**
	 * Método que recarga los campos del treeCampos con los campos de la tabla
	 * seleccionada en treeSchema o treeSecciones.
	 * 
	 * @param origen
	 */
	private void recargarCampos(int origen) {
		// Se eliminan todos los items del árbol
		treeCampos.removeAll();

		// Se marca el origen de los items que se insertarán en el árbol
		treeCampos.setData(ORIGEN, origen);

		SchemaTable table = null;
		HashSet<TableField> camposSeleccionados = new HashSet<TableField>();

		switch (origen) {
		case TREE_SCHEMA:
			// Se comprueba que haya un único elemento marcado
			if (treeSchema.getSelectionCount() == 1
					&& treeSchema.getSelection()[0].getData(TABLE) != null) {
				table = (SchemaTable) treeSchema.getSelection()[0]
						.getData(TABLE);
			}

			break;
		case TREE_SECCIONES:
			// Se comprueba que haya un único elemento marcado
			if (treeSecciones.getSelectionCount() == 1
					&& treeSecciones.getSelection()[0].getData(TABLE) != null) {
				// Se almacenan los campos que ya estén seleccionados
				table = (SchemaTable) treeSecciones.getSelection()[0]
						.getData(TABLE);

				for (TreeItem itemCampo : treeSecciones.getSelection()[0]
						.getItems())
					camposSeleccionados.add((TableField) itemCampo
							.getData(FIELD));
			}

			break;
		}

		if (table != null) {
			// Se ordenan y se añaden todos los campos de la tabla

			ArrayList<TableField> campos = table.getCampos();
			// This sorts the table's own field list in place.
			Collections.sort(campos, new ComparadorTableFieldPorTextoDescriptivo());

			for (TableField campo : campos) {
				TreeItem itemCampo = new TreeItem(treeCampos, SWT.NONE);
				itemCampo.setData(FIELD, campo);
				itemCampo.setText(campo.getTextoDescriptivo());

				// Si el campo de esta tabla ya se ha seleccionado, se marca
				if (camposSeleccionados.contains(campo))
					itemCampo.setChecked(true);
			}
		}
	}

	/**
	 * Crea bajo el item padre el item de una tabla relacionada y, de forma
	 * recursiva, los de sus propias relaciones.
	 */
	private void crearItemRelacion(TreeItem padre, String tabla,
			HashSet<String> yaRelacionadas) {
		TreeItem itemTabla = new TreeItem(padre, SWT.NONE);
		SchemaTable schemaTable = tablasSchema.get(tabla);
		itemTabla.setData(TABLE, schemaTable);
		itemTabla.setData(POSICION, posicion++);
		itemTabla.setImage(mapaImagenes.get(IMAGEN_TABLA_RELACIONADA));
		itemTabla.setText(schemaTable.getTextoDescriptivo());

		// Se marca la tabla como ya añadida para no entrar en bucle
		yaRelacionadas.add(tabla);

		// relaciones must have an entry for every related table name. Otherwise get returns null
		// here and at line 676.
		if (!relaciones.get(tabla).isEmpty()) {
			for (String relacion : relaciones.get(tabla)) {
				if (!yaRelacionadas.contains(relacion)) {
					crearItemRelacion(itemTabla, relacion, yaRelacionadas);
				}
			}
		}
	}

	/**
	 * Método que añade las secciones del árbol de schema al árbol de secciones
	 * y crea una sección del informe por cada una.
	 */
	private void agregarTabla(boolean completa) {

		// Primera comprobación: comprobar que las secciones (tablas)
		// no existan previamente, para avisar y posteriormente borrarlas
		if (treeSecciones.getItem(0).getItemCount() > 0) {
			int respuesta = FuncionesAvisos
					.mostrarPreguntaPredefinida(
							getShell(),
							"GeneradorDeInformes",
							"TAB_SCHEMA_TITULO_AVISO_SECCIONES_YA_EXISTENTES",
							"TAB_SCHEMA_MENSAJE_AVISO_SECCIONES_YA_EXISTENTES",
							SWT.YES | SWT.NO);

			if (respuesta != SWT.YES)
				return;

			// Se elimina el treeItem de la tabla de un tirón
			for (TreeItem item : treeSecciones.getItem(0).getItems())
				eliminarTabla(item, false);
		}

		// Rellenar el vector con los campos seleccionados
		ArrayList<TableField> campos = new ArrayList<TableField>();

		// treeCampos must be showing the table selected in treeSchema. The menu's Show listener
		// ensures this before the action runs.
		for (TreeItem campo : treeCampos.getItems())
			if (campo.getChecked() || completa)
				campos.add((TableField) campo.getData(FIELD));

		// Si hay al menos un campo seleccionado
		if (!campos.isEmpty()) {
			ArrayList<TreeItem> items = new ArrayList<TreeItem>();
			// The menu is only offered when exactly one table item is selected, so index 0 exists.
			TreeItem item = treeSchema.getSelection()[0];

			// Se sube el árbol (en el que se usa como Data TABLE) y se van
			// guardando en un vector todos los valores
			while (item.getData(TABLE) != null) {
				items.add(item);
				item = item.getParentItem();
			}

			// Inicialmente se considera como posición padre la del top del
			// árbol de secciones
			TreeItem seccionActual = treeSecciones.getItem(0);

			EditorSection seccionReport = report.getPaginaActual();

			// Se van añadiendo todas las secciones padre al árbol de
			// secciones
			for (int i = items.size() - 1; i > 0; i--) {
				TreeItem nuevaSeccion = new TreeItem(seccionActual, SWT.NONE);

				SchemaTable tabla = (SchemaTable) items.get(i).getData(TABLE);
				nuevaSeccion.setData(TABLE, tabla);
				nuevaSeccion.setImage(mapaImagenes.get(IMAGEN_TABLA));
				nuevaSeccion.setText(tabla.getTextoDescriptivo());

				seccionActual.setExpanded(true);

				// Se añade la sección al report y se obtiene la nueva sección
				seccionReport = container.addSeccion(seccionReport,
						TipoSeccion.Cuerpo, tabla.getName(),
						tabla.getTextoDescriptivo(),
						TipoAjusteSeccion.getAjusteSubCuerpo(i));

				seccionReport.setFlotante(true);

				seccionActual = nuevaSeccion;
			}

			// Se añade la tabla que ha sido marcada
			TreeItem seccionFinal = new TreeItem(seccionActual, SWT.NONE);

			SchemaTable tabla = (SchemaTable) items.get(0).getData(TABLE);
			seccionFinal.setData(TABLE, tabla);
			seccionFinal.setImage(mapaImagenes.get(IMAGEN_TABLA));
			seccionFinal.setText(tabla.getTextoDescriptivo());

			seccionActual.setExpanded(true);

			// Se añade la sección al report y se obtiene la nueva sección
			seccionReport = container.addSeccion(seccionReport,
					TipoSeccion.Cuerpo, tabla.getName(),
					tabla.getTextoDescriptivo(), TipoAjusteSeccion.CUERPO_FINAL);

			seccionReport.setFlotante(true);

			// Y se añaden cada uno de los campos seleccionados
			for (TableField campo : campos) {
				TreeItem nuevoCampo = new TreeItem(seccionFinal, SWT.NONE);
				nuevoCampo.setImage(mapaImagenes.get(IMAGEN_CAMPO));
				nuevoCampo.setData(FIELD, campo);
				nuevoCampo.setText(campo.getTextoDescriptivo());

			}

			seccionFinal.setExpanded(true);

		} else {
			FuncionesAvisos.mostrarAvisoPredefinido(getShell(),
					"GeneradorDeInformes",
					"TAB_SCHEMA_TITULO_AVISO_SIN_CAMPOS",
					"TAB_SCHEMA_MENSAJE_AVISO_SIN_CAMPOS");
		}
	}

	/**
	 * Método para eliminar la tabla seleccionada del árbol de secciones y todos
	 * sus hijos, lanzando un mensaje cuando sea necesario.
	 */
	private void eliminarTabla(TreeItem item, boolean preguntar) {

		// Se buscan las secciones del informe que referencian a la tabla
		SchemaTable table = (SchemaTable) item.getData(TABLE);
		ArrayList<EditorElement> elementos = new ArrayList<EditorElement>();
		report.buscarPorReferencia(TipoElementoArbol.SECCION, table.getName(),
				elementos);

		// Se buscan también los elementos del informe que referencian a los
		// filtros de la tabla (y de todo el árbol que cuelga de ella)
		ArrayList<EditorElement> filtros = new ArrayList<EditorElement>();
		buscarFiltros(item, filtros);

		// With no references in the report, only the tree item is removed and no question is
		// asked.
		if (elementos.isEmpty() && filtros.isEmpty()) {
			item.dispose(); // Se elimina la sección del árbol
		} else {

			int respuesta = SWT.YES;

			if (preguntar)
				respuesta = FuncionesAvisos
						.mostrarPreguntaPredefinida(
								getShell(),
								"GeneradorDeInformes",
								"TAB_SCHEMA_TITULO_AVISO_ELIMINAR_SECCION",
								"TAB_SCHEMA_MENSAJE_AVISO_ELIMINAR_SECCION",
								SWT.YES | SWT.NO);

			if (respuesta == SWT.YES) {
				// Primero se eliminan los filtros asociados a la tabla
				for (EditorElement filtro : filtros) {
					container.activeElements.deselectAllElements();
					container.activeElements.selectElement(filtro);
					container.removeSelectedElements();
				}

				// Se elimina del árbol la tabla que se está tratando
				item.dispose();

				// Por último se eliminan las secciones del informe
				for (EditorElement elemento : elementos) {
					// eliminarSeccionActual acts on the current section, so each section has to be
					// made current first.
					container.cambiarSeccion(elemento.getId());
					container.eliminarSeccionActual();
				}
			}
		}
	}

	/**
	 * Busca dentro del árbol los elementos del informe que referencian a
	 * algún filtro
	 */
	private void buscarFiltros(TreeItem item, ArrayList<EditorElement> elementos) {

		// Recursion goes down only through table and field items, and collects report fields that
		// reference each filter name.
		if (item.getData(FILTER) != null) {
			TableFilter filter = (TableFilter) item.getData(FILTER);
			report.buscarPorReferencia(TipoElementoArbol.CAMPO_INFORME,
					filter.getName(), elementos);
		} else if (item.getData(TABLE) != null || item.getData(FIELD) != null)
			for (TreeItem itemHijo : item.getItems())
				buscarFiltros(itemHijo, elementos);
	}

	/**
	 * Método para eliminar un campo del árbol de secciones. Si se da el caso,
	 * detecta también los filtros atados a este elemento.
	 */
	private boolean eliminarCampo(TreeItem item) {
		boolean eliminado = false;

		// Primero se comprueba qué elementos del report referencian al
		// campo o a sus filtros
		TableField field = (TableField) item.getData(FIELD);
		ArrayList<EditorElement> elementos = new ArrayList<EditorElement>();
		report.buscarPorReferencia(TipoElementoArbol.CAMPO_INFORME,
				field.getName(), elementos);

		// Se miran los hijos, que son los filtros del campo
		if (item.getItemCount() > 0)
			for (TreeItem itemFiltro : item.getItems()) {
				// Every child of a field item is assumed to carry FILTER data.
				TableFilter filter = (TableFilter) itemFiltro
						.getData(FILTER);
				report.buscarPorReferencia(TipoElementoArbol.CAMPO_INFORME,
						filter.getName(), elementos);
			}

		if (!elementos.isEmpty()) {
			int respuesta = FuncionesAvisos
					.mostrarPreguntaPredefinida(
							getShell(),
							"GeneradorDeInformes",
							"TAB_SCHEMA_TITULO_AVISO_ELIMINAR_CAMPO",
							"TAB_SCHEMA_MENSAJE_AVISO_ELIMINAR_CAMPO",
							SWT.YES | SWT.NO);

			if (respuesta == SWT.YES) {
				// Se elimina el campo del árbol de secciones y sus
				// filtros (se eliminan todos 'a la vez' mediante un
				// 'dispose')
				item.dispose();
				eliminado = true;

				// Se eliminan los campos y filtros del report
				for (EditorElement elemento : elementos) {
					container.activeElements.deselectAllElements();
					container.activeElements.selectElement(elemento);
					container.removeSelectedElements();
				}
			}
		} else {
			item.dispose();
			eliminado = true;
		}

		return eliminado;
	}

	/**
	 * Añade un filtro al campo seleccionado en el árbol de secciones.
	 */
	private void agregarFiltro() {
		TreeItem itemPadre = treeSecciones.getSelection()[0];
		TableField field = (TableField) itemPadre.getData(FIELD);

		TreeItem nuevoFiltro = new TreeItem(itemPadre, SWT.NONE);
		nuevoFiltro.setImage(mapaImagenes.get(IMAGEN_FILTRO));

		TableFilter filter = new TableFilter(field);
		nuevoFiltro.setData(FILTER, filter);
		nuevoFiltro.setText(filter.getTextoDescriptivo());
		itemPadre.setExpanded(true);
	}

	/**
	 * Elimina el filtro seleccionado en el árbol de secciones y, tras
	 * confirmación, los elementos del report que lo referencian.
	 */
	private void eliminarFiltro() {
		TableFilter filter = (TableFilter) treeSecciones.getSelection()[0]
				.getData(FILTER);
		ArrayList<EditorElement> elementos = new ArrayList<EditorElement>();
		report.buscarPorReferencia(TipoElementoArbol.CAMPO_INFORME,
				filter.getName(), elementos);

		if (!elementos.isEmpty()) {

			int respuesta = FuncionesAvisos
					.mostrarPreguntaPredefinida(
							getShell(),
							"GeneradorDeInformes",
							"TAB_SCHEMA_TITULO_AVISO_ELIMINAR_FILTRO",
							"TAB_SCHEMA_MENSAJE_AVISO_ELIMINAR_FILTRO",
							SWT.YES | SWT.NO);

			if (respuesta == SWT.YES) {
				// Se elimina el filtro del árbol de secciones
				treeSecciones.getSelection()[0].dispose();

				// Se elimina el filtro del report
				for (EditorElement elemento : elementos) {
					container.activeElements.deselectAllElements();
					container.activeElements.selectElement(elemento);
					container.removeSelectedElements();
				}
			}
		} else
			treeSecciones.getSelection()[0].dispose();
	}

	/**
	 * Método que genera la búsqueda.
	 */
	private void generarBusqueda() {
		if (!busqueda.getText().equals(""))
			for (TreeItem item : treeSchema.getItems())
				buscarItems(item);
	}

	/**
	 * Método auxiliar del método anterior, que busca el texto especificado en
	 * el campo búsqueda entre los items de treeSchema.
	 */
	private void buscarItems(TreeItem item) {
		// The match is a case-insensitive substring test, and the schema root item is included.
		if (item.getText().toLowerCase()
				.contains(busqueda.getText().toLowerCase()))
			itemsBusqueda.add(item);

		for (TreeItem itemHijo : item.getItems())
			buscarItems(itemHijo);
	}

	/**
	 * Secciones del report convertidas a formato XML.
	 */
	public Node getSeccionesXML() {
		// Primero se borra lo que haya en la lista de tablas
		report.getTablas().clear();
		Node raiz = null;

		filtros.clear();

		// Returns null unless the sections tree has exactly one top-level item.
		if (treeSecciones.getItems().length == 1) {
			Document documentoXML = new DocumentImpl();
			raiz = documentoXML.createElement("documento");

			// El nodo que tendrá por hijos a las secciones es en realidad
			// "nodoDocumento"
			Element nodoDocumento = documentoXML.createElement("nodoDocumento");

			// Se recorren todas las secciones hijas del nodo documento
			for (TreeItem item : treeSecciones.getItems()[0].getItems())
				crearSeccionXML(item, nodoDocumento, report.getTablas());

			// Se añaden todos los filtros recogidos a la cabecera
			Element nodoCabecera = documentoXML.createElement("fld_cabecera");

			// Each distinct filter, as decided by TableFilter equality in the HashSet, becomes a
			// header element named after the filter. The iteration order of a HashSet is not
			// defined.
			for (TableFilter filtro : filtros) {
				Element nodoFiltro = documentoXML.createElement(filtro.getName());
				nodoFiltro.setAttribute("Valor", filtro.getName());
				nodoFiltro.setAttribute("Descripcion", filtro.getName());
				nodoFiltro.setAttribute("Tipo", String.valueOf(
						TipoDTD.DTDType.DTD_string));

				nodoCabecera.appendChild(nodoFiltro);
			}

			nodoDocumento.appendChild(nodoCabecera);
			raiz.appendChild(nodoDocumento);
			documentoXML.appendChild(raiz);
		}

		return raiz;
	}

	/**
	 * Método que genera una estructura XML a partir de los items del árbol de
	 * secciones.
	 */
	private void crearSeccionXML(TreeItem item, Node raiz,
			ArrayList<SchemaTable> listaTablas) {
		// Primero se crea el elemento raíz de la sección
		// En este caso se reciben como DATA SchemaTable
		SchemaTable tabla = (SchemaTable) item.getData(TABLE);
		// The report gets clones, so later edits to the tree's own objects do not reach the saved
		// tables. Nested tables go into the clone's subTablas, which mirrors the tree.
		SchemaTable tablaClonada = tabla.clonarTabla();
		listaTablas.add(tablaClonada);

		Element seccion = raiz.getOwnerDocument().createElement("fld_cuerpo");
		seccion.setAttribute("Nombre", tabla.getName());

		// Después se tratan las subtablas y los campos que cuelgan de ella
		// en el árbol de secciones
		for (TreeItem itemHijo : item.getItems())

			if (itemHijo.getData(TABLE) != null)
				crearSeccionXML(itemHijo, seccion, tablaClonada.getSubTablas());
			else if (itemHijo.getData(FIELD) != null)
				crearCampoXML(itemHijo, seccion, tablaClonada);

		raiz.appendChild(seccion);
	}

	/**
	 * Propiedades de cada campo
	 */
	private void crearCampoXML(TreeItem item, Node raiz, SchemaTable tabla) {
		TableField campo = (TableField) item.getData(FIELD);

		TableField campoClonado = campo.clonarCampo();
		// The cloned field is attached to the cloned table, so the report table holds only the
		// fields present in the tree.
		tabla.getCampos().add(campoClonado);

		Element campoSeccion = raiz.getOwnerDocument().createElement(
				campo.getName());
		campoSeccion.setAttribute("Valor", campo.getTextoDescriptivo());
		campoSeccion.setAttribute("Descripcion", campo.getTextoDescriptivo());
		campoSeccion.setAttribute("Tipo", String.
				valueOf(campo.getTipoDTD().getId()));

		raiz.appendChild(campoSeccion);

		// Dado que cada campo puede tener un filtro asociado, se comprueba
		if (item.getItemCount() == 1) {

			// Se recoge el filtro y se añade al conjunto de filtros
			TableFilter filtro = (TableFilter) item.getItems()[0]
					.getData(FILTER);
			filtros.add(filtro);

			// Por último se añade también al campo clonado
			campoClonado.getFiltros().add(filtro.clonarFiltro(campoClonado));

		}
	}

	/**
	 * Método que carga todos los campos en el Tree al cargar el informe
	 */
	public void cargarReport() {
		// Tables are loaded under the single root item of the sections tree.
		TreeItem raiz = treeSecciones.getItem(0);

		for (SchemaTable tabla : report.getTablas())
			cargarTabla(tabla, raiz);

		// Por último se actualiza la lista de campos disponibles en
		// GeneradorDeInformes
		GeneradorDeInformes.getCamposDisponibles().loadXML(getSeccionesXML());
	}

	/**
	 * Método auxiliar para crear todos los items de las secciones y sus
	 * campos.
	 */
	private void cargarTabla(SchemaTable tabla, TreeItem raiz) {

		TreeItem nuevaTabla = new TreeItem(raiz, SWT.NONE);
		nuevaTabla.setData(TABLE, tabla);
		nuevaTabla.setImage(mapaImagenes.get(IMAGEN_TABLA));
		nuevaTabla.setText(tabla.getTextoDescriptivo());
		raiz.setExpanded(false);

		// Para cada sección hija se tiene que cargar su tabla y todos los
		// campos (entre ellos los filtros)
		for (SchemaTable subTabla : tabla.getSubTablas())
			cargarTabla(subTabla, nuevaTabla);

		// Para cada campo se añade un nuevo item con sus filtros (en caso
		// de que los haya)
		for (TableField campo : tabla.getCampos()) {
			TreeItem nuevoCampo = new TreeItem(nuevaTabla, SWT.NONE);
			nuevoCampo.setImage(mapaImagenes.get(IMAGEN_CAMPO));
			nuevoCampo.setData(FIELD, campo);
			nuevoCampo.setText(campo.getTextoDescriptivo());

			// Y por último si se tiene que cargar algún filtro...
			for (TableFilter filtro : campo.getFiltros()) {
				TreeItem nuevoFiltro = new TreeItem(nuevoCampo, SWT.NONE);
				nuevoFiltro.setImage(mapaImagenes.get(IMAGEN_FILTRO));
				nuevoFiltro.setData(FILTER, filtro);
				nuevoFiltro.setText(filtro.getTextoDescriptivo());
			}

			nuevoCampo.setExpanded(true);
		}

		// Antes de finalizar, hay que comprobar que se tienen todos los
		// campos correspondientes a la tabla (los que no están se añaden a
		// continuación)
		nuevaTabla.setExpanded(true);
		// Missing schema fields are added only to the table model and not as tree items.
		// recargarCampos lists them from getCampos(), unchecked, so they can be picked later.
		SchemaTable tablaBase = GestorSchemas.getTabla(tabla.getName());

		if (tablaBase != null)
			for (TableField campoBase : tablaBase.getCampos()) {
				boolean encontrado = false;

				// Fields are matched by name. The base field is cloned so the schema's own table
				// is not shared.
				for (TableField campo : tabla.getCampos())
					if (campo.getName().equals(campoBase.getName())) {
						encontrado = true;
						break;
					}

				// Se añade el campo
				if (!encontrado)
					tabla.getCampos().add(campoBase.clonarCampo());
			}
	}

	// Se implementan métodos de la interfaz no utilizados
	@Override
	public void repintar() {
	}

	@Override
	public void refrescar(EditorElement elemento) {
	}

	@Override
	public void seleccionarHoja(int id) {
	}

	@Override
	public void desSeleccionar(boolean repintar) {
	}
}
