/*
 * A report field drawn as a barcode image, with an optional line of text under it and an optional
 * rotation held as a string of degrees. Its property map offers the barcode type, mask and
 * show-text flag, and drops the font, colour and margin options it inherits; setProperty applies
 * edits and notifies observers. drawElement gets the image from GeneradorDeInformes and scales it
 * into the element's pixel bounds. When the angle parses as an integer, the image is rotated about
 * its top-left corner. It then writes the mask-based or sample text centred beneath, cut down to
 * the image width.
 */
package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesCodigosDeBarra;
import es.altenor.informes.modelo.enums.TipoCodigoBarras;
import es.altenor.informes.vista.GeneradorDeInformes;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;

import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;

public class CampoCodigoBarrasDeInforme extends CampoDeInforme
{
	private TipoCodigoBarras tipoCodigo;
	/**
	 * Mask and angle start empty, which drawElement treats as no mask and no rotation.
	 */
	private String mascara = "";
	private String angulo = "";
	private boolean mostrarTexto = true;
	
	public CampoCodigoBarrasDeInforme( EditorSection padre, double columna, double fila, double ancho, double alto, String nombre, Integer id )
	{
		super( padre, columna, fila, ancho, alto, nombre, id );
		
		// New barcodes are bound to this field expression and default to EAN128_GS1.
		setCampoDeInforme( "@{codigoBarras}" );
		tipoCodigo = TipoCodigoBarras.EAN128_GS1;
	}
	
	public TipoCodigoBarras getTipoCodigo()
	{
		return tipoCodigo;
	}
	
	public void setTipoCodigo( TipoCodigoBarras tipoCodigo )
	{
		this.tipoCodigo = tipoCodigo;
	}

	@Override
	public Map<PropertyType, EditorElementProperty> getProperties()
	{
		Map<PropertyType, EditorElementProperty> properties = super.getProperties();

		properties.remove( PropertyType.TTFFont );
		properties.remove( PropertyType.FontSize );
		properties.remove( PropertyType.FieldAlign );
		properties.remove( PropertyType.Color );
		properties.remove( PropertyType.BackgroundColor );
		properties.remove( PropertyType.MarginColor );
		properties.remove( PropertyType.MarginLine );
		properties.remove( PropertyType.ShowMargin );
		properties.remove( PropertyType.DocumentField );
		
		PropertyType type = PropertyType.BarCode;
		properties.put( type, new EditorElementProperty( type, getTipoCodigo().name() , true ) );
		
		type = PropertyType.CodeBarMask;
		// Unlike the other two added properties, the mask entry is built with false as its flag.
		EditorElementProperty property = new EditorElementProperty( type, getMascara(), false );
		properties.put( type, property );
		
		type = PropertyType.ShowText;
		property = new EditorElementProperty( type, String.valueOf( isMostrarTexto() ), true );
		properties.put( type, property );
		
		return properties;
	}
	
	@Override
	public void setProperty( EditorElementProperty property )
	{
		try
		{
			boolean bAlterado = false;
			
			switch( property.type )
			{
			case BarCode:
				if( !property.value.equals( getTipoCodigo().name() ) )
				{
					setTipoCodigo( TipoCodigoBarras.valueOf( property.value ) );
					bAlterado = true;
				}
				break;
			case CodeBarMask:
				if( !property.value.equals( getMascara() ) )
				{
					setMascara( property.value );
					bAlterado = true;
				}
				break;
			case Angle:
				if( !property.value.equals( getAngulo() ) )
				{
					setAngulo( property.value );
					bAlterado = true;
				}
				break;
			case ShowText:
				// The flag is compared as its "true"/"false" text. Boolean.valueOf gives true only
				// for "true", ignoring case, so any other value sets it to false.
				if( !property.value.equals( String.valueOf( isMostrarTexto() ) ) )
				{
					setMostrarTexto( Boolean.valueOf( property.value ) );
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
			ConectorInformes.sendLog("Error setting CampoCodigoBarra property:");
			ConectorInformes.sendLog( "\t" + e.toString() );
			observable.setObservableChanged();
			observable.notifyObservers( this );
		}
	}

	@Override
	public void drawElement( GC gc )
	{
		//Calcular pixeles reales según modelo
		Point dpi = gc.getDevice().getDPI();
		// Model bounds are turned into pixels with the device's DPI, so the drawn size follows the
		// resolution of the device being drawn on.
		Rectangle area = getPixelBounds(dpi.x, dpi.y );
		Image imagen = null;
		
		//Creación de la imagen a mostrar del FIELD
		imagen = GeneradorDeInformes.getCodigoBarras( this );
		if( imagen != null )
		{
			// A blank angle skips rotation. A non-numeric angle makes parseInt throw before any
			// transform is created, so the catch draws the image unrotated in the same bounds.
			if( !getAngulo().trim().isEmpty() )
			{
				try
				{
					int degrees = Integer.parseInt( getAngulo() );
					
					Transform oldTransform  = new Transform( gc.getDevice() );
					
					gc.getTransform( oldTransform );
					oldTransform.translate( area.x, area.y );
					oldTransform.rotate( - degrees );
					gc.setTransform( oldTransform );
					gc.drawImage(imagen, 
							0, 
							0, 
							imagen.getBounds().width, 
							imagen.getBounds().height,
							0, 
							0,
							area.width,
							area.height);
					// The rotation and then the translation are undone in reverse order, so the GC
					// gets back the transform it had before drawing.
					oldTransform.rotate( degrees );
					oldTransform.translate( - area.x, - area.y );
					gc.setTransform( oldTransform );
					oldTransform.dispose();
				}
				catch( Exception e )
				{
					gc.drawImage(imagen, 
							0, 
							0, 
							imagen.getBounds().width, 
							imagen.getBounds().height,
							area.x, 
							area.y,
							area.width,
							area.height);
				}
			}
			else
			{
				gc.drawImage(imagen, 
						0, 
						0, 
						imagen.getBounds().width, 
						imagen.getBounds().height,
						area.x, 
						area.y,
						area.width,
						area.height);
			}
			
			
			
			if( isMostrarTexto() )
			{
				Font fuenteAnterior = gc.getFont();
				Font fuenteActual = null;
				// A temporary font is built from the element's font description. It is disposed,
				// and the previous font restored, once the text is drawn.
				if( getFuente() != null )
					fuenteActual = new Font( gc.getDevice(), getFuente().getName(), getFuente().getSize(), getFuente().getStyle() );
				
				//Si hay fuente se actualiza
				if( fuenteActual != null )
				{
					gc.setFont(fuenteActual);
				}
				
				//Se toma como texto base la mascara del código de barras
				String texto = null;
				// A non-empty mask is formatted for the barcode type; without one, a fixed sample
				// string is picked by barcode family.
				if( mascara != null && !mascara.equals( "" ) )
				{
					texto = FuncionesCodigosDeBarra.formatearCodigoDeBarras( getTipoCodigo(), getMascara(), null );
				}
				else if( tipoCodigo.equals( TipoCodigoBarras.EAN128_GS1 ) ||
						 tipoCodigo.equals( TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL ) ||
						 tipoCodigo.equals( TipoCodigoBarras.CODE128 ) )
				{
					texto = "(02)01231231231232(17)200402(10)190120"; 
				}
				else
				{
					texto = "19712345";
				}
				
				String textoEscribir = texto;
				// The loop drops one trailing character per pass and measures again. For example,
				// with a 100 px wide image and 130 px of text, characters are removed until the
				// width is at most 100.
				Point dimensiones = gc.stringExtent( texto );
				
				//Se recorta el texto hasta que quepa en el ancho de la imagen del codigo
				while( dimensiones.x > area.width )
				{
					textoEscribir = textoEscribir.substring( 0, textoEscribir.length() - 1 );
					dimensiones = gc.stringExtent( textoEscribir );
				}
				
				//Se ajustan las coordenadas del texto para que se muestre debajo del codigo y centrado
				if( !getAngulo().trim().isEmpty() )
				{
					// tr keeps the current transform so it can be restored afterwards. The second
					// transform is translated and rotated like the image, so the text turns with
					// the code and is placed relative to the element's origin.
					Transform  tr = new Transform ( gc.getDevice() );
					gc.getTransform( tr );
					Transform transform = new Transform( gc.getDevice() );
					gc.getTransform( transform );
					transform.translate( area.x, area.y );
					
					// A non-numeric angle leaves the text unrotated, as image drawing does.
					int degrees;
					try
					{
						degrees = Integer.parseInt( getAngulo() );
					}
					catch( NumberFormatException e )
					{
						degrees = 0;
					}
					transform.rotate( - degrees ) ;
					
					gc.setTransform( transform );
					//Pintamos el texto  con el centrado correspondiente
					gc.drawText( textoEscribir, ( area.width / 2 ) - ( dimensiones.x / 2 ), area.height + 2 );
					gc.setTransform( tr );
					tr.dispose();
					transform.dispose();
				}
				else
				{
					// The text is centred under the image with a 2 px gap. With area.x = 10, width
					// 200 and text 150 px wide, x = 10 + 100 − 75 = 35.
					gc.drawText( textoEscribir, area.x + ( area.width / 2 ) - ( dimensiones.x / 2 ), area.y + area.height + 2 );
				}
				
				//Devolver la fuente por defecto
				if( fuenteActual != null )
				{
					gc.setFont(fuenteAnterior);
					fuenteActual.dispose();
				}
			}
		}
		
		//Pintar marcos
		if( isSelected )
			drawBorder( gc );
	}

	public String getMascara()
	{
		return mascara;
	}

	public void setMascara( String mascara )
	{
		this.mascara = mascara;
	}

	/**
	 * The angle is stored as text and only parsed when the element is drawn.
	 */
	@Override
	public String getAngulo()
	{
		return angulo;
	}

	@Override
	public void setAngulo( String angulo )
	{
		this.angulo = angulo;
	}

	public boolean isMostrarTexto()
	{
		return mostrarTexto;
	}

	public void setMostrarTexto( boolean mostrarTexto )
	{
		this.mostrarTexto = mostrarTexto;
	}
}
