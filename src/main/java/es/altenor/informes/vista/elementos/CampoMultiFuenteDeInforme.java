/*
 * Draws a report field whose text is shown as pieces in several fonts, and offers its settings to
 * the property editor. Fonts live in a fixed-size array where unused slots are null. The separator
 * goes with the text and fonts to FuncionesGraficas, which returns matching lists of fonts and
 * text pieces. drawElement measures those pieces to size the field when its width or height is
 * zero, fills the background, draws the pieces side by side inside a clip, then adds the margin.
 * With no fonts set, it hands everything to the inherited dibujarElemento.
 */
package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.vista.GeneradorDeInformes;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.generador.constantes.ParametrosGenerador;
import es.altenor.widgets.utils.MetricsUtils;
import es.altenor.widgets.utils.Par;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;

/**
 * Campo de informe con multiples fuentes.
 * 
 */
public class CampoMultiFuenteDeInforme extends CampoDeInforme { 
	/**
	 * Slot count and font count differ: getNumFuentes counts only non-null slots.
	 */
	private Font[] fuentes = null;
	private String separador = ",";

	/**
	 * Constructor
	 * 
	 * @param padre Seccion en la que pertenece el campo.
	 * @param columna Columna en el documento.
	 * @param fila Fila en el documento.
	 * @param ancho Ancho en el documento.
	 * @param alto Alto en el documento.
	 * @param nombre Nombre.
	 * @param id Identificador del campo.
	 */
	public CampoMultiFuenteDeInforme(EditorSection padre, double columna, double fila, double ancho, double alto, String nombre, Integer id) {
		super(padre, columna, fila, ancho, alto, nombre, id);
		// New fields start right-aligned with two empty font slots. So getNumFuentes is 0 and
		// drawing takes the fallback path until fonts are set.
		setAlineacion(PropertiesUtils.TextAlign.Right);
		setFuentes(new Font[2]);
	}

	/**
	 * Permite obtener un array con todas las fuentes del campo de informe
	 * multifuente. Las fuentes no utilizadas son nulas.
	 * 
	 * @return fuentes.
	 */
	public Font[] getFuentes() {
		return fuentes;
	}

	/**
	 * Establece las fuentes.
	 * 
	 * @param fuentes fuentes.
	 */
	public void setFuentes(Font[] fuentes) {
		this.fuentes = fuentes;
	}

	/**
	 * Obtiene el separador.
	 * 
	 * @return separador.
	 */
	public String getSeparador() {
		return separador;
	}

	/**
	 * Establece el separador.
	 * 
	 * @param separador separador.
	 */
	public void setSeparador(String separador) {
		this.separador = separador;
	}

	/**
	 * Obtiene el numero de fuentes que utiliza el campo de informe multifuente.
	 * 
	 * @return numFuentes.
	 */
	public int getNumFuentes() {
		// For example, [A, null, B] gives 2, and a null array gives 0.
		int numFuentes = 0;
		if (fuentes != null) {
			for (java.awt.Font fuente : fuentes) {
				if (fuente != null) {
					numFuentes++;
				}
			}
		}
		return numFuentes;
	}

	/**
	 * Establece el numero de fuentes del campo de informe.
	 * 
	 * @param numeroFuentes numero de fuentes.
	 */
	public void setNumeroFuentes(int numeroFuentes) {
		// Resizing keeps the leading slots and drops or nulls the rest: [A, B] resized to 3
		// becomes [A, B, null], and resized to 1 becomes [A]. fuentes must be non-null and
		// numeroFuentes non-negative, since both are used directly.
		if (numeroFuentes != fuentes.length) {
			java.awt.Font[] fuentesActuales = fuentes;
			fuentes = new java.awt.Font[numeroFuentes];
			for (int i = 0; i < numeroFuentes && fuentesActuales.length > i && fuentes.length > i; i++) {
				fuentes[i] = fuentesActuales[i];
			}
		}
	}

	@Override
	public Map<PropertyType, EditorElementProperty> getProperties() {

		// The base class's single-font entries are replaced by one Fonts entry listing every
		// non-null font, each description followed by a space. Null slots add nothing to the
		// string.
		Map<PropertyType, EditorElementProperty> properties = super.getProperties();
		properties.remove(PropertyType.Font);
		properties.remove(PropertyType.TTFFont);
		properties.remove(PropertyType.FontSize);
		String fuentes = "";
		for (Font fuente : getFuentes()) {
			if (fuente != null) {
				fuentes += (PropertiesUtils.getTextFontFromParams(fuente.getName(), fuente.getSize(), fuente.getStyle()) + " ");
			}
		}

		PropertyType type;
		type = PropertyType.Fonts;
		properties.put(type, new EditorElementProperty(type, fuentes, false));

		type = PropertyType.Separator;
		properties.put(type, new EditorElementProperty(type, getSeparador(), true));

		return properties;
	}

	@Override
	public void setProperty(EditorElementProperty property) {
		try {

			boolean bAlterado = false;

			switch (property.type) {
				case Separator:
					// Only a different separator counts as a change, so an equal value leaves
					// observers untouched.
					if (!property.value.equals(getSeparador())) {
						setSeparador(property.value);
						bAlterado = true;
					}
					break;
				case Fonts:
					bAlterado = true;
					break;
				default:
					super.setProperty(property);
					break;
			}

			if (bAlterado) {
				observable.setObservableChanged();
				observable.notifyObservers(this);
			}

		} catch (Exception e) {
			// After logging the failure, observers are still notified, so the editor view matches
			// whatever state the field ended in.
			ConectorInformes.sendLog("Error setting CampoMultiFuenteDeInforme property:");
			ConectorInformes.sendLog("\t" + e.toString());
			observable.setObservableChanged();
			observable.notifyObservers(this);
		}
	}

	@Override
	public void drawElement(GC gc) {

		String texto = getName();
		int fuentes = getNumFuentes();

		if (fuentes != 0) {

			org.eclipse.swt.graphics.Font fuenteAnterior = gc.getFont();

			// The pair holds fonts and text pieces in matching order: index i of one goes with
			// index i of the other in both loops below.
			Par<ArrayList<Font>, ArrayList<String>> resultado = FuncionesGraficas.generarTextoMultifuente(getFuentes(), texto, getSeparador());

			ArrayList<org.eclipse.swt.graphics.Font> fuentesUtiles = new ArrayList<>();
			ArrayList<String> tramos = resultado.getSegundo();
			ArrayList<Font> fuentesAwt = resultado.getPrimero();

			// Conversion a fuente utilizada por el widget para calcular sus dimensiones
			for (java.awt.Font fuenteAWT : fuentesAwt) {
				// Each SWT font built here is disposed inside the drawing loop, not after
				// measuring, so the same objects serve both loops.
				fuentesUtiles.add(new org.eclipse.swt.graphics.Font(gc.getDevice(), fuenteAWT.getName(), fuenteAWT.getSize(), fuenteAWT.getStyle()));
			}

			// Se calcula el ancho y el alto que corresponden al texto con la combinacion de
			// fuentes
			int textWidth = 0;
			int textHeight = 0;
			// Width is the sum of the piece widths and height is that of the tallest piece; empty
			// pieces are skipped. For example, pieces of 30×14 and 20×18 px give 50×18.
			for (int i = 0; i < fuentesUtiles.size(); i++) {
				if (!tramos.get(i).equals("")) {

					gc.setFont(fuentesUtiles.get(i));
					org.eclipse.swt.graphics.Point extension = gc.textExtent(tramos.get(i));
					textWidth += extension.x;
					textHeight = Math.max(textHeight, extension.y);
				}
			}

			org.eclipse.swt.graphics.Point dpi = gc.getDevice().getDPI();

			// A zero size in millimetres is read as "fit to text": the measured size plus
			// TEXT_OFFSET on both sides, converted at the device DPI. This runs before
			// getPixelBounds, so the area below already uses the new size.
			if (mmArea.width == 0) {
				setWidth(MetricsUtils.pixelToMm(textWidth + ParametrosGenerador.TEXT_OFFSET.x * 2, dpi.x));
			}
			if (mmArea.height == 0) {
				setHeight(MetricsUtils.pixelToMm(textHeight + ParametrosGenerador.TEXT_OFFSET.y * 2, dpi.y));
			}

			Rectangle area = getPixelBounds(dpi.x, dpi.y);

			// Fondo
			org.eclipse.swt.graphics.Color anterior = gc.getBackground();
			org.eclipse.swt.graphics.Color colorFondo = null;
			if (getFondo() != null && getFondo().getColor() != null) {
				colorFondo = new org.eclipse.swt.graphics.Color(gc.getDevice(), getFondo().getColor().getRed(), getFondo().getColor().getGreen(), getFondo().getColor().getBlue());
				gc.setBackground(colorFondo);
			} else {
				gc.setBackground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.FONDO_DOCUMENTO));
			}
			// The fill stays 2 px inside the bounds, leaving the edge for the margin line. A
			// colour created here is disposed right after.
			gc.fillRectangle(area.x + 2, area.y + 2, area.width - 4, area.height - 4);
			gc.setBackground(anterior);
			if (colorFondo != null) {
				colorFondo.dispose();
			}

			// The previous clip is saved and restored after drawing. The new clip trims 1 px from
			// the top and bottom of the field's bounds.
			Rectangle clippingArea = gc.getClipping();
			Rectangle newClipping = getPixelBounds(dpi.x, dpi.y);
			gc.setClipping(newClipping.x, newClipping.y + 1, newClipping.width, newClipping.height - 2);

			// transform keeps the GC's current transform for restoring later. rotateTransform
			// starts from the same state and is moved to the point getTextAlignPosition returns
			// for the alignment and measured size.
			Transform transform = new Transform(gc.getDevice());
			gc.getTransform(transform);
			Transform rotateTransform = new Transform(gc.getDevice());
			gc.getTransform(rotateTransform);

			Point textPosition = getTextAlignPosition(getAlineacion(), textWidth, textHeight, dpi.x, dpi.y);

			rotateTransform.translate(textPosition.x, textPosition.y);

			rotateTransform.translate(textWidth / 2, textHeight / 2);

			rotateTransform.translate(-textWidth / 2, -textHeight / 2);

			gc.setTransform(rotateTransform);

			org.eclipse.swt.graphics.Color foregroundAnterior = gc.getForeground();
			org.eclipse.swt.graphics.Color foregroundActual = null;
			if (getColor() != null) {
				foregroundActual = new org.eclipse.swt.graphics.Color(gc.getDevice(), getColor().getRed(), getColor().getGreen(), getColor().getBlue());
				gc.setForeground(foregroundActual);
			}
			// Pieces are drawn left to right from the moved origin, each advancing posicion by its
			// own width in its own font. Each font is disposed right after use, so fuentesUtiles
			// must not be used once this loop ends.
			int posicion = 0;
			// Dibuja el texto
			for (int i = 0; i < fuentesUtiles.size(); i++) {
				gc.setFont(fuentesUtiles.get(i));
				gc.drawText(tramos.get(i), posicion, 0, true);
				posicion += gc.textExtent(tramos.get(i)).x;
				fuentesUtiles.get(i).dispose();
			}

			// Font, foreground, transform and clip are put back, so the next element drawn on the
			// shared GC starts from the caller's state.
			gc.setFont(fuenteAnterior);
			if (foregroundActual != null) {
				gc.setForeground(foregroundAnterior);
				foregroundActual.dispose();
			}

			gc.setTransform(transform);
			gc.setClipping(clippingArea);

			// Margen.
			org.eclipse.swt.graphics.Color colorMargenAnterior = gc.getForeground();
			int estiloLineaAnterior = gc.getLineStyle();

			// When margins are hidden and the generator flag for showing element areas is on, a
			// dotted outline in the document margin colour is drawn instead.
			if (isMostrarMargenes()) {

				org.eclipse.swt.graphics.Color nuevoColorMargen = new org.eclipse.swt.graphics.Color(gc.getDevice(), getColorMargen().getRed(), getColorMargen().getGreen(), getColorMargen().getBlue());
				gc.setForeground(nuevoColorMargen);

				int anchoAnterior = gc.getLineWidth();
				switch (getTipoMargen()) {
					case Doble:
						gc.setLineWidth(4);
						break;
					case Fina:
						gc.setLineWidth(1);
						break;
					case Simple:
						gc.setLineWidth(2);
						break;
					case Punteada:
						gc.setLineWidth(2);
						gc.setLineStyle(org.eclipse.swt.SWT.LINE_DOT);
					default:
						break;
				}
				gc.drawRectangle(area.x, area.y, area.width, area.height);
				gc.setLineWidth(anchoAnterior);
				gc.setLineStyle(estiloLineaAnterior);
				gc.setForeground(colorMargenAnterior);
				nuevoColorMargen.dispose();
			}
			else if (ParametrosGenerador.B_MOSTRAR_AREAS_ELEMENTOS) {
				int estilo = gc.getLineStyle();
				gc.setLineStyle(org.eclipse.swt.SWT.LINE_DOT);
				gc.setForeground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.MARGEN_DOCUMENTO));
				gc.drawRectangle(area.x, area.y, area.width, area.height);
				gc.setForeground(colorMargenAnterior);
				gc.setLineStyle(estilo);
			}

			// Both transforms are disposed only here, after the GC has been set back to the saved
			// one.
			transform.dispose();
			rotateTransform.dispose();

			// The third argument is true here, where this method drew the text, and false on the
			// fallback path below, where no fonts are set.
			dibujarElemento(gc, null, true);

		} else {
			dibujarElemento(gc, null, false);
		}
	}
}
