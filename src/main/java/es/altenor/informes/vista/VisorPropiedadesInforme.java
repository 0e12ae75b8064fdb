/*
 * Shows and edits the properties of the report element selected in the designer, as rows of an SWT
 * tree table inherited from EditorPropertyViewer. It adds report-specific editors: spinners for
 * position and size, read-only combos for enumerated or yes/no values, and "..." buttons that open
 * color, font, file, mask, condition, text, chart and multi-font dialogs. update receives
 * notifications from a CustomObservable, stores the notified element in observedElement and calls
 * loadTableFromProperties. That method creates or reuses one TreeItem per property and attaches a
 * widget to it through a dedicated TreeEditor field. Each widget's listener calls a change or edit
 * method that reads the EditorElementProperty stored on the row, writes the new value into it and
 * hands it back with observedElement.setProperty. clearTable disposes the attached widgets before
 * rows are rebuilt, and widgetDisposed releases the button editors when the viewer itself is
 * disposed.
 */
package es.altenor.informes.vista;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesCodigosDeBarra;
import es.altenor.informes.modelo.Operador;
import es.altenor.informes.modelo.enums.TipoAcumulado;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.informes.modelo.enums.TipoCampoCalculado;
import es.altenor.informes.modelo.enums.TipoCodigoBarras;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoLinea;
import es.altenor.informes.modelo.enums.TipoRepeticion;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.informes.vista.elementos.CampoCalculadoDeInforme;
import es.altenor.informes.vista.elementos.CampoCodigoBarrasDeInforme;
import es.altenor.informes.vista.elementos.CampoCondicionadoDeInforme;
import es.altenor.informes.vista.elementos.CampoDeInforme;
import es.altenor.informes.vista.elementos.CampoGraficaDeInforme;
import es.altenor.informes.vista.elementos.CampoMultiFuenteDeInforme;
import es.altenor.informes.vista.elementos.CampoTextoDeInforme;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.widgets.commons.CustomObservable;
import es.altenor.widgets.editor.EditorPropertyViewer;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.EditorGroup;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.generador.constantes.ParametrosGenerador;
import es.altenor.widgets.generador.funciones.FuncionesGenerador;
import es.altenor.widgets.resources.ResourceManager;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class VisorPropiedadesInforme extends EditorPropertyViewer {

	//grupos
	private final String VISUALIZACION = "Visualizacion";
	
		//combo type
	private TreeEditor typeEditor = null;
		//combo sectiontype
	private TreeEditor sectionTypeEditor = null;
		//combo repetition
	private TreeEditor repetitionEditor = null;
		//combo datafieldtype
	private TreeEditor dataFieldTypeEditor = null;
		//combo textadjust
	private TreeEditor textAdjustEditor = null;
		//combo calculatedtype
	private TreeEditor calculatedTypeEditor = null;
		//combo acumulationtype
	private TreeEditor acumulationTypeEditor = null;
		//combo operation
	private TreeEditor operationEditor = null;
		//combo barcode
	private TreeEditor barCodeEditor = null;
		//combo marginlinestyle
	private TreeEditor marginLineEditor = null;
		//boton margincolor
	private TreeEditor buttonMarginColorEditor = null;
		//boton backgroundcolor
	private TreeEditor buttonBackgroundColorEditor = null;
		//boton mask
	private TreeEditor buttonMaskEditor = null;
		//boton conditions
	private TreeEditor buttonConditionsEditor = null;
		//boton extendedtext
	private TreeEditor buttonExtendedTextEditor = null;
		//boton chart
	private TreeEditor buttonChartEditor = null;
		//combo floating
	private TreeEditor floatingEditor = null;
		//combo showmargin
	private TreeEditor showMarginEditor = null;
		//combo showdetail
	private TreeEditor showDetailEditor = null;
		//combo isLogo
	private TreeEditor isLogoEditor = null;
		//combo showtext
	private TreeEditor showTextEditor = null;
		//combo reverse
	private TreeEditor reverseEditor = null;
		//combo extensible
	private TreeEditor extensibleEditor = null;
		//combo documentfield
	private TreeEditor documentFieldEditor = null;
		//combo field
	private TreeEditor fieldEditor = null;
		//boton picture
	private TreeEditor buttonPictureEditor = null;
		//combo period
	private TreeEditor periodEditor = null;
		//boton ttffont
	private TreeEditor buttonTTFFontEditor = null;
		//boton multifont
	private TreeEditor buttonMultiFontEditor = null;
	
	/**
	 * Dialogs built while rows are loaded (or, for the mask, on each click) and kept here so the
	 * button listeners and edit methods can reach them; each one is replaced whenever its row's
	 * widget is rebuilt.
	 */
	protected CodeBarMaskDialog maskDialog  = null;
	protected ConditionsDialog conditionsDialog = null;
	protected TextEditorDialog textEditorDialog = null;
	protected ChartEditorDialog chartEditorDialog = null;
	protected MultiFontDialog multiFontDialog = null;
	
	/**
	 * Time in milliseconds of the last backup, or of construction; update compares it with the
	 * clock to throttle backups.
	 */
	private long inicio = 0;
	/**
	 * Optional section view that update redraws after every notification; it stays null until
	 * setVisorSecciones is called.
	 */
	private VisorSecciones visorSecciones = null;
	
	
	/**
	 * Creates one TreeEditor per report-specific widget, all bound to the inherited treeTable, so
	 * that loadTableFromProperties only has to call setEditor later. Combos use grabHorizontal so
	 * they fill the value cell. The color buttons only set left alignment, so they keep their
	 * packed width; the other buttons also grab the cell. The editors hold no control until a
	 * matching property row is loaded.
	 */
	public VisorPropiedadesInforme(Composite parent, int style) {
		super(parent,style,TipoEditor.EDITOR_INFORMES);
		
		// Column 1 holds the value text or the attached combo or spinner, so it gets a fixed width
		// of 175 pixels; buttons go in column 2.
		treeTable.getColumn(1).setWidth(175);
		
		typeEditor = new TreeEditor(treeTable); 
		typeEditor.grabHorizontal = true; 
		
		sectionTypeEditor = new TreeEditor(treeTable); 
		sectionTypeEditor.grabHorizontal = true; 
		
		repetitionEditor = new TreeEditor(treeTable); 
		repetitionEditor.grabHorizontal = true; 
		
		dataFieldTypeEditor = new TreeEditor(treeTable); 
		dataFieldTypeEditor.grabHorizontal = true; 
		
		textAdjustEditor = new TreeEditor(treeTable); 
		textAdjustEditor.grabHorizontal = true; 
		
		calculatedTypeEditor = new TreeEditor(treeTable); 
		calculatedTypeEditor.grabHorizontal = true; 
		
		acumulationTypeEditor = new TreeEditor(treeTable); 
		acumulationTypeEditor.grabHorizontal = true; 
		
		operationEditor = new TreeEditor(treeTable); 
		operationEditor.grabHorizontal = true; 
		
		barCodeEditor = new TreeEditor(treeTable); 
		barCodeEditor.grabHorizontal = true; 
		
		marginLineEditor = new TreeEditor(treeTable); 
		marginLineEditor.grabHorizontal = true; 
		
		buttonMarginColorEditor = new TreeEditor(treeTable); 
		buttonMarginColorEditor.horizontalAlignment = SWT.LEFT;
		
		buttonBackgroundColorEditor = new TreeEditor(treeTable); 
		buttonBackgroundColorEditor.horizontalAlignment = SWT.LEFT;
		
		floatingEditor = new TreeEditor(treeTable);
		floatingEditor.grabHorizontal = true;
		
		extensibleEditor = new TreeEditor(treeTable);
		extensibleEditor.grabHorizontal = true;
		
		showMarginEditor = new TreeEditor(treeTable);
		showMarginEditor.grabHorizontal = true;
		
		showDetailEditor = new TreeEditor(treeTable);
		showDetailEditor.grabHorizontal = true;
		
		isLogoEditor = new TreeEditor(treeTable);
		isLogoEditor.grabHorizontal = true;
		
		showTextEditor = new TreeEditor(treeTable);
		showTextEditor.grabHorizontal = true;
		
		reverseEditor = new TreeEditor(treeTable);
		reverseEditor.grabHorizontal = true;
		
		documentFieldEditor = new TreeEditor(treeTable);
		documentFieldEditor.grabHorizontal = true;
		
		fieldEditor = new TreeEditor(treeTable);
		fieldEditor.grabHorizontal = true;
		
		buttonTTFFontEditor = new TreeEditor(treeTable);
		buttonTTFFontEditor.grabHorizontal = true;
		buttonTTFFontEditor.horizontalAlignment = SWT.LEFT;
		
		buttonMultiFontEditor = new TreeEditor(treeTable);
		buttonMultiFontEditor.grabHorizontal = true;
		buttonMultiFontEditor.horizontalAlignment = SWT.LEFT;
		
		periodEditor = new TreeEditor(treeTable); 
		periodEditor.grabHorizontal = true;
		periodEditor.horizontalAlignment = SWT.LEFT;
		
		buttonPictureEditor = new TreeEditor(treeTable);
		buttonPictureEditor.grabHorizontal = true;
		buttonPictureEditor.horizontalAlignment = SWT.LEFT;
		
		buttonMaskEditor = new TreeEditor(treeTable);
		buttonMaskEditor.grabHorizontal = true;
		buttonMaskEditor.horizontalAlignment = SWT.LEFT;
		
		buttonConditionsEditor = new TreeEditor(treeTable);
		buttonConditionsEditor.grabHorizontal = true;
		buttonConditionsEditor.horizontalAlignment = SWT.LEFT;
		
		buttonExtendedTextEditor = new TreeEditor(treeTable);
		buttonExtendedTextEditor.grabHorizontal = true;
		buttonExtendedTextEditor.horizontalAlignment = SWT.LEFT;
		
		buttonChartEditor = new TreeEditor(treeTable);
		buttonChartEditor.grabHorizontal = true;
		buttonChartEditor.horizontalAlignment = SWT.LEFT;
		
		// Starting the timer here means the first backup in update happens only once more than
		// 2000 ms have passed since the viewer was built.
		inicio = System.currentTimeMillis();
	}
	
	/**
	 * Fills the table from an element's property map. When elementoCambiado is true every row and
	 * widget is cleared first; otherwise rows already in tableItemsMap are reused and keep their
	 * widgets. For each property a widget is built only when the row has no control yet, and only
	 * when ParametrosGenerador.B_GENERAR_BOTONES_ACCION is true; otherwise the value is written as
	 * plain text. At the end every row with a non-null value gets its label, its property object
	 * and an entry in tableItemsMap, which the change methods rely on.
	 */
	protected void loadTableFromProperties(Map<PropertyType,EditorElementProperty> properties, boolean elementoCambiado) {
		
		if (elementoCambiado) {
			clearTable();
		}
		
		Control control = null;
		// Expects a GeneradorDeInformes stored on this widget under the data key "generador"; its
		// report's document type decides whether the Repetition row is shown.
		TipoDocumento tipoDocumento = ((GeneradorDeInformes)getData("generador")).getReport().getTipo();
		
		// For the Etiqueta, Ticket and Vale document types the Repetition entry is removed from
		// the map passed in by the caller, so that map loses the entry as well and no Repetition
		// row or combo is built.
		if (tipoDocumento == TipoDocumento.Etiqueta || tipoDocumento == TipoDocumento.Ticket || tipoDocumento == TipoDocumento.Vale)	properties.remove(PropertyType.Repetition);
		
		// Rows are created in the order that FuncionesGenerador.ordenarMapaPropiedades returns,
		// not in map iteration order, so newly created rows appear in that sequence.
		for (EditorElementProperty property : FuncionesGenerador.ordenarMapaPropiedades(properties.values()) ) {
			TreeItem item;
				
			// A row already registered for this property type is reused, and the control stored
			// under "CONTROL" tells the switch below that its widget already exists.
			if (tableItemsMap.containsKey(property.type)) {
				item = tableItemsMap.get(property.type);
				control = (Control)item.getData("CONTROL");
			}
			else {
				item = createItem(property.type);
			}
			// Only properties without an attached control get a new widget, so a reload of the
			// same element does not stack a second combo or spinner on a row.
			if (control == null) {
				switch (property.type) {
				
					// Position and size spinners share one pattern: the value is shown with two
					// decimals, the modify listener pushes each change while the data flag is
					// true, and Enter commits the value and re-reads it from the element.
					case PositionX:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final Spinner spinner = new Spinner(treeTable, SWT.NONE);
							// Spinner values are integers scaled by 100 with 2 digits, so a stored
							// "12.5" becomes selection 1250 and displays as 12.50. The range is 0
							// to 5000000 (0.00 to 50000.00), the arrow step is 10 (0.10) and the
							// page step is 10000 (100.00). A non-numeric value makes
							// Double.valueOf throw.
							spinner.setValues((int)(100*Double.valueOf(property.value)),0,5000000,2,10,10000);
							spinner.pack();
							spinner.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							// The Boolean stored as widget data lets the modify listener forward
							// changes; the Enter handlers set it to false while they reset the
							// selection so that reset is not pushed back as a new edit.
							spinner.setData(true);
							spinner.addKeyListener(new KeyListener(){
								@Override
								public void keyPressed(KeyEvent e) {
								}
								
								@Override
								public void keyReleased(KeyEvent e) {
									
									// Character codes 10 and 13 are line feed and carriage return,
									// so either kind of Enter runs the commit path that resyncs
									// the spinner from the stored value.
									if ( ((int)e.character) == 10 || ((int)e.character) == 13) editPositionX(spinner);
								}
								 
							});
							spinner.addModifyListener(new ModifyListener(){
								public void modifyText(ModifyEvent me) {
									Spinner spinner = (Spinner)me.getSource();
									if ((boolean) spinner.getData()) editPositionX(me);
							    }
							});
							spinner.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									// Clicking the spinner selects its row in the tree, so the
									// highlighted row always matches the control being edited.
									treeTable.setSelection(spinnerPositionXEditor.getItem());
								}
							});
							
							// minimumWidth keeps the TreeEditor from shrinking the spinner below
							// its packed width.
							spinnerPositionXEditor.minimumWidth = spinner.getSize().x;
							spinnerPositionXEditor.setEditor(spinner, item, 1);
							
							// The widget is kept on the row under "CONTROL" so later loads find it
							// and skip rebuilding.
							item.setData("CONTROL",spinner);
						}
						else	item.setText(property.value);
						break;
					
					case PositionY:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final Spinner spinner = new Spinner(treeTable, SWT.NONE);
							spinner.setValues((int)(100*Double.valueOf(property.value)),0,5000000,2,10,10000);
							spinner.pack();
							spinner.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							spinner.setData(true);
							spinner.addKeyListener(new KeyListener(){
								@Override
								public void keyPressed(KeyEvent e) {
								}
								
								@Override
								public void keyReleased(KeyEvent e) {
									if ( ((int)e.character) == 10 || ((int)e.character) == 13) editPositionY(spinner);
								}
								 
							});
							spinner.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
							    	Spinner spinner = (Spinner)me.getSource();
							    	if ((boolean) spinner.getData()) editPositionY(me);
							    }
							});
							spinner.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(spinnerPositionYEditor.getItem());
								}
							});
							
							spinnerPositionYEditor.minimumWidth = spinner.getSize().y;
							spinnerPositionYEditor.setEditor(spinner, item, 1);
							
							item.setData("CONTROL",spinner);
						}
						else	item.setText(property.value);
						break;
					
					case Width:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final Spinner spinner = new Spinner(treeTable, SWT.NONE);
							spinner.setValues((int)(100*Double.valueOf(property.value)),0,5000000,2,10,10000);
							spinner.pack();
							spinner.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							spinner.setData(true);
							spinner.addKeyListener(new KeyListener(){
								@Override
								public void keyPressed(KeyEvent e) {
								}
								
								@Override
								public void keyReleased(KeyEvent e) {
									if ( ((int)e.character) == 10 || ((int)e.character) == 13) editWidth(spinner);
								}
								 
							});
							spinner.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
							    	Spinner spinner = (Spinner)me.getSource();
							    	if ((boolean) spinner.getData()) editWidth(me);
							    }
							});
							spinner.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(spinnerWidthEditor.getItem());
								}
							});

							spinnerWidthEditor.minimumWidth = spinner.getSize().x;
							spinnerWidthEditor.setEditor(spinner, item, 1);
							
							item.setData("CONTROL",spinner);
						}
						else	item.setText(property.value);
						break;
						
					case Height:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final Spinner spinner = new Spinner(treeTable, SWT.NONE);
							spinner.setValues((int)(100*Double.valueOf(property.value)),0,5000000,2,10,10000);
							spinner.pack();
							spinner.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							spinner.setData(true);
							spinner.addKeyListener(new KeyListener(){
								@Override
								public void keyPressed(KeyEvent e) {
								}
								
								@Override
								public void keyReleased(KeyEvent e) {
									if ( ((int)e.character) == 10 || ((int)e.character) == 13) editHeight(spinner);
								}
								 
							});
							spinner.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
							    	Spinner spinner = (Spinner)me.getSource();
							    	if ((boolean) spinner.getData()) editHeight(me);
							    }
							});
							spinner.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(spinnerHeightEditor.getItem());
								}
							});
							
							spinnerHeightEditor.minimumWidth = spinner.getSize().x;
							spinnerHeightEditor.setEditor(spinner, item, 1);
							
							item.setData("CONTROL",spinner);
						}
						else	item.setText(property.value);
						break;
						
					// The shared fontDialog is recreated each time a Font row gets its button; the
					// button in column 2 opens it through editFont, which is not part of this
					// class.
					case Font:
						
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							fontDialog = new FontDialog(getShell());
							final Button button = new Button(treeTable,SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener(){
								public void handleEvent(Event e) {
									editFont(e);
								}
							});
							buttonFontEditor.minimumWidth = button.getSize().x;
							// Buttons sit in column 2 so column 1 keeps showing the current text
							// value that the edit methods read and rewrite.
							buttonFontEditor.setEditor(button, item, 2);
							
							item.setData("CONTROL",button);
						}
						else	item.setText(property.value);
						break;
						
					case TTFFont:
						
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// TTFFont and Picture rows both assign the single fileDialog field, so
							// whichever row was built last owns it; the edit methods reset the
							// extension filter on every open for that reason.
							fileDialog = new FileDialog(getShell());
							
							final Button button = new Button(treeTable,SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener(){
								public void handleEvent(Event e) {
									editTTFFont(e);
								}
							});
							
							buttonTTFFontEditor.minimumWidth = button.getSize().x;
							buttonTTFFontEditor.setEditor(button, item, 2);
							
							item.setData("CONTROL",button);
						}
						else item.setText(property.value);	
						break;
							
					case Picture:
						
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							fileDialog = new FileDialog(getShell());
							
							final Button button = new Button(treeTable,SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener(){
								public void handleEvent(Event e) {
									editPicture(e);
								}
							});
							
							buttonPictureEditor.minimumWidth = button.getSize().x;
							buttonPictureEditor.setEditor(button, item, 2);
							
							item.setData("CONTROL",button);
						}
						else item.setText(property.value);	
						break;
					
					case LineStyle:
						
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// The line style is stored as an integer and shown as localized text
							// via PropertiesUtils.getTextFromLineStyle; a non-numeric value makes
							// Integer.valueOf throw.
							final CCombo lineStyleCombo = new CCombo(treeTable, SWT.NONE);
							lineStyleCombo.setEditable(false);
							// setText runs before the listeners are added, so setting the initial
							// value does not reach changeLineStyle.
							lineStyleCombo.setText(PropertiesUtils.getTextFromLineStyle(Integer.valueOf(property.value)));
							PropertiesUtils.LineStyle[] styles = PropertiesUtils.LineStyle.values();
							for (PropertiesUtils.LineStyle style : styles) {
								lineStyleCombo.add(ResourceManager.getText("EditorElement",style.toString()));
							}
							lineStyleCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							lineStyleCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeLineStyle(me);
							    }
							});
							lineStyleCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(lineStyleEditor.getItem());
								}
							});
							
							lineStyleEditor.setEditor(lineStyleCombo, item, 1);
							
							item.setData("CONTROL",lineStyleCombo);
						}
						else	item.setText(PropertiesUtils.getTextFromLineStyle(Integer.valueOf(property.value)));
						break;
						
					case SectionType:
						
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// Section types are limited to the three TipoSeccion names Cabecera,
							// Cuerpo and Pie, stored as the enum name.
							final CCombo sectionTypeCombo = new CCombo(treeTable, SWT.NONE);
							sectionTypeCombo.setEditable(false);
							sectionTypeCombo.setText(property.value);
							sectionTypeCombo.add(TipoSeccion.Cabecera.name());
							sectionTypeCombo.add(TipoSeccion.Cuerpo.name());
							sectionTypeCombo.add(TipoSeccion.Pie.name());
							sectionTypeCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							sectionTypeCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeSectionType(me);
							    }
							});
							sectionTypeCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(sectionTypeEditor.getItem());
								}
							});
							
							sectionTypeEditor.setEditor(sectionTypeCombo, item, 1);
							
							item.setData("CONTROL",sectionTypeCombo);
							// Properties marked non-editable keep their combo but disable it; the
							// row also turns grey further down.
							if (!property.editable)	sectionTypeCombo.setEnabled(false);
						}
						else	item.setText(1,property.value);
						break;
						
					case TextAlign:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final CCombo textAlignCombo = new CCombo(treeTable, SWT.NONE);
							textAlignCombo.setEditable(false);
							// Alignment values are stored as keys and shown through
							// ResourceManager's "EditorElement" texts, in both the combo and the
							// plain-text branch.
							textAlignCombo.setText(ResourceManager.getText("EditorElement",property.value));
							PropertiesUtils.TextAlign[] aligns = PropertiesUtils.TextAlign.values();
							for (PropertiesUtils.TextAlign align : aligns) {
								textAlignCombo.add(ResourceManager.getText("EditorElement",align.toString()));
							}
							textAlignCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							textAlignCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeTextAlign(me);
							    }
							});
							textAlignCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(textAlignEditor.getItem());
								}
							});
							
							textAlignEditor.setEditor(textAlignCombo, item, 1);
							
							item.setData("CONTROL",textAlignCombo);
						}
						else	item.setText(1,ResourceManager.getText("EditorElement",property.value));
						break;
						
					case Repetition:
						
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// The combo lists every TipoRepeticion value's toString, and
							// changeRepetition stores the chosen text unchanged as the property
							// value.
							final CCombo columnAlignCombo = new CCombo(treeTable, SWT.NONE);
							columnAlignCombo.setEditable(false);
							columnAlignCombo.setText(property.value);
							TipoRepeticion[] types = TipoRepeticion.values();
							for (TipoRepeticion type : types) {
								columnAlignCombo.add(type.toString());
							}
							columnAlignCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							columnAlignCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeRepetition(me);
							    }
							});
							columnAlignCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(repetitionEditor.getItem());
								}
							});
							
							repetitionEditor.setEditor(columnAlignCombo, item, 1);
							
							item.setData("CONTROL",columnAlignCombo);
						}
						else	item.setText(1,property.value);
						break;
					
					case DataFieldType:
						
						// The data field type gets no widget, only its localized text, but
						// choosing a QR type changes the other rows' widgets.
						item.setText(1,ResourceManager.getText("EditorElement",property.value));
						
						// QR types lock both size spinners at selection 3600, which shows as 36.00
						// with two decimals. This expects the Width and Height TreeEditors to
						// already hold spinners; the disposal check protects against spinners left
						// over from a cleared table.
						if (property.value.equals("DatoQR") || property.value.equals("DatoQRVerifactu")){
							Spinner width = (Spinner)spinnerWidthEditor.getEditor();
							Spinner height = (Spinner)spinnerHeightEditor.getEditor();
							
							if (!height.isDisposed() && !width.isDisposed()){
								width.setEnabled(false);
								width.setSelection(100 * 36);
								height.setEnabled(false);
								height.setSelection(100 * 36);
							}
							
						}
						// A Verifactu QR also forces the repetition combo to its first entry and
						// disables it; a missing or disposed combo is skipped.
						if (property.value.equals("DatoQRVerifactu")){
							CCombo combo = (CCombo)repetitionEditor.getEditor();
							if (combo != null && !combo.isDisposed()){
								combo.select(0);
								combo.setEnabled(false);
							}
							
						}
						
						break;
					
					case DocumentField:
						
						// The document field combo is built only when the observed element is a
						// group wrapping a CampoDeInforme; in any other case no widget is attached
						// and the row falls back to plain text below.
						if (observedElement instanceof EditorGroup && ((EditorGroup) observedElement).getObservedElement()!= null && ((EditorGroup)observedElement).getObservedElement() instanceof CampoDeInforme){
							final CampoDeInforme campo = (CampoDeInforme) ((EditorGroup)observedElement).getObservedElement();
							// Assumes the field's parent is an EditorSection; its type of
							// available fields picks which field map is offered.
							final String tipoCamposDisponibles = ((EditorSection)campo.getParent()).getTipoCamposDisponibles();
							LinkedHashMap<String,String> mapaCampos = GeneradorDeInformes.getCamposDisponibles().getCamposDeSeccion(tipoCamposDisponibles);
							// A missing map is treated as empty, so the combo then offers only the
							// NoValue entry.
							if (mapaCampos == null) mapaCampos = new LinkedHashMap<String,String>();
							
							String nombre = null;
							// The map goes from field id to display name. The stored value is an
							// id, so its display name is looked up; for example the value "F1"
							// shows as whatever name "F1" maps to. An unknown id is shown as is.
							for (Iterator<String> iterador = mapaCampos.keySet().iterator(); iterador.hasNext();) {
								String id = iterador.next();
								if (id.equals(property.value)) {
									nombre = mapaCampos.get(id);
									break;
								}
							}
								
							if (nombre == null) {
								nombre = property.value;
							}
							
							if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
								final CCombo documentFieldCombo = new CCombo(treeTable, SWT.NONE);
								documentFieldCombo.setEditable(false);
								documentFieldCombo.setText(nombre);
								for (Iterator<String> iterator = mapaCampos.keySet().iterator(); iterator.hasNext();) {
									documentFieldCombo.add(mapaCampos.get( iterator.next() ));
							    }
								
								// NoValue is inserted at index 0, ahead of all real fields;
								// changeDocumentField finds no id for it and leaves the stored
								// value unchanged.
								documentFieldCombo.add(ResourceManager.getText("EditorElement","NoValue"),0);
							
								documentFieldCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
								
								documentFieldCombo.addModifyListener(new ModifyListener(){
								    public void modifyText(ModifyEvent me) {
								    	// The section's field type travels in the event's data so
								    	// changeDocumentField can load the same map to turn the
								    	// chosen name back into an id.
								    	me.data = tipoCamposDisponibles;
								    	changeDocumentField(me);
								    }
								});
								documentFieldCombo.addListener(SWT.MouseDown, new Listener() {
									public void handleEvent(Event e) {
										treeTable.setSelection(documentFieldEditor.getItem());
									}
								});
								
								documentFieldEditor.setEditor(documentFieldCombo, item, 1);
								
								item.setData("CONTROL",documentFieldCombo);
							}
							else	item.setText(1,nombre);
						}
						break;
					
					case Field:
						
						// The Field combo is offered only for calculated fields, and its options
						// come from the full field map, not a per-section one.
						if (observedElement instanceof EditorGroup && ((EditorGroup) observedElement).getObservedElement()!= null && ((EditorGroup)observedElement).getObservedElement() instanceof CampoCalculadoDeInforme){
							if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
								CampoDeInforme campo = (CampoDeInforme) ((EditorGroup)observedElement).getObservedElement();
								final String seccion = ((EditorSection)campo.getParent()).getName();
								LinkedHashMap<String,String> mapaCampos = GeneradorDeInformes.getCamposDisponibles().getCampos();
								if (mapaCampos == null) mapaCampos = new LinkedHashMap<String,String>();
								
								CCombo fieldCombo = new CCombo(treeTable, SWT.NONE);
								fieldCombo.setEditable(false);
								
								String nombre = null;
								for (Iterator<String> iterador = mapaCampos.keySet().iterator(); iterador.hasNext();) {
									String id = iterador.next();
									// Here the lookup runs the other way: the stored value is
									// matched against map values and the combo shows the matching
									// key. When nothing matches, the combo shows NoValue.
									if (mapaCampos.get(id).equals(property.value)) {
										nombre = id;
										break;
									}
								}
								
								if (nombre != null) {
									fieldCombo.setText(nombre);
								}
								else {
									fieldCombo.setText(ResourceManager.getText("EditorElement","NoValue"));
								}
								
								List<String> valores = new ArrayList<String>();
								for (Iterator<String> iterator = mapaCampos.keySet().iterator(); iterator.hasNext();) {
									valores.add( iterator.next() );
							    }
								
								for (String valor : valores){
									fieldCombo.add(valor);
								}
								
								// NoValue comes first; choosing it makes changeField store the
								// NoValue text itself.
								fieldCombo.add(ResourceManager.getText("EditorElement","NoValue"),0);
							
								fieldCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
								
								fieldCombo.addModifyListener(new ModifyListener(){
								    public void modifyText(ModifyEvent me) {
								    	me.data = seccion;
										changeField(me);
								    }
								});
								fieldCombo.addListener(SWT.MouseDown, new Listener() {
									public void handleEvent(Event e) {
										treeTable.setSelection(fieldEditor.getItem());
									}
								});
								
								fieldEditor.setEditor(fieldCombo, item, 1);
								
								item.setData("CONTROL",fieldCombo);
							}
							else	item.setText(1,property.value);
						}
						break;
						
					case TextAdjust:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// Adjust types are stored as TipoAjuste toString text and written back
							// by changeTextAdjust without conversion.
							final CCombo columnAlignCombo = new CCombo(treeTable, SWT.NONE);
							columnAlignCombo.setEditable(false);
							columnAlignCombo.setText(property.value);
							TipoAjuste[] types = TipoAjuste.values();
							for (TipoAjuste type : types) {
								columnAlignCombo.add(type.toString());
							}
							columnAlignCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							columnAlignCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeTextAdjust(me);
							    }
							});
							columnAlignCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(textAdjustEditor.getItem());
								}
							});
							
							textAdjustEditor.setEditor(columnAlignCombo, item, 1);
							
							item.setData("CONTROL",columnAlignCombo);
						}
						else	item.setText(1,property.value);
						break;
					
					case CalculatedType:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// Calculated types are listed from TipoCampoCalculado and stored as
							// the chosen text.
							final CCombo calculatedTypeCombo = new CCombo(treeTable, SWT.NONE);
							calculatedTypeCombo.setEditable(false);
							calculatedTypeCombo.setText(property.value);
							TipoCampoCalculado[] types = TipoCampoCalculado.values();
							for (TipoCampoCalculado type : types) {
								calculatedTypeCombo.add(type.toString());
							}
							calculatedTypeCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							calculatedTypeCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeCalculatedType(me);
							    }
							});
							calculatedTypeCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(calculatedTypeEditor.getItem());
								}
							});
							
							calculatedTypeEditor.setEditor(calculatedTypeCombo, item, 1);
							
							item.setData("CONTROL",calculatedTypeCombo);
						}
						else	item.setText(1,property.value);						
						break;
					
					case AcumulationType:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// Accumulation types are listed from TipoAcumulado and stored as the
							// chosen text.
							final CCombo acumulationTypeCombo = new CCombo(treeTable, SWT.NONE);
							acumulationTypeCombo.setEditable(false);
							acumulationTypeCombo.setText(property.value);
							TipoAcumulado[] types = TipoAcumulado.values();
							for (TipoAcumulado type : types) {
								acumulationTypeCombo.add(type.toString());
							}
							acumulationTypeCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							acumulationTypeCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeAcumulationType(me);
							    }
							});
							acumulationTypeCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(acumulationTypeEditor.getItem());
								}
							});
							
							acumulationTypeEditor.setEditor(acumulationTypeCombo, item, 1);
							
							item.setData("CONTROL",acumulationTypeCombo);
						}
						else	item.setText(1,property.value);
						break;
					case PERIOD:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final CCombo periodCombo = new CCombo(treeTable, SWT.NONE);
							periodCombo.setEditable(false);
							periodCombo.setText(property.value);
							// The options are the numbers 1 to GeneradorDeInformes.getPeriodos();
							// with 3 periods the list is "1", "2", "3", and with 0 or fewer it is
							// empty.
							for ( int i = 1 ; i <= GeneradorDeInformes.getPeriodos() ; i++ ){
								periodCombo.add(String.valueOf(i));
							}
							periodCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							periodCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changePeriod(me);
							    }
							});
							periodCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(periodEditor.getItem());
								}
							});
							
							periodEditor.setEditor(periodCombo, item, 1);
							
							item.setData("CONTROL",periodCombo);
						}
						else	item.setText(1,property.value);
						break;
					case Operation:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// Operations are listed from Operador values and stored as the chosen
							// text.
							final CCombo operationCombo = new CCombo(treeTable, SWT.NONE);
							operationCombo.setEditable(false);
							operationCombo.setText(property.value);
							Operador[] types = Operador.values();
							for (Operador type : types) {
								operationCombo.add(type.toString());
							}
							operationCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							operationCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeOperation(me);
							    }
							});
							operationCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(operationEditor.getItem());
								}
							});
							
							operationEditor.setEditor(operationCombo, item, 1);
							
							item.setData("CONTROL",operationCombo);
						}
						else	item.setText(1,property.value);	
						break;
					
					case BarCode:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final CCombo barCodeCombo = new CCombo(treeTable, SWT.NONE);
							barCodeCombo.setEditable(false);
							// The combo shows localized bar code names while the property holds
							// the TipoCodigoBarras enum name; changeBarCode maps the shown text
							// back through FuncionesCodigosDeBarra.
							barCodeCombo.setText(ResourceManager.getText("EditorElement",property.value));
							TipoCodigoBarras[] types = TipoCodigoBarras.values();
							for (TipoCodigoBarras type : types) {
								barCodeCombo.add(ResourceManager.getText("EditorElement",type.name()));
							}
							barCodeCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							barCodeCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeBarCode(me);
							    }
							});
							barCodeCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(barCodeEditor.getItem());
								}
							});
							
							barCodeEditor.setEditor(barCodeCombo, item, 1);
							
							item.setData("CONTROL",barCodeCombo);
						}
						else	item.setText(1,ResourceManager.getText("EditorElement",property.value));	
						break;
						
					case ShowText:
						
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// Yes/no properties such as this one, Floating, Extensible,
							// ShowMargin, ShowDetail, IsLogo and Reverse store "true" or "false".
							// The combo shows localized text from PropertiesUtils, and the
							// matching change method maps the text back to a state and stores its
							// toString.
							final CCombo showTextCombo = new CCombo(treeTable, SWT.NONE);
							showTextCombo.setEditable(false);
							showTextCombo.setText(PropertiesUtils.getTextShowTextFromValue(Boolean.parseBoolean(property.value)));
							PropertiesUtils.ShowText[] showTextStates = PropertiesUtils.ShowText.values();
							for (PropertiesUtils.ShowText showText : showTextStates) {
								showTextCombo.add(ResourceManager.getText("EditorElement",showText.toString()));
							}
							
							showTextCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							showTextCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeShowTextState(me);
							    }
							});
							showTextCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(showTextEditor.getItem());
								}
							});
							
							showTextEditor.setEditor(showTextCombo, item, 1);
							
							item.setData("CONTROL",showTextCombo);
						}
						else	item.setText(1,PropertiesUtils.getTextShowTextFromValue(Boolean.valueOf(Boolean.parseBoolean((property.value)))));
						break;
						
					case MarginLine:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final CCombo marginLineCombo = new CCombo(treeTable, SWT.NONE);
							marginLineCombo.setEditable(false);
							// Margin line types appear as localized TipoLinea names in the combo,
							// but changeMarginLine stores the combo text as it reads.
							marginLineCombo.setText(ResourceManager.getText("EditorElement",property.value));
							TipoLinea[] types = TipoLinea.values();
							for (TipoLinea type : types) {
								marginLineCombo.add(ResourceManager.getText("EditorElement",type.toString()));
							}
							marginLineCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							marginLineCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeMarginLine(me);
							    }
							});
							marginLineCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(marginLineEditor.getItem());
								}
							});
							
							marginLineEditor.setEditor(marginLineCombo, item, 1);
							
							item.setData("CONTROL",marginLineCombo);
						}
						else	item.setText(1,property.value);
						break;
						
					case Floating:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final CCombo floatingCombo = new CCombo(treeTable, SWT.NONE);
							floatingCombo.setEditable(false);
							floatingCombo.setText(PropertiesUtils.getTextFloatingFromValue(Boolean.parseBoolean(property.value)));
							PropertiesUtils.Floating[] floatingStates = PropertiesUtils.Floating.values();
							for (PropertiesUtils.Floating floating : floatingStates) {
								floatingCombo.add(ResourceManager.getText("EditorElement",floating.toString()));
							}
							floatingCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							floatingCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeFloatingState(me);
							    }
							});
							floatingCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(floatingEditor.getItem());
								}
							});
							
							floatingEditor.setEditor(floatingCombo, item, 1);
							
							item.setData("CONTROL",floatingCombo);
						}else	item.setText(1,PropertiesUtils.getTextFloatingFromValue(Boolean.valueOf(Boolean.parseBoolean((property.value)))));
						break;
						
					case Extensible:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final CCombo extensibleCombo = new CCombo(treeTable, SWT.NONE);
							extensibleCombo.setEditable(false);
							extensibleCombo.setText(PropertiesUtils.getTextExtensibleFromValue(Boolean.parseBoolean(property.value)));
							PropertiesUtils.Extensible[] extensibleStates = PropertiesUtils.Extensible.values();
							for (PropertiesUtils.Extensible extensible : extensibleStates) {
								extensibleCombo.add(ResourceManager.getText("EditorElement",extensible.toString()));
							}
							extensibleCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							extensibleCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeExtensibleState(me);
							    }
							});
							extensibleCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(extensibleEditor.getItem());
								}
							});
							
							extensibleEditor.setEditor(extensibleCombo, item, 1);
							
							item.setData("CONTROL",extensibleCombo);
						}else	item.setText(1,PropertiesUtils.getTextExtensibleFromValue(Boolean.valueOf(Boolean.parseBoolean((property.value)))));
						break;	
					
					case ShowMargin:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final CCombo showMarginCombo = new CCombo(treeTable, SWT.NONE);
							showMarginCombo.setEditable(false);
							showMarginCombo.setText(PropertiesUtils.getTextShowMarginFromValue(Boolean.parseBoolean(property.value)));
							PropertiesUtils.ShowMargin[] showMarginStates = PropertiesUtils.ShowMargin.values();
							for (PropertiesUtils.ShowMargin showMargin : showMarginStates) {
								showMarginCombo.add(ResourceManager.getText("EditorElement",showMargin.toString()));
							}
							showMarginCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							showMarginCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeShowMarginState(me);
							    }
							});
							showMarginCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(showMarginEditor.getItem());
								}
							});
							
							showMarginEditor.setEditor(showMarginCombo, item, 1);
							
							item.setData("CONTROL",showMarginCombo);
						}else	item.setText(1,PropertiesUtils.getTextShowMarginFromValue(Boolean.valueOf(Boolean.parseBoolean((property.value)))));
						break;
						
					case ShowDetail:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final CCombo showDetailCombo = new CCombo(treeTable, SWT.NONE);
							showDetailCombo.setEditable(false);
							showDetailCombo.setText(PropertiesUtils.getTextShowDetailFromValue(Boolean.parseBoolean(property.value)));
							PropertiesUtils.ShowDetail[] showDetailStates = PropertiesUtils.ShowDetail.values();
							for (PropertiesUtils.ShowDetail showDetail : showDetailStates) {
								showDetailCombo.add(ResourceManager.getText("EditorElement",showDetail.toString()));
							}
							showDetailCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							showDetailCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeShowDetailState(me);
							    }
							});
							showDetailCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(showDetailEditor.getItem());
								}
							});
							
							showDetailEditor.setEditor(showDetailCombo, item, 1);
							
							item.setData("CONTROL", showDetailCombo);
						}else	item.setText(1,PropertiesUtils.getTextShowDetailFromValue(Boolean.valueOf(Boolean.parseBoolean((property.value)))));
						break;
						
					case IsLogo:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final CCombo isLogoCombo = new CCombo(treeTable, SWT.NONE);
							isLogoCombo.setEditable(false);
							isLogoCombo.setText(PropertiesUtils.getTextIsLogoFromValue(Boolean.parseBoolean(property.value)));
							PropertiesUtils.IsLogo[] isLogoStates = PropertiesUtils.IsLogo.values();
							for (PropertiesUtils.IsLogo isLogo : isLogoStates) {
								isLogoCombo.add(ResourceManager.getText("EditorElement",isLogo.toString()));
							}
							isLogoCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							isLogoCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeIsLogoState(me);
							    }
							});
							isLogoCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(isLogoEditor.getItem());
								}
							});
							
							isLogoEditor.setEditor(isLogoCombo, item, 1);
							
							item.setData("CONTROL", isLogoCombo);
						}else	item.setText(1,PropertiesUtils.getTextIsLogoFromValue(Boolean.valueOf(Boolean.parseBoolean((property.value)))));
						break;	
					
					case Reverse:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							final CCombo reverseCombo = new CCombo(treeTable, SWT.NONE);
							reverseCombo.setEditable(false);
							reverseCombo.setText(PropertiesUtils.getTextReverseFromValue(Boolean.parseBoolean(property.value)));
							PropertiesUtils.Reverse[] reverseStates = PropertiesUtils.Reverse.values();
							for (PropertiesUtils.Reverse reverse : reverseStates) {
								reverseCombo.add(ResourceManager.getText("EditorElement", reverse.toString()));
							}
							reverseCombo.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
							reverseCombo.addModifyListener(new ModifyListener(){
							    public void modifyText(ModifyEvent me) {
									changeReverseState(me);
							    }
							});
							reverseCombo.addListener(SWT.MouseDown, new Listener() {
								public void handleEvent(Event e) {
									treeTable.setSelection(reverseEditor.getItem());
								}
							});
							
							reverseEditor.setEditor(reverseCombo, item, 1);
							
							item.setData("CONTROL",reverseCombo);
						}else	item.setText(1,PropertiesUtils.getTextReverseFromValue(Boolean.valueOf(Boolean.parseBoolean((property.value)))));
						break;
						
					case CodeBarMask: 
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// Assumes the observed element is an EditorGroup wrapping a
							// CampoCodigoBarrasDeInforme; other types make the cast throw.
							final CampoCodigoBarrasDeInforme campo = (CampoCodigoBarrasDeInforme) ((EditorGroup)observedElement).getObservedElement();
							
							String seccion = ((EditorSection)campo.getParent()).getTipoCamposDisponibles();
							// The field map is captured once for the button listener, so later
							// changes to the section's fields are not seen until the row is
							// rebuilt.
							final LinkedHashMap<String,String> mapaCampos = GeneradorDeInformes.getCamposDisponibles().getCamposDeSeccion(seccion);
						
							final Button button = new Button(treeTable,SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener(){
								public void handleEvent(Event e) {
									// The mask dialog is rebuilt on every click, so it always
									// reflects the bar code type the field has at that moment, not
									// the type it had when the row was built.
									maskDialog = new CodeBarMaskDialog(getShell(),campo.getTipoCodigo(),mapaCampos);
									editMask(e);
								}
							});
							buttonMaskEditor.minimumWidth = button.getSize().x;
							buttonMaskEditor.setEditor(button, item, 2);
							
							item.setData("CONTROL",button);
						}
						else	item.setText(property.value);
						break;
					
					case Conditions:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							
							final CampoCondicionadoDeInforme campo = (CampoCondicionadoDeInforme) ((EditorGroup)observedElement).getObservedElement();
							
							// The conditions dialog is built once per row with the field's
							// condition list, and the button only reopens it; no setProperty call
							// follows here.
							conditionsDialog  = new ConditionsDialog(getShell(), campo.getListaCondiciones());
							
							final Button button = new Button(treeTable,SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener(){
								public void handleEvent(Event e) {
									conditionsDialog.open();
								}
							});
							buttonConditionsEditor.minimumWidth = button.getSize().x;
							buttonConditionsEditor.setEditor(button, item, 2);
							
							item.setData("CONTROL",button);
						}
						else	item.setText(property.value);
						break;
					
					case EXTENDED_TEXT:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION) {
							
							final CampoTextoDeInforme campo = (CampoTextoDeInforme) ((EditorGroup)observedElement).getObservedElement();
							
							textEditorDialog = new TextEditorDialog(getShell());
							
							final Button button = new Button(treeTable, SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener() {
								public void handleEvent(Event e) {
									// The dialog is seeded with the field's current text;
									// editExtendedText ignores a null result, so the stored text
									// stays as it was.
									editExtendedText(textEditorDialog.open(campo.getTexto()));
								}
							});

							buttonExtendedTextEditor.minimumWidth = button.getSize().x;
							buttonExtendedTextEditor.setEditor(button, item, 2);

							item.setData("CONTROL", button);
						}
						else {
							item.setText(property.value);
						}
						break;
						
					case CHART_CONFIGURATION:
						

						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION) {
							
							final CampoGraficaDeInforme campo = (CampoGraficaDeInforme) ((EditorGroup)observedElement).getObservedElement();
							
							chartEditorDialog = new ChartEditorDialog(getShell());
							
							final Button button = new Button(treeTable, SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener() {
								public void handleEvent(Event e) {
									// The chart field is redrawn only when the dialog returns
									// true.
									boolean refrescar = chartEditorDialog.open(campo);
									if (refrescar) {
										campo.refrescar();
									}
								}
							});

							buttonChartEditor.minimumWidth = button.getSize().x;
							buttonChartEditor.setEditor(button, item, 2);

							item.setData("CONTROL", button);
						}
						else {
							item.setText(property.value);
						}
						break;
					
					case Fonts:
						
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION) {
							
							final CampoMultiFuenteDeInforme campo = (CampoMultiFuenteDeInforme) ((EditorGroup)observedElement).getObservedElement();
							
							// The dialog receives the field's font collection, and after it closes
							// the listener rebuilds the row text from that same collection.
							multiFontDialog = new MultiFontDialog(getShell(), campo.getFuentes());
							
							final Button button = new Button(treeTable, SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener() {
								public void handleEvent(Event e) {
									multiFontDialog.open();
									// Each non-null font becomes PropertiesUtils font text
									// followed by a space, so two fonts give two entries and a
									// trailing space, and null entries are skipped.
									String fuentes = "";
									for (Font fuente : campo.getFuentes()) {
										if (fuente != null) {
											fuentes += PropertiesUtils.getTextFontFromParams(fuente.getName(),
													fuente.getSize(), fuente.getStyle())	+ " ";
										}
									}
									editFonts(fuentes);
								}
							});

							buttonMultiFontEditor.minimumWidth = button.getSize().x;
							buttonMultiFontEditor.setEditor(button, item, 2);

							item.setData("CONTROL", button);
						}
						else {
							item.setText(property.value);
						}
						
						break;
					
					case Color:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							// Color, MarginColor and BackgroundColor each replace the shared
							// colorDialog field, so the last color row built supplies the dialog
							// for all three buttons.
							colorDialog = new ColorDialog(getShell());
							final Button button = new Button(treeTable,SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener(){
								public void handleEvent(Event e) {
									editColor(e);
								}
							});
							buttonColorEditor.minimumWidth = button.getSize().x;
							buttonColorEditor.setEditor(button, item, 2);
							
							item.setData("CONTROL",button);
						}
						else	item.setText(property.value);
						break;
						
					case MarginColor:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							colorDialog = new ColorDialog(getShell());
							final Button button = new Button(treeTable,SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener(){
								public void handleEvent(Event e) {
									editMarginColor(e);
								}
							});
							buttonMarginColorEditor.minimumWidth = button.getSize().x;
							buttonMarginColorEditor.setEditor(button, item, 2);
							
							item.setData("CONTROL",button);
						}
						else	item.setText(property.value);
						break;
						
					case BackgroundColor:
						if (ParametrosGenerador.B_GENERAR_BOTONES_ACCION){
							colorDialog = new ColorDialog(getShell());
							final Button button = new Button(treeTable,SWT.NONE);
							button.setText("...");
							button.pack();
							button.addListener(SWT.MouseUp, new Listener(){
								public void handleEvent(Event e) {
									editBackgroundColor(e);
								}
							});
							buttonBackgroundColorEditor.minimumWidth = button.getSize().x;
							buttonBackgroundColorEditor.setEditor(button, item, 2);
							
							item.setData("CONTROL",button);
						}
						else	item.setText(property.value);
						break;	
					
					// These properties get no widget here; they still get a row with their label
					// and text below.
					case FontSize:	//estas propiedades no se manejan desde un treeitem de la tabla
					case LineColor:
					case LineWidth:
					case LineRound:
					case TextAngle:
						break;
					
				}
			}
			
			// Column 0 gets the localized name of the property type, looked up by its toString in
			// the "EditorElement" texts.
			String name = ResourceManager.getText("EditorElement",property.type.toString());
			// A null value is only logged, and the row is not labeled, not given its property and
			// not put in tableItemsMap, so no change method can find it.
			if (property.value == null) {
				ConectorInformes.sendLog("Propiedad nula: " + property.type);
			}
			else {
			
				// The value is copied into column 1 only when that column is still empty, so text
				// already written by a combo branch or kept from an earlier load is preserved.
				if (item.getText(1).equals("")) item.setText(1, property.value);
				item.setText(0,name);
				// Every change and edit method reads this property object back from the row,
				// updates its value in place and passes it to setProperty.
				item.setData(property);
				tableItemsMap.put(property.type, item);
				if (!property.editable){
					// Non-editable rows get a grey background; only SectionType also disables its
					// widget.
					item.setBackground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
				}
	    	}
		}
	}
	
	/**
	 * Reacts to element notifications. A notification carrying an EditorSection or EditorReport
	 * reloads this class's table from that element's properties; any other argument, including
	 * null, goes to the superclass. Each call can also trigger a throttled backup and always
	 * redraws the section view when one is set.
	 */
	@Override
	public void update(Observable obs, Object arg) {
        
		//para evitar perdida de datos hacemos un backup cada 2 segundos
		if (System.currentTimeMillis() - inicio > 2000) {
			((GeneradorDeInformes)getData("generador")).generarBackup();
			// Resetting the time after each backup means a steady stream of updates backs up
			// roughly every 2 seconds; updates 1500 ms apart after a backup trigger the next one
			// only on the second update.
			inicio = System.currentTimeMillis();
		}
		// Notifications from other Observable types are ignored completely, apart from the backup
		// check above.
		if (obs instanceof CustomObservable) {
			boolean elementoCambiado = false;
			// Starts as "changed" when nothing was observed or when the argument differs; the
			// section and report branches then replace this with the compararObservados result.
			if (observedElement == null || !observedElement.equals(arg)) elementoCambiado = true;
			
			// A null argument empties the table here and then still reaches super.update through
			// the final else branch.
			if (arg == null) {
				clearTable();
			}
			
			if (arg instanceof EditorSection) {
				// The new element is compared with the previous one before observedElement is
				// replaced, so the reload clears the table only when compararObservados reports a
				// different element.
				elementoCambiado = !compararObservados(observedElement, (EditorElement)arg);
				observedElement = (EditorElement)arg;
				EditorSection seccion = (EditorSection) arg;
				Map<PropertyType,EditorElementProperty> properties = seccion.getProperties();
				loadTableFromProperties(properties,elementoCambiado);
			}
			else if (arg  instanceof EditorReport) {
				elementoCambiado = !compararObservados(observedElement, (EditorElement)arg);
				observedElement = (EditorElement)arg;
				EditorReport documento = (EditorReport) arg;
				Map<PropertyType,EditorElementProperty> properties = documento.getProperties();
				loadTableFromProperties(properties,elementoCambiado);
			}
			else{
				// Other element types such as groups are handled by EditorPropertyViewer, which
				// also covers DocumentField, Field and other field rows cast from EditorGroup
				// above.
				super.update(obs, arg);
			}
			// The section view is redrawn after every observable notification so it reflects
			// property changes at once.
			if (visorSecciones != null) visorSecciones.redraw();
		}
		
	}

	/**
	 * Disposes the control attached to each report-specific TreeEditor before the superclass
	 * clears its own editors and rows. Disposing first avoids widgets left floating over rows that
	 * are about to be removed; the TreeEditors themselves stay alive for the next load.
	 */
	@Override
	protected void clearTable() {
		
		if (this.typeEditor!= null && this.typeEditor.getEditor() != null) this.typeEditor.getEditor().dispose();
		if (this.sectionTypeEditor!= null && this.sectionTypeEditor.getEditor() != null) this.sectionTypeEditor.getEditor().dispose();
		if (this.repetitionEditor!= null && this.repetitionEditor.getEditor() != null) this.repetitionEditor.getEditor().dispose();
		if (this.dataFieldTypeEditor!= null && this.dataFieldTypeEditor.getEditor() != null) this.dataFieldTypeEditor.getEditor().dispose();
		if (this.textAdjustEditor!= null && this.textAdjustEditor.getEditor() != null) this.textAdjustEditor.getEditor().dispose();
		if (this.calculatedTypeEditor!= null && this.calculatedTypeEditor.getEditor() != null) this.calculatedTypeEditor.getEditor().dispose();
		if (this.acumulationTypeEditor!= null && this.acumulationTypeEditor.getEditor() != null) this.acumulationTypeEditor.getEditor().dispose();
		if (this.operationEditor!= null && this.operationEditor.getEditor() != null) this.operationEditor.getEditor().dispose();
		if (this.barCodeEditor!= null && this.barCodeEditor.getEditor() != null) this.barCodeEditor.getEditor().dispose();
		if (this.marginLineEditor!= null && this.marginLineEditor.getEditor() != null) this.marginLineEditor.getEditor().dispose();
		if (this.buttonMaskEditor!= null && this.buttonMaskEditor.getEditor() != null) this.buttonMaskEditor.getEditor().dispose();
		if (this.buttonConditionsEditor!= null && this.buttonConditionsEditor.getEditor() != null) this.buttonConditionsEditor.getEditor().dispose();
		if (this.buttonExtendedTextEditor!= null && this.buttonExtendedTextEditor.getEditor() != null) this.buttonExtendedTextEditor.getEditor().dispose();
		if (this.buttonChartEditor!= null && this.buttonChartEditor.getEditor() != null) this.buttonChartEditor.getEditor().dispose();
		if (this.extensibleEditor!= null && this.extensibleEditor.getEditor() != null) this.extensibleEditor.getEditor().dispose();
		if (this.floatingEditor!= null && this.floatingEditor.getEditor() != null) this.floatingEditor.getEditor().dispose();
		if (this.showMarginEditor!= null && this.showMarginEditor.getEditor() != null) this.showMarginEditor.getEditor().dispose();
		if (this.showDetailEditor!= null && this.showDetailEditor.getEditor() != null) this.showDetailEditor.getEditor().dispose();
		if (this.isLogoEditor!= null && this.isLogoEditor.getEditor() != null) this.isLogoEditor.getEditor().dispose();
		if (this.showTextEditor!= null && this.showTextEditor.getEditor() != null) this.showTextEditor.getEditor().dispose();
		if (this.reverseEditor!= null && this.reverseEditor.getEditor() != null) this.reverseEditor.getEditor().dispose();
		if (this.buttonMarginColorEditor!= null && this.buttonMarginColorEditor.getEditor() != null) this.buttonMarginColorEditor.getEditor().dispose();
		if (this.buttonBackgroundColorEditor!= null && this.buttonBackgroundColorEditor.getEditor() != null) this.buttonBackgroundColorEditor.getEditor().dispose();
		if (this.documentFieldEditor!= null && this.documentFieldEditor.getEditor() != null) this.documentFieldEditor.getEditor().dispose();
		if (this.fieldEditor!= null && this.fieldEditor.getEditor() != null) this.fieldEditor.getEditor().dispose();
		if (this.periodEditor!= null && this.periodEditor.getEditor() != null) this.periodEditor.getEditor().dispose();
		if (this.buttonTTFFontEditor!= null && this.buttonTTFFontEditor.getEditor() != null) this.buttonTTFFontEditor.getEditor().dispose();
		if (this.buttonMultiFontEditor!= null && this.buttonMultiFontEditor.getEditor() != null) this.buttonMultiFontEditor.getEditor().dispose();
		if (this.buttonPictureEditor!= null && this.buttonPictureEditor.getEditor() != null) this.buttonPictureEditor.getEditor().dispose();
		
		// The superclass clear runs last, after this class's controls are gone.
		super.clearTable();
	}
	
	/**
	 * The change methods below share one sequence: copy the combo text to column 1 of the editor's
	 * row, take the EditorElementProperty stored on that row, set its value and pass the same
	 * object to observedElement.setProperty. Each one expects a row loaded with its property, and
	 * they fire on every text change, including changes made by code.
	 */
	private void changeSectionType(ModifyEvent me){
		TreeItem item = sectionTypeEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = item.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Stores the repetition text as it appears in the combo. The Verifactu select(0) call in
	 * loadTableFromProperties also comes through here.
	 */
	private void changeRepetition(ModifyEvent me){
		TreeItem item = repetitionEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = item.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Stores the adjust type text as the property value.
	 */
	private void changeTextAdjust(ModifyEvent me){
		TreeItem item = textAdjustEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = item.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Stores the calculated type text as the property value.
	 */
	private void changeCalculatedType(ModifyEvent me){
		TreeItem item = calculatedTypeEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = item.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Stores the accumulation type text as the property value.
	 */
	private void changeAcumulationType(ModifyEvent me){
		TreeItem item = acumulationTypeEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = item.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Stores the operation text as the property value.
	 */
	private void changeOperation(ModifyEvent me){
		TreeItem item = operationEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = item.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * The row shows the localized name, but the property stores the enum name returned by
	 * FuncionesCodigosDeBarra.getTipoCodigo for that text, keeping the stored value independent of
	 * the display language.
	 */
	private void changeBarCode(ModifyEvent me){
		TreeItem item = barCodeEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = FuncionesCodigosDeBarra.getTipoCodigo(item.getText(1)).name();
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Stores the margin line text as the property value.
	 */
	private void changeMarginLine(ModifyEvent me){
		TreeItem item = marginLineEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = item.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}

	/**
	 * Maps the localized yes/no text back to an Extensible state and stores its toString.
	 */
	private void changeExtensibleState(ModifyEvent me){
		TreeItem extensibleItem = extensibleEditor.getItem();
		CCombo combo = (CCombo)me.getSource();
		extensibleItem.setText(1,combo.getText());
		EditorElementProperty property = (EditorElementProperty)extensibleItem.getData(); 
		property.value =  PropertiesUtils.getExtensibleStateFromText(extensibleItem.getText(1)).toString();
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Maps the localized text back to a Floating state and stores its toString.
	 */
	private void changeFloatingState(ModifyEvent me){
		TreeItem floatingItem = floatingEditor.getItem();
		CCombo combo = (CCombo)me.getSource();
		floatingItem.setText(1,combo.getText());
		EditorElementProperty property = (EditorElementProperty)floatingItem.getData(); 
		property.value =  PropertiesUtils.getFloatingStateFromText(floatingItem.getText(1)).toString();
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Maps the localized text back to a ShowMargin state and stores its toString.
	 */
	private void changeShowMarginState(ModifyEvent me){
		TreeItem showMarginItem = showMarginEditor.getItem();
		CCombo combo = (CCombo)me.getSource();
		showMarginItem.setText(1,combo.getText());
		EditorElementProperty property = (EditorElementProperty)showMarginItem.getData(); 
		property.value =  PropertiesUtils.getShowMarginStateFromText(showMarginItem.getText(1)).toString();
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Maps the localized text back to a ShowDetail state and stores its toString.
	 */
	private void changeShowDetailState(ModifyEvent me){
		TreeItem showDetailItem = showDetailEditor.getItem();
		CCombo combo = (CCombo)me.getSource();
		showDetailItem.setText(1,combo.getText());
		EditorElementProperty property = (EditorElementProperty)showDetailItem.getData(); 
		property.value =  PropertiesUtils.getShowDetailStateFromText(showDetailItem.getText(1)).toString();
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	/**
	 * Maps the localized text back to an IsLogo state and stores its toString.
	 */
	private void changeIsLogoState(ModifyEvent me){
		TreeItem isLogoItem = isLogoEditor.getItem();
		CCombo combo = (CCombo)me.getSource();
		isLogoItem.setText(1,combo.getText());
		EditorElementProperty property = (EditorElementProperty)isLogoItem.getData(); 
		property.value =  PropertiesUtils.getIsLogoStateFromText(isLogoItem.getText(1)).toString();
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}	
	
	/**
	 * Maps the localized text back to a ShowText state and stores its toString.
	 */
	private void changeShowTextState(ModifyEvent me){
		TreeItem showTextItem = showTextEditor.getItem();
		CCombo combo = (CCombo)me.getSource();
		showTextItem.setText(1,combo.getText());
		EditorElementProperty property = (EditorElementProperty)showTextItem.getData(); 
		property.value =  PropertiesUtils.getShowTextStateFromText(showTextItem.getText(1)).toString();
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Maps the localized text back to a Reverse state and stores its toString; unlike its
	 * neighbors this method is public.
	 */
	public void changeReverseState(ModifyEvent me){
		TreeItem reverseItem = reverseEditor.getItem();
		CCombo combo = (CCombo)me.getSource();
		reverseItem.setText(1,combo.getText());
		EditorElementProperty property = (EditorElementProperty)reverseItem.getData(); 
		property.value =  PropertiesUtils.getReverseFromText(reverseItem.getText(1)).toString();
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Turns the chosen display name back into a field id. The section field type comes from the
	 * event data set by the combo's listener, which reloads the same map that filled the combo.
	 */
	private void changeDocumentField(ModifyEvent me){
		TreeItem item = documentFieldEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		String seccion = (String)me.data;
		HashMap<String,String> mapaCampos = GeneradorDeInformes.getCamposDisponibles().getCamposDeSeccion(seccion);
		// The first id whose display name equals the combo text wins; with duplicate names the
		// earlier entry in the map is used. If nothing matches, as with NoValue, property.value
		// keeps its previous id even though the row shows the new text.
		for (Iterator<String> iterador = mapaCampos.keySet().iterator();iterador.hasNext();) {
			String clave = iterador.next();
			String codigo = mapaCampos.get(clave);
			if  (codigo != null && codigo.equals(combo.getText())) {
				property.value = clave;
				break;
			}
		}
		
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Stores the chosen period number as text, for example "2".
	 */
	private void changePeriod(ModifyEvent me){
		TreeItem item = periodEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = item.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}

	/**
	 * The Field combo shows map keys, so the chosen key is looked up in the full field map and its
	 * value is stored. A key not in the map, such as the NoValue entry, stores the NoValue text
	 * instead.
	 */
	private void changeField(ModifyEvent me){
		TreeItem item = fieldEditor.getItem(); 
		CCombo combo = (CCombo)me.getSource();
		item.setText(1, combo.getText());
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		
		HashMap<String,String> mapaCampos = GeneradorDeInformes.getCamposDisponibles().getCampos();
		
		property.value = ResourceManager.getText("EditorElement","NoValue");
		if (mapaCampos.containsKey(item.getText(1))){
			property.value = mapaCampos.get(item.getText(1));
		}
		
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Opens the shared color dialog seeded with the row's current color, if its text parses. A
	 * chosen color is written as PropertiesUtils color text. When the dialog is cancelled the
	 * previous text stays and is written back to the property anyway.
	 */
	protected void editMarginColor(Event e) {
		TreeItem colorItem = buttonMarginColorEditor.getItem();
		
		Color color = PropertiesUtils.getColorFromText(colorItem.getText(1));
		RGB rgb = null;
		if (color != null)	rgb = new RGB(color.getRed(),color.getGreen(),color.getBlue());
		colorDialog.setRGB(rgb);
		RGB rgbSeleccionado = colorDialog.open();
		if (rgbSeleccionado != null){
			String textColor = PropertiesUtils.getTextFromColor(new Color(rgbSeleccionado.red, rgbSeleccionado.green, rgbSeleccionado.blue));
			colorItem.setText(1, textColor);
		}
		EditorElementProperty property = (EditorElementProperty)colorItem.getData(); 
		property.value = colorItem.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Works like editMarginColor, except that cancelling the dialog empties column 1, so the
	 * property value becomes "" and the background color is cleared.
	 */
	protected void editBackgroundColor(Event e) {
		TreeItem colorItem = buttonBackgroundColorEditor.getItem();
		
		Color color = PropertiesUtils.getColorFromText(colorItem.getText(1));
		RGB rgb = null;
		if (color != null)	rgb = new RGB(color.getRed(),color.getGreen(),color.getBlue());
		colorDialog.setRGB(rgb);
		RGB rgbSeleccionado = colorDialog.open();
		if (rgbSeleccionado != null){
			String textColor = PropertiesUtils.getTextFromColor(new Color(rgbSeleccionado.red, rgbSeleccionado.green, rgbSeleccionado.blue));
			colorItem.setText(1, textColor);
		}
		else{
			colorItem.setText(1, ""); 
		}
		EditorElementProperty property = (EditorElementProperty)colorItem.getData(); 
		property.value = colorItem.getText(1); 
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Limits the shared file dialog to *.ttf before opening it, because the Picture row uses the
	 * same dialog with a different filter. A chosen file is stored as an absolute path; a cancel
	 * writes the old text back.
	 */
	protected void editTTFFont(Event e) {
		TreeItem fontItem = buttonTTFFontEditor.getItem();
		String[] extensiones = {"*.ttf"};
		fileDialog.setFilterExtensions(extensiones);
		String nuevaFuente = fileDialog.open();
		if (nuevaFuente != null){
			File file = new File(nuevaFuente);
			fontItem.setText(1, file.getAbsolutePath());
		}
		EditorElementProperty property = (EditorElementProperty)fontItem.getData(); 
		property.value = fontItem.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Registers the chosen image with GeneradorDeInformes.cargarImagen and stores only the file
	 * name, so "/img/logo.png" is stored as "logo.png". The filter string lists four extensions in
	 * one pattern separated by semicolons.
	 */
	protected void editPicture(Event e) {
		TreeItem fontItem = buttonPictureEditor.getItem();
		String[] extensiones = {"*.jpg;*.jpeg;*.png;*.gif"};
		fileDialog.setFilterExtensions(extensiones);
		String nuevaImagen = fileDialog.open();
		if (nuevaImagen != null){
			GeneradorDeInformes.cargarImagen(nuevaImagen);
			File fileImagen = new File(nuevaImagen);
			fontItem.setText(1, fileImagen.getName());
		}
		
		EditorElementProperty property = (EditorElementProperty)fontItem.getData(); 
		property.value = fontItem.getText(1);
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Runs on every modify event of the X spinner while its flag is true. It stores the spinner
	 * text as the new X value, then reads the element's Width and Height values back and applies
	 * them through setWidth and setHeight. Both properties must be present, otherwise
	 * Double.parseDouble receives null and throws.
	 */
	protected void editPositionX(ModifyEvent me) {
		TreeItem item = spinnerPositionXEditor.getItem(); 
		Spinner spinner = (Spinner)me.getSource();
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		// The spinner text can use the locale's decimal comma, so "12,50" is stored as "12.50", a
		// form Double.parseDouble can read.
		property.value = spinner.getText().replace(",",".");
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
		
		Map<PropertyType,EditorElementProperty> properties = editorElement.getProperties();
		String alto=null;
		String ancho=null;
		
		// The loop compares enum names as text and keeps the last Width and Height entries it
		// meets.
		for (PropertyType propType : properties.keySet()) {
		   if (propType.name().equals("Width")){
		    	EditorElementProperty elem =properties.get(propType);
		    	ancho = elem.value;
		    }
		    else if (propType.name().equals("Height")){
		    	EditorElementProperty elem=properties.get(propType);
		    	alto=elem.value;
		    }
		}
		
		editorElement.setWidth(Double.parseDouble(ancho));
		editorElement.setHeight(Double.parseDouble(alto));
	}

	/**
	 * Enter commits the X value and then resets the spinner from the value the element kept after
	 * setProperty. For example a stored "12.5" sets selection 1250. The data flag is lowered
	 * around setSelection so the reset does not run the modify path again.
	 */
	protected void editPositionX(Spinner spinner) {
		TreeItem item = spinnerPositionXEditor.getItem(); 
		EditorElementProperty property = (EditorElementProperty)item.getData();
		property.value = spinner.getText().replace(",",".");
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
		spinner.setData(false);
		spinner.setSelection((int)(100*Double.valueOf(editorElement.getProperties().get(PropertyType.PositionX).value)));
		spinner.setData(true);
	}
	
	/**
	 * Modify path for Y: stores the spinner text, with comma replaced by dot, as the new Y value
	 * and does nothing else.
	 */
	protected void editPositionY(ModifyEvent me) {
		TreeItem item = spinnerPositionYEditor.getItem(); 
		Spinner spinner = (Spinner)me.getSource();
		EditorElementProperty property = (EditorElementProperty)item.getData();
		property.value = spinner.getText().replace(",",".");
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Enter path for Y: commits the value, then resyncs the spinner from the element's stored
	 * PositionY with the modify listener muted by the data flag.
	 */
	protected void editPositionY(Spinner spinner) {
		TreeItem item = spinnerPositionYEditor.getItem(); 
		EditorElementProperty property = (EditorElementProperty)item.getData();
		property.value = spinner.getText().replace(",",".");
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
		spinner.setData(false);
		spinner.setSelection((int)(100*Double.valueOf(editorElement.getProperties().get(PropertyType.PositionY).value)));
		spinner.setData(true);
	}
	
	/**
	 * Modify path for width: stores the spinner text, with comma replaced by dot, as the new
	 * width.
	 */
	protected void editWidth(ModifyEvent me) {
		TreeItem item = spinnerWidthEditor.getItem(); 
		Spinner spinner = (Spinner)me.getSource();
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = spinner.getText().replace(",",".");
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Enter path for width: commits the value and resyncs the spinner from the element's stored
	 * Width, scaled by 100, with the flag lowered so the reset is not pushed again.
	 */
	protected void editWidth(Spinner spinner) {
		TreeItem item = spinnerWidthEditor.getItem(); 
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = spinner.getText().replace(",",".");
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
		spinner.setData(false);
		spinner.setSelection((int)(100*Double.valueOf(editorElement.getProperties().get(PropertyType.Width).value)));
		spinner.setData(true);
	}
	
	/**
	 * Modify path for height: stores the spinner text, with comma replaced by dot, as the new
	 * height.
	 */
	protected void editHeight(ModifyEvent me) {
		TreeItem item = spinnerHeightEditor.getItem(); 
		Spinner spinner = (Spinner)me.getSource();
		EditorElementProperty property = (EditorElementProperty)item.getData(); 
		property.value = spinner.getText().replace(",",".");
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
	}
	
	/**
	 * Enter path for height: commits the value and resyncs the spinner from the element's stored
	 * Height, scaled by 100, with the flag lowered during setSelection.
	 */
	protected void editHeight(Spinner spinner) {
		TreeItem item = spinnerHeightEditor.getItem(); 
		EditorElementProperty property = (EditorElementProperty)item.getData();
		property.value = spinner.getText().replace(",",".");
		EditorElement editorElement = observedElement; 
		editorElement.setProperty(property);
		spinner.setData(false);
		spinner.setSelection((int)(100*Double.valueOf(editorElement.getProperties().get(PropertyType.Height).value)));
		spinner.setData(true);
	}
	
	/**
	 * Requires maskDialog to have been rebuilt by the button listener just before this call. The
	 * dialog is seeded with the row's current mask; a cancelled dialog returns null and the old
	 * mask is written back unchanged.
	 */
	protected void editMask(Event e) {
		TreeItem maskItem = buttonMaskEditor.getItem();
		maskDialog.setMascara(maskItem.getText(1));
		String nuevaMascara = maskDialog.open();
		if (nuevaMascara != null) {
			maskItem.setText(1,nuevaMascara);
		}
		EditorElementProperty property = (EditorElementProperty)maskItem.getData(); 
		property.value = maskItem.getText(1);
		EditorElement editorElement = observedElement;
		editorElement.setProperty(property);
	}
	
	/**
	 * The row text is set to the summary built by the Fonts button listener, and setProperty is
	 * called with the property object stored on that row so the element is notified after the
	 * dialog closes.
	 */
	protected void editFonts(String fuentes) {
		TreeItem fontsItem = buttonMultiFontEditor.getItem(); 
		fontsItem.setText(1, fuentes);
		EditorElementProperty property = (EditorElementProperty)fontsItem.getData(); 
		EditorElement editorElement = observedElement;
		editorElement.setProperty(property);
	}
	
	/**
	 * A null text means the dialog was closed without a result, so neither the row nor the element
	 * is touched. Column 1 is not rewritten here; the row keeps its earlier text.
	 */
	protected void editExtendedText(String texto) {
		if (texto != null) {
			TreeItem textItem = buttonExtendedTextEditor.getItem();
			EditorElementProperty property = (EditorElementProperty) textItem.getData();
			property.value = texto;
			EditorElement editorElement = observedElement;
			editorElement.setProperty(property);
		}
	}
	
	
	/**
	 * Reads name, height and style from the text of the font row held by buttonFontEditor and uses
	 * them as the font dialog's starting selection. A chosen font that PropertiesUtils rejects is
	 * replaced by the default font text. The row text, changed or not, is then stored as the
	 * property value.
	 */
	protected void editMultiFont(Event e) {
		TreeItem fontItem = buttonFontEditor.getItem();
		String name = PropertiesUtils.getFontName(fontItem.getText(1));
		int height = PropertiesUtils.getFontHeight(fontItem.getText(1));
		int style = PropertiesUtils.getFontStyle(fontItem.getText(1));
		PropertiesUtils.getFontEfect(fontItem.getText(1));

		FontData actualFontData = new FontData();
		actualFontData.setName(name);
		actualFontData.setHeight(height);
		actualFontData.setStyle(style);
		
		fontDialog.setFontList(new FontData[]{actualFontData});
		FontData fontData = fontDialog.open(); 
		if (fontData != null){
			String textFont = PropertiesUtils.getTextFontFromParams(fontData.getName(), fontData.getHeight(), fontData.getStyle());
			
			if (!PropertiesUtils.isValidFont(textFont)){
				textFont = PropertiesUtils.getTextFontDefault();
			}
			
			fontItem.setText(1,textFont);
		}
		EditorElementProperty property = (EditorElementProperty)fontItem.getData(); 
		property.value = fontItem.getText(1);
		EditorElement editorElement = observedElement;
		editorElement.setProperty(property);
	}
	
	/**
	 * After the superclass cleanup, disposes the nine button TreeEditors, each with its attached
	 * button first. Each is checked for null so a partly built viewer can still be disposed.
	 */
	@Override
	protected void widgetDisposed(DisposeEvent e) {
		super.widgetDisposed(e);
		if (buttonMarginColorEditor != null) {
			if (buttonMarginColorEditor.getEditor() != null) buttonMarginColorEditor.getEditor().dispose();
			buttonMarginColorEditor.dispose();
		}
		if (buttonBackgroundColorEditor != null) {
			if (buttonBackgroundColorEditor.getEditor() != null) buttonBackgroundColorEditor.getEditor().dispose();
			buttonBackgroundColorEditor.dispose();
		}
		if (buttonTTFFontEditor != null) {
			if (buttonTTFFontEditor.getEditor() != null) buttonTTFFontEditor.getEditor().dispose();
			buttonTTFFontEditor.dispose();
		}
		if (buttonMultiFontEditor != null) {
			if (buttonMultiFontEditor.getEditor() != null) buttonMultiFontEditor.getEditor().dispose();
			buttonMultiFontEditor.dispose();
		}
		if (buttonPictureEditor != null) {
			if (buttonPictureEditor.getEditor() != null) buttonPictureEditor.getEditor().dispose();
			buttonPictureEditor.dispose();
		}
		if (this.buttonMaskEditor!= null) {
			if (buttonMaskEditor.getEditor() != null) buttonMaskEditor.getEditor().dispose();
			buttonMaskEditor.dispose();
		}
		if (this.buttonConditionsEditor!= null) {
			if (buttonConditionsEditor.getEditor() != null) buttonConditionsEditor.getEditor().dispose();
			buttonConditionsEditor.dispose();
		}
		if (this.buttonExtendedTextEditor!= null) {
			if (buttonExtendedTextEditor.getEditor() != null) buttonExtendedTextEditor.getEditor().dispose();
			buttonExtendedTextEditor.dispose();
		}
		if (this.buttonChartEditor!= null) {
			if (buttonChartEditor.getEditor() != null) buttonChartEditor.getEditor().dispose();
			buttonChartEditor.dispose();
		}
	}
	
	/**
	 * Links the section view that update redraws after each notification.
	 */
	public void setVisorSecciones(VisorSecciones visor) {
		visorSecciones = visor;
	}
	
	/**
	 * Commits the inline Text editor when it loses focus. The text goes into column 1 and the
	 * property value. Renaming through the Name property is kept unique across the report, and the
	 * Text widget is disposed at the end so a fresh one is created for the next edit.
	 */
	public void editTableItem(FocusEvent fe) {
		Text text = (Text)fe.getSource();
		propertyEditor.getItem().setText(1, text.getText());
		EditorElementProperty property = (EditorElementProperty)propertyEditor.getItem().getData(); 
		property.value = text.getText();
		EditorElement editorElement = observedElement; 
		// Groups report the name of the element they wrap, so a rename compares against that name
		// rather than the group's own.
		if (property.type == PropertyType.Name) {
			String nombreActual = "";
			if (editorElement instanceof EditorGroup){
				nombreActual = ((EditorGroup)editorElement).getObservedElementName();
			}
			else{
				nombreActual = editorElement.getName();
			}
			// Entering the current name again does nothing, not even a setProperty call.
			if (!nombreActual.equals(property.value)) {
				String nombre = property.value;
				int contador = 0;
				// Appends an increasing suffix until GeneradorDeInformes no longer finds the name.
				// If "Total" and "Total_0" are both taken, the loop tries "Total_0", then
				// "Total_1", and keeps "Total_1".
				while (((GeneradorDeInformes)getData("generador")).buscarNombre(nombre)) {
					nombre = property.value + "_" +contador++;
				}
				// When a suffix was added, both the property and the row show the adjusted name so
				// the table matches what the element receives.
				if (!property.value.equals(nombre)) {
					property.value = nombre;
					propertyEditor.getItem().setText(1, nombre);
				}
				editorElement.setProperty(property);
				// The report tree, if one is stored under "arbol", renames its leaf from the old
				// name to the final, possibly suffixed, name.
				if (getData("arbol") != null) {
					((ArbolDeInforme)getData("arbol")).renombrarHoja(nombreActual, nombre);
				}	
			}	
		}
		else {
			editorElement.setProperty(property);
		}
		// The Text control is disposed even when the name was unchanged and setProperty was
		// skipped.
		text.dispose();
	}
	
	/**
	 * Puts the listed appearance properties, such as fonts, line styles, alignment, margins and
	 * colors, under one shared parent row labeled with VISUALIZACION. Every other property type is
	 * created by the superclass.
	 */
	@Override
	final protected TreeItem createItem(PropertyType tipo) {
		String identificador = null;
		
		switch (tipo) {
			case Font:
			case TTFFont:
			case LineStyle:
			case TextAlign:
			case MarginLine:
			case ShowMargin:
			case Color:
			case MarginColor:
			case BackgroundColor:
			case FontSize:
			case TextAngle:
			case LineWidth:
			case LineRound:
			case LineColor:
				// Every case in this group leads to the same parent label, so all these rows nest
				// together.
				identificador = VISUALIZACION;
				break;
				
			default:
				// Types outside the group return here, so the code below only ever runs with the
				// group label set.
				return super.createItem(tipo);
		}
		
		TreeItem item;
		
		if (identificador == null) {
			item = new TreeItem(treeTable,SWT.NONE);
		}
		else {
			TreeItem padre;
			// The parent row is created on first use and cached in genericTableItemsMap, so later
			// appearance properties attach to the same parent instead of creating duplicates.
			if (genericTableItemsMap.containsKey(identificador)) {
				padre = genericTableItemsMap.get(identificador);
			
			}
			else {
				padre = new TreeItem(treeTable, SWT.NONE);
				padre.setText(identificador);
				genericTableItemsMap.put(identificador, padre);
			}
			
			item = new TreeItem(padre, SWT.NONE);
		}
		
		return item;
		
	}

	
	
}
