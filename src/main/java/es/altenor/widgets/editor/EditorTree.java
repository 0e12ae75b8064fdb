package es.altenor.widgets.editor;

import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.enums.TipoElementoArbol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Arbol del editor: una barra de herramientas con las opciones del nodo seleccionado encima de un
 * arbol SWT. Cada nodo guarda los datos "type" (TipoElementoArbol), "id" (Integer) y "prioridad"
 * (Integer); los hermanos se ordenan con el comparador indicado. Observa el modelo: la subclase
 * añade los nodos y esta clase quita los de los elementos eliminados.
 */
public class EditorTree extends Composite implements Observer {

	/** Si es true, la subclase añade la prioridad al texto de los nodos */
	protected static boolean DEBUG = false;

	/** Arbol SWT */
	protected Tree tree = null;

	/** Opciones registradas por tipo de nodo */
	protected Map<TipoElementoArbol, EditorTreeOption> mapaOpciones = new LinkedHashMap<TipoElementoArbol, EditorTreeOption>();

	private ToolBar toolBar = null;
	private Map<TipoElementoArbol, Image> imagenes = new HashMap<TipoElementoArbol, Image>();
	private Comparator<TreeItem> comparador = null;

	/**
	 * Crea la barra de herramientas y el arbol. No llama a los metodos redefinibles; las opciones
	 * se refrescan al cambiar la seleccion.
	 */
	public EditorTree(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		toolBar = new ToolBar(this, SWT.FLAT | SWT.WRAP | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// SWT rejects Tree subclasses unless checkSubclass is overridden, as it is below.
		tree = new Tree(this, SWT.BORDER | SWT.SINGLE) {
			/**
			 * El nodo superior es siempre la raiz (el documento), aunque el arbol este desplazado
			 * o aun sin tamaño: quien usa el arbol lo toma por la raiz.
			 */
			@Override
			public TreeItem getTopItem() {
				checkWidget();
				// Always the first root node, whatever the scroll position.
				return getItemCount() > 0 ? getItem(0) : null;
			}

			@Override
			protected void checkSubclass() {
			}
		};
		GridData treeData = new GridData(SWT.FILL, SWT.FILL, true, true);
		treeData.widthHint = 220;
		tree.setLayoutData(treeData);
		// Se registra antes que los listeners de los usuarios, asi las opciones ya estan al dia
		tree.addListener(SWT.Selection, (event) -> refrescarOpciones());

		addDisposeListener((event) -> {
			// The registered images are owned by the tree and are freed here.
			for (Image image : imagenes.values()) {
				if (image != null) image.dispose();
			}
			imagenes.clear();
			// Toolbar images are created in refrescarOpciones and are freed along with the tree.
			for (ToolItem item : toolBar.getItems()) {
				if (item.getImage() != null) item.getImage().dispose();
			}
		});
	}

	/**
	 * Elimina los nodos de los elementos que ya no estan en el modelo. La subclase trata las
	 * altas y delega aqui lo que no reconoce (las bajas).
	 */
	public void update(Observable o, Object arg) {
		if (isDisposed()) return;
		List<TreeItem> eliminados = new ArrayList<TreeItem>();
		// With an Integer, the node with that id is removed, except a root node, which has no
		// parent.
		if (arg instanceof Integer) {
			TreeItem item = findItemById((Integer) arg);
			if (item != null && item.getParentItem() != null) eliminados.add(item);
		}
		// Also every node whose element has left the model.
		for (TreeItem item : tree.getItems()) {
			buscarEliminados(item, eliminados);
		}
		// Si se quita un nodo seleccionado se deselecciona antes, para que el arbol no pase la
		// seleccion a otro nodo sin avisar
		for (TreeItem seleccionado : tree.getSelection()) {
			for (TreeItem padre = seleccionado; padre != null; padre = padre.getParentItem()) {
				// The selection is cleared if the selected node or any of its ancestors is being
				// removed.
				if (eliminados.contains(padre)) tree.deselectAll();
			}
		}
		for (TreeItem item : eliminados) {
			// A node may already be disposed along with an ancestor earlier in the list.
			if (!item.isDisposed()) item.dispose();
		}
	}

	private void buscarEliminados(TreeItem item, List<TreeItem> eliminados) {
		// Once a node is marked, its children are skipped, because disposing it disposes them.
		// Nodes whose data is not an EditorElement are kept, and their children are still checked.
		if (item.getData() instanceof EditorElement && !estaEnModelo((EditorElement) item.getData())) {
			eliminados.add(item);
			return;
		}
		for (TreeItem hijo : item.getItems()) {
			buscarEliminados(hijo, eliminados);
		}
	}

	/**
	 * Indica si el elemento sigue colgando de la cadena de sus padres, hasta el area raiz.
	 */
	static boolean estaEnModelo(EditorElement elemento) {
		// Walks up the parents. The element is in the model only if each parent still lists the
		// child. An element with no parent counts as in the model.
		EditorElement actual = elemento;
		while (actual.getParent() != null) {
			if (!actual.getParent().getElements().contains(actual)) return false;
			actual = actual.getParent();
		}
		return true;
	}

	/**
	 * Registra la imagen de los nodos de un tipo. El arbol la libera al destruirse.
	 */
	protected void addImage(TipoElementoArbol tipo, Image image) {
		// Replacing an image frees the old one unless it is the same image.
		Image anterior = imagenes.put(tipo, image);
		if (anterior != null && anterior != image) anterior.dispose();
	}

	public Image getImage(TipoElementoArbol tipo) {
		return imagenes.get(tipo);
	}

	/**
	 * Crea un nodo bajo parent (en la raiz si es null) en la posicion que marque el comparador.
	 *
	 * @return el nodo creado
	 */
	public TreeItem addItem(TreeItem parent, Image image, String text, TipoElementoArbol type, int id, int priority) {
		TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		rellenarItem(item, image, text, type, id, priority);
		if (comparador != null) {
			TreeItem[] hermanos = parent == null ? tree.getItems() : parent.getItems();
			// El nodo nuevo es el ultimo; se busca el primer hermano que deba ir detras de el
			for (int i = 0; i < hermanos.length - 1; i++) {
				if (comparador.compare(item, hermanos[i]) < 0) {
					// SWT cannot move a node, so it is disposed and created again at index i.
					item.dispose();
					item = parent == null ? new TreeItem(tree, SWT.NONE, i) : new TreeItem(parent, SWT.NONE, i);
					rellenarItem(item, image, text, type, id, priority);
					break;
				}
			}
		}
		return item;
	}

	private void rellenarItem(TreeItem item, Image image, String text, TipoElementoArbol type, int id, int priority) {
		item.setText(text == null ? "" : text);
		item.setImage(image);
		item.setData("type", type);
		item.setData("id", Integer.valueOf(id));
		item.setData("prioridad", Integer.valueOf(priority));
	}

	/**
	 * Busca en profundidad el nodo cuyo dato "id" es id.
	 *
	 * @return el nodo o null si no existe
	 */
	public TreeItem findItemById(int id) {
		for (TreeItem item : tree.getItems()) {
			TreeItem encontrado = buscarPorId(item, id);
			if (encontrado != null) return encontrado;
		}
		return null;
	}

	private TreeItem buscarPorId(TreeItem item, int id) {
		Object dato = item.getData("id");
		// Depth-first: if ids repeat, the first node found wins.
		if (dato instanceof Integer && ((Integer) dato).intValue() == id) return item;
		for (TreeItem hijo : item.getItems()) {
			TreeItem encontrado = buscarPorId(hijo, id);
			if (encontrado != null) return encontrado;
		}
		return null;
	}

	private TreeItem buscarPorTexto(TreeItem item, String texto) {
		if (texto.equals(item.getText())) return item;
		for (TreeItem hijo : item.getItems()) {
			TreeItem encontrado = buscarPorTexto(hijo, texto);
			if (encontrado != null) return encontrado;
		}
		return null;
	}

	protected void setText(TreeItem item, String text) {
		if (item != null) item.setText(text == null ? "" : text);
	}

	/**
	 * Selecciona y muestra el nodo del id indicado. La seleccion por programa no lanza el evento
	 * SWT.Selection, asi que los listeners del arbol no se ejecutan.
	 */
	public void seleccionarItem(int id) {
		TreeItem item = findItemById(id);
		if (item != null) {
			tree.setSelection(item);
			// Selecting by program fires no event, so the options are refreshed here.
			refrescarOpciones();
			// Al rehacer la barra cambia el alto del arbol y GTK no desplaza hasta que se recoloca
			getDisplay().asyncExec(() -> mostrar(item));
		}
	}

	/**
	 * Desplaza el arbol hasta el nodo si no se ve.
	 */
	private void mostrar(TreeItem item) {
		if (item.isDisposed() || tree.isDisposed()) return;
		Rectangle area = tree.getClientArea();
		Rectangle fila = item.getBounds();
		// Scrolls only when the row is above the visible area or reaches past its bottom.
		if (fila.y < 0 || fila.y + fila.height > area.height) tree.setTopItem(item);
	}

	public TreeItem[] getSelection() {
		return tree.getSelection();
	}

	/**
	 * @return el primer nodo seleccionado o null
	 */
	public TreeItem getCurrentItem() {
		TreeItem[] seleccion = tree.getSelection();
		return seleccion.length > 0 ? seleccion[0] : null;
	}

	public void deselectAll() {
		tree.deselectAll();
		refrescarOpciones();
	}

	/**
	 * Intercambia el contenido de dos nodos hermanos (texto, imagen, datos e hijos), una vez
	 * reescrita su "prioridad". SWT no permite mover nodos.
	 */
	public void intercambiar(TreeItem a, TreeItem b) {
		if (a == null || b == null || a == b) return;
		// The copies must be taken before removeAll, which disposes the children.
		Nodo nodoA = new Nodo(a);
		Nodo nodoB = new Nodo(b);
		a.removeAll();
		b.removeAll();
		// Each node takes the other's content while keeping its own position.
		nodoB.volcar(a);
		nodoA.volcar(b);
	}

	/**
	 * Cambia el texto del primer nodo (en profundidad) cuyo texto es oldName.
	 */
	public void renombrarHoja(String oldName, String newName) {
		if (oldName == null) return;
		for (TreeItem item : tree.getItems()) {
			TreeItem encontrado = buscarPorTexto(item, oldName);
			if (encontrado != null) {
				encontrado.setText(newName == null ? "" : newName);
				return;
			}
		}
	}

	/**
	 * Comparador que ordena los hermanos al añadir nodos.
	 */
	public void setComparador(Comparator<TreeItem> comparador) {
		this.comparador = comparador;
	}

	public void agregarOpcion(TipoElementoArbol tipo, EditorTreeOption opcion) {
		mapaOpciones.put(tipo, opcion);
	}

	/**
	 * Quita todos los botones de la barra y libera sus imagenes.
	 */
	protected void reiniciarToolBar() {
		for (ToolItem item : toolBar.getItems()) {
			Image image = item.getImage();
			// The image is read before the item is disposed, and freed after it.
			item.dispose();
			if (image != null && !image.isDisposed()) image.dispose();
		}
		// Laid out again because the toolbar height can change.
		layout(true);
	}

	/**
	 * Añade un boton a la barra. La imagen pasa a ser del arbol, que la libera al reiniciar la
	 * barra.
	 */
	protected void addToolBarItem(Image image, String toolTip, EditorTreeToolActions action, Listener listener) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(image);
		item.setToolTipText(toolTip);
		item.setData(action);
		item.addListener(SWT.Selection, listener);
		layout(true);
	}

	public void addTreeListener(int eventType, Listener listener) {
		tree.addListener(eventType, listener);
	}

	public void addPopUp(Menu menu) {
		tree.setMenu(menu);
	}

	/**
	 * Rehace la barra con las opciones del nodo seleccionado. Por defecto muestra todas las
	 * opciones registradas; las subclases filtran segun el tipo del nodo.
	 */
	protected void refrescarOpciones() {
		reiniciarToolBar();
		for (EditorTreeOption opcion : mapaOpciones.values()) {
			Image image = null;
			if (opcion.getImage() != null) {
				// A new Image each time. It is freed at the next reiniciarToolBar.
				image = new Image(getDisplay(), es.altenor.widgets.resources.ResourceManager.getImage(opcion.getImage()));
			}
			addToolBarItem(image, opcion.getToolTip(), opcion.getAction(), opcion.getListener());
		}
	}

	/**
	 * Copia de un nodo y de sus hijos, para reconstruirlo en otra posicion.
	 */
	private static class Nodo {
		private final String text;
		private final Image image;
		private final Object data;
		private final Object type;
		private final Object id;
		private final Object prioridad;
		private final boolean expandido;
		private final List<Nodo> hijos = new ArrayList<Nodo>();

		/**
		 * Copies the whole subtree, so it survives the removeAll in intercambiar.
		 */
		Nodo(TreeItem item) {
			text = item.getText();
			image = item.getImage();
			data = item.getData();
			type = item.getData("type");
			id = item.getData("id");
			prioridad = item.getData("prioridad");
			expandido = item.getExpanded();
			for (TreeItem hijo : item.getItems()) {
				hijos.add(new Nodo(hijo));
			}
		}

		void volcar(TreeItem item) {
			item.setText(text);
			item.setImage(image);
			item.setData(data);
			item.setData("type", type);
			item.setData("id", id);
			item.setData("prioridad", prioridad);
			for (Nodo hijo : hijos) {
				hijo.volcar(new TreeItem(item, SWT.NONE));
			}
			// Expanded after the children are recreated, because a node without children cannot be
			// expanded.
			item.setExpanded(expandido);
		}
	}
}
