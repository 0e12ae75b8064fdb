package es.altenor.widgets.editor;

import es.altenor.widgets.editor.elements.EditorArea;
import es.altenor.widgets.editor.elements.EditorContainer;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.editor.elements.EditorGroup;
import es.altenor.widgets.editor.elements.MmRectangle;
import es.altenor.widgets.utils.MetricsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Visor del editor: un lienzo que dibuja el contenido del contenedor (la hoja entera) a un zoom
 * dado y permite seleccionar, mover y redimensionar sus elementos con el raton. Las medidas del
 * modelo estan en milimetros; el zoom y el desplazamiento se aplican con la transformacion del GC.
 */
public class EditorViewer extends Composite {

	private EditorCanvas canvas = null;

	/**
	 * @param parent				Contenedor padre
	 * @param style					Estilo del visor
	 * @param barrasDesplazamiento	true para tener barras de desplazamiento
	 * @param rejilla				true para dibujar una rejilla de 10 mm sobre la hoja
	 * @param edicion				true para poder seleccionar, mover y redimensionar con el raton
	 */
	public EditorViewer(Composite parent, int style, boolean barrasDesplazamiento, boolean rejilla, boolean edicion) {
		super(parent, style);
		setLayout(new FillLayout());
		canvas = new EditorCanvas(this, barrasDesplazamiento, rejilla, edicion);
	}

	/**
	 * Contenedor cuyo contenido se dibuja y cuya seleccion se edita.
	 */
	public void setContainer(EditorContainer container) {
		canvas.setContainer(container);
	}

	/**
	 * @param percent Zoom en tanto por ciento (100 = tamaño real)
	 */
	public void setZoom(int percent) {
		canvas.setZoom(percent);
	}

	public EditorCanvas getEditorCanvas() {
		return canvas;
	}

	/**
	 * Selecciona (solo) el elemento del id indicado, buscandolo en toda la hoja. Los ids de areas
	 * (secciones, paginas, documento) se ignoran.
	 */
	public void selectElementById(int id) {
		EditorContainer container = canvas.container;
		EditorArea raiz = canvas.getRaiz();
		if (container == null || raiz == null) return;
		EditorElement elemento = buscarPorId(raiz, id);
		// Area ids are ignored and the current selection is left unchanged. Any other match
		// replaces the whole selection.
		if (elemento != null && !(elemento instanceof EditorArea)) {
			container.activeElements.deselectAllElements();
			container.activeElements.selectElement(elemento);
			canvas.redraw();
		}
	}

	/**
	 * Hace seccion seleccionada el area con ese nombre, sin quitar los elementos seleccionados.
	 */
	public void selectSectionByName(String name) {
		EditorContainer container = canvas.container;
		EditorArea raiz = canvas.getRaiz();
		if (container == null || raiz == null || name == null) return;
		EditorArea area = raiz.findAreaByName(name);
		if (area != null) {
			container.activeElements.selectSection(area);
			canvas.redraw();
		}
	}

	public void redrawCanvas() {
		if (!canvas.isDisposed()) canvas.redraw();
	}

	/**
	 * Depth-first search in list order, and the first match wins. An area's own id is checked
	 * before its children's ids. Returns null when nothing matches.
	 */
	private static EditorElement buscarPorId(EditorArea area, int id) {
		if (area.getId() == id) return area;
		for (EditorElement elemento : area.getElements()) {
			if (elemento instanceof EditorArea) {
				EditorElement encontrado = buscarPorId((EditorArea) elemento, id);
				if (encontrado != null) return encontrado;
			} else if (elemento.getId() == id) {
				return elemento;
			}
		}
		return null;
	}

	/**
	 * Lienzo del visor. Observa la seleccion del contenedor para repintarse.
	 */
	public static class EditorCanvas extends Canvas implements Observer {

		/** Margen en pixeles alrededor de la hoja */
		private static final int MARGEN = 20;
		/** Tolerancia en pixeles de pantalla para acertar un elemento (las lineas pueden no tener alto) */
		private static final int TOLERANCIA = 4;
		/** Lado en pixeles (sin zoom) de las asas de redimensionado que dibujan los elementos */
		private static final int TAM_ASA = 6;
		/** Pixeles que hay que arrastrar para que empiece el movimiento */
		private static final int UMBRAL_ARRASTRE = 3;
		private static final int ZOOM_MINIMO = 10;
		private static final int ZOOM_MAXIMO = 400;

		private static final int NINGUNO = 0;
		private static final int MOVER = 1;
		private static final int REDIMENSIONAR = 2;

		private EditorContainer container = null;
		private double escala = 1.0;
		private final boolean rejilla;
		private final boolean edicion;

		private int modo = NINGUNO;
		private boolean arrastrando = false;
		private Point inicio = null;
		private List<EditorElement> arrastrados = new ArrayList<EditorElement>();
		private List<MmRectangle> originales = new ArrayList<MmRectangle>();
		private int asa = -1;

		/** Imagen intermedia en la que se dibuja la hoja */
		private Image imagen = null;

		EditorCanvas(Composite parent, boolean barrasDesplazamiento, boolean rejilla, boolean edicion) {
			// NO_BACKGROUND means SWT does not clear the canvas, so pintar must cover the whole
			// client area itself.
			super(parent, SWT.NO_BACKGROUND | (barrasDesplazamiento ? SWT.H_SCROLL | SWT.V_SCROLL : SWT.NONE));
			this.rejilla = rejilla;
			this.edicion = edicion;

			addDisposeListener((e) -> {
				if (imagen != null) imagen.dispose();
			});

			addPaintListener((e) -> pintar(e.gc));
			// A resize changes the page size of the scroll bars and whether the sheet is centred.
			addListener(SWT.Resize, (e) -> {
				actualizarBarras();
				redraw();
			});
			if (getHorizontalBar() != null) getHorizontalBar().addListener(SWT.Selection, (e) -> redraw());
			if (getVerticalBar() != null) getVerticalBar().addListener(SWT.Selection, (e) -> redraw());

			addListener(SWT.MouseDown, (e) -> ratonPulsado(e));
			addListener(SWT.MouseMove, (e) -> ratonMovido(e));
			addListener(SWT.MouseUp, (e) -> ratonSoltado(e));
			// Las flechas, ESC y DEL las trata quien usa el visor; aqui solo se repinta despues y se
			// evita que las flechas y ESC se usen para cambiar de control
			addListener(SWT.KeyDown, (e) -> redraw());
			addListener(SWT.Traverse, (e) -> {
				if (e.detail == SWT.TRAVERSE_ARROW_NEXT || e.detail == SWT.TRAVERSE_ARROW_PREVIOUS
						|| e.detail == SWT.TRAVERSE_ESCAPE) {
					// Setting doit to false keeps arrows and ESC on this canvas instead of letting
					// them move focus to another control.
					e.doit = false;
				}
			});
		}

		void setContainer(EditorContainer container) {
			this.container = container;
			actualizarBarras();
			redraw();
		}

		void setZoom(int percent) {
			// The zoom is clamped to 10..400 percent. For example, 500 gives a scale of 4.0 and 5
			// gives 0.1.
			escala = Math.max(ZOOM_MINIMO, Math.min(ZOOM_MAXIMO, percent)) / 100.0;
			actualizarBarras();
			redraw();
		}

		/**
		 * Repinta al cambiar la seleccion.
		 */
		public void update(Observable o, Object arg) {
			if (!isDisposed()) redraw();
		}

		/**
		 * Elige el zoom para que el area ocupe la parte visible y la centra.
		 */
		public void centerAndZoomElement(EditorArea area) {
			if (area == null) return;
			Rectangle cliente = getClientArea();
			Rectangle r = aPixeles(area.getMmBounds());
			// This check avoids dividing by zero and avoids a negative fit when the client area is
			// smaller than the two margins.
			if (r.width <= 0 || r.height <= 0 || cliente.width <= 2 * MARGEN || cliente.height <= 2 * MARGEN) return;
			// Example: a client area of 840x640 and an area of 400x300 px leave 800x600 of room,
			// so the scale is min(2.0, 2.0) = 2.0.
			double nuevaEscala = Math.min((cliente.width - 2.0 * MARGEN) / r.width, (cliente.height - 2.0 * MARGEN) / r.height);
			escala = Math.max(ZOOM_MINIMO / 100.0, Math.min(ZOOM_MAXIMO / 100.0, nuevaEscala));
			// The bars are rebuilt first so that their new range can hold the centred selection.
			actualizarBarras();
			ScrollBar h = getHorizontalBar();
			ScrollBar v = getVerticalBar();
			if (h != null) {
				// origenX(0) is the origin with no scroll applied. The area's centre in content
				// pixels, minus half the client width, is the scroll position that puts the area
				// in the middle.
				int centro = (int) Math.round(origenX(0) + escala * (r.x + r.width / 2.0));
				h.setSelection(centro - cliente.width / 2);
			}
			if (v != null) {
				int centro = (int) Math.round(origenY(0) + escala * (r.y + r.height / 2.0));
				v.setSelection(centro - cliente.height / 2);
			}
			redraw();
		}

		// ------------------------------------------------------------------------------------
		// Geometria
		// ------------------------------------------------------------------------------------

		/**
		 * Area que se dibuja: el antecesor superior del contenido del contenedor (la hoja entera;
		 * el documento solo pinta su pagina actual).
		 */
		EditorArea getRaiz() {
			return container == null ? null : container.getRoot();
		}

		private Point getDpi() {
			return getDisplay().getDPI();
		}

		/**
		 * Rectangulo en milimetros a pixeles sin zoom (los que usan los elementos al dibujarse).
		 */
		private Rectangle aPixeles(MmRectangle mm) {
			Point dpi = getDpi();
			// Converts millimetres to pixels as mm * dpi / MM_POR_PULGADA, for each axis with its
			// own dpi. The result is rounded to whole pixels.
			return new Rectangle((int) Math.round(mm.x * dpi.x / MetricsUtils.MM_POR_PULGADA), (int) Math.round(mm.y * dpi.y / MetricsUtils.MM_POR_PULGADA),
					(int) Math.round(mm.width * dpi.x / MetricsUtils.MM_POR_PULGADA), (int) Math.round(mm.height * dpi.y / MetricsUtils.MM_POR_PULGADA));
		}

		private Rectangle getHoja() {
			EditorArea raiz = getRaiz();
			return raiz == null ? new Rectangle(0, 0, 0, 0) : aPixeles(raiz.getMmBounds());
		}

		/**
		 * Coordenada de pantalla del origen de la hoja en X, con el desplazamiento dado. Si la hoja
		 * cabe, se centra.
		 */
		private double origenX(int desplazamiento) {
			Rectangle hoja = getHoja();
			double ancho = escala * hoja.width;
			int cliente = getClientArea().width;
			// If the scaled sheet plus both margins fits, it is centred. For example, client 1000
			// and sheet 600 give a margin of 200. Otherwise the margin is fixed and the rest is
			// reached by scrolling. The term escala * hoja.x covers sheets that do not start at 0.
			double margen = ancho + 2 * MARGEN <= cliente ? (cliente - ancho) / 2 : MARGEN;
			return margen - escala * hoja.x - desplazamiento;
		}

		private double origenY(int desplazamiento) {
			Rectangle hoja = getHoja();
			double alto = escala * hoja.height;
			int cliente = getClientArea().height;
			double margen = alto + 2 * MARGEN <= cliente ? (cliente - alto) / 2 : MARGEN;
			return margen - escala * hoja.y - desplazamiento;
		}

		private int getDesplazamientoX() {
			return getHorizontalBar() != null ? getHorizontalBar().getSelection() : 0;
		}

		private int getDesplazamientoY() {
			return getVerticalBar() != null ? getVerticalBar().getSelection() : 0;
		}

		/**
		 * Punto de pantalla a milimetros de la hoja.
		 */
		private double[] aMilimetros(int x, int y) {
			Point dpi = getDpi();
			// This is the inverse of the transform used in pintar: subtract the scrolled origin,
			// undo the zoom, then convert pixels to mm.
			double px = (x - origenX(getDesplazamientoX())) / escala;
			double py = (y - origenY(getDesplazamientoY())) / escala;
			return new double[] { px * MetricsUtils.MM_POR_PULGADA / dpi.x, py * MetricsUtils.MM_POR_PULGADA / dpi.y };
		}

		/**
		 * Rectangulo de un elemento en pixeles de pantalla.
		 */
		private Rectangle aPantalla(EditorElement elemento) {
			Rectangle r = aPixeles(elemento.getMmBounds());
			double ox = origenX(getDesplazamientoX());
			double oy = origenY(getDesplazamientoY());
			int x = (int) Math.round(ox + escala * r.x);
			int y = (int) Math.round(oy + escala * r.y);
			// The width and height come from the rounded far edge minus the rounded near edge.
			// This keeps edges consistent with neighbouring rounded positions.
			return new Rectangle(x, y, (int) Math.round(ox + escala * (r.x + r.width)) - x,
					(int) Math.round(oy + escala * (r.y + r.height)) - y);
		}

		private void actualizarBarras() {
			if (isDisposed()) return;
			Rectangle cliente = getClientArea();
			Rectangle hoja = getHoja();
			// The scrollable extent is the scaled sheet plus a margin on each side.
			ajustarBarra(getHorizontalBar(), (int) Math.ceil(escala * hoja.width) + 2 * MARGEN, cliente.width);
			ajustarBarra(getVerticalBar(), (int) Math.ceil(escala * hoja.height) + 2 * MARGEN, cliente.height);
		}

		private void ajustarBarra(ScrollBar barra, int total, int visible) {
			if (barra == null) return;
			// The page is at least 1 and never larger than the total. When everything fits, total
			// - pagina is 0, so the selection resets to 0. Example: total 800 and visible 500
			// allow a selection of 0..300.
			int pagina = Math.max(1, Math.min(total, visible));
			int seleccion = Math.max(0, Math.min(barra.getSelection(), total - pagina));
			barra.setValues(seleccion, 0, Math.max(1, total), pagina, 20, pagina);
			barra.setVisible(total > visible);
		}

		// ------------------------------------------------------------------------------------
		// Dibujo
		// ------------------------------------------------------------------------------------

		/**
		 * Dibuja la hoja en una imagen intermedia y la vuelca en pantalla. Los elementos guardan y
		 * reponen el recorte del GC, y con una transformacion SWT (GTK) devuelve ese recorte cortado
		 * por el tamaño del dibujable medido sin transformar; por eso la imagen es al menos tan
		 * grande como la hoja sin zoom, para que al reponerlo no se recorte parte de la hoja.
		 */
		private void pintar(GC gcPantalla) {
			Rectangle cliente = getClientArea();
			// An image cannot be created with a zero size, so painting stops until the canvas has
			// a real size.
			if (cliente.width <= 0 || cliente.height <= 0) return;
			Rectangle hoja = getHoja();
			int ancho = Math.max(cliente.width, hoja.x + hoja.width + MARGEN);
			int alto = Math.max(cliente.height, hoja.y + hoja.height + MARGEN);
			// The buffer only grows, never shrinks. It is replaced only when the sheet or the
			// client area outgrows it.
			if (imagen == null || imagen.getBounds().width < ancho || imagen.getBounds().height < alto) {
				if (imagen != null) imagen.dispose();
				imagen = new Image(getDisplay(), ancho, alto);
			}

			GC gc = new GC(imagen);
			try {
				gc.setFont(getFont());
				gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
				// Only the client part is cleared, because that is all that gets copied to the
				// screen.
				gc.fillRectangle(cliente);
				EditorArea raiz = getRaiz();
				if (raiz != null) {
					Transform transform = new Transform(getDisplay());
					transform.translate((float) origenX(getDesplazamientoX()), (float) origenY(getDesplazamientoY()));
					transform.scale((float) escala, (float) escala);
					gc.setTransform(transform);

					gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
					gc.fillRectangle(hoja);
					gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));

					// Elements draw in unzoomed pixels. The transform applies the scroll and the
					// zoom.
					raiz.drawElement(gc);

					// The grid is drawn after the elements so that it lies on top of them.
					if (rejilla) pintarRejilla(gc, hoja);

					// The transform is detached from the GC before it is disposed.
					gc.setTransform(null);
					transform.dispose();
				}
			} finally {
				gc.dispose();
			}
			gcPantalla.drawImage(imagen, 0, 0, cliente.width, cliente.height, 0, 0, cliente.width, cliente.height);
		}

		private void pintarRejilla(GC gc, Rectangle hoja) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
			gc.setLineStyle(SWT.LINE_DOT);
			gc.setLineWidth(1);
			Point dpi = getDpi();
			// Lines are drawn every 10 mm, starting at 10 mm, so no line falls on the sheet's left
			// or top edge. Each position is recomputed from mm so rounding errors do not add up.
			for (double mm = 10; mm * dpi.x / MetricsUtils.MM_POR_PULGADA < hoja.width; mm += 10) {
				int x = hoja.x + (int) Math.round(mm * dpi.x / MetricsUtils.MM_POR_PULGADA);
				gc.drawLine(x, hoja.y, x, hoja.y + hoja.height);
			}
			for (double mm = 10; mm * dpi.y / MetricsUtils.MM_POR_PULGADA < hoja.height; mm += 10) {
				int y = hoja.y + (int) Math.round(mm * dpi.y / MetricsUtils.MM_POR_PULGADA);
				gc.drawLine(hoja.x, y, hoja.x + hoja.width, y);
			}
			gc.setLineStyle(SWT.LINE_SOLID);
		}

		// ------------------------------------------------------------------------------------
		// Raton
		// ------------------------------------------------------------------------------------

		private void ratonPulsado(Event e) {
			// Tomar el foco primero: asi el texto que se estuviera editando en la hoja de
			// propiedades se aplica antes de cambiar la seleccion, y las teclas llegan al lienzo
			setFocus();
			// The drag state is reset on every press, even when editing is off, so an earlier drag
			// cannot continue.
			modo = NINGUNO;
			arrastrando = false;
			if (!edicion || container == null || e.button != 1 || getRaiz() == null) return;
			inicio = new Point(e.x, e.y);

			EditorElement unico = getElementoUnico();
			// Handles are tested before elements, so a handle that overlaps a neighbouring element
			// takes the click.
			asa = unico != null ? buscarAsa(unico, e.x, e.y) : -1;
			if (asa >= 0) {
				modo = REDIMENSIONAR;
				prepararArrastre(Collections.singletonList(unico));
				return;
			}

			double[] mm = aMilimetros(e.x, e.y);
			EditorElement elemento = buscarElemento(mm[0], mm[1]);
			var seleccion = container.activeElements;
			if (elemento == null) {
				seleccion.deselectAllElements();
			} else if (elemento instanceof EditorArea) {
				seleccion.deselectAllElements();
				seleccion.selectSection((EditorArea) elemento);
			} else {
				// Clicking an element that is already selected keeps a multiple selection, so the
				// whole group moves. CTRL or SHIFT adds to the selection instead of replacing it.
				if (!seleccion.selectedElements.getElements().contains(elemento)) {
					if ((e.stateMask & (SWT.CTRL | SWT.SHIFT)) == 0) {
						seleccion.deselectAllElements();
						// La seccion del elemento pasa a ser la seccion seleccionada (y actual)
						EditorArea padre = elemento.getParent();
						// A parent with no parent of its own is the root, and the root is never
						// made the section.
						if (padre != null && padre.getParent() != null) seleccion.selectSection(padre);
					}
					seleccion.selectElement(elemento);
				}
				modo = MOVER;
				List<EditorElement> elementos = new ArrayList<EditorElement>();
				for (Object seleccionado : seleccion.selectedElements.getElements()) {
					// Areas in the selection are not dragged.
					if (!(seleccionado instanceof EditorArea)) elementos.add((EditorElement) seleccionado);
				}
				prepararArrastre(elementos);
			}
			redraw();
		}

		/**
		 * The starting bounds are copied so each move is computed from the press position rather
		 * than added up step by step.
		 */
		private void prepararArrastre(List<EditorElement> elementos) {
			arrastrados = new ArrayList<EditorElement>(elementos);
			originales = new ArrayList<MmRectangle>();
			for (EditorElement elemento : arrastrados) {
				MmRectangle r = elemento.getMmBounds();
				originales.add(new MmRectangle(r.x, r.y, r.width, r.height));
			}
		}

		private void ratonMovido(Event e) {
			if (!edicion || container == null) return;
			// Without a press in progress, moving the mouse only updates the cursor over the
			// handles.
			if (modo == NINGUNO || (e.stateMask & SWT.BUTTON1) == 0) {
				EditorElement unico = getElementoUnico();
				setCursor(getCursorAsa(unico != null ? buscarAsa(unico, e.x, e.y) : -1));
				return;
			}
			// Movement of 3 px or more on either axis starts the drag. After that, small movements
			// also count.
			if (!arrastrando && Math.abs(e.x - inicio.x) < UMBRAL_ARRASTRE && Math.abs(e.y - inicio.y) < UMBRAL_ARRASTRE) return;
			arrastrando = true;

			Point dpi = getDpi();
			// Converts the screen delta to mm. Example: at zoom 2 and 96 dpi, dragging 96 px is
			// half an inch.
			double dx = (e.x - inicio.x) / escala * MetricsUtils.MM_POR_PULGADA / dpi.x;
			double dy = (e.y - inicio.y) / escala * MetricsUtils.MM_POR_PULGADA / dpi.y;
			if (modo == MOVER) {
				for (int i = 0; i < arrastrados.size(); i++) {
					MmRectangle o = originales.get(i);
					// Positions are clamped at 0 and rounded to hundredths of a mm.
					arrastrados.get(i).setPosition(redondear(Math.max(0, o.x + dx)), redondear(Math.max(0, o.y + dy)));
				}
			} else if (modo == REDIMENSIONAR) {
				redimensionar(arrastrados.get(0), originales.get(0), dx, dy);
			}
			redraw();
		}

		/**
		 * Aplica el arrastre de un asa. Asas: 0 NO, 1 N, 2 NE, 3 E, 4 SE, 5 S, 6 SO, 7 O. El tamaño
		 * no baja de 0.
		 */
		private void redimensionar(EditorElement elemento, MmRectangle o, double dx, double dy) {
			double x = o.x, y = o.y, ancho = o.width, alto = o.height;
			// West-side handles keep the right edge fixed. x stays between 0 and that edge, so the
			// width never goes negative. Example: x 10, width 20, dx 25 gives x 30 and width 0.
			if (asa == 0 || asa == 6 || asa == 7) {
				x = Math.max(0, Math.min(o.x + dx, o.x + o.width));
				ancho = o.x + o.width - x;
			} else if (asa == 2 || asa == 3 || asa == 4) {
				ancho = Math.max(0, o.width + dx);
			}
			if (asa == 0 || asa == 1 || asa == 2) {
				y = Math.max(0, Math.min(o.y + dy, o.y + o.height));
				alto = o.y + o.height - y;
			} else if (asa == 4 || asa == 5 || asa == 6) {
				alto = Math.max(0, o.height + dy);
			}
			MmRectangle actual = elemento.getMmBounds();
			x = redondear(x);
			y = redondear(y);
			if (x != actual.x || y != actual.y) elemento.setPosition(x, y);
			elemento.setSize(redondear(ancho), redondear(alto));
		}

		private void ratonSoltado(Event e) {
			// A click that never crossed the drag threshold changed nothing, so observers are not
			// notified.
			boolean cambiado = arrastrando && modo != NINGUNO;
			modo = NINGUNO;
			arrastrando = false;
			arrastrados = new ArrayList<EditorElement>();
			originales = new ArrayList<MmRectangle>();
			if (cambiado && container != null) {
				// Igual que al mover con las flechas: se avisa al arbol y a la hoja de propiedades
				EditorGroup grupo = container.activeElements.selectedElements;
				container.getObservable().setObservableChanged();
				container.getObservable().notifyObservers(grupo);
				redraw();
			}
		}

		private static double redondear(double valor) {
			// Rounds to 0.01 mm. For example, 3.14159 becomes 3.14.
			return Math.round(valor * 100) / 100.0;
		}

		/**
		 * El unico elemento (no area) seleccionado, o null.
		 */
		private EditorElement getElementoUnico() {
			EditorGroup grupo = container.activeElements.selectedElements;
			// Handles exist only when exactly one element is selected.
			if (grupo == null || grupo.size() != 1) return null;
			Object elemento = grupo.getElements().get(0);
			return elemento instanceof EditorArea ? null : (EditorElement) elemento;
		}

		/**
		 * Asa del elemento bajo el punto de pantalla, o -1.
		 */
		private int buscarAsa(EditorElement elemento, int x, int y) {
			Rectangle r = aPantalla(elemento);
			// Las asas se dibujan de TAM_ASA pixeles sin zoom; se aciertan con al menos 3 de margen
			int margen = Math.max(3, (int) Math.round(TAM_ASA * escala / 2));
			// The index order (0 NW clockwise to 7 W) must match redimensionar and getCursorAsa.
			int[][] asas = { { r.x, r.y }, { r.x + r.width / 2, r.y }, { r.x + r.width, r.y },
					{ r.x + r.width, r.y + r.height / 2 }, { r.x + r.width, r.y + r.height },
					{ r.x + r.width / 2, r.y + r.height }, { r.x, r.y + r.height }, { r.x, r.y + r.height / 2 } };
			for (int i = 0; i < asas.length; i++) {
				// En elementos pequeños las asas centrales taparian el elemento: solo quedan las esquinas
				boolean central = i % 2 == 1;
				// North and south middle handles depend on the height, and east and west on the
				// width. With a margin of 3, they are skipped for sides under 12 px.
				if (central && (i == 1 || i == 5 ? r.height : r.width) < 4 * margen) continue;
				// On tiny elements the handles overlap, and the lowest index wins.
				if (Math.abs(x - asas[i][0]) <= margen && Math.abs(y - asas[i][1]) <= margen) return i;
			}
			return -1;
		}

		private Cursor getCursorAsa(int asa) {
			int[] cursores = { SWT.CURSOR_SIZENW, SWT.CURSOR_SIZEN, SWT.CURSOR_SIZENE, SWT.CURSOR_SIZEE,
					SWT.CURSOR_SIZESE, SWT.CURSOR_SIZES, SWT.CURSOR_SIZESW, SWT.CURSOR_SIZEW };
			// A null cursor restores the default cursor. System cursors belong to the display and
			// are not disposed here.
			return asa < 0 ? null : getDisplay().getSystemCursor(cursores[asa]);
		}

		/**
		 * Elemento bajo el punto (en mm): el que se pinta encima entre los elementos del contenido
		 * y, si no hay ninguno, el area mas interior. La raiz de la hoja no se selecciona.
		 */
		private EditorElement buscarElemento(double x, double y) {
			List<EditorElement> ordenPintado = new ArrayList<EditorElement>();
			recorrer(container.getContent(), ordenPintado);
			Point dpi = getDpi();
			// Four screen pixels converted to mm keep the hit tolerance constant at every zoom
			// level, and let zero-height lines be hit.
			double toleranciaX = TOLERANCIA / escala * MetricsUtils.MM_POR_PULGADA / dpi.x;
			double toleranciaY = TOLERANCIA / escala * MetricsUtils.MM_POR_PULGADA / dpi.y;
			EditorElement area = null;
			// The list is scanned in reverse paint order, so the element painted on top is found
			// first.
			for (int i = ordenPintado.size() - 1; i >= 0; i--) {
				EditorElement elemento = ordenPintado.get(i);
				if (elemento.getParent() == null) continue;
				MmRectangle r = elemento.getMmBounds();
				boolean dentro = elemento instanceof EditorArea
						? x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y + r.height
						: x >= r.x - toleranciaX && x <= r.x + r.width + toleranciaX && y >= r.y - toleranciaY
								&& y <= r.y + r.height + toleranciaY;
				if (dentro) {
					// A non-area element wins at once. For areas, the first one found is kept;
					// children follow their parent in paint order, so that is the innermost area.
					if (!(elemento instanceof EditorArea)) return elemento;
					if (area == null) area = elemento;
				}
			}
			return area;
		}

		/**
		 * Añade el area y sus descendientes en el orden en que se pintan: cada area antes que sus
		 * hijos y los hijos de menor a mayor prioridad.
		 */
		private void recorrer(EditorArea area, List<EditorElement> lista) {
			lista.add(area);
			// A copy is sorted so the model's own list keeps its order. The sort is stable, so
			// children with equal priority keep their list order.
			List<EditorElement> hijos = new ArrayList<EditorElement>(area.getElements());
			Collections.sort(hijos, Comparator.comparingInt(EditorElement::getPriority));
			for (EditorElement hijo : hijos) {
				if (hijo instanceof EditorArea) {
					recorrer((EditorArea) hijo, lista);
				} else {
					lista.add(hijo);
				}
			}
		}
	}
}
