/*
 * Shows an SWT modal dialog for editing a list of report conditions, and writes the edited rows
 * back to that list only when the user confirms. open() builds the widgets, loads one table row
 * per existing condition, and runs its own event loop until the shell is disposed. The lower form
 * fills a new condition, and the toolbar adds rows, removes rows, or closes the dialog. Each table
 * row carries its Condicion as item data. guardarCondiciones rebuilds the list from those rows, so
 * it must run before widgetDispose disposes the table.
 */
package es.altenor.informes.vista;

import es.altenor.informes.modelo.condiciones.Condicion;
import es.altenor.informes.modelo.condiciones.ListaCondiciones;
import es.altenor.informes.modelo.condiciones.TipoCondicion;
import es.altenor.informes.modelo.condiciones.TipoResultadoCondicion;
import es.altenor.informes.modelo.condiciones.TipoValorCondicion;
import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.generador.componentes.EditorOptions;
import es.altenor.widgets.resources.ResourceManager;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ConditionsDialog extends Dialog {
	
	/**
	 * Becomes true when a row is added or removed and is never reset. The toolbar exit actions use
	 * it to decide whether to save, and open() returns it.
	 */
	private boolean hayCambios = false;
	/**
	 * Holds the same list object the caller passed in, when one was given, so guardarCondiciones
	 * changes the caller's list directly.
	 */
	private ListaCondiciones condiciones;
	private Shell shell;
	private Table tablaCondiciones;
	private Combo comboTipoResultado;
	private Combo comboTipoValor;
    private Combo comboTipoCondicion;
	private Text textResultado;
	private Text textMinimo;
	private Text textMaximo;
	private Text textMascaraFecha;
	private EditorOptions opcionesDePantalla = null;
	/**
	 * Enabled only while the result type combo shows Imagen; it is created disabled.
	 */
	private Button botonSeleccionarResultado = null;
	
	/**
	 * Columna del 0 al 4 de cada condicion en la tabla
	 */
	private int I_COLUMNA_TIPO_RESULTADO = 0;
	/**
	 * These indices must match the order in which crearComponentes adds the five table columns.
	 */
	private int I_COLUMNA_RESULTADO = 1;
	private int I_COLUMNA_TIPO_CONDICION = 2;
	private int I_COLUMNA_MINIMO = 3;
	private int I_COLUMNA_MAXIMO = 4;
	
	
	
	/**
	 * Constructor de la ventana para editar las condiciones
	 * @param parent
	 * @param lista
	 */
	public ConditionsDialog(Shell parent, ListaCondiciones lista){
		// APPLICATION_MODAL blocks input to the other windows of the application while the dialog
		// is open.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// With a null list the dialog edits a fresh empty list, so the caller cannot see those
		// edits.
		if (lista == null) {
			this.condiciones = new ListaCondiciones();
		} else {
			this.condiciones = lista;
		}
		//Título de la ventana 
		this.setText(ResourceManager.getText("GeneradorDeInformes", "STR_TITULO_DIALOGO_GESTOR_CONDICIONES").trim()); 
	}
	
	/**
	 * Creación de la ventana y del listado de condiciones
	 * @return hayCambios 
	 */
	public boolean open() {
		// The shell takes the title set in the constructor through getText().
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		// The components must exist before the rows are added below, because agregarCondicion
		// writes into tablaCondiciones.
		crearComponentes(shell);
		shell.setSize(500,400);
		FuncionesGenericas.centraVentana(shell);
		
		//agregar todas las condiciones
		for (Condicion condicion: condiciones.getCondiciones()) {
			// Loading the existing conditions uses agregarCondicion directly and does not touch
			// hayCambios, so a dialog closed without edits returns false.
			agregarCondicion(condicion);
		}
		
		shell.open();
		Display display = getParent().getDisplay();
		
		// Closing through the window frame only disposes the table and does not call
		// guardarCondiciones, so the list keeps its previous contents on that path.
		shell.addListener(SWT.Close, new Listener(){
			public void handleEvent(Event e) {
				widgetDispose();
			}
		});
		
		// This is a standard SWT modal loop: it blocks open() until the shell is disposed by a
		// toolbar button or by the window frame.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}

		return hayCambios;		
	}

	/**
	 * The shell grid has two equal columns. The toolbar fills the first cell, and both groups span
	 * the two columns below it.
	 */
	private void crearComponentes(Shell shell) {
		// Creación de componentes visuales
		shell.setLayout(new GridLayout(2, true));

		// Toolbar
		crearToolbar();
		
		// Tabla de condiciones
		Group grupoPropiedades = new Group(shell, SWT.SHADOW_IN);
		grupoPropiedades.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICIONES_EXISTENTES").trim());
		grupoPropiedades.setLayout(new GridLayout(1, true));
		grupoPropiedades.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		
		
		tablaCondiciones = new Table(grupoPropiedades, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		tablaCondiciones.setLinesVisible(true);
		tablaCondiciones.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tablaCondiciones.setHeaderVisible(true);
		tablaCondiciones.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
			}
		});
		
		TableColumn columna = new TableColumn(tablaCondiciones, SWT.BORDER);
		columna.setWidth(60);
		columna.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_COLUMNA_TIPO_RESULTADO"));
		columna = new TableColumn(tablaCondiciones, SWT.BORDER);
		columna.setWidth(180);
		columna.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_COLUMNA_RESULTADO"));
		columna = new TableColumn(tablaCondiciones, SWT.BORDER);
		columna.setWidth(90);
		columna.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_COLUMNA_TIPO_CONDICION"));
		columna = new TableColumn(tablaCondiciones, SWT.BORDER);
		columna.setWidth(60);
		columna.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_COLUMNA_MENOR"));
		columna = new TableColumn(tablaCondiciones, SWT.BORDER);
		columna.setWidth(60);
		columna.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_COLUMNA_MAYOR"));

		//Grupo para agregar una condicion
		Group grupoInsercion = new Group(shell, SWT.SHADOW_IN);
		grupoInsercion.setText(ResourceManager.getText("GeneradorDeInformes", "STR_NUEVA_CONDICION").trim()); //$NON-NLS-1$ 
		// The form uses five columns per row. Row one holds two label/combo pairs and a hidden
		// filler (2+2+1). Row two holds a label, the result text spanning 3, and the browse button
		// (1+3+1). Row three holds the minimum and maximum pairs and a hidden filler. Row four
		// holds the value type and date mask pairs.
		grupoInsercion.setLayout(new GridLayout(5, false));
		grupoInsercion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		//Tipo de resultado
		Label lTipoResultado = new Label(grupoInsercion , SWT.NONE);		
		lTipoResultado.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_TIPO_RESULTADO").trim());
		lTipoResultado.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));	
		comboTipoResultado = new Combo(grupoInsercion, SWT.READ_ONLY);
		comboTipoResultado.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		// Añadir una entrada por cada TipoResultadoCondicion
		for (TipoResultadoCondicion tipo: TipoResultadoCondicion.values()) {
			// The items are the enum constant names, so valueOf on the selected text always maps
			// back to a constant.
			comboTipoResultado.add(tipo.name());
		}
		comboTipoResultado.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				if(!comboTipoResultado.getText().equals("")){
					TipoResultadoCondicion tipo = TipoResultadoCondicion.valueOf(comboTipoResultado.getText());
					// Imagen enables the file chooser and Texto disables it. Any other result type
					// leaves the button's state unchanged.
					switch (tipo) {
           	 		case Imagen:
           	 			botonSeleccionarResultado.setEnabled(true);
           	 			break;
           	 		case Texto:
	           	 		botonSeleccionarResultado.setEnabled(false);
	           	 		break;
           	 		default:
           	 			break;
           	 		}
				}			
			}
		});
	
		//Tipo de condición
		Label lTipoCondicion = new Label(grupoInsercion , SWT.NONE);		
		lTipoCondicion.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_TIPO_CONDICION").trim());
		lTipoCondicion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));	
		comboTipoCondicion = new Combo(grupoInsercion, SWT.READ_ONLY);
		comboTipoCondicion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		// Añadir una entrada por cada TipoCondicion
		for (TipoCondicion tipo: TipoCondicion.values()) {
			comboTipoCondicion.add(tipo.name());
		}
		comboTipoCondicion.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				if(!comboTipoCondicion.getText().equals("")){
					TipoCondicion tipo = TipoCondicion.valueOf(comboTipoCondicion.getText());
					// Only the fields that a type uses are enabled, and disabled fields are also
					// cleared. Igual and MayorIgual use only the minimum, MenorIgual uses only the
					// maximum, Intervalo uses both, and Default and SinResultado use neither. The
					// AddItem check repeats these same rules.
					switch (tipo) {
           	 		case Default:
           	 		case SinResultado:
           	 			textMaximo.setText("");
           	 			textMaximo.setEnabled(false);
           	 			textMinimo.setText("");
           	 			textMinimo.setEnabled(false);
           	 	    	break;
		            case Igual:
		           	 	textMaximo.setText("");
           	 			textMaximo.setEnabled(false);	
           	 			textMinimo.setEnabled(true);
           	 			break;
           	 		case Intervalo:
           	 			textMaximo.setEnabled(true);
           	 			textMinimo.setEnabled(true);
           	 			break;
           	 		case MayorIgual:
           	 			textMaximo.setText("");
           	 			textMaximo.setEnabled(false);	
           	 			textMinimo.setEnabled(true);
		           	 	break;
           	 		case MenorIgual:
           	 			textMaximo.setEnabled(true);
           	 			textMinimo.setText("");
	           	 		textMinimo.setEnabled(false);
    	       	 		break;
           	 		default:
		           	   break;
					}
				}
			}

		});
		
		// This invisible label is a filler that completes the first five-column row, so the result
		// label starts a new row.
		Label lLabel = new Label(grupoInsercion, SWT.NONE);
		lLabel.setVisible(false);

		//Resultado		
		Label lNuevoResultado = new Label(grupoInsercion , SWT.NONE);
		lNuevoResultado.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_RESULTADO").trim());
		lNuevoResultado.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textResultado = new Text(grupoInsercion, SWT.BORDER);
		textResultado.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));	
				
		botonSeleccionarResultado = new Button(grupoInsercion, SWT.PUSH);
		botonSeleccionarResultado.setEnabled(false);
		botonSeleccionarResultado.setImage(new Image(null, ResourceManager.getImage("buscar.png"))); 
		botonSeleccionarResultado.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		botonSeleccionarResultado.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent event) {
				FileDialog fd = new FileDialog(getParent());								
				String[] filtro = {"*.png; *.jpg; *.jpeg; *.bmp; *.gif"};								
				fd.setFilterExtensions(filtro);
				// open() returns the chosen path, or null when the chooser is cancelled; on cancel
				// the result text is left as it was.
				String valorFichero = fd.open();
				if  (valorFichero != null) {
					// The image is loaded from its full path, but the result field keeps only the
					// file name. For example, choosing /img/logo.png stores "logo.png".
					GeneradorDeInformes.cargarImagen(valorFichero);
					File fichero = new File(valorFichero);
					textResultado.setText(fichero.getName());
				}				
			}
		});
		
		//Minimo
		Label lNuevoMinimo = new Label(grupoInsercion , SWT.NONE);
		lNuevoMinimo.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_MINIMO").trim());
		textMinimo = new Text(grupoInsercion, SWT.BORDER);
		textMinimo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textMinimo.setEnabled(false);
		
		//Máximo
		Label lNuevoMaximo = new Label(grupoInsercion , SWT.NONE);
		lNuevoMaximo.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_MAXIMO").trim());
		textMaximo = new Text(grupoInsercion, SWT.BORDER);
		textMaximo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textMaximo.setEnabled(false);
		
		
		// This hidden filler completes the minimum/maximum row at five cells.
		Label lTipo = new Label(grupoInsercion, SWT.NONE);
		lTipo.setVisible(false);
		//Tipo de valor
		Label lTipoValor = new Label(grupoInsercion , SWT.NONE);		
		lTipoValor.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_TIPO_VALOR").trim());
		comboTipoValor = new Combo(grupoInsercion, SWT.READ_ONLY);
		comboTipoValor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		// Añadir una entrada por cada TipoValor
		for (TipoValorCondicion tipo: TipoValorCondicion.values()) {
			comboTipoValor.add(tipo.name());
		}
		comboTipoValor.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				if(!comboTipoValor.getText().equals("")){
					TipoValorCondicion tipo = TipoValorCondicion.valueOf(comboTipoValor.getText());
					// Only the Fecha value type uses a date mask. Cadena and Numero clear the mask
					// and disable it.
					switch (tipo) {
           	 		case Cadena:
           	 		case Numero:
           	 			textMascaraFecha.setText("");
           	 			textMascaraFecha.setEnabled(false);
           	 			break;
           	 		case Fecha:
           	 			textMascaraFecha.setEnabled(true);
           	 			break;
           	 		default:
           	 			break;
           	 		}
				}		
			}
		});
		
		//Mascara
		Label lMascaraFecha = new Label(grupoInsercion , SWT.NONE);
		lMascaraFecha.setText(ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_MASCARA_FECHA").trim());
		textMascaraFecha = new Text(grupoInsercion, SWT.BORDER);
		textMascaraFecha.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "STR_TOOLTIP_AYUDA_MASCARA_FECHA").trim());
		textMascaraFecha.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textMascaraFecha.setEnabled(false);
	}

	private void crearToolbar()
	{	
		GridData opcionesLayoutStyle = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
		// The toolbar's parent is the shell field, which open() has already set before this method
		// runs.
		opcionesDePantalla = new EditorOptions(shell, SWT.NONE);
		opcionesDePantalla.setLayoutData(opcionesLayoutStyle);
		
		// Añadir botones a toolbar
		// Salir
		Image image = new Image(null, ResourceManager.getImage("limpiar_32.png"));
		String toolTip = ResourceManager.getText("GeneradorDeInformes", "STR_SALIR_CONDICIONES").trim();  
		EditorOptionsActions action = EditorOptionsActions.Clean;  
		Listener listener = new Listener() {
			public void handleEvent(Event event) { 
				// Both exit buttons save only when hayCambios is true. Without changes, the list
				// already matches what was loaded into the table.
				if (hayCambios)
				{
					//Hay cambios, preguntar si quiere guardar los datos
					int respueta = FuncionesAvisos.mostrarPreguntaPredefinida(shell,"GeneradorDeInformes", "STR_TITULO_SALIR_CON_CAMBIOS", "STR_MENSAJE_SALIR_CON_CAMBIOS", SWT.ICON_INFORMATION | SWT.YES | SWT.NO); 
					if (respueta == SWT.YES) {
						// The save has to happen before widgetDispose, because guardarCondiciones
						// reads the table items and they are gone once the table is disposed.
						guardarCondiciones();
					}
				}
				widgetDispose();
				// shell.close() fires the SWT.Close listener registered in open(), so
				// widgetDispose runs a second time on this path.
				shell.close();
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		// Validar
		image = new Image(null, ResourceManager.getImage("validar_32.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes", "STR_VALIDAR_CONDICIONES").trim();
		action = EditorOptionsActions.Validate;		
		listener = new Listener() {
			public void handleEvent(Event event) {
				// Guardar cambios de condiciones
				if (hayCambios) {
					// Validate saves without asking. The exit button asks first and discards the
					// edits when the answer is NO.
					guardarCondiciones();
				}
				widgetDispose();
				shell.close();
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		// Nueva condición
		image = new Image(null, ResourceManager.getImage("nodoOpcion.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes", "STR_TOOLTIPO_NUEVA_CONDICION").trim();
		action = EditorOptionsActions.AddItem;		
		listener = new Listener() {
			public void handleEvent(Event event) {
				// Comprobar que se han introducido aunque sea los mínimos valores
				boolean parametrosOk = true;
				
				String minimo = textMinimo.getText();
                String maximo = textMaximo.getText();
                String resultado = textResultado.getText();
                String mascara = textMascaraFecha.getText();
                TipoResultadoCondicion tipoResultado = null;
                TipoCondicion tipoCondicion = null;
                TipoValorCondicion tipoValor = null;
				//Comprobamos que estén seleccionados los Combo y Rellenos los Textos obligatorios
				if(comboTipoResultado.getText().equals("") || comboTipoCondicion.getText().equals("") || comboTipoValor.getText().equals("")) {
					parametrosOk = false;
				}else{
					tipoResultado = TipoResultadoCondicion.valueOf(comboTipoResultado.getText());	   	 			
	                tipoCondicion = TipoCondicion.valueOf(comboTipoCondicion.getText());
	                tipoValor = TipoValorCondicion.valueOf(comboTipoValor.getText());
	                // Each bound must be filled exactly when its type uses it, and must be empty
	                // otherwise. For example, Intervalo with minimum "10" and an empty maximum
	                // fails, and MayorIgual with minimum "5" and maximum "9" fails. Default and
	                // SinResultado get no bound checks. The result text and the mask are never
	                // checked, so either may be empty.
	                switch (tipoCondicion) {
					case Igual:
						if(minimo.equals("")||!maximo.equals("")){
							parametrosOk = false;
						}
						break;
					case Intervalo:
						if(minimo.equals("")||maximo.equals("")){
							parametrosOk = false;
						}
						break;
					case MayorIgual:
						if(minimo.equals("")||!maximo.equals("")){
							parametrosOk = false;
						}
						break;	
					case MenorIgual:
						if(maximo.equals("")||!minimo.equals("")){
							parametrosOk = false;
						}
					// MenorIgual continues into default here, and default only breaks, so the
					// outcome is unchanged.
					default:
						break;	
					}
				
				}
				if (parametrosOk) {
					// The new condition goes only into the table, and reaches the list when it is
					// saved. The form keeps its values, so pressing the button again adds another
					// identical row.
					Condicion condicion = new Condicion(tipoCondicion, tipoValor, minimo, maximo, resultado, tipoResultado, mascara);
					hayCambios = true;
					// Añadir la condición a la tabla
					agregarCondicion(condicion);
				} else {
					// Mostrar mensaje de aviso por pantalla de que faltan parámetros o no son válidos
					FuncionesAvisos.mostrarAvisoPredefinido(shell,"GeneradorDeInformes","STR_TITULO_AVISO_PARAMETROS","STR_MENSAJE_AVISO_PARAMETROS");
				}
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		// Eliminar condición
		image = new Image(null, ResourceManager.getImage("eliminarNodoOpcion.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes", "STR_CONDICION_ELIMINAR").trim();
		action = EditorOptionsActions.RemoveItem;		
		listener = new Listener() {
			public void handleEvent(Event event) {
				// Removal affects only the table. The list changes only when a save rebuilds it.
				eliminar();
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
	} 
	
	private void widgetDispose() {
		// The guard makes a second call harmless. On the toolbar exit paths this method runs once
		// directly and once more through the Close listener.
		if (tablaCondiciones != null && !tablaCondiciones.isDisposed()) {
			tablaCondiciones.dispose();		
		}
	}
	
	/**
	 * Elimina la condicion seleccionada
	 */
	private void eliminar() {
		// The table is created with SWT.SINGLE, so the count is 0 or 1, and nothing happens when
		// no row is selected.
		if (tablaCondiciones.getSelectionCount() == 1) {
			tablaCondiciones.remove(tablaCondiciones.getSelectionIndex());
			hayCambios = true;
		}
	}
	
	/**
	 * Guarda en la lista las condiciones de la tabla
	 */
	private void guardarCondiciones() {
		// The existing entries are dropped first, so after this call the list holds exactly the
		// table's rows in table order. Rows removed in the dialog disappear from it.
		condiciones.getCondiciones().clear();
		Condicion condicion;
		for (TableItem item : tablaCondiciones.getItems()) {
			// Every row created by agregarCondicion carries its Condicion, so this check skips
			// only items that lack data.
			if (item.getData() != null) {					
				condicion = (Condicion) item.getData();			
				condiciones.getCondiciones().add(condicion);
			}
		}
	}

	/**
	 * Muestra una condicion en la tabla
	 * @param condicion que se añade a la tabla
	 */
	private void agregarCondicion(Condicion condicion) {
		TableItem item = new TableItem(tablaCondiciones, SWT.NONE);
		// The stored Condicion is what guardarCondiciones copies back into the list. The text
		// cells are only for display.
		item.setData(condicion);	
		//Resultado, columna 1
		item.setText(I_COLUMNA_RESULTADO, condicion.getResultado());
		//Tipo resultado, columna 0
		item.setText(I_COLUMNA_TIPO_RESULTADO, condicion.getTipoResultado().name());
		//Tipo condicion
		item.setText(I_COLUMNA_TIPO_CONDICION, condicion.getTipoCondicion().name());
		// Bound columns are filled according to the condition type, the same way the form enables
		// its fields. MenorIgual shows only the maximum, Igual and MayorIgual only the minimum,
		// and Intervalo both. SinResultado shows whichever bounds are non-null and non-empty.
		// Default leaves both cells blank.
		switch (condicion.getTipoCondicion()){
			case SinResultado:
				if(condicion.getMinimo()!=null && !condicion.getMinimo().equals("")){
					item.setText(I_COLUMNA_MINIMO, String.valueOf(condicion.getMinimo()));
				}
				if(condicion.getMaximo()!=null && !condicion.getMaximo().equals("")){
					item.setText(I_COLUMNA_MAXIMO, String.valueOf(condicion.getMaximo()));
				}
				break;
			case Igual:
				item.setText(I_COLUMNA_MINIMO, String.valueOf(condicion.getMinimo()));
				break;
			case Intervalo:
				item.setText(I_COLUMNA_MINIMO, String.valueOf(condicion.getMinimo()));
				item.setText(I_COLUMNA_MAXIMO, String.valueOf(condicion.getMaximo()));
				break;
			case MayorIgual:
				item.setText(I_COLUMNA_MINIMO, String.valueOf(condicion.getMinimo()));
				break;
	   		case MenorIgual:
				item.setText(I_COLUMNA_MAXIMO, String.valueOf(condicion.getMaximo()));
	   	 		break;
			default:
				break;
		}
		
	}
}
