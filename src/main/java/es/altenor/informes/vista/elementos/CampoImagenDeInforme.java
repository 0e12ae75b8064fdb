/*
 * Shows a picture field in the report editor and exposes its image reference, angle text and logo
 * flag as editable properties. setProperty applies edits from the property editor and notifies
 * observers only when a value really changes. drawElement paints according to the flag: the shared
 * logo scaled to fit, or the chosen image stretched and optionally rotated, or a crossed
 * placeholder box when no image loads. The margin and selection border are drawn last in every
 * case.
 */
package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.vista.GeneradorDeInformes;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;

import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Transform;

public class CampoImagenDeInforme extends CampoDeInforme {
	private String imagen = "";
	/**
	 * Kept as text and parsed only while drawing. An empty or non-numeric value means no rotation.
	 */
	private String angulo = "";

	private boolean isLogo = false;

	public CampoImagenDeInforme(EditorSection padre, double x, double y, double ancho, double alto, String nombre, Integer id) {
		super(padre, x, y, ancho, alto, nombre, id);
	}

	public String getImagen() {
		return imagen;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	@Override
	public Map<PropertyType, EditorElementProperty> getProperties() {
		// Font, colour, alignment and document-field entries are removed because this field paints
		// no text. The angle and logo entries are added with true as their third argument and the
		// picture entry with false.
		Map<PropertyType, EditorElementProperty> properties = super.getProperties();
		properties.remove(PropertyType.Font);
		
		properties.remove(PropertyType.FontSize);
		properties.remove(PropertyType.TTFFont);
		properties.remove(PropertyType.Color);
		properties.remove(PropertyType.BackgroundColor);
		properties.remove(PropertyType.DocumentField);
		properties.remove(PropertyType.TextAlign);
		PropertyType type;

		type = PropertyType.Picture;
		properties.put(type, new EditorElementProperty(type, getImagen(), false));

		type = PropertyType.IsLogo;
		properties.put(type, new EditorElementProperty(type, String.valueOf(isLogo()), true));

		type = PropertyType.Angle;
		properties.put(type, new EditorElementProperty(type, getAngulo(), true));
		
		return properties;
	}

	@Override
	public void setProperty(EditorElementProperty property) {
		try {
			boolean bAlterado = false;

			switch (property.type) {
				case Picture:
					// Each branch compares before assigning, so re-sending an unchanged value
					// causes no notification. A null value makes equals throw and lands in the
					// catch below.
					if (!property.value.equals(getImagen())) {
						setImagen(property.value);
						bAlterado = true;
					}
					break;
				case IsLogo:
					// Boolean.valueOf yields true only for "true" in any letter case. Anything
					// else, including null, reads as false.
					if (Boolean.valueOf(property.value) != isLogo()) {
						setLogo(Boolean.valueOf(property.value));
						bAlterado = true;
					}
					break;
				case Angle:
					if (!property.value.equals(getAngulo())) {
						setAngulo(property.value);
						bAlterado = true;
					}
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
			// Observers are still notified after logging, so the editor refreshes even when the
			// value could not be applied.
			ConectorInformes.sendLog("Error setting CampoImagenDeInforme property:");
			ConectorInformes.sendLog("\t" + e.toString());
			observable.setObservableChanged();
			observable.notifyObservers(this);
		}
	}

	@Override
	public void drawElement(GC gc) {

		org.eclipse.swt.graphics.Point dpi = gc.getDevice().getDPI();
		org.eclipse.swt.graphics.Rectangle area = getPixelBounds(dpi.x, dpi.y);

		Image imagen = null;

		// The logo flag wins over any stored path: with it set, the path is ignored and the shared
		// logo is loaded instead.
		if (getImagen() != null && !getImagen().equals("") && !isLogo) {
			imagen = GeneradorDeInformes.cargarImagen(getImagen());
		} else if (isLogo) {
			imagen = GeneradorDeInformes.cargarLogo();
		}

		if (isLogo) {

			if (imagen != null) {
				// Fits the logo inside the area keeping its proportions, anchored at the top-left
				// corner. A 200×100 px area (ratio 0.5) with a 400×400 image (ratio 1) takes the
				// first branch and gives 100×100. A 100×200 area (ratio 2) takes the second branch
				// and also gives 100×100.
				double ratioCampo = (double) area.height / area.width;
				double ratioImagen = (double) imagen.getImageData().height / imagen.getImageData().width;
				int width = 1;
				int height = 1;
				if (ratioCampo < ratioImagen) {
					height = area.height;
					width = new Double(area.height / ratioImagen).intValue();
				} else {
					height = new Double(area.width * ratioImagen).intValue();
					width = area.width;
				}
				gc.drawImage(imagen, 0, 0, imagen.getBounds().width, imagen.getBounds().height, area.x, area.y, width, height);
			}
		} else {
			if (imagen != null) {
				if(!getAngulo().trim().isEmpty()){
					try{
						// Text such as "45°" makes parseInt throw, so control goes to the catch,
						// which draws the image unrotated.
						int degrees = Integer.parseInt(getAngulo());
						Transform oldTransform = new Transform(gc.getDevice());
						gc.getTransform(oldTransform);
						// The origin moves to the area's top-left corner before rotating, so the
						// image turns about that corner and is drawn at 0,0 of the rotated space.
						// The calls after drawing undo rotation, then translation, before the
						// transform is set back.
						oldTransform.translate(area.x, area.y);
						oldTransform.rotate(-degrees); 
		
						gc.setTransform(oldTransform);
						gc.drawImage(imagen, 0, 0, imagen.getBounds().width, imagen.getBounds().height, 0, 0, area.width, area.height);
		
						oldTransform.rotate(degrees);
						oldTransform.translate(-area.x, -area.y);
						gc.setTransform(oldTransform);
						oldTransform.dispose();
						
					}catch(Exception e){
						gc.drawImage(imagen, 0, 0, imagen.getBounds().width, imagen.getBounds().height, area.x, area.y, area.width, area.height);
					}
				}else{
					gc.drawImage(imagen, 0, 0, imagen.getBounds().width, imagen.getBounds().height, area.x, area.y, area.width, area.height);
				}
			} else {
				// With no image to show, an X across the area and a box around it are drawn, both
				// inset 2 px from the edges.
				gc.drawLine(area.x + 2, area.y + 2, area.x + area.width - 2, area.y + area.height - 2);
				gc.drawLine(area.x + area.width - 2, area.y + 2, area.x + 2, area.height + area.y - 2);
				gc.drawRectangle(area.x + 2, area.y + 2, area.width - 4, area.height - 4);
			}
		}

		org.eclipse.swt.graphics.Color colorMargenAnterior = gc.getForeground();
		int estiloLineaAnterior = gc.getLineStyle();

		if (isMostrarMargenes()) {

			org.eclipse.swt.graphics.Color nuevoColorMargen = new org.eclipse.swt.graphics.Color(gc.getDevice(), getColorMargen().getRed(), getColorMargen().getGreen(), getColorMargen().getBlue());
			gc.setForeground(nuevoColorMargen);

			int anchoAnterior = gc.getLineWidth();
			// Same margin styles as the other fields (widths 4, 1, 2, and 2 dotted), with GC
			// settings restored afterwards.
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

		if (isSelected) {
			drawBorder(gc);
		}
	}

	public boolean isLogo() {
		return isLogo;
	}

	public void setLogo(boolean isLogo) {
		this.isLogo = isLogo;
	}

	@Override
	public String getAngulo() {
		return angulo;
	}

	@Override
	public void setAngulo(String angulo) {
		this.angulo = angulo;
	}
}
