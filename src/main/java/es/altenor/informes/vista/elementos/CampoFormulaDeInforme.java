package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.vista.GeneradorDeInformes;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.utils.PropertiesUtils;

import java.util.Map;

/**
 * Elemento CampoFormulaDeInforme
 * 
 * Elemento donde se almacenan los campos calculados por fórmulas
 * 
 */
@SuppressWarnings("serial")
public class CampoFormulaDeInforme extends CampoDeInforme
{
	/**
	 * Fórmula de tipo Formula asociada al campo
	 */
	private Formula formula = null;
	
	/**
	 * Período asociado al campo
	 */
	private int periodo = 1;
	
	/**
	 * Máscara aplicada en el campo en función del tipo de dato
	 */
	private String 	mascara = "";

	/**
	 * Angulo de rotación aplicado al texto en grados
	 */
	private String 	angulo = "";
	
	/**
	 * CONSTRUCTOR
	 * @param padre Objeto padre
	 * @param x Posición X en mm.
	 * @param y Posición Y en mm.
	 * @param ancho Ancho en mm.
	 * @param alto Alto en mm.
	 * @param nombre Nombre del elemento
	 * @param id Identificador único del elemento
	 * @param formula Fórmula asociada al campo (Debe existir)
	 */
	public CampoFormulaDeInforme(EditorSection padre, double x, double y,
			double ancho, double alto, String nombre, Integer id, Formula formula)
	{
		super(padre, x, y, ancho, alto, nombre, id);
		
		// The formula must not be null: getProperties calls getDescripcion on it without a check.
		this.formula = formula;
		
		//Alineación a la derecha por defecto
		setAlineacion(PropertiesUtils.TextAlign.Right);
	}


	/**
	 * @return the formula
	 */
	public Formula getFormula() {
		return formula;
	}


	/**
	 * @return the periodo
	 */
	public int getPeriodo() {
		return periodo;
	}


	/**
	 * @param periodo the periodo to set
	 */
	public void setPeriodo(int periodo) {
		this.periodo = periodo;
	}

	
	/**
	 * @return the mascara
	 */
	public String getMascara() {
		return mascara;
	}


	/**
	 * @param mascara the mascara to set
	 */
	public void setMascara(String mascara) {
		this.mascara = mascara;
	}


	/**
	 * @return the angulo
	 */
	@Override
	public String getAngulo() {
		return angulo;
	}


	/**
	 * @param angulo the angulo to set
	 */
	@Override
	public void setAngulo(String angulo) {
		// Only this class's field is set, not the parent's. Drawing and properties read it through
		// the overridden getAngulo.
		this.angulo = angulo;
	}
	

	@Override
    public Map<PropertyType, EditorElementProperty> getProperties()
	{
		Map<PropertyType, EditorElementProperty> properties = super.getProperties();

		//Quitar la propiedad de CAMPO DE INFORME
		properties.remove(PropertyType.DocumentField);
		//Quitar la propiedad de REPETICION
		properties.remove(PropertyType.Repetition);

		PropertyType pTipo = PropertyType.FORMULA;
        // The formula is shown with the false flag, unlike the other entries set with true.
        // setProperty has no FORMULA case, so such a property goes to the parent.
        properties.put(pTipo, new EditorElementProperty(pTipo, formula.getDescripcion(), false));

        pTipo = PropertyType.Mask;
        properties.put(pTipo, new EditorElementProperty(pTipo, getMascara(), true));

        pTipo = PropertyType.Angle;
        properties.put(pTipo, new EditorElementProperty(pTipo, getAngulo(), true));

        //El período solo se incluye si el generador tiene períodos
        boolean aplicable = true;
        // With zero periods in the generator, PERIOD is omitted, while the stored periodo keeps
        // its value (1 by default).
        if (GeneradorDeInformes.getPeriodos() == 0)
        {
        	aplicable = false;
        }
        if (aplicable)
        {
	        pTipo = PropertyType.PERIOD;
	        properties.put(pTipo, new EditorElementProperty(pTipo, String.valueOf(getPeriodo()), true));
        }
        
        return properties;
    }


	@Override
    public void setProperty(final EditorElementProperty property)
	{
		try {
	    	boolean bAlterado = false;
	        switch (property.type)
	        {
	            case PERIOD:
	        		if (!property.value.equals(String.valueOf(this.getPeriodo())))
	        		{
	        			// Integer.valueOf throws on non-numeric text; the catch logs it and keeps
	        			// the old period. Zero and negative values are not rejected here.
	        			this.setPeriodo(Integer.valueOf(property.value));
	        			bAlterado = true;
	        		}
	                break;
	            case Mask:
	        		if (!property.value.equals(this.getMascara()))
	        		{
	        			this.setMascara(property.value);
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
			ConectorInformes.sendLog("Error setting CampoFormulaDeInforme property:");
			ConectorInformes.sendLog("\t" + ex.toString());
			this.observable.setObservableChanged();
			this.observable.notifyObservers(this);
		}
    }
	
}
