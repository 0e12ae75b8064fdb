/*
 * Models a report text field that the editor draws onto an SWT GC and exposes as editable
 * properties. In extended mode, drawElement does the following in order: picks a font, wraps the
 * text to the field width, sizes an empty field from the text, then paints the background, the
 * clipped text and the margin. Afterwards it restores the GC font, colours, clip, transform and
 * line settings. Non-extended fields are handed to dibujarElemento. setProperty keeps the text's
 * line breaks in line with the wrap mode and notifies observers, so views built from getProperties
 * can follow the change.
 */
package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.informes.vista.GeneradorDeInformes;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.generador.constantes.ParametrosGenerador;
import es.altenor.widgets.utils.MetricsUtils;
import es.altenor.widgets.utils.PropertiesUtils;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;

public class CampoTextoDeInforme extends CampoDeInforme {

	/**
	 * Wrap mode passed to calcularLineasGC when drawing; changing it through setProperty also
	 * rewrites the line breaks stored in the text.
	 */
	private TipoAjuste tipoAjuste	= TipoAjuste.Ajustar;			// Ajuste del texto al espacio disponible
	private String texto;											// Contenido de la cadena a imprimir
	/**
	 * When true, getProperties offers the Text property as read-only.
	 */
	private boolean fijo= false;
	/**
	 * Chooses between the extended drawing path and dibujarElemento, and between the EXTENDED_TEXT
	 * and Text properties.
	 */
	private boolean textoExtendido = false;
	
	public CampoTextoDeInforme(EditorSection padre, double columna, double fila, double ancho, double alto, String nombre, Integer id, boolean extendido) {
		super(padre, columna, fila, ancho, alto, nombre, id);
		textoExtendido = extendido;
		// Extended text is anchored top-left and split into lines, so multi-line content starts at
		// the field's corner.
		if (extendido) {
			setAlineacion(PropertiesUtils.TextAlign.LeftTop);
			setTipoAjuste(TipoAjuste.Dividir);
		} 
	}

	public String getTexto() {
		return texto;
	}
	public void setTexto(String texto) {
		// Tabs become four spaces, e.g. "a\tb" is stored as "a    b"; null is stored as it is.
		if (texto != null)
			this.texto = texto.replace("\t", "    ");
		else
			this.texto = texto;
	}

	public void setFijo(boolean fijo) {
		this.fijo = fijo;
	}
	
	// Renderizar el texto en una superficie
	@Override
	public void drawElement(GC gc) {		
		if (isExtendido()) {
			
			Font fuenteAnterior = gc.getFont();
			Font fuenteActual = null;
			// Font precedence is the field's own font, then a named TTF font, then the report's
			// date, number or text font according to the field kind; if none applies, the GC's
			// current font is kept.
			if (getFuente() != null) {
				fuenteActual = new Font(gc.getDevice(), getFuente().getName(), getFuente().getSize(), getFuente().getStyle());
			} else {
				if (getFuenteTTF() != null && !getFuenteTTF().equals("")) {
					fuenteActual = GeneradorDeInformes.getFuenteTTF(getFuenteTTF());
				} else {
					// Fuente del informe según el tipo de campo: fecha, número o texto
					EditorReport report = getReport();
					if (report !=null) {
						if (FuncionesGraficas.isCampoFecha(this) && report.getFuenteFecha() != null){ 
							fuenteActual = new Font(gc.getDevice(), report.getFuenteFecha());
						} else if (FuncionesGraficas.isCampoNumerico(this) && report.getFuenteNumero() != null) {
							fuenteActual = new Font(gc.getDevice(), report.getFuenteNumero());
						} else 
							if (report.getFuenteTexto() != null)
								fuenteActual = new Font(gc.getDevice(), report.getFuenteTexto());
					}
				}
			}
			if (fuenteActual != null) {
				gc.setFont(fuenteActual);
			}
           
			// The text is first split at line separators, then each piece is wrapped to the
			// field's width under the font just set, so the measurements below match what is
			// drawn.
			ArrayList<String>	lineas = FuncionesGraficas.separarLineasSO(getTexto());
			ArrayList<String> lineasTexto = new ArrayList<String>();
			
			for(String linea : lineas) {
				lineasTexto.addAll(FuncionesGraficas.calcularLineasGC(getMmBounds().width, this.tipoAjuste, linea, gc));	
			}
	    
		    // The lines are joined with "\n" so one textExtent call measures the whole block: the
		    // width of the widest line and the height of all lines together.
		    String textoFinal="";
		    for (String linea:lineasTexto){
		    	textoFinal=textoFinal+linea+"\n";
		    }
	    
		    int textWidth=gc.textExtent(textoFinal).x;
		    int textHeight=gc.textExtent(textoFinal).y;
		    
		    // Si no hay ancho o alto, se toman del texto
		    Point dpi = gc.getDevice().getDPI();
		    // A zero-sized field takes its size from the text: for example, 200 px of text width
		    // plus TEXT_OFFSET.x on each side, converted to mm at the device's horizontal DPI.
		    // getPixelBounds below then sees the new size.
		    if (mmArea.width==0)
		    	this.setWidth(MetricsUtils.pixelToMm(textWidth + ParametrosGenerador.TEXT_OFFSET.x * 2, dpi.x));
		    if (mmArea.height==0)
		    	this.setHeight(MetricsUtils.pixelToMm(textHeight + ParametrosGenerador.TEXT_OFFSET.y * 2, dpi.y));
		    
			// Pintamos un rectangulo de fondo opaco
			Rectangle area = getPixelBounds(dpi.x, dpi.y);
			
			Color anterior = gc.getBackground();
			org.eclipse.swt.graphics.Color colorFondo = null;
			
			// With no Fondo, or a Fondo without a colour, the document background colour is used,
			// so the box is filled in every case.
			if (getFondo() != null) {
				if (getFondo().getColor() != null){
					colorFondo = new  org.eclipse.swt.graphics.Color(gc.getDevice(),
							getFondo().getColor().getRed(),
							getFondo().getColor().getGreen(),
							getFondo().getColor().getBlue());
		    		gc.setBackground(colorFondo);
				} else {
					gc.setBackground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.FONDO_DOCUMENTO));
				}				
			} else {
		    	gc.setBackground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.FONDO_DOCUMENTO));
			}
			// El rectangulo de fondo se pinta 2 px mas pequeño por cada lado
			gc.fillRectangle(area.x + 2, area.y + 2, area.width - 4, area.height - 4);
			
			// The background is put back and the created colour disposed right after the fill,
			// since an SWT colour made with new holds a device resource.
			gc.setBackground(anterior);
			
			if (colorFondo!=null)
				colorFondo.dispose();

	   
		    // Set clipping area
			Rectangle clippingArea = gc.getClipping();
			// For example, a 100 px high area is clipped to the 98 rows from y+1, so the text
			// cannot spill over the field's top or bottom edge.
			Rectangle newClipping = getPixelBounds(dpi.x, dpi.y);
			// Se disminuye el rectangulo clipping en vertical
			gc.setClipping(newClipping.x, newClipping.y + 1 , newClipping.width, newClipping.height - 2);
		    
		    // Save the 100% transform
		    Transform transform = new Transform(gc.getDevice());
		    // A copy of the GC transform is taken before translating and is restored after
		    // drawText, so later drawing is not shifted.
		    gc.getTransform(transform);
		    // Create the rotation transform
		    Transform rotateTransform = new Transform(gc.getDevice());
		    gc.getTransform(rotateTransform);
		   
		    // textPosition is where the block's top-left corner goes for the chosen alignment,
		    // computed from the measured block width and height.
		    Point textPosition = getTextAlignPosition(this.getAlineacion(), textWidth, textHeight, dpi.x, dpi.y);
		    
		    // Posicion del texto segun la alineacion
		    rotateTransform.translate(textPosition.x, textPosition.y);
		    rotateTransform.translate(textWidth /2, textHeight/2);
		    rotateTransform.translate(-textWidth/2, -textHeight/2);
		    
		    // Apply the rotate transform
		    gc.setTransform(rotateTransform);
			
			// Change color
			org.eclipse.swt.graphics.Color foregroundAnterior = gc.getForeground();
			org.eclipse.swt.graphics.Color foregroundActual = null;
			if (getColor() != null) {
				foregroundActual = new org.eclipse.swt.graphics.Color(gc.getDevice(), getColor().getRed(),getColor().getGreen(), getColor().getBlue());
				gc.setForeground(foregroundActual);
			}

			// The text is drawn at the origin of the translated transform, so textPosition alone
			// decides where it lands; the true flag leaves the background already painted
			// untouched.
			gc.drawText(textoFinal, 0, 0, true);
			
			// Restaurar fuente de la caja de texto
			if (fuenteActual != null){
				gc.setFont(fuenteAnterior);
				fuenteActual.dispose();
			}
			
			// Recover color
			if (foregroundActual != null){
				gc.setForeground(foregroundAnterior);
				foregroundActual.dispose();
			}
			
			// Recover the transform
			gc.setTransform(transform);

			// Recover clipping area
		    gc.setClipping(clippingArea);

		    // The foreground and line style are saved before either margin branch so both can
		    // restore them.
		    org.eclipse.swt.graphics.Color colorMargenAnterior = gc.getForeground();
		    int estiloLineaAnterior =gc.getLineStyle();
		    if (isMostrarMargenes()){
		    	// Set color for drawing the bounding box (color and width)
		    	org.eclipse.swt.graphics.Color nuevoColorMargen = new org.eclipse.swt.graphics.Color(gc.getDevice(), getColorMargen().getRed(),getColorMargen().getGreen(), getColorMargen().getBlue());
		    	gc.setForeground(nuevoColorMargen);
				int anchoAnterior = gc.getLineWidth();
				// Line widths in pixels are 4 for Doble, 2 for Simple, 1 for Fina and 2 dotted for
				// Punteada; any other type keeps the GC's current width.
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
					gc.setLineStyle(SWT.LINE_DOT);
					break;

				default:
					break;
				}
				gc.drawRectangle(area.x, area.y, area.width, area.height);
				gc.setLineWidth(anchoAnterior);
				gc.setLineStyle(estiloLineaAnterior);
				gc.setForeground(colorMargenAnterior);				
				nuevoColorMargen.dispose();
		    } else {
		    	// Without a visible margin, a dotted outline in the document margin colour is
		    	// drawn only while B_MOSTRAR_AREAS_ELEMENTOS is true.
		    	if (ParametrosGenerador.B_MOSTRAR_AREAS_ELEMENTOS){
		    		int estilo = gc.getLineStyle();
		    		gc.setLineStyle(SWT.LINE_DOT);
		    		gc.setForeground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.MARGEN_DOCUMENTO));
		    		gc.drawRectangle(area.x, area.y, area.width, area.height);
		    		gc.setForeground(colorMargenAnterior);
		    		gc.setLineStyle(estilo);
		    	}
		    }
	
		    // Both transforms are disposed only here, after the GC has been switched back to the
		    // saved one.
		    transform.dispose();
		    rotateTransform.dispose();
			// The selection border is drawn last, so it sits over the text and the margin.
			if (isSelected)
				drawBorder(gc);
		} else {						
			// Non-extended fields go through the inherited dibujarElemento with the stored text.
			this.dibujarElemento(gc, this.getTexto(), false);					
		} 
	}


	@Override
	public Map<PropertyType, EditorElementProperty> getProperties() {
		Map<PropertyType, EditorElementProperty> properties = super.getProperties(); // llama al CampoDeInforme.getProperties()
		
		PropertyType type;
		
		type = PropertyType.TextAdjust;
		// TextAdjust is always editable and carries the enum name that setProperty parses back
		// with valueOf.
		properties.put(type, new EditorElementProperty(type, getTipoAjuste().name(), true));					
		// Extended fields expose an empty, non-editable EXTENDED_TEXT entry instead of the text;
		// plain fields expose the text, which is editable unless setFijo(true) was called.
		if (textoExtendido){
			type = PropertyType.EXTENDED_TEXT;
			properties.put(type, new EditorElementProperty(type, "", false));					
		} else {
			type = PropertyType.Text;
			properties.put(type, new EditorElementProperty(type, getTexto(), !fijo));					
		}

		// The DocumentField entry inherited from CampoDeInforme is removed from the returned map.
		properties.remove(PropertyType.DocumentField);

		return properties;
	}
	
	@Override
	public void setProperty(EditorElementProperty property) {
		try {
			boolean bAlterado = false;
			System.out.println("En el setProperty "+property.value);
			switch (property.type) {
			case Text:
			case EXTENDED_TEXT:
				// An unchanged value is ignored and sends no notification. In Dividir mode, "//"
				// markers are turned into line breaks before the text is stored.
				if (!property.value.equals(getTexto())) {
					if (getTipoAjuste().toString().equals(TipoAjuste.Dividir.toString())){
						property.value = desescapaSaltos(property.value);
					}
					setTexto(property.value);
					bAlterado = true;
				}
				break;

			case TextAdjust:
				// Changing the mode rewrites the stored text: Dividir puts a break after each
				// "//", and any other mode removes every \n and \r, e.g. "a\r\nb" becomes "ab".
				if (!property.value.equals(getTipoAjuste().name())) {
					setTipoAjuste(TipoAjuste.valueOf(property.value));
					bAlterado = true;
					if (getTipoAjuste().toString().equals(TipoAjuste.Dividir.toString())){
						setTexto(desescapaSaltos(getTexto()));
					} else {
						String text = getTexto();
						text = text.replaceAll("\n", "");
						text = text.replaceAll("\r", "");
						setTexto(text);
					}
				}
				break;
				
			default:
				super.setProperty(property);
				break;
			}
			// Observers are told only about real changes in the normal path.
			if (bAlterado) {
				observable.setObservableChanged();
				observable.notifyObservers(this);
			}
		} catch (Exception e) {
        	// On any exception, such as valueOf given an unknown name, the error is logged and
        	// observers are notified anyway.
        	ConectorInformes.sendLog("Error setting CampoTextoDeInforme property:"); 
        	ConectorInformes.sendLog("\t"+e.toString());
			observable.setObservableChanged();
			observable.notifyObservers(this);
		}
	}
	
	// Si el texto contiene "//", los saltos de linea se sustituyen por uno tras cada "//"
	private String desescapaSaltos(String value) {
		// Only text containing "//" is rewritten. All its breaks are removed and one is added
		// after each "//", e.g. "a//\r\nb//c" becomes "a//\nb//\nc". Other text is returned
		// unchanged.
		if (value.contains("//")){
			value = value.replaceAll("\r", "");
			value = value.replaceAll("\n", "");
			value = value.replaceAll("//", "//\n");
		}
		return value;
	}

	@Override
	public TipoAjuste getTipoAjuste() {
		return tipoAjuste;
	}

	@Override
	public void setTipoAjuste(TipoAjuste tipoAjuste) {
		this.tipoAjuste = tipoAjuste;
	}

	public boolean isExtendido() {
		return textoExtendido;
	}
	
}
