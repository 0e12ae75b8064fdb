/*
 * Keeps an SWT tree view in step with a report being edited. As an observer, update takes each
 * notified report element and hangs it as a new item under the item whose id matches the element's
 * parent id. It uses a type-specific icon from the set registered in the constructor and keeps the
 * element as the item's data. Groups, the report itself, pages and sections get their own
 * handling, and any other argument goes to the superclass. After every notification from a
 * CustomObservable, refrescarOpciones rebuilds the toolbar from the element types the generator
 * allows under the single selected item.
 */
package es.altenor.informes.vista;

import es.altenor.informes.vista.elementos.CampoCalculadoDeInforme;
import es.altenor.informes.vista.elementos.CampoCodigoBarrasDeInforme;
import es.altenor.informes.vista.elementos.CampoCondicionadoDeInforme;
import es.altenor.informes.vista.elementos.CampoDatoDeInforme;
import es.altenor.informes.vista.elementos.CampoFormulaDeInforme;
import es.altenor.informes.vista.elementos.CampoGraficaDeInforme;
import es.altenor.informes.vista.elementos.CampoImagenDeInforme;
import es.altenor.informes.vista.elementos.CampoMultiFuenteDeInforme;
import es.altenor.informes.vista.elementos.CampoTextoDeInforme;
import es.altenor.informes.vista.elementos.CuadroDeInforme;
import es.altenor.informes.vista.elementos.EditorPage;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.informes.vista.elementos.LineaDeInforme;
import es.altenor.widgets.commons.CustomObservable;
import es.altenor.widgets.editor.EditorTree;
import es.altenor.widgets.editor.EditorTreeOption;
import es.altenor.widgets.editor.elements.EditorEntity;
import es.altenor.widgets.editor.elements.EditorGroup;
import es.altenor.widgets.enums.TipoElementoArbol;
import es.altenor.widgets.resources.ResourceManager;

import java.util.ArrayList;
import java.util.Observable;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Relies on members inherited from EditorTree: the tree widget, the mapaOpciones option map, the
 * DEBUG flag and item helpers such as addItem, findItemById, getImage, setText and
 * seleccionarItem.
 */
public class ArbolDeInforme extends EditorTree {



	

	/**
	 * Given the tree type of the selected item, it supplies the element types that may be added
	 * under it; only refrescarOpciones reads it.
	 */
	private GeneradorDeInformes generador;


	/**
	 * Registers one icon per tree element type up front, because update only looks icons up with
	 * getImage. FORMULA and CAMPO_CALCULADO share one picture, and the three special section types
	 * get none, since sections always use the SECCION icon. Each Image is created with a null
	 * device, which SWT resolves to the current display.
	 */
	public ArbolDeInforme(Composite parent, int style, GeneradorDeInformes generador) {
		super(parent, style);	
		this.generador=generador;
		addImage(TipoElementoArbol.DOCUMENTO,new Image(null,ResourceManager.getImage("pantalla2.png")));
		addImage(TipoElementoArbol.CAMPO_INFORME,new Image(null, ResourceManager.getImage("form_yellow.png")));
		addImage(TipoElementoArbol.CAMPO_CALCULADO,new Image(null, ResourceManager.getImage("text_sum.png")));
		addImage(TipoElementoArbol.CUADRO_INFORME,new Image(null, ResourceManager.getImage("selection.png")));
		addImage(TipoElementoArbol.ETIQUETA_INFORME,new Image(null, ResourceManager.getImage("text.png")));
		addImage(TipoElementoArbol.TEXTO_EXTENDIDO,new Image(null, ResourceManager.getImage("extendedText.png")));
		addImage(TipoElementoArbol.SECCION,new Image(null, ResourceManager.getImage("box.png")));
		addImage(TipoElementoArbol.IMAGEN,new Image(null, ResourceManager.getImage("photo_scenery.png")));
		addImage(TipoElementoArbol.CODIGO_BARRAS,new Image(null, ResourceManager.getImage("combo.png")));
		addImage(TipoElementoArbol.LINEA,new Image(null, ResourceManager.getImage("canvas.png")));
		addImage(TipoElementoArbol.CAMPO_CONDICIONADO,new Image(null, ResourceManager.getImage("campoCondicionado.png")));
		addImage(TipoElementoArbol.CAMPO_MULTIFUENTE,new Image(null, ResourceManager.getImage("campoMultiFuente.png")));
		addImage(TipoElementoArbol.PAGINA,new Image(null, ResourceManager.getImage("pagina.png")));
		addImage(TipoElementoArbol.FORMULA,new Image(null, ResourceManager.getImage("text_sum.png")));
		addImage(TipoElementoArbol.GRAFICA,new Image(null, ResourceManager.getImage("grafica.png")));
	}


	
	/**
	 * Añade al arbol el elemento del informe que se notifique, colgandolo
	 * de su elemento padre, y refresca las opciones disponibles.
	 * Redefinicion del metodo de la superclase.
	 */
	@Override
	public void update(Observable obs, java.lang.Object arg) {
		// Notifications from any other Observable type are ignored entirely, including the toolbar
		// refresh.
		if (obs instanceof CustomObservable) {
			// The priority is read only so that DEBUG mode can append it to the new item's label.
			// It stays 0 for arguments that are not EditorEntity instances.
			int prioridad=0;
			if (arg instanceof EditorEntity){
				prioridad=((EditorEntity) arg).getPriority();
			}
			// A null argument skips the dispatch but still reaches the toolbar refresh below.
			if (arg!=null){
				// This instanceof chain depends on order: the first matching branch wins, so a
				// class that extends another listed class must be tested before it. Every element
				// branch takes the same steps. It finds the parent item by the element's parent
				// id, then adds a child with the type's icon, name, tree type, id and priority.
				// Finally it stores the element as the item's data and expands the parent.
				if (arg instanceof CampoDatoDeInforme) {
					CampoDatoDeInforme campo =(CampoDatoDeInforme) arg;
					Image image = getImage(TipoElementoArbol.CAMPO_INFORME);
					// The parent's item must already be in the tree, since the result is expanded
					// below without a null check.
					TreeItem item=findItemById(campo.getParent().getId()); 
					TreeItem nuevoItem=addItem(item,image,campo.getName(),TipoElementoArbol.CAMPO_INFORME,campo.getId(),campo.getPriority());
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				}else if (arg instanceof CampoCalculadoDeInforme) {
					CampoCalculadoDeInforme campo =(CampoCalculadoDeInforme) arg;
					Image image = getImage(TipoElementoArbol.CAMPO_CALCULADO);
					TreeItem item=findItemById(campo.getParent().getId()); 				
					TreeItem nuevoItem=addItem(item,image,campo.getName(),TipoElementoArbol.CAMPO_CALCULADO,campo.getId(),campo.getPriority());
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				}else if (arg instanceof CuadroDeInforme) {
					CuadroDeInforme cuadro=(CuadroDeInforme) arg;
					Image image = getImage(TipoElementoArbol.CUADRO_INFORME);
					TreeItem item=findItemById(cuadro.getParent().getId());
					TreeItem nuevoItem=addItem(item,image,cuadro.getName(),TipoElementoArbol.CUADRO_INFORME,cuadro.getId(),cuadro.getPriority());
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				} else if (arg instanceof LineaDeInforme){
					LineaDeInforme linea=(LineaDeInforme) arg;
					Image image = getImage(TipoElementoArbol.LINEA);
					TreeItem item=findItemById(linea.getParent().getId());
					TreeItem nuevoItem=addItem(item,image,linea.getName(),TipoElementoArbol.LINEA,linea.getId(),linea.getPriority());
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				} else if (arg instanceof CampoImagenDeInforme) {
					CampoImagenDeInforme imagen = (CampoImagenDeInforme) arg;
					Image image = getImage(TipoElementoArbol.IMAGEN);
					TreeItem item=findItemById(imagen.getParent().getId());
					TreeItem nuevoItem=addItem(item,image,imagen.getName(),TipoElementoArbol.IMAGEN,imagen.getId(),imagen.getPriority());
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				}else if(arg instanceof CampoFormulaDeInforme){
					CampoFormulaDeInforme formula = (CampoFormulaDeInforme) arg;
					Image image = getImage(TipoElementoArbol.FORMULA);
					TreeItem item=findItemById(formula.getParent().getId());
					TreeItem nuevoItem=addItem(item,image,formula.getName(),TipoElementoArbol.FORMULA,formula.getId(),formula.getPriority());
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				} else if(arg instanceof CampoGraficaDeInforme){
					
					CampoGraficaDeInforme grafica = (CampoGraficaDeInforme) arg;
					Image image = getImage(TipoElementoArbol.GRAFICA);
					TreeItem item=findItemById(grafica.getParent().getId());
					TreeItem nuevoItem=addItem(item,image,grafica.getName(),TipoElementoArbol.GRAFICA,grafica.getId(),grafica.getPriority());
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				
				} else if (arg instanceof CampoCodigoBarrasDeInforme) {
					CampoCodigoBarrasDeInforme campo =(CampoCodigoBarrasDeInforme) arg;
					Image image = getImage(TipoElementoArbol.CODIGO_BARRAS);
					TreeItem item=findItemById(campo.getParent().getId());
					TreeItem nuevoItem=addItem(item,image,campo.getName(),TipoElementoArbol.CODIGO_BARRAS,campo.getId(),campo.getPriority());
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				} else if (arg instanceof CampoCondicionadoDeInforme) {
					CampoCondicionadoDeInforme campo =(CampoCondicionadoDeInforme) arg;
					Image image = getImage(TipoElementoArbol.CAMPO_CONDICIONADO);
					TreeItem item=findItemById(campo.getParent().getId());
					TreeItem nuevoItem=addItem(item,image,campo.getName(),TipoElementoArbol.CAMPO_CONDICIONADO,campo.getId(),campo.getPriority());
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				} else if (arg instanceof CampoMultiFuenteDeInforme) {
					CampoMultiFuenteDeInforme campo =(CampoMultiFuenteDeInforme) arg;
					Image image = getImage(TipoElementoArbol.CAMPO_MULTIFUENTE);
					TreeItem item=findItemById(campo.getParent().getId());
					TreeItem nuevoItem=addItem(item,image,campo.getName(),TipoElementoArbol.CAMPO_MULTIFUENTE,campo.getId(),campo.getPriority());
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				}else if (arg instanceof CampoTextoDeInforme) {
					CampoTextoDeInforme etiqueta=(CampoTextoDeInforme) arg;
					TreeItem item=findItemById(etiqueta.getParent().getId());
					TreeItem nuevoItem;
					Image image;
					// Extended texts get their own icon and tree type, so elementosPermitidos
					// receives TEXTO_EXTENDIDO rather than ETIQUETA_INFORME for them.
					if (etiqueta.isExtendido()){
						image = getImage(TipoElementoArbol.TEXTO_EXTENDIDO);
						nuevoItem=addItem(item,image,etiqueta.getName(),TipoElementoArbol.TEXTO_EXTENDIDO,etiqueta.getId(),etiqueta.getPriority());
					}else{
						image = getImage(TipoElementoArbol.ETIQUETA_INFORME);
						nuevoItem=addItem(item,image,etiqueta.getName(),TipoElementoArbol.ETIQUETA_INFORME,etiqueta.getId(),etiqueta.getPriority());
					}
					nuevoItem.setData(arg);
					if(DEBUG){
						setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
					}
					item.setExpanded(true);
				} else if (arg instanceof EditorGroup) {
					int id = ((EditorGroup) arg).getObservedElementId();
					if (id >= 0){
						seleccionarItem(id);
					}
				} else if(arg instanceof EditorReport) {
					setText(tree.getTopItem(),((EditorReport) arg).getName());
					tree.getTopItem().setData(((EditorReport) arg).getName(), ((EditorReport) arg).getName());
				}else if(arg instanceof EditorPage){
					EditorPage pagina = (EditorPage) arg;
					Image image=getImage(TipoElementoArbol.PAGINA);
					TreeItem item=findItemById(pagina.getParent().getId());
					// When the page's flag is set, no item is added and the flag is only cleared.
					// The flag therefore suppresses exactly one notification, and the next one
					// adds an item.
					if(!pagina.isActualizarObservable()){
						TreeItem nuevoItem=addItem(item,image,pagina.getName(),TipoElementoArbol.PAGINA,pagina.getId(),pagina.getPriority());
						if(DEBUG){
							setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
						}
						nuevoItem.setData(arg);
					}else{
						pagina.setActualizarObservable(false);
					}
					// Expansion is skipped when no item matched the parent's id.
					if(item!=null){
						item.setExpanded(true);
					}

				} else if (arg instanceof EditorSection) {
					EditorSection seccion = (EditorSection) arg;
					Image image = getImage(TipoElementoArbol.SECCION);
					TreeItem item=findItemById(seccion.getParent().getId());
					// Sections use the same one-notification flag as pages.
					if(!seccion.isActualizarObservable()){
						TipoElementoArbol tipoElemento = TipoElementoArbol.SECCION;
						// Only the formulas, formula-description and period-description sections
						// get their own tree type. Every other section keeps SECCION, and all
						// sections keep the SECCION icon.
						switch (((EditorSection)arg).getTipoSeccion()) {
						case Formulas:
							tipoElemento=TipoElementoArbol.SECCION_FORMULAS; 
							break;
						case DescripcionFormulas:
							tipoElemento=TipoElementoArbol.SECCION_DESCRIPCION_FORMULAS; 
							break;
						case DescripcionPeriodos:
							tipoElemento=TipoElementoArbol.SECCION_DESCRIPCION_PERIODOS; 
							break;
						default:
							break;
						}						
						TreeItem nuevoItem=addItem(item,image,seccion.getName(),tipoElemento,seccion.getId(),seccion.getPriority());
						if(DEBUG){
							setText(nuevoItem, nuevoItem.getText()+" "+prioridad);
						}
						nuevoItem.setData(arg);
					}else{
						seccion.setActualizarObservable(false);
					}
					if(item!=null){
						item.setExpanded(true);
					}
				}				
				else {
					super.update(obs, arg);
				}
			}
			// Runs after every notification, null arguments included, because an added or selected
			// item can change which options apply.
			refrescarOpciones();
		}				

	}
	
	
	
	/**
	 * Refresca las opciones dependiendo de la seleccion del arbol
	 * 
	 */
	protected void refrescarOpciones() {
		ArrayList<TipoElementoArbol> opciones;
		// Options are offered only when exactly one item is selected and it carries "type" data.
		// No selection, several selected items, or an item without a type all give an empty list.
		if(tree.getSelectionCount()==1 && tree.getSelection()[0].getData("type")!=null){
			// The cast expects the "type" data to be a TipoElementoArbol; any other value throws
			// ClassCastException.
			opciones=generador.elementosPermitidos((TipoElementoArbol) tree.getSelection()[0].getData("type"));
		}else{
			opciones= new ArrayList<TipoElementoArbol>();
		}
		// The toolbar is cleared first so that no button from the previous selection remains; with
		// an empty list it simply stays empty.
		reiniciarToolBar();
		for (TipoElementoArbol opcion:opciones){
			// An allowed type with no registered option in mapaOpciones gets no button.
			if(mapaOpciones.containsKey(opcion)){
				EditorTreeOption opcionTree=mapaOpciones.get(opcion);
				// A new Image is built from the option's resource name on every refresh.
				Image image = new Image(null, ResourceManager.getImage(opcionTree.getImage()));			
				addToolBarItem(image, opcionTree.getToolTip(), opcionTree.getAction(), opcionTree.getListener());
			}
		}
		
	}
}
