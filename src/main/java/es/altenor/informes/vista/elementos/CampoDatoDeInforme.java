package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.informes.modelo.enums.TipoCampoDato;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.enums.TipoDTD;

import java.util.Map;

/**
 * Elemento CampoDatoDeInforme
 * 
 * Campo de informe asociado a un dato con tipo, máscara y ángulo
 * 
 */
@SuppressWarnings("serial")
public class CampoDatoDeInforme extends CampoDeInforme
{
	/**
	 * Tipo de campo del documento
	 */
	private TipoCampoDato tipoCampo = TipoCampoDato.DatoString;

	/**
	 * Máscara aplicada en el campo en función del tipo de dato
	 */
	private String 	mascara = "";
	
	/**
	 * Angulo de rotación aplicado al texto en grados
	 */
	private String 	angulo = "";

	/**
	 * Efecto aplicado sobre el texto (0 a 3):
	 * bit 1-Subrayado
	 * bit 2-Tachado
	 */
	private int fontEffect = 0;

	
	/**
	 * Tipo del campo según el documento descriptor de tipos (DTD)
	 */
	private TipoDTD.DTDType tipoDTD = TipoDTD.DTDType.DTD_string;
	
	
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
	public CampoDatoDeInforme(EditorSection padre, double x, double y, 
			double ancho, double alto, String nombre, Integer id)
	{
		super(padre, x, y, ancho, alto, nombre, id);
	}

	
	/**
	 * @return the tipoCampo
	 */
	public TipoCampoDato getTipoCampo() {
		return tipoCampo;
	}


	/**
	 * @param tipoCampo the tipoCampo to set
	 */
	public void setTipoCampo(TipoCampoDato tipoCampo) {
		this.tipoCampo = tipoCampo;
	}


	@Override
    public Map<PropertyType, EditorElementProperty> getProperties()
	{
        Map<PropertyType, EditorElementProperty> properties = super.getProperties();

        PropertyType pTipo = PropertyType.DataFieldType;
        // The enum name() is the round-trip form. setProperty turns it back with valueOf, which
        // throws IllegalArgumentException on an unknown name; the catch handles that.
        properties.put(pTipo, new EditorElementProperty(pTipo, getTipoCampo().name(), false));

        pTipo = PropertyType.TextAdjust;
        properties.put(pTipo, new EditorElementProperty(pTipo, getTipoAjuste().name(), true));
        
        pTipo = PropertyType.Mask;
        properties.put(pTipo, new EditorElementProperty(pTipo, getMascara(), true));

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
	        	case DataFieldType:
	        		// Text comparison against name() means that only an exact, case-sensitive enum
	        		// name is treated as unchanged.
	        		if (!property.value.equals(this.getTipoCampo().name()))
	        		{
	        			setTipoCampo(TipoCampoDato.valueOf(property.value));
	        			bAlterado = true;
	        		}
	        		break;
	            case TextAdjust:
	        		// TextAdjust is handled here although the tipoAjuste field lives in
	        		// CampoDeInforme. That class's setProperty has no case for it, so it must stay
	        		// here.
	        		if (!property.value.equals(this.getTipoAjuste().name()))
	        		{
	        			setTipoAjuste(TipoAjuste.valueOf(property.value));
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
	                // Types not handled here, such as TextAlign and DocumentField, are applied by
	                // CampoDeInforme.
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
			ConectorInformes.sendLog("Error setting CampoDatoDeInforme property:");
			ConectorInformes.sendLog("\t" + ex.toString());
			this.observable.setObservableChanged();
			this.observable.notifyObservers(this);
		}
    }


	/**
	 * @return the mascara
	 */
	public String getMascara() {
		return mascara;
	}


	/**
	 * @return the fontEffect
	 */
	@Override
	public int getFontEffect() {
		return fontEffect;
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
		this.angulo = angulo;
		// The parent's own angulo field is kept equal to this one. Reads go through the overridden
		// getAngulo, which returns this class's field.
		super.setAngulo(angulo);
	}

	/**
	 * Valores fuera del rango 0 a 3 se guardan como 0
	 * @param effect the fontEffect to set
	 */
	@Override
	public void setFontEffect(int effect) {
		
		// Only 0 to 3 is kept, the values the two effect bits can form: bit value 1 is underline,
		// 2 is strikethrough, 3 is both. For example, 5 or -1 is stored as 0, meaning no effect.
		if ((effect<0) || (effect>3))
		{
			fontEffect = 0;
		}
		else
		{
			this.fontEffect = effect;
		}
	}
	
	
	/**
	 * Devuelve el tipo de DTD asociado al campo
	 * @return the tipoDTD
	 */
	public TipoDTD.DTDType getTipoDTD() {
		return tipoDTD;
	}

	
	/**
	 * Establece el tipo de DTD asociado al campo
	 * @param tipoDTD the tipoDTD to set
	 */
	public void setTipoDTD(TipoDTD.DTDType tipoDTD) {
		this.tipoDTD = tipoDTD;
	}

}
