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

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;

/**
 * Elemento CampoDeInforme
 * 
 * Elemento de texto asociado a un campo del documento
 * 
 */
@SuppressWarnings("serial")
public class CampoDeInforme extends EditorReportElement
{
     /**
     * Alineación del texto
     */
    private PropertiesUtils.TextAlign alineacion = PropertiesUtils.TextAlign.Left;

    /**
     * Tipo de ajuste del texto en área de impresión
     */
    private TipoAjuste tipoAjuste = TipoAjuste.Ajustar;
    
    /**
     * Nombre del campo del documento
     */
    private String campoDeInforme = "";

    /**
     * Angulo de rotación aplicado al texto en grados
     */
    private String angulo = "";
    
    
    /**
     * Método get del angulo de rotación
     * 
     */
    public String getAngulo() {
		return angulo;
	}


    /**
     * Método set del angulo de rotación
     * 
     * @param angulo grados de rotación
     */
	public void setAngulo(String angulo) {
		this.angulo = angulo;
	}


	/**
     * CONSTRUCTOR
     * @param padre Objeto padre
     * @param x Posición X en mm.
     * @param y Posición Y en mm.
     * @param ancho Ancho en mm.
     * @param alto Alto en mm.
     * @param nombre Nombre del elemento
     * @param id Identificador único del elemento
     */
	public CampoDeInforme(EditorSection padre, double x, double y, 
			double ancho, double alto, String nombre, Integer id){
		
		super(padre, x, y, ancho, alto, nombre, id);
	}

	
	/**
	 * @return the alineacion
	 */
	public PropertiesUtils.TextAlign getAlineacion() {
		return alineacion;
	}

	/**
	 * @param alineacion the alineacion to set
	 */
	public void setAlineacion(PropertiesUtils.TextAlign alineacion) {
		this.alineacion = alineacion;
	}


	@Override
	public void drawElement(GC gc)
	{
		// The normal editor drawing uses the element name as the text and always paints the field.
		dibujarElemento(gc, null, false);
	}

	
	/**
	 * Función que permite pintar el elemento usando el GC entregado.
	 * Se puede indicar el texto a usar y si el elemento ya está dibujado
	 * @param gc Contexto (Graphics Context)
	 * @param texto Texto a incluir (Si es null se usa el nombre del elemento)
	 * @param dibujado Si es true no se pinta el campo y solo se llama al método del padre
	 */
	public void dibujarElemento(GC gc, String texto, boolean dibujado)
	{
		if (!dibujado)
		{
			// A null text falls back to the element name. Its size is measured below, so the
			// auto-size follows the name.
			if (texto == null)	texto = this.getName();
			
			//Primero preparar la fuente para ver el tamaño real del campo
			Font fuenteAnterior = gc.getFont();
			Font fuenteActual = null;
			boolean fontFlag = false;
			int fontEffect = 0;
		    if (this.getFuente() != null)
	        {
		    	fontFlag = true;
	            // A new Font is created from the element's font data. It is disposed after drawing
	            // at the end of this method.
	            fuenteActual = new Font(gc.getDevice(), this.getFuente().getName(), this.getFuente().getSize(), this.getFuente().getStyle());
	            fontEffect = this.getFontEffect();
	        }
	        else if ((this.getFuenteTTF() != null) && (!this.getFuenteTTF().equals("")))
	        {
	        	fuenteActual = GeneradorDeInformes.getFuenteTTF(this.getFuenteTTF());
	        }
	        else
	        {
	        	//Obtener la fuente por defecto
	        	EditorReport report = this.getReport();
	        	if (report != null)
	        	{
	        		// The report's default font is chosen by field kind in this order: date, then
	        		// numeric, then text. If a kind's font is null, the next branch is tried.
	        		if ((FuncionesGraficas.isCampoFecha(this)) && (report.getFuenteFecha() != null))
	        		{
	        			fuenteActual = new Font(gc.getDevice(), report.getFuenteFecha());
	        		}
	        		else if ((FuncionesGraficas.isCampoNumerico(this)) && (report.getFuenteNumero() != null))
	        		{
	        			fuenteActual = new Font(gc.getDevice(), report.getFuenteNumero());
	        		}
	        		else if (report.getFuenteTexto() != null)
	        		{
	        			fuenteActual = new Font(gc.getDevice(), report.getFuenteTexto());
	        		}
	        		// With a report default font, the effect comes from the report. With no
	        		// report, it stays 0.
	        		fontEffect = report.getFontEffect();
	        	}
	        }
	
			// The font must be set before textExtent, otherwise the measured size and the
			// auto-size would use the previous font.
			if (fuenteActual != null) gc.setFont(fuenteActual);
	
			
			// Ver el tamaño del texto en pixeles
			int textWidth	= gc.textExtent(texto).x;
			int textHeight  = gc.textExtent(texto).y;
	
			Point dpi = gc.getDevice().getDPI();
			
			//Calcular el width y el height si es 0 (por defecto)
			//En el caso de texto está calculado para la fuente y tamaño actual del campo
			if (mmArea.width == 0)
			{
				// A width of 0 means auto-size: text width plus TEXT_OFFSET.x on each side,
				// converted to mm at the horizontal DPI. For example, 50 px of text with an offset
				// of 3 gives 56 px.
				int ancho = (textWidth + (ParametrosGenerador.TEXT_OFFSET.x * 2));
				setWidth(MetricsUtils.pixelToMm(ancho, dpi.x));
			}
			if (mmArea.height == 0)
			{
				int alto = textHeight + (ParametrosGenerador.TEXT_OFFSET.y * 2);
				setHeight(MetricsUtils.pixelToMm(alto, dpi.y));
			}
			
			// Bounds are read after the possible auto-size so they reflect the new width and
			// height.
			Rectangle area = this.getPixelBounds(dpi.x, dpi.y);
	
			//Pintar el color de fondo
			Color anterior = gc.getBackground();
			Color colorFondo = null;
			if ((getFondo() != null) && (getFondo().getColor() != null))
			{
				colorFondo = new Color(gc.getDevice(), getFondo().getColor().getRed(),
											getFondo().getColor().getGreen(), getFondo().getColor().getBlue());
				gc.setBackground(colorFondo);
			}
			else
			{
				gc.setBackground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.FONDO_DOCUMENTO));
			}
			// The fill is inset by 2 px on each side, so width and height shrink by 4 and the
			// rectangle border drawn later is not covered.
			gc.fillRectangle(area.x+2, area.y+2, area.width-4, area.height-4);
			gc.setBackground(anterior);
			// The background colour is disposed only after the previous background has been
			// restored.
			if (colorFondo != null) { colorFondo.dispose(); }
	
			Rectangle clippingArea = gc.getClipping();
	
			Rectangle newClipping = this.getPixelBounds(dpi.x, dpi.y);
	
			//Limitamos el clipping al área definida por el campo
			//SOLO IMPRIMIR EN EL AREA CLIPPING si no tiene angulo de rotación
			if (getAngulo().trim().isEmpty()) {
				// The clip is narrowed by one pixel at the top and one at the bottom.
				gc.setClipping(newClipping.x, newClipping.y+1, newClipping.width, newClipping.height-2);
			}
	
			//Rotamos el contexto actual si es necesario
			Transform transform = new Transform(gc.getDevice());
			// Copies the GC's current transform so it can be restored after the rotated drawing.
			// Both Transform objects are disposed at the end.
			gc.getTransform(transform);
			Transform rotateTransform = new Transform(gc.getDevice());
			gc.getTransform(rotateTransform);
			
			
			Point textPosition = getTextAlignPosition(getAlineacion(), textWidth, textHeight, dpi.x, dpi.y);
	
			//Trasladar el origen a la posición del texto
			rotateTransform.translate(textPosition.x, textPosition.y);
			
			// This translation and the next add up to zero, so the net offset is textPosition. The
			// rotation below therefore turns around the text's top-left corner.
			rotateTransform.translate(textWidth/2, textHeight / 2);
	
			rotateTransform.translate(-textWidth/2, -textHeight / 2);
			
			//Rotar el texto si es necesario
			if (!getAngulo().trim().isEmpty()) {
				try {
					// Text that is not an integer is ignored and the text is drawn unrotated. The
					// angle is negated, so a positive number of degrees turns the text
					// counter-clockwise on screen.
					int gradosRotacion = Integer.parseInt(getAngulo());
					rotateTransform.rotate(-gradosRotacion);
				} catch (Exception ex){}
			}
	
			gc.setTransform(rotateTransform);
	
			// Establecer el color actual del componente
			Color foregroundAnterior = gc.getForeground();
			Color foregroundActual = null;
			if (this.getColor() != null)
			{
				foregroundActual = new Color(gc.getDevice(), this.getColor().getRed(), this.getColor().getGreen(), this.getColor().getBlue());
				gc.setForeground(foregroundActual);
			}
	
			int lineWidth = gc.getLineWidth();
			gc.setLineWidth(1);
			// The text is drawn at 0,0 because the transform already places it. The true argument
			// keeps the background transparent, leaving the earlier fill visible.
			gc.drawText(texto, 0,0, true);
			//Dibujar el subrayado y/o tachado
			if ((fontEffect & 1) == 1)
			{
				// Underline runs along the bottom of the measured text box, in transformed
				// coordinates so it rotates with the text.
				gc.drawLine(0, textHeight, textWidth, textHeight);
			}
			if ((fontEffect & 2) == 2)
			{
				// Strikethrough is drawn one pixel below half the text height.
				gc.drawLine(0, (textHeight / 2) + 1, textWidth, (textHeight/2) + 1);
			}
			gc.setLineWidth(lineWidth);
			
			// The previous font is restored only when this method replaced it.
			if (fuenteActual != null)
			{
				gc.setFont(fuenteAnterior);
				fuenteActual.dispose();
			}
			if (foregroundActual != null)
			{
				gc.setForeground(foregroundAnterior);
				foregroundActual.dispose();
			}
			
			// Restaurar los valores del contexto
			gc.setTransform(transform);
			// The clip is restored after the transform, so the saved clipping rectangle is applied
			// in the original coordinates.
			gc.setClipping(clippingArea);

			//Pintar los márgenes
			Color colorMargenAnterior = gc.getForeground();
			int estiloLineaAnterior = gc.getLineStyle();
			// The margin is drawn on the unrotated field bounds, after the transform and clip have
			// been restored.
			if (isMostrarMargenes()) {
				Color nuevoColorMargen = new Color(gc.getDevice(), getColorMargen().getRed(), 
											getColorMargen().getGreen(), getColorMargen().getBlue());
				gc.setForeground(nuevoColorMargen);
				int anchoAnterior = gc.getLineWidth();
				switch(getTipoMargen())
				{
				case Doble:
					// Line widths by margin type: Doble 4, Simple 2, Fina 1, Punteada 2 with
					// dotted style. All are restored after the rectangle is drawn.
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
				default:
				}
				gc.drawRectangle(area.x, area.y, area.width, area.height);
				gc.setLineWidth(anchoAnterior);
				gc.setLineStyle(estiloLineaAnterior);
				gc.setForeground(colorMargenAnterior);
				
				nuevoColorMargen.dispose();
			}
			//Incluir un borde de margen si las áreas de los elementos están visibles
			else if (ParametrosGenerador.B_MOSTRAR_AREAS_ELEMENTOS)
			{
				int estilo = gc.getLineStyle();
				gc.setLineStyle(SWT.LINE_DOT);
				gc.setForeground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.MARGEN_DOCUMENTO));
				gc.drawRectangle(area.x, area.y, area.width, area.height);
				gc.setForeground(colorMargenAnterior);
				gc.setLineStyle(estilo);
			}
	
			transform.dispose();
			rotateTransform.dispose();
		}

		//Llamar al metodo del padre
		super.drawElement(gc);
	}

	
	@Override
    public Map<PropertyType, EditorElementProperty> getProperties() {
        // Properties are added onto the parent's map; an entry with the same key overwrites the
        // parent's one.
        Map<PropertyType, EditorElementProperty> properties = super.getProperties();

        PropertyType pTipo = PropertyType.TextAlign;
        properties.put(pTipo, new EditorElementProperty(pTipo, getAlineacion().name(), true));
        
        pTipo = PropertyType.DocumentField;
        properties.put(pTipo, new EditorElementProperty(pTipo, this.getCampoDeInforme(), true));

        pTipo = PropertyType.Angle;
        properties.put(pTipo, new EditorElementProperty(pTipo, getAngulo(), true));

        return properties;
    }

	@Override
    public void setProperty(final EditorElementProperty property)
	{
		try {
	    	boolean bAlterado = false;
	        switch (property.type)
	        {
	        	case TextAlign:
	        		if (!property.value.equals(getAlineacion().name()))
	        		{
	        			setAlineacion(PropertiesUtils.TextAlign.valueOf(property.value));
	        			bAlterado = true;
	        		}
	                break;
	            case DocumentField:
	        		if (!property.value.equals(this.getCampoDeInforme()))
	        		{
	        			this.setCampoDeInforme(property.value);
	        			bAlterado = true;
	        		}
	                break;
	            case Angle:
	        		if (!property.value.equals(this.getAngulo()))
	        		{
	        			setAngulo(property.value);
	        			bAlterado = true;
	        		}
	                break;
	            default:
	                super.setProperty(property);
	                break;
	        }
	        
	        if (bAlterado)
	        {
		    	this.observable.setObservableChanged();
		    	this.observable.notifyObservers(this);
	        }
		}
		catch(Exception ex)
		{
			ConectorInformes.sendLog("Error setting CampoDeInforme property:");
			ConectorInformes.sendLog("\t" + ex.toString());
			this.observable.setObservableChanged();
			this.observable.notifyObservers(this);
		}
    }


	/**
	 * @return the campoDeInforme
	 */
	public String getCampoDeInforme() {
		return campoDeInforme;
	}


	/**
	 * @param campoDeInforme the campoDeInforme to set
	 */
	public void setCampoDeInforme(String campoDeInforme) {
		this.campoDeInforme = campoDeInforme;
	}
	
	
	/**
	 * Función que obtiene el padre raíz del elemento
	 * que es el EditorReport o null si no lo tiene
	 * @return EditorReport Raíz o null
	 */
	public EditorReport getReport()
	{
		EditorReport report = null;
		// Only the direct parent is checked here. A section resolves the report itself, and any
		// other parent type gives null.
		if (getParent() != null)
		{
			if (getParent() instanceof EditorReport)
			{
				report = (EditorReport)getParent();
			}
			else if (getParent() instanceof EditorSection)
			{
				report = ((EditorSection)getParent()).getReport();
			}
		}
		return report;
	} //getReport()


	/**
	 * @return the tipoAjuste
	 */
	public TipoAjuste getTipoAjuste() {
		return tipoAjuste;
	}


	/**
	 * @param tipoAjuste the tipoAjuste to set
	 */
	public void setTipoAjuste(TipoAjuste tipoAjuste) {
		this.tipoAjuste = tipoAjuste;
	}
	
	
}
