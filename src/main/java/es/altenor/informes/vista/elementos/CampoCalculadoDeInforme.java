/*
 * A report field whose value is computed: it holds a result type, an accumulation scope and an
 * arithmetic operation, shows them as editor properties and accepts edits to them. New instances
 * start as CalculadoInteger with section accumulation and a sum operation.
 */
package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.Operacion;
import es.altenor.informes.modelo.Operador;
import es.altenor.informes.modelo.enums.TipoAcumulado;
import es.altenor.informes.modelo.enums.TipoCampoCalculado;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;

import java.util.Map;

public class CampoCalculadoDeInforme extends CampoDeInforme
{
	private TipoCampoCalculado tipoCalculado = TipoCampoCalculado.CalculadoInteger;
	private TipoAcumulado tipoAcumulado;
	private Operacion operacion;
	
	public CampoCalculadoDeInforme( EditorSection padre, double columna, double fila, double ancho, double alto, String nombre, Integer id )
	{
		super( padre, columna, fila, ancho, alto, nombre, id );
		setTipoAcumulado( TipoAcumulado.Seccion );
		setOperacion( new Operacion( Operador.Suma ) );
	}
	
	public TipoAcumulado getTipoAcumulado()
	{
		return tipoAcumulado;
	}
	public void setTipoAcumulado( TipoAcumulado tipo )
	{
		this.tipoAcumulado = tipo;
	}

	public Operacion getOperacion()
	{
		return operacion;
	}
	public void setOperacion( Operacion operacion )
	{
		this.operacion = operacion;
	}
	public TipoCampoCalculado getTipoCalculado()
	{
		return tipoCalculado;
	}
	public void setTipoCalculado( TipoCampoCalculado tipo )
	{
		this.tipoCalculado = tipo;
	}

	/**
	 * The inherited document-field entry is removed and four entries are added. Each holds an enum
	 * constant name, except the field entry, which holds the raw field string.
	 */
	@Override
	public Map<PropertyType, EditorElementProperty> getProperties()
	{
		Map<PropertyType, EditorElementProperty> properties = super.getProperties();
		properties.remove( PropertyType.DocumentField );
		
		PropertyType type = PropertyType.CalculatedType;
		properties.put( type, new EditorElementProperty( type, getTipoCalculado().name() , true ) );
		
		type = PropertyType.AcumulationType;
		properties.put( type, new EditorElementProperty( type, getTipoAcumulado().name() , true ) );
		
		type = PropertyType.Operation;
		properties.put( type, new EditorElementProperty( type, getOperacion().getOperador().name() , true ) );
		
		type = PropertyType.Field;
		properties.put( type, new EditorElementProperty( type, getCampoDeInforme(), true ) );
		
		return properties;
	}
	
	/**
	 * Each case applies the incoming text only when it differs from the current value, and only
	 * then sets bAlterado. This means observers are not notified for an unchanged value. Property
	 * types not handled here are passed to the parent.
	 */
	@Override
	public void setProperty( EditorElementProperty property )
	{
		try
		{
			boolean bAlterado = false;
			
			switch( property.type )
			{
			case CalculatedType:
				if( !property.value.equals( getTipoCalculado().name() ) )
				{
					// valueOf throws on a name that is not a constant, which lands in the catch
					// below.
					setTipoCalculado( TipoCampoCalculado.valueOf( property.value ) );
					bAlterado = true;
				}
				break;
			case AcumulationType:
				if( !property.value.equals( getTipoAcumulado().name() ) )
				{
					setTipoAcumulado( TipoAcumulado.valueOf( property.value ) );
					bAlterado = true;
				}
				break;
			case Operation:
				// A null operation counts as a change, so any valid operator name installs a new
				// Operacion.
				if( getOperacion() == null || !property.value.equals( getOperacion().getOperador().name() ) )
				{
					setOperacion( new Operacion( Operador.valueOf( property.value ) ) );
					bAlterado = true;
				}
				break;
			case Field:
				if( !property.value.equals( getCampoDeInforme() ) )
				{
					setCampoDeInforme( property.value );
					bAlterado = true;
				}
				break;
			default:
				super.setProperty( property );
				break;
			}
			
			if( bAlterado )
			{
				observable.setObservableChanged();
				observable.notifyObservers( this );
			}
		}
		catch(Exception e)
		{
			// Observers are notified even when the edit failed, so they get a change event
			// although the stored value stayed the same.
			ConectorInformes.sendLog("Error setting CampoCalculadoDeInforme property:");
			ConectorInformes.sendLog( "\t" + e.toString() );
			observable.setObservableChanged();
			observable.notifyObservers( this );
		}
	}
}
