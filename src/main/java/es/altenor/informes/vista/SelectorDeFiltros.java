/*
 * Lets the user build report query filters in a modal SWT dialog, where each filter has a name, a
 * description, an operator and one or more field comparisons. The static open method creates the
 * shell and the selector. The constructor first indexes every field and filter of the given tables
 * and their subtables, then builds widgets whose combos are filled from those indexes. Conditions
 * collect in a table until agregarFiltro moves all of them into a new QueryFiltro, which is shown
 * as a tree node and kept in listaFiltros. When the shell is disposed, open adds listaFiltros to
 * the caller's list; the cancel button empties it first.
 */
package es.altenor.informes.vista;

import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.generador.componentes.EditorOptions;
import es.altenor.widgets.modelos.schemas.SchemaTable;
import es.altenor.widgets.modelos.schemas.TableField;
import es.altenor.widgets.modelos.schemas.TableFilter;
import es.altenor.widgets.resources.ResourceManager;
import es.altenor.widgets.webServices.SQLEntity.QueryFiltro;
import es.altenor.widgets.webServices.SQLEntity.QueryFiltro.OperadorFiltro;
import es.altenor.widgets.webServices.SQLEntity.QueryFiltroCompare;
import es.altenor.widgets.webServices.SQLEntity.QueryFiltroCompare.TipoComparador;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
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
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Instances come only from open, because the constructor is private; the composite fills the
 * dialog shell through its FillLayout.
 */
public class SelectorDeFiltros extends Composite {

	/**
	 * Filters accepted so far, in creation order: agregarFiltro appends, eliminarFiltro removes,
	 * and the cancel button clears the list before closing the shell.
	 */
	private ArrayList<QueryFiltro> listaFiltros = new ArrayList<QueryFiltro>();

	/**
	 * Tables passed to open; procesarTablas walks them once to fill the three indexes below.
	 */
	private ArrayList<SchemaTable> tablas;

	private EditorOptions opcionesDePantalla;

	private Combo nombreFiltro;
	private StyledText descripcionFiltro;
	private Combo tipoFiltro;

	private Combo campoBase;
	private Combo tipoCondicion;
	private Combo campoComparado;
	private StyledText valorComparado;

	private Table condiciones;

	private Tree filtros;	

	private Button botonEliminarCondicion;
	private Button botonAgregarCondicion;
	private Button botonEliminarFiltro;
	private Button botonAgregarFiltro;

	private Image imagenAgregarFiltro;
	private Image imagenEliminarFiltro;
	private Image imagenAgregarCondicion;
	private Image imagenEliminarCondicion;
	private Image imagenFiltro;
	private Image imagenCondicion;

	/**
	 * Maps a field's descriptive text to the field. A later field with the same text replaces the
	 * earlier one, and subtables are processed before their parent, so on a clash the parent's
	 * field is kept.
	 */
	private HashMap<String, TableField> mapaCampos = new HashMap<String, TableField>();
	/**
	 * Every filter attached to any indexed field, with equal filters kept once. Its iteration
	 * order sets the order of the filter-name and base-field combos, and open shows the dialog
	 * only when it is non-empty.
	 */
	private HashSet<TableFilter> setFiltros = new HashSet<TableFilter>();
	/**
	 * Maps a field's descriptive text to the name of its owning table; together with mapaCampos it
	 * turns a combo entry into a table and column pair.
	 */
	private HashMap<String, String> mapaTablasCampos = new HashMap<String, String>();


	/**
	 * Sentinel first entry of campoComparado meaning "compare against a typed literal"; it also
	 * prefixes the literal in the condition table.
	 */
	private static final String VALOR = "Sin campo (valor)";
	/**
	 * Keys for widget setData: CONDITION holds a QueryFiltroCompare on each condition row, FILTER
	 * holds a QueryFiltro on each top-level tree item.
	 */
	private static final String CONDITION = "CONDITION";
	private static final String FILTER = "FILTER";

	/**
	 * Column indexes of the condition table, in the order the three TableColumns are created.
	 */
	private static final int CONDICION_CAMPO = 0;
	private static final int CONDICION_TIPO = 1;
	private static final int CONDICION_VALOR = 2;


	private SelectorDeFiltros(Composite padre, int estilo, ArrayList<SchemaTable> listaTablas) {

		super(padre, estilo | SWT.CLOSE | SWT.APPLICATION_MODAL);

		this.tablas = listaTablas;

		this.setLayout(new GridLayout(1, true));
		// Six images are created here and released by the dispose listener below, so they live
		// exactly as long as this composite.
		this.imagenAgregarFiltro = new Image(null, ResourceManager.getImage("box_add.png"));
		this.imagenEliminarFiltro = new Image(null, ResourceManager.getImage("box_delete.png"));
		this.imagenAgregarCondicion = new Image(null, ResourceManager.getImage("box_add.png"));
		this.imagenEliminarCondicion = new Image(null, ResourceManager.getImage("box_delete.png"));
		this.imagenFiltro = new Image(null, ResourceManager.getImage("filter.png"));
		this.imagenCondicion = new Image(null, ResourceManager.getImage("bullet_ball_blue.png"));

		this.addListener(SWT.Dispose,
				new Listener() {

			@Override
			public void handleEvent(Event evento) {

				imagenAgregarFiltro.dispose();
				imagenEliminarFiltro.dispose();
				imagenAgregarCondicion.dispose();
				imagenEliminarCondicion.dispose();
				imagenFiltro.dispose();
				imagenCondicion.dispose();
			}
		});

		// Indexing must run before crearComponentes, because the name, base-field and
		// compared-field combos are filled from setFiltros and mapaCampos.
		this.procesarTablas();
		this.crearComponentes();
	}


	private void procesarTablas(){

		for (SchemaTable tabla : this.tablas) {

			this.procesarTabla(tabla);
		}
	}


	/**
	 * Depth-first walk: each subtable is fully processed before the parent's own fields, which
	 * decides which field wins when two share a descriptive text.
	 */
	private void procesarTabla(SchemaTable tablaPadre){

		//Procesamos las subtablas
		for (SchemaTable subTabla : tablaPadre.getSubTablas()) {

			this.procesarTabla(subTabla);
		}

		//Procesamos esta tabla
		for (TableField campo : tablaPadre.getCampos()) {

			//Asociamos cada campo con su tabla
			this.mapaTablasCampos.put(campo.getTextoDescriptivo(), tablaPadre.getName());
			this.mapaCampos.put(campo.getTextoDescriptivo(), campo);

			//Asociamos cada filtro
			for (TableFilter filtro : campo.getFiltros()) {
				
				// Adding to a set means a filter reached through several fields or tables is
				// listed once.
				this.setFiltros.add(filtro);
			}
		}
	}


	private void crearComponentes() {

		// Toolbar at the top holding the cancel and accept actions; it fills horizontally but
		// takes no extra vertical space.
		this.opcionesDePantalla = new EditorOptions(this, SWT.NONE);
		this.opcionesDePantalla.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		//Agregar boton cancelar
		Image image = new Image(null, ResourceManager.getImage("limpiar_32.png"));
		String toolTip = ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_CANCELAR");
		EditorOptionsActions action = EditorOptionsActions.Clean;
		Listener listener = new Listener(){

			@Override
			public void handleEvent(Event evento) {

				// Clearing before close means open adds nothing to the caller's list after a
				// cancel.
				listaFiltros.clear();
				getShell().close();
			}
		};

		this.opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);

		//Agregar boton aceptar
		image = new Image(null, ResourceManager.getImage("validar_32.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_ACEPTAR");
		action = EditorOptionsActions.Validate;
		listener = new Listener(){

			@Override
			public void handleEvent(Event evento) {

				// Accept only closes, leaving listaFiltros intact; the shell's title-bar close
				// does the same, since it also leaves the list untouched.
				getShell().close();
			}
		};

		this.opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);


		Group grupoFiltro = new Group(this, SWT.NONE);
		grupoFiltro.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_GRUPO_FILTRO"));					
		grupoFiltro.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		// Six columns: name label, name combo, description label and a description box spanning
		// three fill the first row. The type label and combo start the second row, and the
		// six-column condition group wraps below them.
		grupoFiltro.setLayout(new GridLayout(6, false));

		Label labelNombre = new Label(grupoFiltro, SWT.NONE);			
		labelNombre.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_NOMBRE_FILTRO"));					
		labelNombre.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		this.nombreFiltro = new Combo(grupoFiltro, SWT.BORDER | SWT.READ_ONLY);
		this.nombreFiltro.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		
		// Filter names come from setFiltros, so this combo is empty only when open would not show
		// the dialog.
		for (TableFilter filtro : this.setFiltros) {
			
			this.nombreFiltro.add(filtro.getTextoDescriptivo());
		}


		Label labelDescripcion = new Label(grupoFiltro, SWT.NONE);			
		labelDescripcion.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_DESCRIPCION_FILTRO"));					
		labelDescripcion.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		this.descripcionFiltro = new StyledText(grupoFiltro, SWT.BORDER | SWT.SINGLE);
		this.descripcionFiltro.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		

		Label labelTipo = new Label(grupoFiltro, SWT.NONE);			
		labelTipo.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_TIPO_FILTRO"));					
		labelTipo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		this.tipoFiltro = new Combo(grupoFiltro, SWT.BORDER | SWT.READ_ONLY);
		this.tipoFiltro.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		for (OperadorFiltro operador : QueryFiltro.OperadorFiltro.values()) {
			
			// Constant names are listed so agregarFiltro can turn the selected text back into an
			// OperadorFiltro with valueOf.
			this.tipoFiltro.add(operador.name());
		}
		

		Group nuevaCondicion = new Group(grupoFiltro, SWT.NONE);								
		nuevaCondicion.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 6, 1));
		// Two rows of six cells: field label, base field spanning three, condition label and
		// condition combo; then value label, compared field spanning three, an empty label and the
		// literal box.
		nuevaCondicion.setLayout(new GridLayout(6, false));
		nuevaCondicion.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_NUEVA_CONDICION"));


		Label labelCampo = new Label(nuevaCondicion, SWT.NONE);			
		labelCampo.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_CAMPO"));					
		labelCampo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		this.campoBase = new Combo(nuevaCondicion, SWT.BORDER | SWT.READ_ONLY);
		this.campoBase.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		
		for (TableFilter filtro : this.setFiltros) {
			
			// Base fields are only those owning a filter; a field with several distinct filters is
			// added once for each. The text is later resolved through mapaCampos and
			// mapaTablasCampos.
			this.campoBase.add(filtro.getCampo().getTextoDescriptivo());
		}
		
		
		Label labelTipoCondicion = new Label(nuevaCondicion, SWT.NONE);			
		labelTipoCondicion.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_TIPO_CONDICION"));					
		labelTipoCondicion.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		this.tipoCondicion = new Combo(nuevaCondicion, SWT.BORDER | SWT.READ_ONLY);
		this.tipoCondicion.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		for (TipoComparador tipoComparador : QueryFiltroCompare.TipoComparador.values()) {
			
			// Names are used for the same valueOf round trip as the filter operator.
			this.tipoCondicion.add(tipoComparador.name());
		}

		//Campo comparado y valor comparado
		Label labelValorComparado = new Label(nuevaCondicion, SWT.NONE);			
		labelValorComparado.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_VALOR_COMPARADO"));					
		labelValorComparado.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

		this.campoComparado = new Combo(nuevaCondicion, SWT.BORDER | SWT.READ_ONLY);
		this.campoComparado.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		// The literal sentinel comes first, followed by every indexed field, so a condition can
		// compare a base field with any field of any table.
		this.campoComparado.add(VALOR);
		
		for (TableField campo : this.mapaCampos.values()) {
			
			this.campoComparado.add(campo.getTextoDescriptivo());
		}
		
		//Acciones comunes de campo o valor comparado
		this.campoComparado.addListener(SWT.Selection,
				new Listener() {

					@Override
					public void handleEvent(Event evento) {

						// Choosing the sentinel enables the literal box; choosing a real field
						// disables it.
						if(campoComparado.getText().equals(VALOR)){
							
							valorComparado.setEnabled(true);
						}
						
						else{
							
							// The box is cleared only when it was enabled, so a literal typed
							// earlier is not kept with a field comparison.
							if(valorComparado.isEnabled()){
								
								valorComparado.setEnabled(false);
								valorComparado.setText("");
							}
						}
					}
		});
		
		
		//Etiqueta invisible para alinear el valor comparado bajo el campo comparado
		Label labelInvisible = new Label(nuevaCondicion, SWT.NONE);							
		// The empty label takes the fifth cell so the literal box lands in the sixth.
		labelInvisible.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		this.valorComparado = new StyledText(nuevaCondicion, SWT.BORDER | SWT.SINGLE);
		this.valorComparado.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Disabled until the sentinel is chosen in campoComparado.
		this.valorComparado.setEnabled(false);
		

		
		Group grupoCondiciones = new Group(this, SWT.NONE);
		grupoCondiciones.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_GRUPO_CONDICIONES"));					
		grupoCondiciones.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grupoCondiciones.setLayout(new GridLayout(2, false));


		// Single selection lets eliminarCondicion act on one row; the table spans three grid rows
		// beside the stacked buttons.
		this.condiciones = new Table(grupoCondiciones, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		this.condiciones.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		this.condiciones.setLinesVisible(true);
		this.condiciones.setHeaderVisible(true);
		
		final TableColumn columnaCampo = new TableColumn(this.condiciones, SWT.NONE);
		columnaCampo.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_COLUMNA_CAMPO"));
		
		final TableColumn columnaTipo = new TableColumn(this.condiciones, SWT.NONE);
		columnaTipo.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_COLUMNA_TIPO"));
		
		final TableColumn columnaValor = new TableColumn(this.condiciones, SWT.NONE);
		columnaValor.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_COLUMNA_VALOR"));
		
		
		this.condiciones.addListener(SWT.Resize,
				new Listener() {

					@Override
					public void handleEvent(Event evento) {

						// Widths follow the table's size on every resize, e.g. a 500-pixel table
						// gives 175, 100 and 175; the remaining tenth is left unassigned.
						columnaCampo.setWidth((int) (condiciones.getSize().x * 0.35));
						columnaTipo.setWidth((int) (condiciones.getSize().x * 0.20));
						columnaValor.setWidth((int) (condiciones.getSize().x * 0.35));						
					}
		});


		this.botonAgregarCondicion = new Button(grupoCondiciones, SWT.PUSH);									
		this.botonAgregarCondicion.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		this.botonAgregarCondicion.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_AGREGAR_CONDICION"));		
		this.botonAgregarCondicion.setImage(this.imagenAgregarCondicion);
		
		this.botonAgregarCondicion.addListener(SWT.Selection,
				new Listener() {

					@Override
					public void handleEvent(Event evento) {

						agregarCondicion();
					}
		});
		

		this.botonEliminarCondicion = new Button(grupoCondiciones, SWT.PUSH);									
		this.botonEliminarCondicion.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		this.botonEliminarCondicion.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_ELIMINAR_CONDICION"));		
		this.botonEliminarCondicion.setImage(this.imagenEliminarCondicion);
		
		this.botonEliminarCondicion.addListener(SWT.Selection,
				new Listener() {

					@Override
					public void handleEvent(Event evento) {

						eliminarCondicion();
					}
		});
		

		Group grupoFiltros = new Group(this, SWT.NONE);
		grupoFiltros.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_GRUPO_FILTROS"));					
		grupoFiltros.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grupoFiltros.setLayout(new GridLayout(2, false));


		this.filtros = new Tree(grupoFiltros, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		this.filtros.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));


		this.botonAgregarFiltro = new Button(grupoFiltros, SWT.PUSH);									
		this.botonAgregarFiltro.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		this.botonAgregarFiltro.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_AGREGAR_FILTRO"));		
		this.botonAgregarFiltro.setImage(this.imagenAgregarFiltro);
		
		this.botonAgregarFiltro.addListener(SWT.Selection,
				new Listener() {

					@Override
					public void handleEvent(Event evento) {

						agregarFiltro();
					}
		});


		this.botonEliminarFiltro = new Button(grupoFiltros, SWT.PUSH);									
		this.botonEliminarFiltro.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		this.botonEliminarFiltro.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS_ELIMINAR_FILTRO"));		
		this.botonEliminarFiltro.setImage(this.imagenEliminarFiltro);
		
		this.botonEliminarFiltro.addListener(SWT.Selection,
				new Listener() {

					@Override
					public void handleEvent(Event evento) {

						eliminarFiltro();
					}
		});

	}


	private void agregarCondicion(){

		// Base field, condition type and compared field are always required; the literal is
		// required only when the sentinel is chosen.
		if(this.campoBase.getText().equals("") || this.tipoCondicion.getText().equals("") || this.campoComparado.getText().equals("") ||
				(this.campoComparado.getText().equals(VALOR) && this.valorComparado.getText().equals(""))){
		
			FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "SELECTOR_FILTROS_AVISO_TITULO_VALORES_CONDICION", 
					"SELECTOR_FILTROS_AVISO_MENSAJE_VALORES_CONDICION");
		}
		
		else{

			// Both lookups use the descriptive text shown in the combo as the key.
			String tablaCampoBase = this.mapaTablasCampos.get(this.campoBase.getText());
			String nombreCampoBase = this.mapaCampos.get(this.campoBase.getText()).getName();
			QueryFiltroCompare condicion = null;
			String comparar = null;
			
			if(this.campoComparado.getText().equals(VALOR)){
				
				// Display text for a literal, e.g. typing 10 gives "Sin campo (valor): 10".
				comparar = VALOR + ": " + this.valorComparado.getText();
				
				
				// A literal comparison passes null compared table and field and carries the typed
				// text instead.
				condicion = new QueryFiltroCompare(tablaCampoBase, nombreCampoBase, null, null, 
						this.valorComparado.getText(), QueryFiltroCompare.TipoComparador.valueOf(this.tipoCondicion.getText()));
			}
			
			else{
				
				String tablaCampoComparado = this.mapaTablasCampos.get(this.campoComparado.getText());
				String nombreCampoComparado = this.mapaCampos.get(this.campoComparado.getText()).getName();
				// Display text for a field comparison, e.g. table clientes and field id give
				// "clientes.id".
				comparar = tablaCampoComparado + "." + nombreCampoComparado;
					
				
				// A field comparison passes the other table and column and a null literal.
				condicion = new QueryFiltroCompare(tablaCampoBase, nombreCampoBase, tablaCampoComparado, nombreCampoComparado, 
					null, QueryFiltroCompare.TipoComparador.valueOf(this.tipoCondicion.getText()));
			}

			
			// The row only displays the condition; the QueryFiltroCompare itself travels in the
			// row's CONDITION data until agregarFiltro collects it.
			TableItem itemCondicion = new TableItem(this.condiciones, SWT.NONE);
			itemCondicion.setText(CONDICION_CAMPO, condicion.getCampoBase());
			itemCondicion.setText(CONDICION_TIPO, this.tipoCondicion.getText());
			itemCondicion.setText(CONDICION_VALOR, comparar);
			itemCondicion.setData(CONDITION, condicion);

			// Clears the inputs so the next condition starts blank, with the literal box disabled
			// as at creation.
			this.resetearCondicion();
		}
	}


	private void resetearCondicion(){

		// Each combo gets both deselectAll and an empty text, so getText returns "" and the
		// validation in agregarCondicion fires for any unchosen input.
		this.campoBase.deselectAll();
		this.campoBase.setText("");
				
		this.tipoCondicion.deselectAll();
		this.tipoCondicion.setText("");
		
		this.campoComparado.deselectAll();
		this.campoComparado.setText("");
		
		this.valorComparado.setText("");
		this.valorComparado.setEnabled(false);
	}


	/**
	 * Run after a filter is added; the condition table is emptied separately by agregarFiltro.
	 */
	private void resetearFiltro(){

		this.nombreFiltro.deselectAll();
		this.nombreFiltro.setText("");
		
		this.descripcionFiltro.setText("");
		
		this.tipoFiltro.deselectAll();
		this.tipoFiltro.setText("");
	}


	private void eliminarCondicion(){
		
		//Si hay elementos seleccionados y su número es uno, eliminamos el seleccionado
		if((this.condiciones.getItemCount() > 0) && (this.condiciones.getSelectionCount() == 1)){
			
			// Disposing the row also drops its CONDITION data, so that condition never reaches the
			// next filter.
			this.condiciones.getSelection()[0].dispose();
		}
		
		else{
			
			FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "SELECTOR_FILTROS_AVISO_TITULO_SIN_CONDICION", 
					"SELECTOR_FILTROS_AVISO_MENSAJE_SIN_CONDICION");
		}
		
	}


	private void agregarFiltro(){

		// Name, description and operator are all required before conditions are considered.
		if(this.nombreFiltro.getText().equals("") || this.descripcionFiltro.getText().equals("") || this.tipoFiltro.getText().equals("")){
		
			FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "SELECTOR_FILTROS_AVISO_TITULO_VALORES_FILTRO", 
					"SELECTOR_FILTROS_AVISO_MENSAJE_VALORES_FILTRO");
		}
		
		else{
			
			// A filter needs at least one condition; otherwise only a warning is shown and nothing
			// changes.
			if(this.condiciones.getItemCount() > 0){
			
				// valueOf succeeds because tipoFiltro is read-only and holds only OperadorFiltro
				// names.
				QueryFiltro filtro = new QueryFiltro(this.nombreFiltro.getText(), this.descripcionFiltro.getText(), OperadorFiltro.valueOf(this.tipoFiltro.getText()));
				
				TreeItem item = new TreeItem(this.filtros, SWT.NONE);
				item.setImage(this.imagenFiltro);
				item.setData(FILTER, filtro);
				item.setText(filtro.getDescripcion());
				
				// All pending rows, in table order, become the filter's comparators and child
				// nodes under its tree item.
				for (TableItem condicion : condiciones.getItems()) {
					
					QueryFiltroCompare queryCompare = (QueryFiltroCompare) condicion.getData(CONDITION);
					filtro.getComparadores().add(queryCompare);
					
					// Child items carry no FILTER data, which is how eliminarFiltro tells them
					// apart from filter nodes.
					TreeItem itemCondicion = new TreeItem(item, SWT.NONE);
					itemCondicion.setImage(this.imagenCondicion);
					itemCondicion.setText(queryCompare.getTextoDescriptivo());
				}
				
				item.setExpanded(true);
				
				
				// The filter enters listaFiltros only after its comparators are attached.
				this.listaFiltros.add(filtro);
				// Emptying the table makes each condition belong to one filter only.
				this.condiciones.removeAll();
				this.resetearFiltro();
			}
			
			else{
				
				FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "SELECTOR_FILTROS_AVISO_TITULO_SIN_CONDICIONES", 
						"SELECTOR_FILTROS_AVISO_MENSAJE_SIN_CONDICIONES");
			}
		}
		
	}


	private void eliminarFiltro(){
		
		//Si hay elementos seleccionados y su número es uno, eliminamos el seleccionado si hemos cliqueado un filtro
		if((this.filtros.getItemCount() > 0) && (this.filtros.getSelectionCount() == 1) && (this.filtros.getSelection()[0].getData(FILTER) != null)){
			
			// Removes the filter from listaFiltros by equality, then disposes the tree node
			// together with its condition children.
			this.listaFiltros.remove(this.filtros.getSelection()[0].getData(FILTER));
			this.filtros.getSelection()[0].dispose();
		}
		
		else{
			
			FuncionesAvisos.mostrarAvisoPredefinido(getShell(), "GeneradorDeInformes", "SELECTOR_FILTROS_AVISO_TITULO_SIN_FILTRO", 
					"SELECTOR_FILTROS_AVISO_MENSAJE_SIN_FILTRO");
		}
	}


	/**
	 * Returns the field itself, not a copy; open reads it after the shell and this composite are
	 * disposed.
	 */
	public ArrayList<QueryFiltro> getFiltros(){

		return this.listaFiltros;
	}


	/**
	 * Blocks until the dialog closes and then appends the chosen filters to listaFiltros. When the
	 * given tables hold no filters, the dialog is never shown and the list is left unchanged.
	 */
	public static void open(Display pantalla, ArrayList<SchemaTable> listaTablas, ArrayList<QueryFiltro> listaFiltros){

		Shell dialogo = new Shell(pantalla, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE);
		dialogo.setSize(520, 600);
		dialogo.setLayout(new FillLayout());
		dialogo.setText(ResourceManager.getText("GeneradorDeInformes", "SELECTOR_FILTROS"));		
		
		Image imagen = GeneradorDeInformes.getIcono();
		
		// The application icon is applied only when it exists and has not been disposed.
		if(imagen != null && !imagen.isDisposed()){
			
			dialogo.setImage(imagen);
		}

		// Building the selector also runs the indexing, which the emptiness check below depends
		// on.
		SelectorDeFiltros selector = new SelectorDeFiltros(dialogo, SWT.NONE, listaTablas);

		//Solo abrimos el diálogo si hay filtros
		if(!selector.setFiltros.isEmpty()){
			
			FuncionesGenericas.centraVentana(dialogo);
			dialogo.open();

			// Standard SWT modal loop: it dispatches events, or sleeps when none are pending,
			// until either close path disposes the shell.
			while (!dialogo.isDisposed()) {

				if (!pantalla.readAndDispatch()) {

					pantalla.sleep();
				}
			}

			// Appends rather than replaces, so filters already in the caller's list are kept;
			// after a cancel nothing is added.
			listaFiltros.addAll(selector.getFiltros());
		}
		
		else{
			
			// The shell was never opened, so it is disposed here; that also disposes the selector
			// and its images.
			dialogo.dispose();
		}

	}

}
