/*
 * Builds a modal SWT dialog where the user assembles an ordered list of date periods and chooses a
 * template document for a report. The static open method creates the shell, embeds this composite,
 * optionally preloads five calendar-year periods, and runs the event loop until the shell is
 * disposed. It then appends the accepted periods to the caller's list and returns an ImpresionVO
 * carrying the template file name, with a null first argument. Each period is checked by
 * validarFechas, added as a dd/MM/yyyy table row, and can be moved or removed from the toolbar,
 * which renumbers the id column. Validating parses the rows into Periodo objects in listaPeriodos
 * and closes the shell, which ends the loop in open.
 */
package es.altenor.informes.vista;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.vo.ImpresionVO;
import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.enums.Mes;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.generador.componentes.EditorOptions;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.resources.ResourceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Composite holding every widget of the dialog plus the results that open reads back after the
 * shell has been disposed.
 */
public class InterpreteInformesAvanzados extends Composite {
	/**
	 * Required number of periods; zero means any count of at least one. The add handler blocks
	 * once this many rows exist, and validar demands exactly this many.
	 */
	private int periodos;
	/**
	 * Filled only by validar and returned as the same instance by getPeriodos; open copies its
	 * contents into the caller's list.
	 */
	private ArrayList<Periodo> listaPeriodos = new ArrayList<Periodo>();
	/**
	 * File name only, taken from the file dialog result after the file is copied into the
	 * templates folder; stays null until a document is chosen.
	 */
	private String documentoPlantilla = null;
	
	// Máscaras de validación para las fechas
	private static final String MASCARA_FECHA = "dd/MM/yyyy";
	/**
	 * Shared parser and formatter for the table's text: validar parses both columns with it and
	 * agregarPeriodo formats computed end dates with it, so every row must keep the dd/MM/yyyy
	 * shape.
	 */
	private static final SimpleDateFormat formateador = new SimpleDateFormat(MASCARA_FECHA);
	/**
	 * Free-date mode accepts either eight bare digits in ddMMyyyy order or the same digits with
	 * slashes; validarFechas strips slashes before parsing, so both forms end up identical.
	 */
	private static final String VALIDADOR_FECHA = "[0-9]{8}";
	private static final String VALIDADOR_FECHA_SEPARADOR = "[0-9]{2}/[0-9]{2}/[0-9]{4}";
	/**
	 * Pattern for the strict parse of slash-free free-date text inside validarFechas.
	 */
	private static final String MASCARA_VALIDACION = "ddMMyyyy";
	
	// Enumerados para los periodos
	private enum TipoPeriodo {
		/**
		 * Each constant's nombre holds the localized text looked up when the enum initializes, not
		 * the resource key. The combo shows these texts, and getTipo maps the selected text back
		 * to a constant. Every type except LIBRE derives the end date from the start month; LIBRE
		 * takes an explicit end year and month.
		 */
		MENSUAL("SELECTOR_PERIODOS_PERIODO_MENSUAL"),
		BIMENSUAL("SELECTOR_PERIODOS_PERIODO_BIMENSUAL"),
		TRIMESTRAL("SELECTOR_PERIODOS_PERIODO_TRIMESTRAL"), 
		CUATRIMESTRAL("SELECTOR_PERIODOS_PERIODO_CUATRIMESTRAL"), 
		SEMESTRAL("SELECTOR_PERIODOS_PERIODO_SEMESTRAL"), 
		ANUAL("SELECTOR_PERIODOS_PERIODO_ANUAL"), 
		LIBRE("SELECTOR_PERIODOS_PERIODO_LIBRE");
		
		/**
		 * Replaced by the localized text in the constructor, so comparisons against the combo's
		 * text match only while the resource text stays the same.
		 */
		private String nombre;
		TipoPeriodo( String nombre ) {
			this.nombre = ResourceManager.getText( "GeneradorDeInformes" , nombre );
		}
		
	    /**
	     * Returns the first constant whose localized text equals the argument exactly, or null
	     * when none matches; if two keys resolved to the same text, the earlier constant would
	     * win.
	     */
	    private static TipoPeriodo getTipo( String nombre ) {
	    	for ( TipoPeriodo tipo : values() ) {
	    		if ( tipo.nombre.equals(nombre) ) {
	  	    		return tipo;
	    		}
	    	}
	    	return null;
	    }
	};
	
	/**
	 * Start inputs: the year accepts digits only through verifyAnyo, the month comes from the
	 * read-only Mes combo, and the typed date is enabled only while permitirFechaLibre is checked.
	 */
	private StyledText anyoDesde;
	private Combo mesDesde;
	private StyledText fechaDesde;
	
	/**
	 * End inputs: the year and month are enabled only when the type is LIBRE and free-date mode is
	 * off, while fechaHasta is enabled only in free-date mode.
	 */
	private Combo tipoPeriodo;
	private StyledText anyoHasta;
	private Combo mesHasta;
	private StyledText fechaHasta;
	
	/**
	 * Switches between typed start/end dates and the year/month/type inputs; agregarPeriodo and
	 * validarFechas both branch on its state.
	 */
	private Button permitirFechaLibre;
	
	/**
	 * Single-selection table with columns 0 start date, 1 end date, and 2 a one-based position id
	 * rewritten by actualizarIds; the move and remove actions rely on at most one selected row.
	 */
	private Table tablaPeriodos;
	
	private EditorOptions opcionesDePantalla = null;
	
	private StyledText rutaDocumento = null;
	private Button botonSeleccionarDocumento = null;
	/**
	 * Icon for the document chooser button; it is loaded in the constructor before
	 * crearComponentes, which assigns it to the button.
	 */
	private Image imagenFicheros = null;
	
	/**
	 * Adds SWT.CLOSE and SWT.APPLICATION_MODAL to the given style and builds every widget
	 * immediately, so the table exists before open calls generarPeriodosMemoria.
	 */
	private InterpreteInformesAvanzados( Composite parent, int style, int periodos , boolean periodosMemoria ) {
		super(parent, style | SWT.CLOSE | SWT.APPLICATION_MODAL);
		this.periodos = periodos;
		setLayout(new GridLayout(1, true));
		imagenFicheros = new Image( getDisplay() , ResourceManager.getImage( "form_yellow.png" ) );
		crearComponentes();
	}

	/**
	 * Creates, in order, the toolbar, the template group, the date group and the period table. The
	 * one-column GridLayout stacks them top to bottom in that creation order, and the listeners
	 * defined here call back into validar, agregarPeriodo and actualizarIds.
	 */
	private void crearComponentes() {
	
		// VerifyListeners
		VerifyListener verifyAnyo = new VerifyListener() {
			// Each text insertion must be empty, which is a deletion, or exactly one digit,
			// because matches tests the whole string. Typing works key by key, but pasting several
			// characters at once is rejected.
			public void verifyText(VerifyEvent e) {
				if( !e.text.equals("") && !e.text.matches("[0-9]") ) {
					e.doit = false;
				} else {
					e.doit = true;
				}
			}
		};
		VerifyListener verifyFecha = new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// Same single-character rule as the year filter, but it also allows the slash
				// separator; a pasted multi-character date is rejected.
				if( !e.text.equals("") && !e.text.matches( "[0-9/]" ) ) {
					e.doit = false;
				} else {
					e.doit = true;
				}
			}
		};
		
		// Opciones
		opcionesDePantalla = new EditorOptions( this , 0) ;
		// The toolbar spans the full width without taking extra vertical space.
		opcionesDePantalla.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1) );
		
		// Salir
		Image image = new Image( null , ResourceManager.getImage( "limpiar_32.png" ) );
		String toolTip = ResourceManager.getText( "GeneradorDeInformes" , "SELECTOR_PERIODOS_SALIR" ).trim();
		EditorOptionsActions action = EditorOptionsActions.Exit;
		Listener listener = new Listener() {
			public void handleEvent( Event event ) {
				// Closing the shell ends the event loop in open; without a prior validar,
				// getPeriodos returns an empty list.
				cerrar();
			}
		};
		opcionesDePantalla.addToolBarItem( image , toolTip , action , listener );
		
		// Guardar
		image = new Image( null , ResourceManager.getImage( "validar_32.png" ) );
		toolTip = ResourceManager.getText( "GeneradorDeInformes" , "SELECTOR_PERIODOS_GUARDAR" ).trim();
		action = EditorOptionsActions.Validate;
		listener = new Listener() {
			public void handleEvent( Event event ) {
				validar();
			}
		};
		opcionesDePantalla.addToolBarItem( image , toolTip , action , listener );

		// Insertar
		image = new Image( null , ResourceManager.getImage( "nodoOpcion.png" ) );
		toolTip = ResourceManager.getText( "GeneradorDeInformes" , "SELECTOR_PERIODOS_AGREGAR" ).trim();
		action = EditorOptionsActions.AddItem;
		listener = new Listener() {
			public void handleEvent( Event event ) {
				// With periodos at zero, rows can be added without limit; with periodos at 2 and
				// two rows present, a third add only shows the warning.
				if ( periodos != 0 && periodos <= tablaPeriodos.getItemCount() ) {
					FuncionesAvisos.mostrarAvisoPredefinido( getShell() , "GeneradorDeInformes" , "SELECTOR_PERIODOS_ERROR" , "SELECTOR_PERIODOS_ERROR_PERIODOS_EXCEDIDOS" );
				} else {
					agregarPeriodo();
				}
			}
		};
		opcionesDePantalla.addToolBarItem( image , toolTip , action , listener );
		
		// Eliminar
		image = new Image( null , ResourceManager.getImage( "eliminarNodoOpcion.png" ) );
		toolTip = ResourceManager.getText( "GeneradorDeInformes" , "SELECTOR_PERIODOS_ELIMINAR" ).trim() ;
		action = EditorOptionsActions.RemoveItem;
		listener = new Listener() {
			public void handleEvent( Event event ) {
				// A zero count means nothing is selected and only shows the warning; the
				// single-selection table never reports more than one.
				if ( tablaPeriodos.getSelectionCount() == 1 ) {
					tablaPeriodos.remove( tablaPeriodos.getSelectionIndex() );
					// Renumbers so the id column stays 1..n after the gap left by the removal.
					actualizarIds();
				} else {
					FuncionesAvisos.mostrarAvisoPredefinido( getShell() , "GeneradorDeInformes" , "SELECTOR_PERIODOS_ERROR" , "SELECTOR_PERIODOS_ERROR_SIN_SELECCION" );
				}
			}
		};
		opcionesDePantalla.addToolBarItem( image , toolTip , action , listener );
		
		// Item down
		image = new Image( null , ResourceManager.getImage( "arrow_down_blue_32.png" ) );
		toolTip = ResourceManager.getText( "GeneradorDeInformes" , "SELECTOR_PERIODOS_BAJAR" ).trim();
		action = EditorOptionsActions.ItemDown;
		listener = new Listener() {
			public void handleEvent( Event event ) {
				// Runs only when a row is selected and it is not the last. It swaps the date texts
				// of columns 0 and 1 between the two rows instead of moving TableItem objects, and
				// actualizarIds then rewrites column 2 by position.
				if (tablaPeriodos.getSelectionIndex() >= 0 && tablaPeriodos.getSelectionIndex() < tablaPeriodos.getItemCount() - 1) {
			          TableItem itemActual = tablaPeriodos.getItem(tablaPeriodos.getSelectionIndex());
			          TableItem itemModificado = tablaPeriodos.getItem(tablaPeriodos.getSelectionIndex() + 1);
			          int nuevoIndice = tablaPeriodos.getSelectionIndex() + 1;
			          
			          String fechaDesde = itemActual.getText( 0 );
			          String fechaHasta =itemActual.getText( 1 );
			          				          
			          itemActual.setText( 0 , itemModificado.getText(0) );
			          itemActual.setText( 1 , itemModificado.getText(1) );

			          
			          itemModificado.setText( 0 , fechaDesde );
			          itemModificado.setText( 1 , fechaHasta );

			          // Moves the highlight onto the row that now holds the moved dates, so
			          // repeated presses keep moving the same period.
			          tablaPeriodos.deselectAll();
			          tablaPeriodos.select(nuevoIndice);
			          actualizarIds();
			        }
			}
		};
		opcionesDePantalla.addToolBarItem( image , toolTip , action , listener );
		
		// Item up
		image = new Image( null , ResourceManager.getImage( "arrow_up_blue_32.png" ) );
		toolTip = ResourceManager.getText( "GeneradorDeInformes" , "SELECTOR_PERIODOS_SUBIR" ).trim();
		action = EditorOptionsActions.ItemUp;
		listener = new Listener() {
			public void handleEvent( Event event ) {
				// getSelectionIndex returns -1 with no selection, so this test excludes both that
				// case and the first row, which has nothing above it.
				if (tablaPeriodos.getSelectionIndex() > 0) {
					
			          TableItem itemActual = tablaPeriodos.getItem(tablaPeriodos.getSelectionIndex());
			          TableItem itemModificado = tablaPeriodos.getItem(tablaPeriodos.getSelectionIndex() - 1);
			          int nuevoIndice = tablaPeriodos.getSelectionIndex() - 1;
			          
			          String fechaDesde = itemActual.getText( 0 );
			          String fechaHasta =itemActual.getText( 1 );
			          
			          itemActual.setText( 0 , itemModificado.getText(0) );
			          itemActual.setText( 1 , itemModificado.getText(1) );
			          
					  itemModificado.setText( 0 , fechaDesde );
					  itemModificado.setText( 1 , fechaHasta );

			          tablaPeriodos.deselectAll();
			          tablaPeriodos.select(nuevoIndice);
			          actualizarIds();
				}
			}
		};
		opcionesDePantalla.addToolBarItem( image , toolTip , action , listener );
		
		// Documento plantilla
		Group grupoDocumento = new Group(this, SWT.NONE);
		grupoDocumento.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grupoDocumento.setText( ResourceManager.getText( "GeneradorDeInformes" , "grupoNuevoDocumento" ) );
		grupoDocumento.setLayout(new GridLayout(3, false));

		Label labelDocumento = new Label(grupoDocumento, SWT.NONE);
		labelDocumento.setText(ResourceManager.getText("GeneradorDeInformes", "rutaDocumento"));
		labelDocumento.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		// Shows the destination path set by the chooser button; documentoPlantilla is updated only
		// through setDocumentoPlantilla, which the button handler calls with the file name.
		rutaDocumento = new StyledText(grupoDocumento, SWT.BORDER | SWT.SINGLE);		
		rutaDocumento.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		rutaDocumento.setEnabled(true);
		
		botonSeleccionarDocumento = new Button(grupoDocumento, SWT.PUSH);
		botonSeleccionarDocumento.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		botonSeleccionarDocumento.setImage(imagenFicheros);
		botonSeleccionarDocumento.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "toolTipSeleccionarDocumento"));
		
		botonSeleccionarDocumento.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				
				String documentoInf = null;
				String[] extensiones = new String[2];
				extensiones[0] = "*.docx";
				extensiones[1] = "*.xlsx";
				
				// Filters to Word and Excel documents. The handler uses index 0 of the result as
				// the source path and index 1 as the name appended to the templates folder; a null
				// index 0 leaves everything unchanged.
				String[] resultados = FuncionesGenericas.openFileDialog(getShell(), SWT.OPEN , null, extensiones, null, null);
				
				if (resultados[0] != null) {
					documentoInf =resultados[0];
				}
				
				if (documentoInf != null) {
					
					// Se copia el documento elegido a la carpeta de plantillas
					String rutaDestino = ConectorInformes.getTemplatesPath() + resultados[1];
					
					FuncionesGenericas.copiarFichero(documentoInf, rutaDestino);
					// Only the name is kept for the returned ImpresionVO, while the field shows
					// the full copied path.
					setDocumentoPlantilla(resultados[1]);
					rutaDocumento.setText(rutaDestino);
				}
			}
			
		});
		
		// Elección de las fechas
		Group grupoFechas = new Group(this, SWT.NONE );
		// Six columns hold three label/control pairs per row: start year, month and date first,
		// then type, end year and end month, then end date, with the checkbox spanning all six
		// columns.
		grupoFechas.setLayout(new GridLayout(6, false));
		grupoFechas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grupoFechas.setText( ResourceManager.getText( "GeneradorDeInformes" , "SELECTOR_PERIODOS_GRUPO_FECHAS") );
		
		// Primera fecha
		Label labelAnyoDesde = new Label(grupoFechas, SWT.NONE) ;
		labelAnyoDesde.setLayoutData(new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 ) );
		labelAnyoDesde.setText( ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_ANYO") );
		anyoDesde = new StyledText( grupoFechas, SWT.BORDER | SWT.SINGLE );
		anyoDesde.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1 ) );
		anyoDesde.addVerifyListener( verifyAnyo );
		
		Label labelMesDesde = new Label(grupoFechas, SWT.NONE);
		labelMesDesde.setLayoutData(new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 ) );
		labelMesDesde.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_MES"));
		mesDesde = new Combo( grupoFechas, SWT.BORDER | SWT.READ_ONLY );
		mesDesde.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1 ) );
		// The list follows Mes declaration order, and agregarPeriodo turns a choice into a month
		// number by ordinal plus one, so the first constant becomes month 01.
		for ( Mes mes : Mes.values() ) {
			mesDesde.add( mes.getNombre() );
		}
		
		Label labelFechaDesde = new Label( grupoFechas, SWT.NONE );
		labelFechaDesde.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 ) );
		labelFechaDesde.setText( ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_FECHA") );
		fechaDesde = new StyledText( grupoFechas , SWT.BORDER | SWT.SINGLE );
		fechaDesde.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1 ) );
		fechaDesde.addVerifyListener( verifyFecha );
		// Typed dates stay disabled until free-date mode is switched on; the grey background
		// imitates the disabled look.
		fechaDesde.setEnabled( false );
		fechaDesde.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		// Selección del tipo de periodo
		Label labelTipo = new Label( grupoFechas, SWT.NONE );
		labelTipo.setLayoutData(new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 ));
		labelTipo.setText( ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_TIPO") );
		tipoPeriodo = new Combo( grupoFechas , SWT.BORDER | SWT.READ_ONLY );
		tipoPeriodo.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1 ) );
		for ( TipoPeriodo tipo : TipoPeriodo.values() ) {
			tipoPeriodo.add( tipo.nombre );
		}
		// MENSUAL is preselected, matching the disabled end year and month set further down.
		tipoPeriodo.setText( TipoPeriodo.MENSUAL.nombre );
		tipoPeriodo.addListener( SWT.Selection , new Listener() {
			public void handleEvent( Event e ) {
				// Only LIBRE needs an explicit end year and month; the other types compute the end
				// from the start, so those inputs are disabled and greyed.
				if ( tipoPeriodo.getText().equals( TipoPeriodo.LIBRE.nombre )) {
					mesHasta.setEnabled( true );
					anyoHasta.setEnabled( true );
					anyoHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
				} else {
					mesHasta.setEnabled( false );
					anyoHasta.setEnabled( false );
					anyoHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				}
			}
		});
		
		// Segunda fecha
		Label labelAnyoHasta = new Label(grupoFechas, SWT.NONE);
		labelAnyoHasta.setLayoutData(new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 ) );
		labelAnyoHasta.setText( ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_ANYO") );
		anyoHasta = new StyledText( grupoFechas, SWT.BORDER | SWT.SINGLE );
		anyoHasta.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1 ) );
		anyoHasta.addVerifyListener( verifyAnyo );
		
		Label labelMesHasta = new Label(grupoFechas, SWT.NONE);
		labelMesHasta.setLayoutData(new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 ) );
		labelMesHasta.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_MES"));
		mesHasta = new Combo( grupoFechas, SWT.BORDER | SWT.READ_ONLY );
		mesHasta.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1 ) );
		for ( Mes mes : Mes.values() ) {
			mesHasta.add( mes.getNombre() );
		}
		// Initial state matches the MENSUAL default, because the selection listener fires only on
		// user changes.
		mesHasta.setEnabled(false);
		anyoHasta.setEnabled(false);
		anyoHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		
		Label labelFechaHasta = new Label( grupoFechas, SWT.NONE );
		labelFechaHasta.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 ) );
		labelFechaHasta.setText( ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_FECHA") );
		fechaHasta = new StyledText( grupoFechas , SWT.BORDER | SWT.SINGLE );
		fechaHasta.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1 ) );
		fechaHasta.addVerifyListener( verifyFecha );
		fechaHasta.setEnabled( false );
		fechaHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		permitirFechaLibre = new Button( grupoFechas , SWT.CHECK ); 
		// Spans all six columns so the checkbox sits alone on its own row.
		permitirFechaLibre.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 6, 1 ) );
		permitirFechaLibre.setText( ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_PERMITIR_FECHA") );
		permitirFechaLibre.addListener( SWT.Selection , new Listener() {
			public void handleEvent( Event e ) {
				// Free-date mode disables every year, month and type input and enables both typed
				// dates, updating backgrounds so the enabled StyledText fields look editable.
				if ( permitirFechaLibre.getSelection() ) {
					anyoDesde.setEnabled( false );
					anyoHasta.setEnabled( false );
					mesDesde.setEnabled( false );
					mesHasta.setEnabled( false );
					tipoPeriodo.setEnabled( false );
					fechaDesde.setEnabled( true );
					fechaHasta.setEnabled( true );
					
					fechaHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
					fechaDesde.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
					anyoDesde.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					anyoHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					
				} else {
					// Leaving free-date mode restores the start inputs and the type; the end year
					// and month come back only when LIBRE is selected, mirroring the type combo's
					// listener.
					anyoDesde.setEnabled( true );
					mesDesde.setEnabled( true );
					tipoPeriodo.setEnabled( true );
					fechaDesde.setEnabled( false );
					fechaHasta.setEnabled( false );
					
					fechaHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					fechaDesde.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					anyoDesde.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
					
					if ( tipoPeriodo.getText().equals( TipoPeriodo.LIBRE.nombre )) {
						mesHasta.setEnabled( true );
						anyoHasta.setEnabled( true );
						anyoHasta.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
					}
				}
			}
		});
		
		// Lista de periodos
		Group grupoPeriodos = new Group(this, SWT.NONE );
		grupoPeriodos.setLayout(new GridLayout(1, true));
		grupoPeriodos.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grupoPeriodos.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_GRUPO_PERIODOS"));
		
		// La lista de periodos
		tablaPeriodos = new Table( grupoPeriodos , SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE );
		tablaPeriodos.setLinesVisible( true );
		tablaPeriodos.setHeaderVisible( true );
		tablaPeriodos.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Columnas
		TableColumn columnaDesde = new TableColumn( tablaPeriodos , SWT.NONE );
		columnaDesde.setText( ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_COLUMNA_FECHA_DESDE") );
		columnaDesde.setWidth( 140 );
		TableColumn columnaHasta = new TableColumn( tablaPeriodos , SWT.NONE );
		columnaHasta.setText( ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_COLUMNA_FECHA_HASTA") );
		columnaHasta.setWidth( 140 );
		// Holds the one-based position written by actualizarIds; validar numbers periods by row
		// index and does not read this column.
		TableColumn columnaId = new TableColumn( tablaPeriodos , SWT.NONE );
		columnaId.setText( ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS_COLUMNA_ID") );
		columnaId.setWidth( 40 );
	}
	
	/**
	 * Shell.close disposes the shell unless a close listener vetoes it, which ends the dispatch
	 * loop in open.
	 */
	public void cerrar() {
		getShell().close();
	}
	
	public void validar() {
		// Requires at least one row and, when periodos is nonzero, exactly that many; with
		// periodos at 3 and two rows, the warning shows and the dialog stays open.
		if ( tablaPeriodos.getItemCount() > 0 && ( periodos == 0 || periodos == tablaPeriodos.getItemCount() ) ) {
			
			// Row i becomes Periodo i+1, so table order fixes the ids. A row whose text fails to
			// parse is logged and left out of listaPeriodos.
			for ( int i = 0 ; i < tablaPeriodos.getItemCount() ; i++ ) {
				TableItem item = tablaPeriodos.getItem( i );
				
				try {
					Date fechaDesde = formateador.parse( item.getText( 0 ));
					Date fechaHasta = formateador.parse( item.getText( 1 ));
					listaPeriodos.add( new Periodo( i + 1 , fechaDesde , fechaHasta ));
				} catch ( Exception e ){
					ConectorInformes.sendLog( e , "Excepcion al formatear fecha" );
				}
			}
			
			// El aviso se da antes de cerrar: despues la ventana ya no existe
			if(documentoPlantilla ==null || documentoPlantilla.equals("")) {
				// A missing template only produces a warning; execution still reaches cerrar, so
				// open returns an ImpresionVO with a null or empty template name.
				FuncionesAvisos.mostrarAvisoPredefinido( getShell() , "GeneradorDeInformes" , "SELECTOR_PERIODOS_ERROR" , "SELECTOR_PERIODOS_ERROR_ARCHIVO_NO_SELECCIONADO" );
			}
			
			cerrar();
		} else {
			FuncionesAvisos.mostrarAvisoPredefinido( getShell() , "GeneradorDeInformes" , "SELECTOR_PERIODOS_ERROR" , "SELECTOR_PERIODOS_ERROR_PERIODOS_INSUFICIENTES" );
		}
	}
	
	/**
	 * Returns the field itself; open calls it after the shell is disposed, which works because it
	 * touches no widget.
	 */
	public ArrayList<Periodo> getPeriodos() {
		return listaPeriodos;
	}
	
	/**
	 * Writes 1..n into column 2 in current row order; every add, remove and move calls it so the
	 * ids never go stale.
	 */
	private void actualizarIds() {
		int i = 1;
		for ( TableItem item : tablaPeriodos.getItems() ) {
			item.setText( 2 , String.valueOf( i++ ));
		}
	}
	
	/**
	 * Validates the inputs first; on an error key it only shows the warning. Otherwise it builds
	 * both date texts for the active mode, appends a row at the end of the table, renumbers the
	 * ids and clears the text inputs.
	 */
	private void agregarPeriodo() {
		String textoDesde = null;
		String textoHasta = null;
		
		String validacion = validarFechas();
		
		if ( validacion == null ) {
			if ( permitirFechaLibre.getSelection() ) {
				String aux = fechaDesde.getText().replace( "/" , "" );
				// After validation the text holds exactly eight digits once slashes are removed,
				// so the substrings are in range; both 0503YYYY and 05/03/YYYY become 05/03/YYYY.
				textoDesde = aux.substring( 0 , 2 ) + "/" + aux.substring( 2 , 4 ) + "/" + aux.substring( 4 );
				aux = fechaHasta.getText().replace( "/" , "" );
				textoHasta = aux.substring( 0 , 2 ) + "/" + aux.substring( 2 , 4 ) + "/" + aux.substring( 4 );
			} else {
				// The start is always the first day of the chosen month, with the month
				// zero-padded: the third Mes constant and year Y give 01/03/Y.
				int mes = Mes.getMes( mesDesde.getText() ).ordinal() + 1;
				textoDesde = "01/" + ( mes < 10 ? "0" + mes : mes ) + "/" + anyoDesde.getText();
				
				if ( tipoPeriodo.getText().equals( TipoPeriodo.LIBRE.nombre )) {
					// For LIBRE the end is also the first day of its month, so a period from the
					// first to the sixth month of year Y reads 01/01/Y to 01/06/Y.
					mes = Mes.getMes( mesHasta.getText()).ordinal() + 1 ;
					textoHasta = "01/" + ( mes < 10 ? "0" + mes : mes ) + "/" + anyoHasta.getText();
				} else {
					// Starts from the current moment as a fallback, although validation guarantees
					// a four-digit year, so parsing the built text normally succeeds.
					Date fechaDesde = new Date();
					try {
						fechaDesde = formateador.parse( textoDesde );
					} catch (Exception e ) {
						ConectorInformes.sendLog( e , "Excepcion al parsear la fecha" );
					}
					
					Calendar calendar = Calendar.getInstance();
					calendar.setTime( fechaDesde );
					
					// Adds the period length and then steps back one day. TRIMESTRAL from 01/01/Y
					// reaches 01/04/Y and ends 31/03/Y; MENSUAL from 01/02 of a leap year ends on
					// 29/02.
					switch( TipoPeriodo.getTipo( tipoPeriodo.getText() ) ) {
						case ANUAL :
							calendar.add( Calendar.YEAR , 1 );
							break;
						case MENSUAL :
							calendar.add( Calendar.MONTH , 1 );
							break;
						case BIMENSUAL :
							calendar.add( Calendar.MONTH , 2 );
							break;
						case TRIMESTRAL :
							calendar.add( Calendar.MONTH , 3 );
							break;
						case CUATRIMESTRAL : 
							   calendar.add( Calendar.MONTH , 4 );
							break;
						case SEMESTRAL :
							calendar.add( Calendar.MONTH , 6 );
							break;
					}
					
					// Último día del periodo
					calendar.add( Calendar.DATE , -1 );
					
					textoHasta = formateador.format( calendar.getTime() );
				}
			}
			
			// Both texts are set on every path that reaches this point, so the row is always added
			// after a successful validation.
			if ( textoDesde != null && textoHasta != null ) {
				TableItem item = new TableItem( tablaPeriodos , 0 );
				item.setText( 0 , textoDesde );
				item.setText( 1 , textoHasta );
				actualizarIds();
				// Clears only the year and date texts; the month combos, the type and the checkbox
				// keep their values for the next entry.
				resetear();
			}
		} else {
			FuncionesAvisos.mostrarAvisoPredefinido( getShell() , "GeneradorDeInformes" , "SELECTOR_PERIODOS_ERROR" , validacion );
		}
	}
	
	/**
	 * Returns the resource key of the first failed check, or null when the inputs can form a
	 * period, which agregarPeriodo treats as success. Each branch checks only the inputs its mode
	 * uses.
	 */
	private String validarFechas() {
		if ( permitirFechaLibre.getSelection() ) {
			if ( ((!fechaDesde.getText().matches( VALIDADOR_FECHA ) && !fechaDesde.getText().matches(VALIDADOR_FECHA_SEPARADOR) ) ||
				  (!fechaHasta.getText().matches( VALIDADOR_FECHA ) && !fechaHasta.getText().matches(VALIDADOR_FECHA_SEPARADOR)) ) ) {
				return "SELECTOR_PERIODOS_ERROR_FECHA";
			} else {
				// Local names shadow nothing here; the slash-free texts feed the strict ddMMyyyy
				// parse below.
				String Desde = fechaDesde.getText().replace( "/" , "" );
				String Hasta = fechaHasta.getText().replace( "/" , "" );

				try {
					SimpleDateFormat formateador = new SimpleDateFormat( MASCARA_VALIDACION );
					// Non-lenient parsing rejects impossible days such as 31 in the second month,
					// which fall into the catch and return the generic date error.
					formateador.setLenient( false );
					Date dateDesde = formateador.parse( Desde );
					Date dateHasta = formateador.parse( Hasta );
					Date dateOrigen = formateador.parse( "01011970");
					Date dateActual = new Date();
					
					// Both dates must lie between 01/01/1970 and now; after that, a start later
					// than the end is reported as inverted, while equal dates pass.
					if ( dateDesde.before(dateOrigen) || dateHasta.before( dateOrigen ) ||
						 dateDesde.after(dateActual ) || dateHasta.after( dateActual ) ) {
						return "SELECTOR_PERIODOS_ERROR_ANYO";
					} else if ( dateDesde.after( dateHasta )) {
						return "SELECTOR_PERIODOS_ERROR_FECHAS_INVERTIDAS";
					}					
				} catch ( Exception e ) {
					return "SELECTOR_PERIODOS_ERROR_FECHA";
				}
			}
		} else {
			// Month mode needs a chosen month and a year of exactly four characters; the length
			// check keeps the integer conversion below to four-digit values.
			if ( mesDesde.getText().equals("") ) {
				return "SELECTOR_PERIODOS_ERROR_MES";
			} else if ( anyoDesde.getText().length() != 4 ) {
				return "SELECTOR_PERIODOS_ERROR_ANYO";
			} else {
				int anyo = Integer.valueOf( anyoDesde.getText() );
				Date actual = new Date();
				
				SimpleDateFormat format = new SimpleDateFormat( "yyyy" );
				
				int anyoActual = Integer.valueOf( format.format( actual ));
				
				// Accepts years from 1970 through the current year inclusive, so a month later in
				// the current year still passes.
				if ( anyo < 1970 || anyo > anyoActual ) {
					return "SELECTOR_PERIODOS_ERROR_ANYO";
				}
				
				if ( tipoPeriodo.getText().equals( TipoPeriodo.LIBRE.nombre )) {
					if ( mesHasta.getText().equals( "" ) ) {
						return "SELECTOR_PERIODOS_ERROR_MES";
					} else if ( anyoHasta.getText().length() != 4 ) {
						return "SELECTOR_PERIODOS_ERROR_ANYO";
					} else {
						// The local int shadows the anyoHasta field, which is why the widget is
						// read through this.anyoHasta.
						int anyoHasta = Integer.valueOf( this.anyoHasta.getText() );
						Date actualHasta = new Date();
						
						SimpleDateFormat formatoAnyoHasta = new SimpleDateFormat( "yyyy" );
						
						int anyoActualHasta = Integer.valueOf( formatoAnyoHasta.format( actualHasta ));
						
						// Rejects an end year outside 1970 through the current year. It reports
						// inversion when the end year is earlier, or the same year with an end
						// month order not after the start, so the same month on both sides counts
						// as inverted.
						if ( anyoHasta < 1970 || anyoHasta > anyoActualHasta ) {
							return "SELECTOR_PERIODOS_ERROR_ANYO";
						} else if ( ( Integer.valueOf( anyoDesde.getText() ) > anyoHasta ) ||
								    ( Integer.valueOf( anyoDesde.getText() ) == anyoHasta &&
								      Mes.getMes( mesDesde.getText() ).getOrden() >= Mes.getMes( mesHasta.getText()).getOrden() ) ) {
							return "SELECTOR_PERIODOS_ERROR_FECHAS_INVERTIDAS";
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Clears only the four text fields; combos, the type and the free-date checkbox keep their
	 * state.
	 */
	private void resetear() {
		anyoDesde.setText( "" );
		anyoHasta.setText( "" );
		fechaDesde.setText( "" );
		fechaHasta.setText( "" );
	}
	
	/**
	 * Appends five whole calendar years, newest first, ending with last year: for current year Y
	 * the rows run from Y-1 down to Y-5. open calls it before the shell opens, so on an empty
	 * table the ids are 1 to 5.
	 */
	public void generarPeriodosMemoria() {
		int year = Calendar.getInstance().get( Calendar.YEAR )-1;
		
		for ( int i = 0 ; i < 5 ; i++ ) {
			String textoDesde = "01/01/" + ( year - i );
			String textoHasta = "31/12/" + ( year - i );
			
			TableItem item = new TableItem( tablaPeriodos , 0 );
			item.setText( 0 , textoDesde );
			item.setText( 1 , textoHasta );
		}
		
		actualizarIds();
		resetear();
	}
	
	/**
	 * Blocks in its own event loop until the shell is disposed, whether by the title-bar close,
	 * the exit tool or validar. The caller's list is appended to rather than replaced, and stays
	 * unchanged if the user closes without validating.
	 */
	public static ImpresionVO open( Display display , int periodos , ArrayList<Periodo> lista , boolean periodosMemoria, boolean serie32 ) {
		
		String impresora = null;
		String docPlantilla = null;
		// Fixed 380x420 shell; FillLayout makes the single composite child occupy the whole client
		// area.
		Shell dialogShell = new Shell( display , SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL );
		dialogShell.setSize(380, 420);
		dialogShell.setLayout(new FillLayout());
		dialogShell.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_PERIODOS"));
		
		// Uses the shared application icon only when it exists and is not disposed.
		Image imagen = GeneradorDeInformes.getIcono();
		if (imagen != null && !imagen.isDisposed()) {
			dialogShell.setImage(imagen);
		}
		
		InterpreteInformesAvanzados selector = new InterpreteInformesAvanzados( dialogShell , 0 , periodos ,periodosMemoria );
		
		// Centered while still hidden, so it first appears in its final position.
		FuncionesGenericas.centraVentana( dialogShell );
		
		if ( periodosMemoria ) {
			selector.generarPeriodosMemoria();
		}
		
		dialogShell.open();
		
		// Dispatches events until the shell is disposed, sleeping when the queue is empty.
		while(!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		// Safe after disposal because both getters read plain fields rather than widgets.
		lista.addAll( selector.getPeriodos() );
		docPlantilla = selector.getDocumentoPlantilla();
				
		ImpresionVO impresionVO = new ImpresionVO(impresora,docPlantilla);
		
		return impresionVO;
	}

	public String getDocumentoPlantilla() {
		return documentoPlantilla;
	}

	/**
	 * Called by the chooser button with the bare file name of the copied template.
	 */
	public void setDocumentoPlantilla(String documentoPlantilla) {
		this.documentoPlantilla = documentoPlantilla;
	}
}
