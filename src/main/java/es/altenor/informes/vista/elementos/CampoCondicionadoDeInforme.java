package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.condiciones.ListaCondiciones;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;

import java.util.Map;

/**
 * Elemento CampoCondicionadoDeInforme
 * 
 * Contiene un campo con la lista de condiciones a aplicar.
 * 
 */
@SuppressWarnings("serial")
public class CampoCondicionadoDeInforme extends CampoDeInforme {

	/**
	 * Objeto que contiene la lista de condiciones asociadas al campo
	 */
	private ListaCondiciones m_ListaCondiciones = new ListaCondiciones();

	/**
	 * Contiene el alto del detalle en mm.
	 */
	private Double m_AltoDetalle = new Double(0);

	/**
	 * Contiene el ancho del detalle en mm.
	 */
	private Double m_AnchoDetalle = new Double(0);

	/**
	 * Contiene la posición X del detalle en mm.
	 */
	private Double m_XDetalle = new Double(0);

	/**
	 * Contiene la posición Y del detalle en mm.
	 */
	private Double m_YDetalle = new Double(0);

	/**
	 * Indica si se debe mostrar o no el detalle general del campo.
	 */
	private boolean m_MostrarDetalle = true;

	
	/**
	 * CONSTRUCTOR
	 * @param padre Padre del elemento
	 * @param x Posición X en mm
	 * @param y Posición Y en mm
	 * @param ancho Ancho en mm
	 * @param alto Alto en mm
	 * @param nombre Nombre del elemento
	 * @param id Identificador del elemento
	 */
	public CampoCondicionadoDeInforme(EditorSection padre, double x, double y,
			double ancho, double alto, String nombre, Integer id)
	{
		super(padre, x, y, ancho, alto, nombre, id);
	}

	/**
	 * @return the m_ListaCondiciones
	 */
	public ListaCondiciones getListaCondiciones() {
		return m_ListaCondiciones;
	}

	
	/**
	 * @return the m_AltoDetalle
	 */
	public Double getAltoDetalle() {
		return m_AltoDetalle;
	}


	/**
	 * @param altoDetalle the altoDetalle to set
	 */
	public void setAltoDetalle(Double altoDetalle) {
		this.m_AltoDetalle = altoDetalle;
	}


	/**
	 * @return the m_AnchoDetalle
	 */
	public Double getAnchoDetalle() {
		return m_AnchoDetalle;
	}


	/**
	 * @param anchoDetalle the anchoDetalle to set
	 */
	public void setAnchoDetalle(Double anchoDetalle) {
		this.m_AnchoDetalle = anchoDetalle;
	}


	/**
	 * @return the m_XDetalle
	 */
	public Double getXDetalle() {
		return m_XDetalle;
	}


	/**
	 * @param XDetalle the XDetalle to set
	 */
	public void setXDetalle(Double XDetalle) {
		this.m_XDetalle = XDetalle;
	}


	/**
	 * @return the m_YDetalle
	 */
	public Double getYDetalle() {
		return m_YDetalle;
	}


	/**
	 * @param YDetalle the YDetalle to set
	 */
	public void setYDetalle(Double YDetalle) {
		this.m_YDetalle = YDetalle;
	}


	/**
	 * @return the m_MostrarDetalle
	 */
	public boolean isMostrarDetalle() {
		return m_MostrarDetalle;
	}


	/**
	 * @param mostrarDetalle the mostrarDetalle to set
	 */
	public void setMostrarDetalle(boolean mostrarDetalle) {
		this.m_MostrarDetalle = mostrarDetalle;
	}


	@Override
    public Map<PropertyType, EditorElementProperty> getProperties() {
        Map<PropertyType, EditorElementProperty> properties = super.getProperties();

        PropertyType pTipo = PropertyType.ShowDetail;
        properties.put(pTipo, new EditorElementProperty(pTipo, String.valueOf(isMostrarDetalle()), true));

        pTipo = PropertyType.DetailPositionX;
        properties.put(pTipo, new EditorElementProperty(pTipo, String.valueOf(getXDetalle()), true));

        pTipo = PropertyType.DetailPositionY;
        properties.put(pTipo, new EditorElementProperty(pTipo, String.valueOf(getYDetalle()), true));

        pTipo = PropertyType.DetailWidth;
        properties.put(pTipo, new EditorElementProperty(pTipo, String.valueOf(getAnchoDetalle()), true));

        pTipo = PropertyType.DetailHeight;
        properties.put(pTipo, new EditorElementProperty(pTipo, String.valueOf(getAltoDetalle()), true));

        pTipo = PropertyType.Conditions;
        // Conditions is listed with an empty value and a false flag. setProperty has no case for
        // it, so a Conditions property is passed on to the parent.
        properties.put(pTipo, new EditorElementProperty(pTipo, "", false));

        return properties;
    }

	
    @Override
    public void setProperty(final EditorElementProperty property) {
    	try {
	    	boolean bAlterado = false;
	        switch (property.type)
	        {
	        	case ShowDetail:
	        		// The incoming text is compared with the current value's text so an unchanged
	        		// value sends no notification. Because the comparison is textual, "0" differs
	        		// from "0.0": it is parsed, stored as 0.0 and observers are notified anyway.
	        		if (!property.value.equals(String.valueOf(isMostrarDetalle())))
	        		{
	        			// Boolean.valueOf gives true only for "true" in any letter case. Any other
	        			// text, including an empty string, stores false.
	        			setMostrarDetalle(Boolean.valueOf(property.value));
	        			bAlterado = true;
	        		}
	        		break;
	        	case DetailPositionX:
	        		if (!property.value.equals(String.valueOf(getXDetalle())))
	        		{
	        			// Double.valueOf throws NumberFormatException for non-numeric text. The
	        			// catch below handles it and the stored value stays as it was.
	        			setXDetalle(Double.valueOf(property.value));
	        			bAlterado = true;
	        		}
	        		break;
	        	case DetailPositionY:
	        		if (!property.value.equals(String.valueOf(getYDetalle())))
	        		{
	        			setYDetalle(Double.valueOf(property.value));
	        			bAlterado = true;
	        		}
	        		break;
	        	case DetailWidth:
	        		if (!property.value.equals(String.valueOf(getAnchoDetalle())))
	        		{
	        			setAnchoDetalle(Double.valueOf(property.value));
	        			bAlterado = true;
	        		}
	        		break;
	        	case DetailHeight:
	        		if (!property.value.equals(String.valueOf(getAltoDetalle())))
	        		{
	        			setAltoDetalle(Double.valueOf(property.value));
	        			bAlterado = true;
	        		}
	        		break;
	            // Types not handled here go to CampoDeInforme, which in turn passes its unknown
	            // types further up.
	            default:
	                super.setProperty(property);
	                break;
	        }
	        
	        // Observers are notified at most once per call, and only for a change made in this
	        // class. The parent notifies for its own types.
	        if (bAlterado)
	        {
		    	observable.setObservableChanged();
		    	observable.notifyObservers(this);
	        }
    	}
    	catch(Exception ex)
    	{
    		ConectorInformes.sendLog("Error setting CampoCondicionadoDeInforme property:");
			ConectorInformes.sendLog("\t" + ex.toString());
			// Observers are notified even on failure, so views can redisplay the stored value,
			// which did not change.
			observable.setObservableChanged();
			observable.notifyObservers(this);
    	}
    }
}
