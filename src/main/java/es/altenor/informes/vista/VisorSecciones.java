/*
 * Paints a scaled-down preview of a report page on a canvas: a shadow, the margin zone, the
 * printable area inside the report margins, and the outline of each section nested in the report.
 * paintControl works out the scale factor and pixel offsets on every paint and stores them in
 * fields. The recursive dibujarElemento then reads those fields, so it depends on paintControl
 * having run first in the same paint. The section the container marks as current is highlighted,
 * its nested sections get another colour, and a tooltip with its name is shown beside the page.
 */
package es.altenor.informes.vista;

import es.altenor.informes.vista.GeneradorDeInformes.TipoColor;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.widgets.editor.elements.EditorElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolTip;

public class VisorSecciones extends Canvas
{
	private EditorReport report = null;
	private ContenedorDeInforme container = null;
	private int margenX = 0;
    private int margenY = 0;
    private ToolTip tooltip = null;
    
    /**
     * Millimetres-to-pixels scale, set on each paint; it stays 0 until a report has been painted
     * once.
     */
    private Double factor = 0.0;
    
	public VisorSecciones( Composite parent, int SWTStyle, ContenedorDeInforme container, EditorReport report )
	{
		super(parent, SWTStyle);
		
		this.report = report;
		this.container = container;
		
		setBackground( GeneradorDeInformes.getColor( TipoColor.FONDO ) );
		
		addPaintListener( new PaintListener()
		{
			@Override
			public void paintControl( PaintEvent event )
			{
				VisorSecciones.this.paintControl( event.gc );
			}
		} );
	}

	private void paintControl( GC gc )
	{
		if( report != null )
		{
			//Ocultar el tooltip si existe
			if( tooltip != null )
				tooltip.setVisible( false );
			
			double altoDocumento = report.getParent().getMmBounds().height;
			double anchoDocumento = report.getParent().getMmBounds().width;
			
			// 60 px are reserved in total on the axis that limits the fit, 30 px on each side.
			int bordeMinimo = 60;
			
			//Calcular factor de escala del dibujo
			factor = 0d;
			// The axis whose ratio is smaller is the one that limits the fit, so the whole page
			// keeps its proportions. Example: a 660x460 canvas and a 210x297 mm page give 600/210
			// ≈ 2.86 against 400/297 ≈ 1.35. Height limits, so factor ≈ 1.35, margenY = 30 and
			// margenX = (int)(660 − 282.8) / 2 = 188.
			if( ( getSize().x - bordeMinimo) / anchoDocumento > ( getSize().y - bordeMinimo ) / altoDocumento )
			{
				factor = ( getSize().y - bordeMinimo ) / altoDocumento;
				margenY = bordeMinimo / 2;
				margenX = (int) ( getSize().x - ( anchoDocumento * factor ) ) / 2;
			}
			else
			{
				factor = ( getSize().x - bordeMinimo) / anchoDocumento;
				margenX = bordeMinimo / 2;
				margenY = ( int ) ( getSize().y - ( altoDocumento * factor ) ) / 2;
			}
			
			//Dibujar sombra
			gc.setBackground( GeneradorDeInformes.getColor( TipoColor.SOMBRA ) );
    		gc.fillRectangle( margenX + 5, margenY + 5,
					( int ) ( anchoDocumento * factor.doubleValue() ),
					( int ) ( altoDocumento * factor.doubleValue() ) );
			
			//Rellenar area de margenes
			gc.setBackground( GeneradorDeInformes.getColor( TipoColor.ZONA_MARGENES ) );
    		gc.fillRectangle( margenX , margenY,
					( int ) ( anchoDocumento * factor.doubleValue() ),
					( int ) ( altoDocumento * factor.doubleValue() ) );
    		
    		//Rellenar area del documento
			gc.setBackground( GeneradorDeInformes.getColor( TipoColor.DOCUMENTO ) );
    		// The printable area starts at the left and top margins and is narrowed by both
    		// margins on each axis, in millimetres before scaling.
    		gc.fillRectangle( margenX + ( int ) ( report.getMargenIzquierdo().doubleValue() * factor.doubleValue() ),
    						  margenY + ( int ) ( report.getMargenSuperior().doubleValue() * factor.doubleValue() ),
					( int ) ( ( anchoDocumento - report.getMargenDerecho().doubleValue() - report.getMargenIzquierdo().doubleValue() ) * factor.doubleValue() ),
					( int ) ( ( altoDocumento - report.getMargenInferior().doubleValue() - report.getMargenSuperior().doubleValue() ) * factor.doubleValue() ) );
    		
    		//Borde del documento
    		gc.setForeground( GeneradorDeInformes.getColor( TipoColor.MARGEN ) );
    		gc.drawRectangle( margenX, margenY,
					( int ) ( anchoDocumento * factor.doubleValue() ),
					( int ) ( altoDocumento * factor.doubleValue() ) );
    		
    		// These are set after the page border is drawn, so only the section outlines are
    		// dashed and 2 px wide.
    		gc.setLineWidth( 2 );
    		gc.setLineStyle( SWT.LINE_DASH );
    		
    		//Dibujar secciones
    		for( EditorElement elemento : report.getElements() )
    			dibujarElemento( gc, elemento, factor, null );
		}
	}
	
	/**
	 * Elements that are not an EditorSection are skipped along with anything inside them. A null
	 * colour means no enclosing section is the current one, so the section checks for itself. Once
	 * the current section is found, the child colour is passed down to every section nested below
	 * it.
	 */
	private void dibujarElemento( GC gc, EditorElement elemento, double factor, Color color )
	{	
		if( elemento instanceof EditorSection )
		{
			EditorSection seccion = ( EditorSection ) elemento;
			
			if( color == null )
			{
				gc.setForeground( GeneradorDeInformes.getColor( TipoColor.SECCION ) );
				//Se dibuja la seccion mas brillante que las secciones que contiene en caso de que la seccion sea la actual
	    		if( container.getSeccionActual() == seccion )
	    		{
	    			// The tooltip is created once and reused. paintControl hides it at the start
	    			// of every paint, so it only stays visible while a current section is being
	    			// drawn.
	    			if( tooltip == null )
	    			{
	    				tooltip = new ToolTip( getShell(), SWT.NONE );
	    				tooltip.setAutoHide( false );
	    			}
	    			
	    			tooltip.setMessage( seccion.getName() );
	    			Point loc = toDisplay( getLocation() );
	    			// The tooltip is lowered by the section's scaled top plus half the vertical
	    			// page offset.
	    			tooltip.setLocation( loc.x, loc.y + (int) (seccion.getMmBounds().y * factor) + this.margenY / 2 );
	    			tooltip.setVisible( true );
	    			
	    			gc.setForeground( GeneradorDeInformes.getColor( TipoColor.SECCION_ACTUAL ) );
	    			color = GeneradorDeInformes.getColor( TipoColor.SECCION_HIJA );
	    		}
			}
			else
			{
				gc.setForeground( color );
			}
			
			//Se dibuja el elemento
			gc.drawRectangle( margenX + ( int ) ( seccion.getMmBounds().x * factor ),
							  margenY + ( int ) ( seccion.getMmBounds().y * factor ),
					( int ) ( seccion.getMmBounds().width * factor ),
					( int ) ( seccion.getMmBounds().height * factor ) );
			
			//Se recorren y dibujan los elementos que contiene la seccion
			for( EditorElement subSeccion : seccion.getElements() )
				dibujarElemento( gc, subSeccion, factor, color );
		}
	}

	public void ocultarTooltip()
	{
		if( tooltip != null )
			tooltip.setVisible( false );
	}
}
