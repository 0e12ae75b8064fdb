/*
 * Modal SWT editor for one report chart field: open() builds the window, fills it from the field
 * and blocks in an event loop until the shell is disposed. crearComponentes() must run before
 * cargarGrafica(), because it fills the two formula maps that loading uses to turn stored ids back
 * into descriptions. The dialog keeps the chosen formulas as descriptions in a set and only writes
 * back to the field when the validate toolbar button runs. That handler copies periods, formulas,
 * chart type and titles into the field and sets the flag that open() returns. The exit button and
 * the window close box only release the two button images.
 */
package es.altenor.informes.vista;

import es.altenor.informes.modelo.ConfiguracionGrafica;
import es.altenor.informes.modelo.enums.TipoGrafica;
import es.altenor.informes.vista.elementos.CampoGraficaDeInforme;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.generador.componentes.EditorOptions;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.resources.ResourceManager;

import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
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
 * Dialogo para la edición de graficas.
 */
public class ChartEditorDialog extends Dialog {

	private Shell shell;
	private EditorOptions opcionesDePantalla;
	private StyledText periodos;
	private Combo tipo;
	private Combo formulasDisponibles;
	private Button agregarFormula;
	private Button eliminarFormula;
	private Table formulasIncluidas;
	private StyledText tituloGrafica;
	private StyledText tituloValores;
	private StyledText tituloCategorias;
	private Button mostrarLeyenda;
	private Button visualizacion3D;
	private Image imagenAgregar;
	private Image imagenEliminar;
	
	/**
	 * Formula lookup by description, used on validate to turn each included description back into
	 * its resolution id; if two formulas share a description, the later one in the report's list
	 * wins.
	 */
	private HashMap< String , Formula> mapaFormulas = new HashMap< String , Formula>();
	/**
	 * Formula lookup by resolution id, used only when loading the field's stored formulas into the
	 * table.
	 */
	private HashMap< Integer , Formula> mapaIdFormulas = new HashMap< Integer , Formula>();
	/**
	 * Descriptions currently shown in the included-formulas table, kept in step with its rows so
	 * duplicates can be rejected and the validate step knows what to save.
	 */
	private HashSet< String > incluidas = new HashSet< String >();
	/**
	 * Text shown when every period is meant; it is matched case-insensitively and after trimming
	 * when read back.
	 */
	private final static String TODOS = "Todos";
	private CampoGraficaDeInforme campo = null;
	private EditorReport report = null;
	/**
	 * Only the validate handler sets this to true, so open() returns false for the exit button,
	 * the close box or a field without a report.
	 */
	private boolean refrescar = false;
	/**
	 * Contructor.
	 * @param parent Ventana padre.
	 */
	public ChartEditorDialog(Shell parent) {
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		// The dialog title comes from the resource bundle and is reused for the shell created in
		// open().
		setText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS").trim());
		
	}
	
	/**
	 * Función para abrir el dialogo
	 * @param campoGrafica Campo grafica que se quiere editar.
	 * @return true -> edición correcta, false -> se ha cancelado la edición
	 */
	public boolean open(CampoGraficaDeInforme campoGrafica) {
				
		this.campo = campoGrafica;
		// Every later step reads periods and formulas from this report, so without one no window
		// is built and open() returns false straight away.
		this.report = this.campo.getReport();
		
		if(this.report != null){
			
			// These images must exist before crearComponentes() runs, because the add and remove
			// buttons are given them there.
			this.imagenAgregar = new Image(null,ResourceManager.getImage("validar.png"));
			this.imagenEliminar = new Image(null,ResourceManager.getImage("limpiar.png"));
			
			// Crear la ventana
			final Shell shellAux = new Shell(getParent(), getStyle());
			shellAux.setText(getText());
			// The field is set before building the widgets because crearToolbar() creates the
			// toolbar on this.shell.
			this.shell = shellAux;
			
			crearComponentes(shell);
			
			cargarGrafica();
			
			// Dimensionar y centrar la ventana
			shell.setSize(500, 400);
			FuncionesGenericas.centraVentana(shell);
			shell.open();
	
			// Bucle de eventos
			Display display = getParent().getDisplay();
			// Closing with the window's close box still disposes the button images.
			shell.addListener(SWT.Close, new Listener() {
				public void handleEvent(Event e) {
					widgetDispose();
				}
			});
	
			// Keeps open() from returning until one of the toolbar handlers or the close box
			// disposes the shell, so the result reflects what the user did.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
	
		}
		return this.refrescar;
	}
	
	private void cargarGrafica() {
		
		// The combo is read-only and holds the enum names, so setting the name selects the
		// matching entry.
		this.tipo.setText(this.campo.getTipo().name());
		
		// Each stored id is resolved through mapaIdFormulas, which crearComponentes() fills from
		// the report's formulas.
		for(int id:campo.getFormulas()){
			String descripcion = this.mapaIdFormulas.get(id).getDescripcion();
			TableItem item = new TableItem(formulasIncluidas,SWT.NONE);
			item.setText(descripcion);
			this.incluidas.add(descripcion);
		}
		
		// A report with zero periods means the period selection does not apply, so the field is
		// locked to the all-periods text and validate leaves the field's periods untouched.
		if(this.report.getPeriodos() == 0){
			this.periodos.setEditable(false);
			this.periodos.setEnabled(false);
			this.periodos.setText(ChartEditorDialog.TODOS);
		}else{
			String texto = "";
			if(this.campo.getPeriodos().size() < this.report.getPeriodos()){
				for(int periodo:this.campo.getPeriodos()){
					if(periodo <= this.report.getPeriodos()){
						texto += periodo + ", "; 
					}
				}
				// Drops the trailing separator left by the loop; if no period passed the filter
				// the text stays empty.
				if(texto.endsWith(", ")){
					texto = texto.substring(0,texto.length() - 2);
				}
			}else{
				texto = ChartEditorDialog.TODOS;
			}
			this.periodos.setText(texto);
		}
		
		this.tituloGrafica.setText(this.campo.getConfiguracion().getTituloGrafica());
		this.tituloCategorias.setText(this.campo.getConfiguracion().getTituloCategorias());
		this.tituloValores.setText(this.campo.getConfiguracion().getTituloValores());
		this.mostrarLeyenda.setSelection(this.campo.getConfiguracion().isMostrarLeyenda());
		this.visualizacion3D.setSelection(this.campo.getConfiguracion().isVisualizacion3D());
		
	}

	private void crearComponentes(Shell shell) {
		
		shell.setLayout(new GridLayout(1,true));
				
		crearToolbar();
		
		Group grupo = new Group(shell,SWT.NONE);
		grupo.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		// Three columns: the label in the first and, for most rows, an input spanning the other
		// two.
		grupo.setLayout(new GridLayout(3,false));
		
		Label labelTitulo = new Label(grupo, SWT.NONE);
		labelTitulo.setText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_TITULO_GRAFICA"));
		labelTitulo.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,false,false,1,1));

		this.tituloGrafica = new StyledText(grupo, SWT.SINGLE | SWT.BORDER );
		this.tituloGrafica.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));

		Label labelTipo = new Label(grupo, SWT.NONE);
		labelTipo.setText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_TIPO"));
		labelTipo.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,false,false,1,1));
		
		this.tipo = new Combo(grupo, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		this.tipo.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,true,false,2,1));
		
		for(TipoGrafica tipo:TipoGrafica.values()){
			this.tipo.add(tipo.name());
		}
				
		Label labelPeriodos = new Label(grupo, SWT.NONE);
		labelPeriodos.setText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_PERIODOS"));
		labelPeriodos.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,false,false,1,1));
		
		this.periodos = new StyledText(grupo, SWT.SINGLE | SWT.BORDER );
		this.periodos.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
		this.periodos.setToolTipText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_PERIODOS_TOOLTIP"));

		Label labelFormulas = new Label(grupo, SWT.NONE);
		labelFormulas.setText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_FORMULAS"));
		labelFormulas.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,false,false,1,1));

		// Without READ_ONLY the user can also type free text, which can be added to the table; on
		// validate such text finds no formula and is skipped.
		this.formulasDisponibles = new Combo(grupo, SWT.DROP_DOWN | SWT.BORDER );
		this.formulasDisponibles.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,true,false,2,1));

		// Cargar formulas del informe
		for(Formula formula:report.getFormulas()){
			this.mapaFormulas.put(formula.getDescripcion(),formula);
			this.mapaIdFormulas.put(formula.getIdentificadorDeResolucion(),formula);
			this.formulasDisponibles.add(formula.getDescripcion());
		}

		this.formulasIncluidas = new Table(grupo, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		// Spans two columns and two rows, so the add and remove buttons stack in the third column
		// beside it.
		this.formulasIncluidas.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,2));
		formulasIncluidas.setLinesVisible(true);
		final TableColumn columna = new TableColumn(this.formulasIncluidas, SWT.NONE);

		this.formulasIncluidas.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				int ajuste = 4; // Sin scroll ajuste mínimo de 4

				// Si aparece el scroll vertical ajustar a la anchura
				// del scroll para que no aparezca scroll horizontal
				if (formulasIncluidas.getVerticalBar().isVisible())
					ajuste = formulasIncluidas.getVerticalBar().getSize().x + 4;

				// Ajustar anchura de la columna
				columna.setWidth(formulasIncluidas.getSize().x - ajuste);
			}
		});

		this.agregarFormula = new Button(grupo, SWT.PUSH);
		this.agregarFormula.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));
		this.agregarFormula.setToolTipText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_AGREGAR_FORMULA"));
		this.agregarFormula.setImage(this.imagenAgregar);
		this.agregarFormula.addListener(SWT.Selection,new Listener(){

			public void handleEvent(Event e) {
				// An empty combo text does nothing; any other text is added once, and a repeat
				// only shows a warning.
				if(!formulasDisponibles.getText().equals("")){
					if(!incluidas.contains(formulasDisponibles.getText())){
						TableItem item = new TableItem(formulasIncluidas,SWT.NONE);
						item.setText(formulasDisponibles.getText());
						incluidas.add(formulasDisponibles.getText());
					}else{
						FuncionesAvisos.mostrarAvisoPredefinido(getParent(),"GeneradorDeInformes","EDITOR_GRAFICAS_AVISO_TITULO_FORMULA_INCLUIDA","EDITOR_GRAFICAS_AVISO_MENSAJE_FORMULA_INCLUIDA");
					}
					// The combo is cleared after both outcomes so the next choice starts from
					// empty text.
					formulasDisponibles.deselectAll();
					formulasDisponibles.setText("");
				}
			}});

		this.eliminarFormula = new Button(grupo, SWT.PUSH);
		this.eliminarFormula.setLayoutData(new GridData(SWT.FILL,SWT.TOP,false,false,1,1));
		this.eliminarFormula.setToolTipText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_ELIMINAR_FORMULA"));
		this.eliminarFormula.setImage(this.imagenEliminar);
		this.eliminarFormula.addListener(SWT.Selection,new Listener(){

			public void handleEvent(Event e) {
				// The table allows a single selection, so the only other case is nothing selected,
				// which shows a warning.
				if(formulasIncluidas.getSelectionCount() == 1){
					// The set entry is removed before the row is disposed, because a disposed
					// item's text can no longer be read.
					incluidas.remove(formulasIncluidas.getSelection()[0].getText());
					formulasIncluidas.getSelection()[0].dispose();
				}else{
					FuncionesAvisos.mostrarAvisoPredefinido(getParent(),"GeneradorDeInformes","EDITOR_GRAFICAS_AVISO_TITULO_FORMULA_NO_SELECCIONADA","EDITOR_GRAFICAS_AVISO_MENSAJE_FORMULA_NO_SELECCIONADA");
				}
			}});
		
		Label labelTituloCategorias = new Label(grupo, SWT.NONE);
		labelTituloCategorias.setText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_TITULO_CATEGORIAS"));
		labelTituloCategorias.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,false,false,1,1));
		
		this.tituloCategorias = new StyledText(grupo, SWT.SINGLE | SWT.BORDER );
		this.tituloCategorias.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
		
		Label labelTituloValores = new Label(grupo, SWT.NONE);
		labelTituloValores.setText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_TITULO_VALORES"));
		labelTituloValores.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,false,false,1,1));
		
		this.tituloValores = new StyledText(grupo, SWT.SINGLE | SWT.BORDER );
		this.tituloValores.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
		
		Label labelMostrarLeyenda = new Label(grupo, SWT.NONE);
		labelMostrarLeyenda.setText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_MOSTRAR_LEYENDA"));
		labelMostrarLeyenda.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,false,false,1,1));
		
		this.mostrarLeyenda = new Button(grupo, SWT.CHECK);
		this.mostrarLeyenda.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,true,false,2,1));
		
		Label labelVisualizacion3D = new Label(grupo, SWT.NONE);
		labelVisualizacion3D.setText(ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_VISUALIZACION_3D"));
		labelVisualizacion3D.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,false,false,1,1));
		
		this.visualizacion3D = new Button(grupo, SWT.CHECK);
		this.visualizacion3D.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,true,false,2,1));
		
	}

	/**
	 * Función para crear la barra de herramientas.
	 */
	private void crearToolbar() {
		int tamanoReal = 3;
		
		// Crear panel de botones
		this.opcionesDePantalla = new EditorOptions(shell,0);
		this.opcionesDePantalla.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, tamanoReal, 1));
		
		// Añadir botón para salir sin guardar los cambios
		Image image = new Image(null,ResourceManager.getImage("limpiar_32.png"));
		String toolTip = ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_SALIR").trim();
		EditorOptionsActions action = EditorOptionsActions.Clean;
		// Leaves the field unchanged and refrescar false; closing the shell also fires the close
		// listener added in open().
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				widgetDispose();
				shell.close();
			}
		};
		this.opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		// Añadir botón para validar la grafica
		image = new Image(null,ResourceManager.getImage("validar_32.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes","EDITOR_GRAFICAS_VALIDAR").trim();
		action = EditorOptionsActions.Validate;
		listener = new Listener() {
			public void handleEvent(Event event) {

				// Periods are rewritten only when the report has them; the list is cleared first
				// so the text fully replaces the old selection.
				if(report.getPeriodos() != 0){
					
					campo.getPeriodos().clear();
					
					if(periodos.getText().toLowerCase().trim().equals(TODOS.toLowerCase())){
						
						for(int i=0 ; i < report.getPeriodos() ; i++){
							campo.getPeriodos().add(i + 1);
						}
						
					}else{
						
						// Spaces are dropped, then the text is split on commas. Entries that are
						// not numeric are skipped, and so are entries above the report's
						// period count (periods are numbered from 1). For example, "1, x,5" with 3
						// periods gives [1]. If every entry is rejected, the list ends up empty.
						String texto = periodos.getText().toLowerCase().replace(" ","");
						
						String[] periodosTexto = texto.split(",");
						
						// Se ignoran los valores no numéricos
						for(String periodoTexto:periodosTexto){
							try{
								int periodo = Integer.valueOf(periodoTexto);
								if(periodo <= report.getPeriodos()){
									campo.getPeriodos().add(periodo);
								}
							}catch(Exception e){}
						}
						
					}
					
				}
				
				// Formulas are rebuilt from the set of descriptions, so their stored order follows
				// the set's iteration rather than the table rows.
				campo.getFormulas().clear();
				
				for(String incluida:incluidas){
					Formula formula = mapaFormulas.get(incluida);
					if(formula != null){
						campo.getFormulas().add(formula.getIdentificadorDeResolucion());
					}
				}
				
				// The combo is read-only and was set from the field's type, so its text is always
				// one of the enum names.
				campo.setTipo(TipoGrafica.valueOf(tipo.getText()));
				
				// The whole configuration is replaced with a new object built from the current
				// widget values.
				campo.setConfiguracion(new ConfiguracionGrafica(
						tituloGrafica.getText(),
						tituloCategorias.getText(),
						tituloValores.getText(),
						mostrarLeyenda.getSelection(),
						visualizacion3D.getSelection()));
				
				// Set before closing so the loop in open() ends with a true result.
				refrescar = true;
				
				// shell.close() also fires the close listener, which runs this again; SWT's
				// Image.dispose does nothing for an image already disposed.
				widgetDispose();
				shell.close();
			}
		};
		this.opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
	}

	/**
	 * Releases only the add and remove images created in open(); it is called from the close
	 * listener and from both toolbar handlers.
	 */
	private void widgetDispose() {
		if(this.imagenAgregar!=null){
			this.imagenAgregar.dispose();
		}
		
		if(this.imagenEliminar!=null){
			this.imagenEliminar.dispose();
		}
	}
	
}
