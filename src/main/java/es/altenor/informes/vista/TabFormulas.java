/*
 * Builds the report-editor tab where the report's formulas are listed and edited. A form at the
 * top edits whichever table row is current (itemActual). Each field's listener writes the change
 * into the Formula stored on that row under the "formula" key and updates the row's cell. The
 * report's formula list is the shared model: the add and remove buttons change both that list and
 * the table. New formulas get resolution identifiers from a counter kept above every loaded one.
 * Deleting a formula can rewrite the parameters of ACU and OPE formulas that refer to it.
 */
package es.altenor.informes.vista;

import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.GestorTiposFormula;
import es.altenor.widgets.modelos.formulas.TipoFormula;
import es.altenor.widgets.resources.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TabFormulas extends Composite implements ITab {

	private Table tablaFormulas = null ;

	private StyledText descripcionFormula = null ;
	private StyledText parametrosFormula = null ;

	private Combo tipoFormula = null ;
	private Combo filaFormula = null ;
	private Combo hojaFormula = null ;

	private Button botonAgregarFormula = null ;
	private Button botonEliminarFormula = null ;
	private Button botonValorAbsoluto = null ;

	private Image imagenAgregar = null ;
	private Image imagenEliminar = null ;

	private EditorReport report = null ;

	/**
	 * Row whose Formula the form is bound to. While it is null, form edits change nothing and the
	 * add button builds the new formula from the form values.
	 */
	private TableItem itemActual = null ;

	/**
	 * Next resolution identifier to hand out. It starts at 1, cargarReport raises it above every
	 * loaded identifier, and the add button post-increments it.
	 */
	private int identificador = 1 ;

	/**
	 * Maps the type combo's visible label back to its TipoFormula. The blank entry maps to a
	 * placeholder type with an empty id, so looking up the blank selection still gives a non-null
	 * type.
	 */
	private HashMap<String, TipoFormula> mapaTipos = new HashMap<String, TipoFormula>();

	private static final String VACIO = "";
	private static final String FORMULA = "formula";

	/**
	 * Column indices of tablaFormulas, in the order the columns are created in crearComponentes.
	 */
	private static final int DESCRIPCION = 0 ;
	private static final int TIPO = 1 ;
	private static final int PARAMETROS = 2 ;
	private static final int IDENTIFICADOR = 3 ;
	private static final int POSICION = 4 ;

	/**
	 * The images are created before crearComponentes because the buttons show them. The table must
	 * exist before cargarReport fills it. The Dispose listener frees both images with the tab.
	 */
	public TabFormulas(Composite padre, int estilo, ContenedorDeInforme informe,EditorReport report) {
		super(padre, estilo);
		this.setLayout(new GridLayout(1, true)) ;
		this.report = report ;
		imagenAgregar = new Image(getDisplay(), ResourceManager.getImage("add.png"));
		imagenEliminar = new Image(getDisplay(), ResourceManager.getImage("limpiar.png"));
		crearComponentes();
		this.addListener(SWT.Dispose, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				disposeWidget();
			}
		});
		cargarReport();
	}

	private void crearComponentes() {
		
		/*
		 * GRUPO PARA UNA NUEVA FORMULA
		 */
		Group grupoNuevaFormula = new Group (this, SWT.NONE) ;
		grupoNuevaFormula.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, false, 1, 1));
		grupoNuevaFormula.setText(ResourceManager.getText("GeneradorDeInformes", "grupoNuevaFormula"));
		grupoNuevaFormula.setLayout(new GridLayout (6, false));
		
		Label labelDescripcion = new Label (grupoNuevaFormula, SWT.NONE) ;
		labelDescripcion.setText(ResourceManager.getText("GeneradorDeInformes", "decripcionFormula"));
		labelDescripcion.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		descripcionFormula = new StyledText (grupoNuevaFormula, SWT.BORDER|SWT.SINGLE) ;
		descripcionFormula.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, false, 5, 1));

		// Keeps the bound formula and its row's description cell in step while typing. It also
		// fires when cargarItem or limpiar set the text programmatically.
		descripcionFormula.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event evento) {
				if (itemActual != null) {
					((Formula)itemActual.getData(FORMULA)).setDescripcion(descripcionFormula.getText());
					itemActual.setText(DESCRIPCION, descripcionFormula.getText());
				}
			}
		});

		Label labelTipo = new Label (grupoNuevaFormula, SWT.NONE) ;
		labelTipo.setText(ResourceManager.getText("GeneradorDeInformes", "tipoFormula"));
		labelTipo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		tipoFormula = new Combo (grupoNuevaFormula, SWT.BORDER|SWT.READ_ONLY) ;
		tipoFormula.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		// The blank first entry lets a formula have no type chosen.
		tipoFormula.add(VACIO) ;
		mapaTipos.put(VACIO, new TipoFormula(VACIO, VACIO, 0, false));
		for (TipoFormula tipo : GestorTiposFormula.getTipos()) {
			// The "id - descripcion" label format must match the one cargarItem builds, or
			// mapaTipos.get would return null.
			tipoFormula.add(tipo.getId() + " - " + tipo.getDescripcion()) ;
			mapaTipos.put(tipo.getId() + " - " + tipo.getDescripcion(), tipo);
		}

		tipoFormula.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event evento) {
				if (itemActual != null) {
					((Formula)itemActual.getData(FORMULA)).setTipo(mapaTipos.get(tipoFormula.getText()));
					itemActual.setText(TIPO, mapaTipos.get(tipoFormula.getText()).getId());
				}
			}
		});

		botonValorAbsoluto = new Button (grupoNuevaFormula, SWT.CHECK) ;
		botonValorAbsoluto.setText(ResourceManager.getText("GeneradorDeInformes", "valorAbsolutoFormula"));
		botonValorAbsoluto.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 4, 1));
		
		botonValorAbsoluto.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evento) {
				if (itemActual != null) ((Formula)itemActual.getData(FORMULA)).setValorAbsoluto(botonValorAbsoluto.getSelection());
			}
		});

		Label labelParametro = new Label (grupoNuevaFormula, SWT.NONE) ;
		labelParametro.setText(ResourceManager.getText("GeneradorDeInformes", "parametroFormula"));
		labelParametro.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		parametrosFormula = new StyledText (grupoNuevaFormula, SWT.BORDER|SWT.SINGLE) ;
		parametrosFormula.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, false, 2, 1));
		
		parametrosFormula.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event evento) {
				if (itemActual != null) {
					((Formula)itemActual.getData(FORMULA)).setParametros(parametrosFormula.getText());
					itemActual.setText(PARAMETROS, parametrosFormula.getText());
				}
			}
		});

		/*
		 * POSICION DE LA FORMULA EN EL REPORT
		 */
		Label labelPosicion = new Label (grupoNuevaFormula, SWT.NONE) ;
		labelPosicion.setText(ResourceManager.getText("GeneradorDeInformes", "posicionFormula"));
		labelPosicion.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));

		/*
		 * HOJA EN LA QUE SE VA A EMPLEAR LA FORMULA
		 */
		hojaFormula = new Combo (grupoNuevaFormula, SWT.BORDER|SWT.READ_ONLY) ;
		hojaFormula.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		
		hojaFormula.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event evento) {
				// Empty text is skipped because Integer.valueOf("") would throw. The combo is
				// empty, for example, right after removeAll in refrescar.
				if (itemActual != null && !hojaFormula.getText().equals(VACIO)) {
					((Formula)itemActual.getData(FORMULA)).setHoja(Integer.valueOf(hojaFormula.getText()));
					// The position cell always shows both combos, so changing either one rewrites
					// the whole cell.
					itemActual.setText(POSICION, "Hoja: " + hojaFormula.getText() + " Fila: " + filaFormula.getText());
				}
			}
		});

		/*
		 * FILA EN LA QUE SE VA A EMPLEAR LA FORMULA
		 */
		filaFormula = new Combo (grupoNuevaFormula, SWT.BORDER|SWT.READ_ONLY) ;
		filaFormula.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		
		filaFormula.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event evento) {
				if (itemActual != null && !filaFormula.getText().equals(VACIO)) {
					((Formula)itemActual.getData(FORMULA)).setFila(Integer.valueOf(filaFormula.getText()));
					itemActual.setText(POSICION, "Hoja: " + hojaFormula.getText() + " Fila: " + filaFormula.getText());
				}
			}
		});

		/*
		 * GRUPO PARA EL LISTADO DE FORMULAS
		 */
		Group grupoFormulas = new Group (this, SWT.NONE) ;
		grupoFormulas.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, true, 1, 1));
		grupoFormulas.setText(ResourceManager.getText("GeneradorDeInformes", "grupoFormulas"));
		grupoFormulas.setLayout(new GridLayout (2, false));

		/*
		 * TABLA CON EL LISTADO DE FORMULAS
		 */
		tablaFormulas = new Table (grupoFormulas, SWT.SINGLE|SWT.FULL_SELECTION|SWT.BORDER) ;
		tablaFormulas.setLayoutData(new GridData(GridData.FILL, SWT.FILL, true, true, 1, 2));
		tablaFormulas.setLinesVisible(true) ;
		tablaFormulas.setHeaderVisible(true) ;
		
		tablaFormulas.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evento) {
				// The form is reloaded only when a different row becomes selected. Reselecting the
				// current row leaves the form alone.
				if (tablaFormulas.getSelectionCount() == 1 && itemActual != tablaFormulas.getSelection()[0]) {
					itemActual = tablaFormulas.getSelection()[0] ;
					cargarItem();
				}
			}
		});

		TableColumn columnaDescripcion = new TableColumn(tablaFormulas, SWT.NONE) ;
		columnaDescripcion.setText(ResourceManager.getText("GeneradorDeInformes", "columnaDescripcionFormula"));
		columnaDescripcion.setWidth(350) ;

		TableColumn columnaTipo = new TableColumn(tablaFormulas, SWT.NONE) ;
		columnaTipo.setText(ResourceManager.getText("GeneradorDeInformes", "columnaTipoFormula")) ;
		columnaTipo.setWidth(100) ;

		TableColumn columnaParametros = new TableColumn(tablaFormulas, SWT.NONE) ;
		columnaParametros.setText(ResourceManager.getText("GeneradorDeInformes", "columnaParametros")) ;
		columnaParametros.setWidth(130) ;

		TableColumn columnaIdentificador = new TableColumn(tablaFormulas, SWT.NONE) ;
		columnaIdentificador.setText(ResourceManager.getText("GeneradorDeInformes", "columnaIdentificador")) ;
		columnaIdentificador.setWidth(130) ;

		TableColumn columnaPosicion = new TableColumn(tablaFormulas, SWT.NONE) ;
		columnaPosicion.setText(ResourceManager.getText("GeneradorDeInformes", "columnaPosicion")) ;
		columnaPosicion.setWidth(150); 

		/*
		 * BOTON PARA AGREGAR UNA NUEVA FORMULA
		 */
		botonAgregarFormula = new Button (grupoFormulas, SWT.PUSH) ;
		botonAgregarFormula.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		botonAgregarFormula.setImage(imagenAgregar);
		botonAgregarFormula.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "toolTipAgregarFormula")) ;
		
		botonAgregarFormula.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evento) {
				Formula formula = new Formula() ;
				// Form values are copied only when no row is current. Otherwise the new formula
				// keeps whatever its no-argument constructor gives it, and cargarItem then
				// overwrites the form with those values.
				if (itemActual == null) {
					formula.setDescripcion(descripcionFormula.getText());
					formula.setTipo(mapaTipos.get(tipoFormula.getText()));
					formula.setParametros(parametrosFormula.getText());
					formula.setValorAbsoluto(botonValorAbsoluto.getSelection());
					// A blank sheet or row defaults to 1, the same value limpiar puts in the
					// combos.
					if (!hojaFormula.getText().equals(VACIO)) formula.setHoja(Integer.valueOf(hojaFormula.getText()));
					else formula.setHoja(1);
					if (!filaFormula.getText().equals(VACIO)) formula.setFila(Integer.valueOf(filaFormula.getText()));
					else formula.setFila(1);
				}
				// The new row must become current before cargarItem, which reads itemActual.
				itemActual = new TableItem (tablaFormulas, SWT.NONE) ;
				itemActual.setData(FORMULA, formula);
				// Post-increment: with the counter at 4, this formula gets 4 and the counter moves
				// to 5.
				formula.setIdentificadorDeResolucion(identificador ++);
				report.getFormulas().add(formula) ;
				cargarItem() ;
				// Programmatic selection in SWT sends no Selection event, which is why itemActual
				// was set by hand above.
				tablaFormulas.deselectAll();
				tablaFormulas.setSelection(itemActual);
			}
		});

		/*
		 * BOTON PARA ELIMINAR LA FORMULA SELECCIONADA
		 */
		botonEliminarFormula = new Button (grupoFormulas, SWT.PUSH) ;
		botonEliminarFormula.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		botonEliminarFormula.setImage(imagenEliminar);
		botonEliminarFormula.setToolTipText(ResourceManager.getText("GeneradorDeInformes", "toolTipEliminarFormula")) ;
		
		botonEliminarFormula.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event evento) {
				if (itemActual == null) return;
				Formula formula = (Formula)itemActual.getData(FORMULA) ;

				ArrayList<TableItem> itemsImplicados = comprobarItemsImplicados(formula.getIdentificadorDeResolucion()) ;
				
				// Defaults to NO, so a formula that nothing refers to is deleted without asking.
				int respuesta = SWT.NO ;
				if (!itemsImplicados.isEmpty()) {
					respuesta = FuncionesAvisos.mostrarPreguntaPredefinida(getShell(), "GeneradorDeInformes", 
							"TITULO_ELIMINAR_FORMULA_IMPLICADA", "MENSAJE_ELIMINAR_FORMULA_IMPLICADA", 
							SWT.YES|SWT.NO|SWT.CANCEL);
				}
				
				// YES rewrites the dependents and then falls through to NO's break, so both go on
				// to delete. NO deletes and leaves the dependents untouched. CANCEL or any other
				// answer aborts.
				switch (respuesta) {
				case SWT.YES : modificarImplicados(itemsImplicados, formula.getIdentificadorDeResolucion());
				case SWT.NO : break ;
				default : return ;
				}
				
				report.getFormulas().remove(formula) ;
				tablaFormulas.remove(tablaFormulas.indexOf(itemActual)) ;
				// itemActual is cleared before limpiar so the listeners limpiar triggers do not
				// write into the removed formula.
				itemActual = null;
				limpiar() ;
			}
		});

	}

	/**
	 * Collects the rows whose formula refers to the given identifier. ACU parameters are read as a
	 * comma list with spaces ignored, and the id must be a whole element: for id 3, "1, 3, 5"
	 * becomes "1,3,5" and matches ",3,", while "13,2" matches none of the four tests. OPE
	 * parameters match on the "{3}" placeholder. Formulas of any other type are never included.
	 */
	private ArrayList<TableItem> comprobarItemsImplicados(int identificador) {
		ArrayList<TableItem> implicados = new ArrayList<TableItem>() ;
		for (TableItem item : tablaFormulas.getItems()) {
			Formula formula = (Formula)item.getData(FORMULA);
			if (formula != null) {
				// Assumes every stored formula has a non-null type, which the blank placeholder in
				// mapaTipos provides for untyped ones.
				if (formula.getTipo().getId().equals("ACU")) {
					String textoCompacto = formula.getParametros().replace(" ", "") ;
					if (textoCompacto.contains("," + identificador + ",") ||
							textoCompacto.equals(String.valueOf(identificador)) ||
							textoCompacto.startsWith(identificador + ",") ||
							textoCompacto.endsWith("," + identificador)) {
						implicados.add(item) ;
					}
				} else  if (formula.getTipo().getId().equals("OPE")) {
					if (formula.getParametros().contains("{" + identificador + "}")) {
						implicados.add(item) ;
					}
				}
			}
		}
		return implicados ;
	}

	/**
	 * Strips the given identifier from each dependent's parameters. For ACU, with id 3: "1,3,5"
	 * becomes "1,5", "3,5" becomes "5", "1,3" becomes "1", and "3" becomes empty. Each test reads
	 * the original compacted text, and whenever one matches, the stored text loses its spaces.
	 */
	private void modificarImplicados(ArrayList<TableItem> items, int identificador) {
		for (TableItem item : items) {
			Formula formula = (Formula)item.getData(FORMULA) ;
			if (formula.getTipo().getId().equals("ACU")) {
				String textoCompacto = formula.getParametros().replace(" ", "") ;
				if (textoCompacto.contains("," + identificador + ",")) {
					formula.setParametros(textoCompacto.replace("," + identificador + ",", ","));
				}
				if (textoCompacto.equals(String.valueOf(identificador))) {
					formula.setParametros(VACIO);
				}
				if (textoCompacto.startsWith(identificador + ",")) {
					formula.setParametros(textoCompacto.substring(
							(identificador+",").length())) ;
				}
				if (textoCompacto.endsWith("," + identificador)) {
					formula.setParametros(textoCompacto.substring(0, 
							textoCompacto.length() - (identificador + ",").length())) ;
				}
			} else if (formula.getTipo().getId().equals("OPE")) {
				// For OPE, each "{3}" is replaced by the literal 0, so the expression still has an
				// operand.
				formula.setParametros(formula.getParametros().replace(
						"{" + identificador + "}", "0")) ;
			}
			item.setText(PARAMETROS, formula.getParametros());
		}
	}
	
	/**
	 * Precondition: itemActual is non-null and carries a Formula. The method copies that formula
	 * into the form and into all five cells of its row. Setting the fields fires their Modify
	 * listeners, which write the same values back into this formula.
	 */
	private void cargarItem() {
		Formula formula = (Formula)itemActual.getData(FORMULA);
		descripcionFormula.setText(formula.getDescripcion());
		// An empty type id selects the blank entry. Otherwise it builds the same label that
		// mapaTipos is keyed by.
		if (formula.getTipo().getId().equals(VACIO)) tipoFormula.setText(VACIO);
		else tipoFormula.setText(formula.getTipo().getId() + " - " + formula.getTipo().getDescripcion());
		parametrosFormula.setText(formula.getParametros());
		hojaFormula.setText(String.valueOf(formula.getHoja()));
		filaFormula.setText(String.valueOf(formula.getFila()));
		botonValorAbsoluto.setSelection(formula.isValorAbsoluto()) ;
		itemActual.setText(DESCRIPCION, formula.getDescripcion());
		itemActual.setText(TIPO, formula.getTipo().getId());
		itemActual.setText(PARAMETROS, formula.getParametros());
		itemActual.setText(IDENTIFICADOR, String.valueOf(formula.getIdentificadorDeResolucion()));
		itemActual.setText(POSICION, "Hoja: " + formula.getHoja() + " Fila: " + formula.getFila());
	}

	/**
	 * Resets the form to a blank formula. Sheet and row go to 1, matching the add button's
	 * defaults.
	 */
	private void limpiar() {
		descripcionFormula.setText(VACIO);
		tipoFormula.clearSelection() ;
		tipoFormula.setText(VACIO) ;
		parametrosFormula.setText(VACIO) ;
		hojaFormula.setText("1");
		filaFormula.setText("1");
		botonValorAbsoluto.setSelection(false) ;
	}
	
	private void disposeWidget() {
		if (imagenAgregar != null && !imagenAgregar.isDisposed()) imagenAgregar.dispose() ;
		if (imagenEliminar != null && !imagenEliminar.isDisposed()) imagenEliminar.dispose() ;
	}

	/**
	 * Rebuilds the table from the report's list in list order. Each row is made current in turn so
	 * cargarItem can fill its cells. The counter is raised past the highest identifier: ids 2 and
	 * 7 leave it at 8.
	 */
	private void cargarReport() {
		tablaFormulas.removeAll();
		for (Formula formula : report.getFormulas()) {
			itemActual = new TableItem (tablaFormulas, SWT.NONE) ;
			itemActual.setData(FORMULA, formula) ;
			// The counter only ever rises, so identifiers already handed out are not reused after
			// a reload.
			if (this.identificador <= formula.getIdentificadorDeResolucion()) {
				identificador = formula.getIdentificadorDeResolucion() + 1 ;
			}
			cargarItem() ;
		}
		// With rows present, the first one becomes current and the form shows it rather than the
		// last row loaded.
		if (tablaFormulas.getItemCount() > 0) {
			tablaFormulas.setSelection(0) ;
			tablaFormulas.select(0);
			itemActual = tablaFormulas.getSelection()[0] ;
			cargarItem() ;
		}
	}

	@Override
	public void repintar() { }

	/**
	 * Refills the sheet choices with 1 to the report's page count and the row choices with 1 to
	 * its row count, then reloads the table. The combos must be filled before cargarReport so that
	 * cargarItem can show each formula's sheet and row.
	 */
	@Override
	public void refrescar(EditorElement elemento) {
		hojaFormula.removeAll();
		for (int i = 1 ; i <= report.getPaginas().size() ; i ++) {
			hojaFormula.add(String.valueOf(i));
		}
		filaFormula.removeAll() ;
		for (int i = 1 ; i <= report.getFilas().intValue() ; i ++) {
			filaFormula.add(String.valueOf(i));
		}
		cargarReport();
	}

	/**
	 * The ITab calls repintar, seleccionarHoja and desSeleccionar have no effect on this tab.
	 */
	@Override
	public void seleccionarHoja(int hoja) { }

	@Override
	public void desSeleccionar(boolean actualizar) { }

}
