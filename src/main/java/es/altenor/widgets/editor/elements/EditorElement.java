package es.altenor.widgets.editor.elements;

import es.altenor.widgets.commons.CustomObservable;
import es.altenor.widgets.generador.componentes.GestorIDs;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Elemento básico del editor: nombre, identificador, prioridad, geometría en milímetros y estado
 * de selección. Las coordenadas son absolutas (origen en la esquina superior izquierda de la hoja)
 * y no dependen del padre. Un ancho o alto 0 significa "ajustar al dibujar".
 */
@SuppressWarnings("serial")
public class EditorElement implements EditorEntity, Serializable {

	/* Milímetros por pulgada */
	private static final double MM_PULGADA = 25.4;

	/* Tamaño en píxeles de los tiradores de la selección */
	protected static final int TAM_TIRADOR = 6;

	/* Área padre (null en la raíz) */
	protected EditorArea parent;

	/* Geometría en milímetros */
	protected MmRectangle mmArea;

	/* Indica si el elemento está seleccionado */
	protected boolean isSelected = false;

	/* Avisa de los cambios reales de propiedades, con el propio elemento como argumento */
	protected transient CustomObservable observable;

	private int id;
	private String name;
	private int priority = 0;

	/**
	 * Crea el elemento. No se añade al padre (ver {@link EditorArea#addElement(EditorElement)}) ni
	 * llama a métodos redefinibles.
	 * @param parent Área padre
	 * @param width Ancho en mm (0 = automático)
	 * @param height Alto en mm (0 = automático)
	 * @param name Nombre
	 * @param id Identificador; si es null se pide uno nuevo a GestorIDs
	 */
	public EditorElement(EditorArea parent, double width, double height, String name, Integer id) {
		this.parent = parent;
		this.name = name;
		this.mmArea = new MmRectangle(0, 0, width, height);
		this.observable = new CustomObservable();
		this.id = asignarId(id);
	}

	/**
	 * Devuelve el identificador pedido, marcándolo como usado en GestorIDs, o uno nuevo de
	 * GestorIDs si es null.
	 */
	private static int asignarId(Integer id) {
		// An explicit id is registered with setIdUsed and kept, so elements created with a known
		// id keep it.
		if (id == null) {
			return GestorIDs.getGestorIDs().getNewId();
		}
		GestorIDs.getGestorIDs().setIdUsed(id);
		return id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EditorArea getParent() {
		return parent;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return Copia de la geometría en milímetros
	 */
	public MmRectangle getMmBounds() {
		// This is a copy: changing it does not move the element. EditorGroup overrides it with the
		// bounding rectangle.
		return new MmRectangle(mmArea.x, mmArea.y, mmArea.width, mmArea.height);
	}

	/**
	 * Geometría en píxeles para la resolución indicada (mm * dpi / 25,4, redondeado). El zoom y el
	 * desplazamiento los aplica la transformación del GC.
	 */
	public Rectangle getPixelBounds(int dpiX, int dpiY) {
		MmRectangle mm = getMmBounds();
		return new Rectangle(aPixeles(mm.x, dpiX), aPixeles(mm.y, dpiY), aPixeles(mm.width, dpiX),
				aPixeles(mm.height, dpiY));
	}

	private static int aPixeles(double mm, int dpi) {
		// For example, at 96 dpi 25.4 mm gives 96 px, and 10 mm gives 37.795, which rounds to 38.
		return (int) Math.round(mm * dpi / MM_PULGADA);
	}

	public void setPosition(double x, double y) {
		mmArea.x = x;
		mmArea.y = y;
	}

	public void setPositionX(double x) {
		mmArea.x = x;
	}

	public void setSize(double width, double height) {
		mmArea.width = width;
		mmArea.height = height;
	}

	public void setWidth(double width) {
		mmArea.width = width;
	}

	public void setHeight(double height) {
		mmArea.height = height;
	}

	/**
	 * Marca o desmarca el elemento como seleccionado.
	 * @param selected true si queda seleccionado
	 * @param modo Modo de selección (reservado, no se usa)
	 */
	public void setIsSelected(boolean selected, int modo) {
		this.isSelected = selected;
	}

	/**
	 * Ajusta el tamaño al del padre una vez fijados posición y tamaño: un ancho o alto mayor que
	 * el del padre se reduce al del padre y uno negativo pasa a 0. Un 0 (automático) se conserva.
	 */
	protected void ajustarDimensiones() {
		// Negatives become 0 first. A parent with size 0 (automatic) imposes no limit. For
		// example, a parent width of 100 clamps a child width of 150 to 100.
		if (mmArea.width < 0) mmArea.width = 0;
		if (mmArea.height < 0) mmArea.height = 0;
		if (parent != null) {
			if (parent.mmArea.width > 0 && mmArea.width > parent.mmArea.width) mmArea.width = parent.mmArea.width;
			if (parent.mmArea.height > 0 && mmArea.height > parent.mmArea.height) mmArea.height = parent.mmArea.height;
		}
	}

	/**
	 * Dibuja el elemento. La clase base sólo dibuja la decoración de selección, sin fondo.
	 * @param gc Contexto gráfico con la transformación de zoom ya aplicada
	 */
	public void drawElement(GC gc) {
		if (isSelected) {
			drawBorder(gc);
		}
	}

	/**
	 * Dibuja el marco de selección y los ocho tiradores de redimensionado alrededor del elemento.
	 * Deja el GC como estaba.
	 */
	public void drawBorder(GC gc) {
		// This uses the same DPI as getPixelBounds so the frame lines up with the element.
		Point dpi = gc.getDevice().getDPI();
		Rectangle area = getPixelBounds(dpi.x, dpi.y);
		Color foreground = gc.getForeground();
		Color background = gc.getBackground();
		int lineStyle = gc.getLineStyle();
		int lineWidth = gc.getLineWidth();
		Color colorSeleccion = gc.getDevice().getSystemColor(SWT.COLOR_LIST_SELECTION);

		gc.setForeground(colorSeleccion);
		gc.setBackground(colorSeleccion);
		gc.setLineWidth(1);
		gc.setLineStyle(SWT.LINE_DASH);
		gc.drawRectangle(area);

		// The handles are centred on the corners and edge midpoints, a 3x3 grid minus the centre.
		// For example, a corner at (10,10) gets a handle from 7 to 13.
		int mitad = TAM_TIRADOR / 2;
		int[] xs = { area.x, area.x + area.width / 2, area.x + area.width };
		int[] ys = { area.y, area.y + area.height / 2, area.y + area.height };
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (i != 1 || j != 1) {
					gc.fillRectangle(xs[i] - mitad, ys[j] - mitad, TAM_TIRADOR, TAM_TIRADOR);
				}
			}
		}

		gc.setForeground(foreground);
		gc.setBackground(background);
		gc.setLineStyle(lineStyle);
		gc.setLineWidth(lineWidth);
	}

	/**
	 * @return Mapa nuevo con Name (no editable), PositionX, PositionY, Width y Height
	 */
	public Map<PropertyType, EditorElementProperty> getProperties() {
		Map<PropertyType, EditorElementProperty> properties = new EnumMap<PropertyType, EditorElementProperty>(PropertyType.class);
		MmRectangle mm = getMmBounds();
		properties.put(PropertyType.Name, new EditorElementProperty(PropertyType.Name, getName(), false));
		properties.put(PropertyType.PositionX, new EditorElementProperty(PropertyType.PositionX, String.valueOf(mm.x), true));
		properties.put(PropertyType.PositionY, new EditorElementProperty(PropertyType.PositionY, String.valueOf(mm.y), true));
		properties.put(PropertyType.Width, new EditorElementProperty(PropertyType.Width, String.valueOf(mm.width), true));
		properties.put(PropertyType.Height, new EditorElementProperty(PropertyType.Height, String.valueOf(mm.height), true));
		return properties;
	}

	/**
	 * Aplica una propiedad básica (Name, PositionX, PositionY, Width, Height) y avisa a los
	 * observadores si el valor cambia. Los demás tipos se ignoran.
	 */
	public void setProperty(EditorElementProperty property) {
		boolean bAlterado = false;
		MmRectangle mm = getMmBounds();
		switch (property.type) {
		case Name:
			// A null name is ignored.
			if (property.value != null && !property.value.equals(getName())) {
				setName(property.value);
				bAlterado = true;
			}
			break;
		case PositionX:
			// A value that does not parse throws before anything changes. The comparison is exact,
			// so "10.0" over 10 sends no notice.
			double x = Double.parseDouble(property.value);
			if (x != mm.x) {
				setPosition(x, mm.y);
				bAlterado = true;
			}
			break;
		case PositionY:
			double y = Double.parseDouble(property.value);
			if (y != mm.y) {
				setPosition(mm.x, y);
				bAlterado = true;
			}
			break;
		case Width:
			double width = Double.parseDouble(property.value);
			if (width != mm.width) {
				setWidth(width);
				bAlterado = true;
			}
			break;
		case Height:
			double height = Double.parseDouble(property.value);
			if (height != mm.height) {
				setHeight(height);
				bAlterado = true;
			}
			break;
		default:
			break;
		}
		// Notices go out only on a real change, with the element as argument. EditorGroup forwards
		// them to the selection.
		if (bAlterado) {
			observable.setObservableChanged();
			observable.notifyObservers(this);
		}
	}
}
