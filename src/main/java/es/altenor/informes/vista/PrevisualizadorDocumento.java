/*
 * Draws a scaled preview of a report page on a canvas: a grey background, the whole sheet, the
 * printable area inside the margins and, for label documents, the gaps and dotted dividers between
 * rows and columns. The page size in millimetres comes from the report parent's bounds and the
 * margins from the report itself. One scale factor maps millimetres to pixels so the whole page
 * fits the canvas with a minimum border. The four colours are created in the constructor, used on
 * each paint event and disposed with the canvas.
 */
package es.altenor.informes.vista;

import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.vista.elementos.EditorReport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class PrevisualizadorDocumento extends Canvas {
	
	/**
	 * Colours owned by this canvas; they are released in disposeWidget and must not be used after
	 * that.
	 */
	private Color colorFondo = null;
	private Color colorMargen = null;
	private Color colorZonaMargenes = null;
	private Color colorZonaImprimible = null;
	
	/**
	 * When null, painting draws nothing, not even the background.
	 */
	private EditorReport report = null;

	public PrevisualizadorDocumento(Composite padre, EditorReport report) {
		super(padre, SWT.BORDER | SWT.SHADOW_IN);
		
		this.report = report;
		
		colorZonaMargenes = new Color(null, 204, 153, 102);
		colorZonaImprimible = new Color(null, 51, 153, 204);
		colorFondo = new Color(null, 119, 136, 153);
		colorMargen = new Color(null, 255, 0, 0);
		
		addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				dibujarHoja(e.gc);
			}
		});
		
		// SWT colours hold system resources that garbage collection does not free, so they are
		// released when the canvas is disposed.
		addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				disposeWidget();
			}
		});
	}
	
	/**
	 * Computes the scale and centring offsets first, then paints back to front so later fills and
	 * lines overlay earlier ones.
	 */
	private void dibujarHoja(GC gc) {
		if (report != null) {
			int margenX = 0;
			int margenY = 0;
			double altoDocumento = report.getParent().getMmBounds().height;
			double anchoDocumento = report.getParent().getMmBounds().width; 
			int bordeMinimo = 20;
			double factor = 0;
			
			// Chooses the smaller of the width and height scales so the page fits both ways; e.g.
			// a 420x320 canvas and a 210x297 mm page give 400/210=1.905 against 300/297=1.010, so
			// factor=1.010, margenY=10 and margenX=(int)(420-212.12)/2=103.
			if (((getSize().x - bordeMinimo) / anchoDocumento) > ((getSize().y - bordeMinimo) / altoDocumento)) {
				factor = (getSize().y - bordeMinimo) / altoDocumento;
				margenY = bordeMinimo / 2;
				margenX = ((int)(getSize().x - (anchoDocumento * factor))) / 2;
			}
			else {
				factor = (getSize().x - bordeMinimo) / anchoDocumento;
				margenX = bordeMinimo / 2;
				margenY = ((int)(getSize().y - (altoDocumento * factor))) / 2;
			}
			
			// FONDO GRIS
			gc.setBackground(colorFondo);
			gc.fillRectangle(0, 0, getSize().x, getSize().y);
	
			// SE DIBUJA LA HOJA MARRON
			gc.setBackground(colorZonaMargenes);
			// The sheet covers the full page size; the margin zones stay visible where the
			// printable area is not painted over it.
			gc.fillRectangle(margenX, margenY, (int)(anchoDocumento * factor), (int)(altoDocumento * factor)); 
			
			// SE DIBUJA LA ZONA IMPRIMIBLE
			gc.setBackground(colorZonaImprimible);
			// Printable area is the page minus the four margins, offset by the left and top
			// margins.
			gc.fillRectangle(margenX + (int)(report.getMargenIzquierdo() * factor), 
					margenY + (int)(report.getMargenSuperior() * factor), 
					(int)((anchoDocumento - report.getMargenDerecho() - report.getMargenIzquierdo()) * factor),
					(int)((altoDocumento - report.getMargenSuperior() - report.getMargenInferior()) * factor));
			
			double altoFila;
			double anchoFila;
			if (report.getTipo() == TipoDocumento.Etiqueta) {

				if (report.getFilas() > 1) {
					// Height of one label row in pixels: the printable height minus the (filas-1)
					// gaps, scaled and split evenly; e.g. page 297, margins 10 and 10, gap 5 and 3
					// rows give (297-20-10)*factor/3 = 89*factor.
					altoFila = (altoDocumento - report.getMargenSuperior() - report.getMargenInferior()
							- (report.getMargenHorizontal() * (report.getFilas() - 1))) * factor / report.getFilas();
					for (int i = 1; i < report.getFilas(); i++) {
						// SE DIBUJA UNA LINEA HORIZONTAL MARRON EN LA ZONA IMPRIMIBLE
						if (report.getMargenHorizontal() > 0) {
							gc.setBackground(colorZonaMargenes);
							// Gap i starts below i rows and the i-1 gaps before it.
							gc.fillRectangle(margenX + (int)(report.getMargenIzquierdo() * factor), 
									(int)(margenY + (report.getMargenSuperior() * factor) 
											+ (i * altoFila) + ((i - 1) * (report.getMargenHorizontal() * factor))), 
									(int)((anchoDocumento - report.getMargenDerecho() - report.getMargenIzquierdo()) * factor),
									(int)(report.getMargenHorizontal() * factor));
						}
						// SE DIBUJA EL MARGEN INTERNO
						gc.setBackground(colorZonaMargenes);
						gc.setForeground(colorMargen);
						gc.setLineStyle(SWT.LINE_DOT);
						gc.setLineWidth(2);
						// Dotted line along the top edge of gap i, at the bottom of row i.
						gc.drawLine(margenX + (int)(report.getMargenIzquierdo() * factor), 
								(int)(margenY + (report.getMargenSuperior() * factor) 
										+ (i * altoFila) + ((i - 1) * (report.getMargenHorizontal() * factor))), 
								margenX + (int)((anchoDocumento - report.getMargenDerecho()) * factor),
								(int)(margenY + (report.getMargenSuperior() * factor)
										+ (i * altoFila) + ((i - 1) * (report.getMargenHorizontal() * factor))));

						// Dotted line along the bottom edge of gap i; with a zero gap it falls on
						// the previous line.
						gc.drawLine(margenX + (int)(report.getMargenIzquierdo() * factor), 
								(int)(margenY + (report.getMargenSuperior() * factor)
										+ (i * (altoFila + report.getMargenHorizontal() * factor))), 
									margenX + (int)((anchoDocumento - report.getMargenDerecho()) * factor),
					                (int)(margenY + (report.getMargenSuperior() * factor)
					                		+ (i * (altoFila + report.getMargenHorizontal() * factor))));
						
					}
				}
				if (report.getColumnas() > 1) {
					// Despite its name, this is the width of one label column, worked out the same
					// way as the row height, using the vertical gap.
					anchoFila = (anchoDocumento - report.getMargenDerecho() - report.getMargenIzquierdo()
							- (report.getMargenVertical() * (report.getColumnas() - 1))) * factor / report.getColumnas();
					for (int i = 1; i < report.getColumnas(); i++) {
						// SE DIBUJA UNA LINEA VERTICAL MARRON EN LA ZONA IMPRIMIBLE
						if (report.getMargenVertical() > 0) {
							gc.setBackground(colorZonaMargenes);
							gc.fillRectangle((int)(margenX + (report.getMargenIzquierdo() * factor) 
											+ (i * anchoFila) + ((i - 1) * (report.getMargenVertical() * factor))), 
									margenY + (int)(report.getMargenSuperior() * factor), 
									(int)(report.getMargenVertical() * factor),
									(int)((altoDocumento - report.getMargenInferior() - report.getMargenSuperior()) * factor));
						}
						// SE DIBUJA EL MARGEN INTERNO
						gc.setBackground(colorZonaMargenes);
						gc.setForeground(colorMargen);
						gc.setLineStyle(SWT.LINE_DOT);
						gc.setLineWidth(2);
						gc.drawLine((int)(margenX + (report.getMargenIzquierdo() * factor)
								+ (i * anchoFila) + ((i - 1) * (report.getMargenVertical() * factor))), 
								margenY + (int)(report.getMargenSuperior() * factor),
								(int)(margenX + (report.getMargenIzquierdo() * factor) 
										+ (i * anchoFila) + ((i - 1) * (report.getMargenVertical() * factor))), 
								margenY + (int)((altoDocumento - report.getMargenInferior()) * factor));

						gc.drawLine((int)(margenX + (report.getMargenIzquierdo() * factor)
								+ (i * (anchoFila + (report.getMargenVertical() * factor)))), 
								margenY + (int)(report.getMargenSuperior() * factor),
								(int)(margenX + (report.getMargenIzquierdo() * factor)
										+ (i * (anchoFila + (report.getMargenVertical() * factor)))), 
								margenY + (int)((altoDocumento - report.getMargenInferior()) * factor));					}
				}
			}
			// SE DIBUJA EL MARGEN EXTERNO
			gc.setForeground(colorMargen);
			gc.setLineStyle(SWT.LINE_DOT);
			gc.setLineWidth(2);
			// Drawn last so the printable-area outline stays above every fill.
			gc.drawRectangle(margenX + (int)(report.getMargenIzquierdo() * factor), 
					margenY + (int)(report.getMargenSuperior() * factor), 
					(int)((anchoDocumento - report.getMargenDerecho() - report.getMargenIzquierdo()) * factor),
					(int)((altoDocumento - report.getMargenSuperior() - report.getMargenInferior()) * factor));
		}
	}
	
	/**
	 * Queues a repaint so changes to the report's margins, rows or columns show on the next paint
	 * event.
	 */
	public void actualizar() {
		redraw();
	}
	
	/**
	 * Invoked from the dispose listener.
	 */
	public void disposeWidget() {
		colorFondo.dispose();
		colorZonaMargenes.dispose();
		colorZonaImprimible.dispose();
		colorMargen.dispose();		
	}
		
}
