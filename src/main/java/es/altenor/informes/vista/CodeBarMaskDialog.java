package es.altenor.informes.vista;

import es.altenor.informes.controlador.funciones.FuncionesCodigosDeBarra;
import es.altenor.informes.modelo.ConfiguracionGS1;
import es.altenor.informes.modelo.enums.TipoCodigoBarras;
import es.altenor.informes.modelo.enums.TipoGS1;
import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.generador.componentes.EditorOptions;
import es.altenor.widgets.resources.ResourceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Clase que implementa la interfaz de Diálogo de Máscara para los códigos de barra
 * 
 */
public class CodeBarMaskDialog extends Dialog {
	/**
	 * Shell de la vista
	 */
	private Shell shell;
	
	/**
	 * Máscara al que mostrar el editor 
	 */
	private String mascara = "";
	
	/**
	 * Mapa de campos de la máscara para mostrar en el editor
	 */
	private LinkedHashMap<String, String> mapaCampos = null;
	
	/**
	 * Table de Tabla de campos para la máscara
	 */
	private Table tablaCampos = null;
	
	/**
	 * Table de Tabla de ids EAN128
	 */
	private Table tablaIds = null;
	
	/**
	 * Table de Tabla de máscara
	 */
	private Table tablaMascara = null;

	/**
	 * Combo de dígitos para identificadores
	 */
	private Combo comboDigitos = null;

	/**
	 * Imagen de Limpiar
	 */
	private Image imagenLimpiar = null;
	
	/**
	 * Imagen de añadir nodo opción
	 */
	private Image imagenAgregar = null;
	
	/**
	 * Imagen de eliminar nodo opción
	 */
	private Image imagenEliminar = null;
	
	/**
	 * Imagen de Aceptar
	 */
	private Image imagenAceptar = null;
	
	/**
	 * Imagen de Cancelar
	 */
	private Image imagenCancelar = null;
	
	/**
	 * Imagen de Subir
	 */
	private Image imagenSubir = null;
	
	/**
	 * Imagen de Bajar
	 */
	private Image imagenBajar = null;
	
	/**
	 * Toolbar de opciones para pantalla
	 */
	private EditorOptions opcionesDePantalla = null;
	
	/**
	 * Tipo de código de barras
	 */
	private TipoCodigoBarras tipo = null;

	/**
	 * Crea la ventana de edición de la máscara del código de barras
	 * @param padre Shell que lo soporta
	 * @param tipo Tipo del código de barras
	 * @param camposPosibles Mapa de campos para la máscara
	 */
	public CodeBarMaskDialog(Shell padre, TipoCodigoBarras tipo, 
			LinkedHashMap<String, String> camposPosibles) {
		super(padre, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE
				| SWT.CLOSE);
		// The dialog builds its own shell from the parent and style given to super, so the order
		// here matters: super must run first.
		this.shell = new Shell(getParent(), getStyle());
		this.tipo = tipo;
		this.mapaCampos = camposPosibles;
		this.shell.setSize(500, 500);
		this.shell.setLocation(padre.getLocation().x + 100, padre.getLocation().y + 100);
		this.shell.setText(ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasTitulo"));
		
		// Crea las imágenes
		this.imagenLimpiar = new Image(null, ResourceManager.getImage("garbage_32.png"));
		this.imagenAgregar = new Image(null, ResourceManager.getImage("nodoOpcion.png"));
		this.imagenEliminar = new Image(null, ResourceManager.getImage("eliminarNodoOpcion.png"));
		this.imagenAceptar = new Image(null, ResourceManager.getImage("validar_32.png"));
		this.imagenCancelar = new Image(null, ResourceManager.getImage("limpiar_32.png"));
		this.imagenSubir = new Image(null, ResourceManager.getImage("arrow_up_blue_32.png"));
		this.imagenBajar = new Image(null, ResourceManager.getImage("arrow_down_blue_32.png"));
		
		// Agrega un listener para el evento disposed del shell y disponer de las imágenes
		this.shell.addListener(SWT.Dispose, new Listener(){
			public void handleEvent(Event e){
				// Imagen de limpiar
				if (imagenLimpiar != null && !imagenLimpiar.isDisposed())
					imagenLimpiar.dispose();
				
				// Imagen de agregar
				if (imagenAgregar != null && !imagenAgregar.isDisposed())
					imagenAgregar.dispose();
				
				// Imagen de eliminar
				if (imagenEliminar != null && !imagenEliminar.isDisposed())
					imagenEliminar.dispose();
				
				// Imagen de aceptar
				if (imagenAceptar != null && !imagenAceptar.isDisposed())
					imagenAceptar.dispose();
				
				// Imagen de cancelar
				if (imagenCancelar != null && !imagenCancelar.isDisposed())
					imagenCancelar.dispose();
	
				// Imagen de subir
				if (imagenSubir != null && !imagenSubir.isDisposed())
					imagenSubir.dispose();
	
				// Imagen de bajar
				if (imagenBajar != null && !imagenBajar.isDisposed())
					imagenBajar.dispose();
			}
		});
		
		// Crea los Componentes
		crearComponentes();

	}

	/**
	 * Crea los componentes de la ventana
	 */
	private void crearComponentes() {
		// Two equal columns; the toolbar and both groups span both of them.
		this.shell.setLayout(new GridLayout(2, true));
		
		// Crea la barra de herramientas
		crearToolbar();

		// Crea una tabla para elegir los nombres de los campos y otra con los identificadores
		// Grupo para las tablas de campos e identificadores
		Group grupoTablas = new Group(this.shell, SWT.SHADOW_IN);
		grupoTablas.setLayout(new GridLayout(4, true));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		grupoTablas.setLayoutData(gridData);
		
		// Tabla Ids
		this.tablaIds = new Table(grupoTablas, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		this.tablaIds.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 3));
		this.tablaIds.setHeaderVisible(true);
		this.tablaIds.setLinesVisible(true);
		
		this.tablaIds.addListener(SWT.Selection, new Listener(){
			@Override
			public void handleEvent(Event event) {
				// The row data is a ConfiguracionGS1 only for rows loaded by cargarDatos. The null
				// check keeps the cast from failing on any other row.
				if (tablaIds.getSelectionCount() == 1 && tablaIds.getSelection()[0].getData() != null){
					ConfiguracionGS1 configuracion = (ConfiguracionGS1) tablaIds.getSelection()[0].getData();
					if (configuracion.getTipo() == TipoGS1.Decimal){
						comboDigitos.setEnabled(true);
						// Index 0 is the digit "0", so a decimal identifier always starts with a
						// digit appended.
						comboDigitos.select(0);
					}else{
						comboDigitos.setEnabled(false);
						// The add button appends combo text only while the combo is enabled, so
						// the text is cleared to keep it out of non-decimal identifiers.
						comboDigitos.setText("");
					}
				}
			}});
		
		// Añade la columna ids
		TableColumn columnaIds = new TableColumn(this.tablaIds, SWT.NONE);
		columnaIds.setWidth(200);
		columnaIds.setText(ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasColumnaId"));
		
		// Tabla de campos
		this.tablaCampos = new Table(grupoTablas, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		this.tablaCampos.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 4));
		this.tablaCampos.setHeaderVisible(true);
		this.tablaCampos.setLinesVisible(true);
		
		// Añade la columna campos
		TableColumn columnaCampos = new TableColumn(this.tablaCampos, SWT.NONE);
		columnaCampos.setWidth(200);
		columnaCampos.setText(ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasColumnaCampo"));
		
		// Combo de dígitos
		Label labelComboDigitos = new Label(grupoTablas, SWT.NONE);
		labelComboDigitos.setText(ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasComboDigitos"));
		labelComboDigitos.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		this.comboDigitos = new Combo(grupoTablas, SWT.READ_ONLY | SWT.FULL_SELECTION);
		this.comboDigitos.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
		
		// Añade los dígitos al combo
		for (int i=0; i<10; i++){
			this.comboDigitos.add(String.valueOf(i));
		}
		
		// Si no es EAN128 ocultar
		if (this.tipo == TipoCodigoBarras.EAN128_GS1 || this.tipo == TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL){
			this.comboDigitos.setEnabled(false);
		}else{
			this.tablaIds.setVisible(false);
			this.comboDigitos.setVisible(false);
			labelComboDigitos.setVisible(false);
		}
	
		// Grupo para la tabla de máscara
		Group grupoMascara = new Group(this.shell, SWT.SHADOW_IN);
		// The same GridData object is shared with grupoTablas. Changing it for one group also
		// changes the other.
		grupoMascara.setLayoutData(gridData);
		grupoMascara.setLayout(new GridLayout(1, true));
		
		// Tabla máscara
		this.tablaMascara = new Table(grupoMascara, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		this.tablaMascara.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		this.tablaMascara.setHeaderVisible(true);
		this.tablaMascara.setLinesVisible(true);
		
		// Añade la columna Máscara
		TableColumn columnaMascara = new TableColumn(this.tablaMascara, SWT.NONE);
		columnaMascara.setWidth(440);
		columnaMascara.setText(ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasColumnaMascara"));
	
	}

	/**
	 * Crea la barra de herramientas
	 */
	private void crearToolbar() {
		GridData opcionesLayoutStyle = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		this.opcionesDePantalla = new EditorOptions(this.shell, SWT.NONE);
		this.opcionesDePantalla.setLayoutData(opcionesLayoutStyle);
		
		// Botón Aceptar
		String toolTip = ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasBotonAceptar");
		EditorOptionsActions action = EditorOptionsActions.Validate;
		Listener listener = new Listener() {
			public void handleEvent(final Event event) {
				// Genera la máscara final
				generarMascara();
				
				// Cierra el diálogo
				shell.dispose();
			}
		};
		this.opcionesDePantalla.addToolBarItem(this.imagenAceptar, toolTip,
				action, listener);
		
		// Botón Cancelar
		toolTip = ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasBotonCancelar");
		action = EditorOptionsActions.Exit;
		listener = new Listener() {
			public void handleEvent(final Event event) {
				// Anula la máscara
				mascara = null;
				
				// Cierra el diálogo
				shell.dispose();
			}
		};
		this.opcionesDePantalla.addToolBarItem(this.imagenCancelar, toolTip,
				action, listener);
	
		// Botón Agregar
		toolTip = ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasBotonAgregar");
		action = EditorOptionsActions.AddItem;
		listener = new Listener() {
			public void handleEvent(final Event event) {
				// Outside the two EAN128 types the row data is just "${key}", with no identifier
				// in front.
				if (tipo != TipoCodigoBarras.EAN128_GS1 && tipo != TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL){
					if (tablaCampos.getSelectionIndex() != -1){
						// Añade la selección con dollar para todos menos para ean128
						TableItem item = new TableItem(tablaMascara, SWT.NONE);
						TableItem itemCampo = tablaCampos.getItems()[tablaCampos.getSelectionIndex()];
						// Texto
						String campo = itemCampo.getText();
						item.setText(campo);
						// Añade el dollar para identificarlo luego
						item.setData("${" + itemCampo.getData() + "}");
					}
				}else{
					// Both an identifier and a field must be selected; otherwise the click does
					// nothing.
					if (tablaIds.getSelectionIndex() != -1 && tablaCampos.getSelectionIndex() != -1){
						// Añade el identificador GS1 seguido del campo seleccionado
						TableItem item = new TableItem(tablaMascara, SWT.NONE);
						TableItem itemId = tablaIds.getItems()[tablaIds.getSelectionIndex()];
						TableItem itemCampo = tablaCampos.getItems()[tablaCampos.getSelectionIndex()];
						// Texto
						String id = ((ConfiguracionGS1)itemId.getData()).getId();
						// Decimales
						if (comboDigitos.isEnabled()){
							// For decimal identifiers the chosen digit becomes part of the
							// identifier. Example: id "310" with digit 3 gives "(3103) Field" and
							// data "3103${key}".
							id += comboDigitos.getText();
						}
						String campo = itemCampo.getText();
						item.setText("("+id+") " + campo);
						
						// Añade el dollar para identificarlo luego
						item.setData(id + "${" + itemCampo.getData() + "}");
					}
				}
			}
		};
		this.opcionesDePantalla.addToolBarItem(this.imagenAgregar, toolTip,
				action, listener);		

		// Botón Eliminar
		toolTip = ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasBotonEliminar");
		action = EditorOptionsActions.RemoveItem;
		listener = new Listener() {
			public void handleEvent(final Event event) {
				if (tablaMascara.getSelectionIndex() != -1){
					tablaMascara.remove(tablaMascara.getSelectionIndex());
				}
			}
		};
		this.opcionesDePantalla.addToolBarItem(this.imagenEliminar, toolTip,
				action, listener);		
		
		// Botón para subir
		toolTip = ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasBotonSubir");
		action = EditorOptionsActions.ItemUp;
		listener = new Listener() {
			public void handleEvent(final Event event) {
				// Index 0 has no row above it, and the check on the selection count keeps the swap
				// to a single row.
				if (tablaMascara.getSelectionCount() == 1 && tablaMascara.getSelectionIndex() > 0 ){
					// Posición
					int posicion = tablaMascara.getSelectionIndex();
					
					// Da la vuelta
					TableItem itemActual = tablaMascara.getItem(posicion);
					TableItem itemSuperior = tablaMascara.getItem(posicion-1);
					String texto = itemActual.getText();
					Object data = itemActual.getData();
					// Rows are moved by swapping their text and data rather than the items
					// themselves, so the row count and items stay the same.
					itemActual.setText(itemSuperior.getText());
					itemActual.setData(itemSuperior.getData());
					itemSuperior.setText(texto);
					itemSuperior.setData(data);
					
					// Selecciona la posición anterior
					tablaMascara.deselectAll();
					tablaMascara.select(posicion - 1);
				}
			}
		};
		this.opcionesDePantalla.addToolBarItem(this.imagenSubir, toolTip,
				action, listener);				
		
		// Botón para bajar
		toolTip = ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasBotonBajar");
		// This uses the same action as the up button; only the listener differs.
		action = EditorOptionsActions.ItemUp;
		listener = new Listener() {
			public void handleEvent(final Event event) {
				// The last row has no row below it, so it is not moved down.
				if (tablaMascara.getSelectionCount() == 1 && 
						tablaMascara.getSelectionIndex() < tablaMascara.getItemCount() - 1 ){
					// Posición
					int posicion = tablaMascara.getSelectionIndex();
					
					// Da la vuelta
					TableItem itemActual = tablaMascara.getItem(posicion);
					TableItem itemInferior = tablaMascara.getItem(posicion+1);
					String texto = itemActual.getText();
					Object data = itemActual.getData();
					itemActual.setText(itemInferior.getText());
					itemActual.setData(itemInferior.getData());
					itemInferior.setText(texto);
					itemInferior.setData(data);
					
					// Selecciona la posición siguiente
					tablaMascara.deselectAll();
					tablaMascara.select(posicion + 1);
				}
			}
		};
		this.opcionesDePantalla.addToolBarItem(this.imagenBajar, toolTip,
				action, listener);				
		
		// Botón para limpiar
		toolTip = ResourceManager.getText("GeneradorDeInformes", "dialogoMascarasBotonLimpiar");
		action = EditorOptionsActions.Clean;
		listener = new Listener() {
			public void handleEvent(final Event event) {
				tablaMascara.removeAll();
				// Pone la máscara a nulo
				mascara = null;
			}
		};
		this.opcionesDePantalla.addToolBarItem(this.imagenLimpiar, toolTip,
				action, listener);		

	}

	/**
	 * Abre la ventana de edición de la máscara
	 * @return String con la máscara generada, o null si se cancela
	 */
	public String open() {
		// Carga los datos
		cargarDatos();
		
		// Carga la ventana
		this.shell.open();

		// Atiende los eventos hasta que se cierre la ventana
		while (!this.shell.isDisposed()) {
			if (!this.shell.getDisplay().readAndDispatch()) {
				this.shell.getDisplay().sleep();
			}
		}

		// Returns null after Cancel, or after Clean when the dialog is then closed without Accept.
		// If the dialog is closed from the title bar, it returns the mask as last set (the value
		// passed to setMascara or the initial "").
		return this.mascara;
	}
	
	/**
	 * Función para setear la máscara
	 * @param mascara a setear
	 */
	public void setMascara(String mascara){
		this.mascara = mascara;
	}

	/**
	 * Carga los datos que mostrará el dialog
	 */
	private void cargarDatos(){
		// Carga los campos
		if (this.mapaCampos != null){
			Iterator<String> iterador = this.mapaCampos.keySet().iterator();
			String id;
			
			// Carga todos los ids en la tabla
			while(iterador.hasNext()){
				id = iterador.next();
				TableItem item = new TableItem(this.tablaCampos, SWT.NONE);
				item.setText(this.mapaCampos.get(id));
				item.setData(id);
			}
		}
		
		// Carga los identificadores GS1 para EAN128
		if (this.tipo == TipoCodigoBarras.EAN128_GS1 || this.tipo == TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL){
			// Identifier rows keep the ConfiguracionGS1 as row data, which the selection listener
			// and the add button read back.
			ArrayList<ConfiguracionGS1> configuraciones = FuncionesCodigosDeBarra.getConfiguracionesGS1();
			
			for(ConfiguracionGS1 configuracion : configuraciones){
				TableItem item = new TableItem(this.tablaIds, SWT.NONE);
				item.setText(configuracion.getNombre());
				item.setData(configuracion);
			}
		}
		
		// Carga la máscara
		if (this.mascara != null){
			if ((this.tipo == TipoCodigoBarras.EAN128_GS1 || this.tipo == TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL) 
					&& this.mascara.contains("}")){ 
				try{
					// Each segment ends where a "}" stood, so a field key that itself contains "}"
					// yields an empty segment after it; the check below glues that empty segment
					// back onto the previous one and skips it. Example: "01${a}}10${b}" splits
					// into "01${a", "", "10${b" and the first two become "01${a}".
					String []tramos = this.mascara.split("}");
					
					for (int i=0; i<tramos.length; i++){
						String cadena = tramos[i];
						
						// Buscará tramos vacios
						if (i < tramos.length - 1 && tramos[i+1].equals("")){
							cadena += "}";
							i++;
						}else if (i == tramos.length - 1 && tramos[i].contains("@{"))
							cadena +="}";
						
						// cadena = "00${45}"
						cadena = cadena.replace("${", "$");
						// Only segments of the form id + "$" + key become rows; a segment with no
						// "$" or with nothing after it is dropped. Example: "00${45" becomes
						// "00$45", giving id "00" and key "45", shown as "(00) " plus the field
						// name.
						if (cadena.contains("$") && !cadena.endsWith("$")){
							// String Id
							String id = cadena.substring(0, cadena.indexOf("$"));
							
							// Clave del campo tras el dollar
							String campo = cadena.substring(cadena.indexOf("$")+1);
							TableItem item = new TableItem(this.tablaMascara, SWT.NONE);
							// If the key is not in mapaCampos, the row text shows "null" after the
							// identifier, but the data still keeps the original key.
							item.setText("("+id+") " + this.mapaCampos.get(campo));
							item.setData(id + "${" + campo + "}");
						}
					}
				}catch(Exception ex){}
			}else if (this.tipo != TipoCodigoBarras.EAN128_GS1){
				try{
					String []tramos = this.mascara.split("\\$");
					
					for (String cadena: tramos){
						if (cadena.length() > 1){
							// Each piece is expected to be "{key}"; the first and last characters
							// are cut off. Example: "${A}${B}" splits into "", "{A}", "{B}", which
							// gives the keys A and B. A piece shorter than two characters is
							// skipped, and a key not in mapaCampos is shown as the key itself.
							cadena = cadena.substring(1, cadena.length()-1);
							TableItem item = new TableItem(this.tablaMascara, SWT.NONE);
							String texto = this.mapaCampos.get(cadena);
							item.setText(texto != null ? texto : cadena);
							item.setData("${" + cadena + "}");
						}
					}
				}catch(Exception ex){}
			}
		}
		
	}
	
	/**
	 * Función que genera el String de la máscara según lo insertado en la tabla de la máscara
	 */
	private void generarMascara(){
		// The mask is rebuilt only from the row data, in table order. Rows that were loaded but
		// not shown by cargarDatos are lost. An empty table gives "" rather than null.
		this.mascara = "";
		
		for (TableItem item: this.tablaMascara.getItems())
			this.mascara += (String)item.getData();
	}

}
