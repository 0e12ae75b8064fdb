package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.Fondo;
import es.altenor.informes.modelo.condiciones.Condicion;
import es.altenor.informes.modelo.condiciones.TipoResultadoCondicion;
import es.altenor.informes.modelo.enums.TipoLinea;
import es.altenor.informes.modelo.enums.TipoRepeticion;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.informes.vista.GeneradorDeInformes;
import es.altenor.widgets.editor.elements.EditorArea;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.enums.TipoCampo;
import es.altenor.widgets.enums.TipoElementoArbol;
import es.altenor.widgets.generador.estructuras.CampoDato;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Sección del informe.
 * 
 */
public class EditorSection extends EditorArea {
	/* Título de la sección */
	private String titulo;

	/* Propiedad que indica que hay que actualizar el editor observable */
	private boolean actualizarObservable = false;

	/* Tipo de la sección */
	private TipoSeccion tipoSeccion = TipoSeccion.Cabecera;

	/* Tipo de campos que se pueden incluir en la sección */
	private String tipoCamposDisponibles = null;
	
	/* Indica si la sección es flotante */
	private boolean flotante = false;

	/* Indica si la sección es extensible */
	private boolean extensible = true;
	
	/* Nivel */
	private int nivel = 0;
	
	/* Tipo de repetición */
	private TipoRepeticion tipoRepeticion = TipoRepeticion.Todas;
	
	/* Fondo de la sección */
	private Fondo fondo = null;
	
	/* Indica si se muestran los márgenes */
	private boolean mostrarMargenes = false;
	
	/* Tipo de línea del margen */
	private TipoLinea tipoMargen = TipoLinea.Simple;
	
	/* Color del margen */
	private Color colorMargen = null;

	/* Interlineado. Sólo se usa en ZonaCuerpo. */
	private Double interlineado = 0.0;
	
	/* Margen de las subsecciones. Sólo se usa en ZonaCuerpo. */
	private Double margenHijas = 0.0;

	/**
	 * Constructor
	 */
	public EditorSection(EditorArea parent, String name, double width, double height, Integer id, TipoSeccion tipo, String tiposCamposDisponibles) {
		// Only Cabecera, Pie and Cuerpo get a default field type; every other section type keeps
		// tipoCamposDisponibles null, so buscarPorReferencia never matches the section itself for
		// those types.
		super(parent, width, height, name, id);
		titulo = name;
		colorMargen = new Color(0, 0, 0);
		tipoSeccion = tipo;
		switch (tipo) {
		case Cabecera:
			setTipoCamposDisponibles("fld_cabecera");
			break;
		case Pie:
			setTipoCamposDisponibles("fld_pie");
			break;
		case Cuerpo:
			// A Cuerpo section uses the caller's field type when one is given and falls back to
			// "fld_cuerpo" only when it is null; the other types ignore the argument.
			if (tiposCamposDisponibles != null) {
				setTipoCamposDisponibles(tiposCamposDisponibles);
			} else {
				setTipoCamposDisponibles("fld_cuerpo");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @return El título
	 */
	public String getTitulo() {
		return titulo;
	}

	/**
	 * @param titulo El título a asignar
	 */
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	
	/**
	 * @param valor true si hay que actualizar el observable, false en caso contrario
	 */
	public void setActualizarObservable(boolean valor) {
		this.actualizarObservable = valor;
	}
	
	/**
	 * @return true si hay que actualizar el observable, false en caso contrario
	 */
	public boolean isActualizarObservable() {
		return this.actualizarObservable;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<PropertyType, EditorElementProperty> getProperties() {
		Map<PropertyType, EditorElementProperty> properties = super.getProperties();
		// Editability of Name is reset on every call, because the map returned by super may carry
		// the flag left by a previous call.
		if (tipoSeccion == TipoSeccion.Formulas || tipoSeccion == TipoSeccion.DescripcionFormulas || tipoSeccion == TipoSeccion.DescripcionPeriodos) {
			properties.get(PropertyType.Name).editable = false;
		} else {
			properties.get(PropertyType.Name).editable = true;
		}
		PropertyType type = PropertyType.SectionType;
		properties.put(type, new EditorElementProperty(type, getTipoSeccion().name(), false));
		type = PropertyType.Repetition;
		properties.put(type, new EditorElementProperty(type, String.valueOf(getTipoRepeticion()), true));
		type = PropertyType.Floating;		
		properties.put(type, new EditorElementProperty(type, String.valueOf(this.flotante), true));
		type = PropertyType.ShowMargin;		
		properties.put(type, new EditorElementProperty(type, String.valueOf(isMostrarMargenes()), true));
		type = PropertyType.MarginLine;		
		properties.put(type, new EditorElementProperty(type, getTipoMargen().name(), true));
		type = PropertyType.MarginColor;		
		properties.put(type, new EditorElementProperty(type, PropertiesUtils.getTextFromColor(getColorMargen()), false));
		type = PropertyType.BackgroundColor;
		if (getFondo() != null) {
			properties.put(type, new EditorElementProperty(type, PropertiesUtils.getTextFromColor(getFondo().getColor()), false));
		} else {
			properties.put(type, new EditorElementProperty(type, "", false));
		}
		// ZonaCuerpo is handled last so it overrides the earlier choices: Name is locked again,
		// and Floating, Extensible, Repetition and background are dropped in favour of spacing and
		// subsection margin.
		if (getTipoSeccion() == TipoSeccion.ZonaCuerpo) {
			properties.get(PropertyType.Name).editable = false;
			properties.remove(PropertyType.Floating);
			properties.remove(PropertyType.Extensible);
			properties.remove(PropertyType.Repetition);
			properties.remove(PropertyType.BackgroundColor);
			properties.put(PropertyType.SPACING, new EditorElementProperty(PropertyType.SPACING, String.valueOf(getInterlineado()), true));
			properties.put(PropertyType.SUBSECTIONS_MARGIN, new EditorElementProperty(PropertyType.SUBSECTIONS_MARGIN, String.valueOf(getMargenHijas()), true));
		}
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setProperty(EditorElementProperty property) {
		// Every branch compares the incoming text with the current value rendered the same way, so
		// observers are notified only on a real change; an unchanged value causes no notification.
		try {
			boolean bAlterado = false;
			switch (property.type) {
			case Repetition:
				if (!property.value.equals(getTipoRepeticion().name())) {
					setTipoRepeticion(TipoRepeticion.valueOf(property.value));
					bAlterado = true;
				}
				break;
			case Text:
				if (!property.value.equals(this.getTitulo())) {
					setTitulo(property.value);
					bAlterado = true;
				}
				break;
			case Floating:
				if (!property.value.equals(String.valueOf(isFlotante()))) {
					setFlotante(Boolean.valueOf(property.value));
					bAlterado = true;
				}
				break;
			case Extensible:
				if (!property.value.equals(String.valueOf(isExtensible()))) {
					setExtensible(Boolean.valueOf(property.value));
					bAlterado = true;
				}
				break;
			case ShowMargin:
				if (!property.value.equals(String.valueOf(isMostrarMargenes()))) {
					setMostrarMargenes(Boolean.valueOf(property.value));
					bAlterado = true;
				}
				break;
			case MarginLine:
				if (!property.value.equals(getTipoMargen().name())) {
					setTipoMargen(TipoLinea.valueOf(property.value));
					bAlterado = true;
				}
				break;
			case MarginColor:
				if (!property.value.equals(PropertiesUtils.getTextFromColor(getColorMargen()))) {
					setColorMargen(PropertiesUtils.getColorFromText(property.value));
					bAlterado = true;
				}
				break;
			case BackgroundColor:
				// A null background always counts as changed, so any value, empty included,
				// creates a new Fondo whose second argument is always false.
				if (getFondo() == null || !property.value.equals(PropertiesUtils.getTextFromColor(getFondo().getColor()))) {
					setFondo(new Fondo(PropertiesUtils.getColorFromText(property.value), false));
					bAlterado = true;
				}
				break;
			case SPACING:
				if (!property.value.equals(String.valueOf(getInterlineado()))) {
					setInterlineado(Double.valueOf(property.value));
					bAlterado = true;
				}
				break;
			case SUBSECTIONS_MARGIN:
				if (!property.value.equals(String.valueOf(getMargenHijas()))) {
					setMargenHijas(Double.valueOf(property.value));
					bAlterado = true;
				}
				break;
			// Position changes go through setPosition without setting bAlterado, so they raise no
			// notification from this method.
			case PositionX:
				if (Double.parseDouble(property.value) != this.mmArea.x) {
					setPosition(Double.parseDouble(property.value), getMmBounds().y);
				}
				break;
			case PositionY:
				if (Double.parseDouble(property.value) != this.mmArea.y) {
					setPosition(getMmBounds().x, Double.parseDouble(property.value));
				}
				break;
			default:
				super.setProperty(property);
				break;
			}
			if (bAlterado) {
				observable.setObservableChanged();
				observable.notifyObservers(this);
			}
		} catch (Exception e) {
			ConectorInformes.sendLog("Error setting EditorSection property:");
			ConectorInformes.sendLog("\t" + e.toString());
			observable.setObservableChanged();
			observable.notifyObservers(this);
		}
	}

	/**
	 * Devuelve el campo correspondiente al tipo y el identificador buscados
	 * @param tipo El tipo de campo
	 * @param id Identificador del campo
	 * @return Campo encontrado o null en caso contrario
	 */
	public CampoDato findElementByTypeId(TipoCampo tipo, int id) {
		CampoDato campo = null;
		int size = getElements().size();
		for (int i = 0; i < size; i++) {
			if (getElements().get(i) instanceof CampoDato) {
				CampoDato elemento = (CampoDato) getElements().get(i);
				if (elemento.getTipo() == tipo && elemento.getId() == id) {
					campo = elemento;
					break;
				}
			}
		}
		return campo;
	}

	/**
	 * Dibuja una sección
	 * @param gc Objeto GC para efectuar el dibujo
	 */
	public void drawElement(GC gc) {
		// ZonaMargenes draws only its children: no frame, no formula columns and no call to
		// super.drawElement.
		if (getTipoSeccion() != TipoSeccion.ZonaMargenes) {
			// The GC line style, width and foreground are saved here and restored before
			// super.drawElement, so the drawing state is handed back unchanged.
			int lineStyle = gc.getLineStyle(), lineWidth = gc.getLineWidth();
			Point dpi = gc.getDevice().getDPI();
			Rectangle area = getPixelBounds(dpi.x, dpi.y);
			org.eclipse.swt.graphics.Color fgColor = gc.getForeground();
			gc.setLineWidth(1);
			gc.setLineStyle(SWT.LINE_SOLID);
			gc.setForeground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.MARGEN_DOCUMENTO));
			if (!isSelected) {
				gc.drawRectangle(area);
			}
			// The repeated frames start one section width to the right. Example: remaining parent
			// width 250 px and area width 100 px gives frames at x+100 and x+200, and the last 50
			// px are not drawn.
			if (getTipoSeccion() == TipoSeccion.Formulas || getTipoSeccion() == TipoSeccion.DescripcionPeriodos) {
				// Repite el recuadro de la sección en columnas a lo ancho del espacio sobrante del padre
				org.eclipse.swt.graphics.Color colorAnterior = gc.getForeground();
				gc.setForeground(GeneradorDeInformes.getColor(GeneradorDeInformes.TipoColor.MARGEN_SECCION_FORMULA));
				// The parent's width minus this section's x and width is the free space to the
				// right, converted from millimetres to pixels.
				double anchoSobrante = FuncionesGraficas.milimetrosAPixeles(getParent().getMmBounds().width - getMmBounds().x - getMmBounds().width);
				int columnas = 1;
				while (anchoSobrante > area.width) {
					anchoSobrante -= area.width;
					org.eclipse.swt.graphics.Rectangle nuevoArea = new Rectangle(area.x + area.width * (columnas++), area.y, area.width, area.height);
					gc.drawRectangle(nuevoArea);
				}
				gc.setForeground(colorAnterior);				
			}
			gc.setForeground(fgColor);
			gc.setLineWidth(lineWidth);
			gc.setLineStyle(lineStyle);
			super.drawElement(gc);
		} else {
			for (EditorElement element : getElements()) {
				element.drawElement(gc);
			}
		}
	}

	/**
	 * @return El tipo de la sección
	 */
	public TipoSeccion getTipoSeccion() {
		return tipoSeccion;
	}

	/**
	 * @return El estado del flag flotante
	 */
	public boolean isFlotante() {
		return flotante;
	}

	/**
	 * @param esFlotante Nuevo valor para el flag flotante
	 */
	public void setFlotante(boolean esFlotante) {
		this.flotante = esFlotante;
	}

	/**
	 * @return El estado del flag extensible
	 */
	public boolean isExtensible() {
		return this.extensible;
	}

	/**
	 * @param esExtensible Nuevo valor para el flag extensible
	 */
	public void setExtensible(boolean esExtensible) {
		this.extensible = esExtensible;
	}

	/**
	 * @return El nivel
	 */
	public int getNivel() {
		return nivel;
	}

	/**
	 * @param nivel El nivel
	 */
	public void setNivel(int nivel) {
		this.nivel = nivel;
	}

	/**
	 * @return El tipo de repetición
	 */
	public TipoRepeticion getTipoRepeticion() {
		return tipoRepeticion;
	}

	/**
	 * @param tipoRepeticion El tipo de repetición
	 */
	public void setTipoRepeticion(TipoRepeticion tipoRepeticion) {
		this.tipoRepeticion = tipoRepeticion;
	}

	/**
	 * @return El fondo
	 */
	public Fondo getFondo() {
		return fondo;
	}

	/**
	 * @param fondo El fondo a establecer
	 */
	public void setFondo(Fondo fondo) {
		this.fondo = fondo;
	}

	/**
	 * @return true si se muestran los márgenes, false en caso contrario
	 */
	public boolean isMostrarMargenes() {
		return mostrarMargenes;
	}

	/**
	 * @param mostrarMargenes true si se muestran los márgenes, false en caso contrario
	 */
	public void setMostrarMargenes(boolean mostrarMargenes) {
		this.mostrarMargenes = mostrarMargenes;
	}

	/**
	 * @return El tipo de margen
	 */
	public TipoLinea getTipoMargen() {
		return tipoMargen;
	}

	/**
	 * @param tipoMargen El tipo de margen
	 */
	public void setTipoMargen(TipoLinea tipoMargen) {
		this.tipoMargen = tipoMargen;
	}

	/**
	 * @return El color del margen
	 */
	public Color getColorMargen() {
		return colorMargen;
	}

	/**
	 * @param colorMargen El color del margen
	 */
	public void setColorMargen(Color colorMargen) {
		this.colorMargen = colorMargen;
	}

	/**
	 * @return El interlineado. Sólo se usa en ZonaCuerpo.
	 */
	public Double getInterlineado() {
		return interlineado;
	}
	
	/**
	 * @param interlineado El interlineado
	 */
	public void setInterlineado(Double interlineado) {
		this.interlineado = interlineado;
	}

	/**
	 * @return El valor del margen de las subsecciones. Sólo se usa en ZonaCuerpo.
	 */
	public Double getMargenHijas() {
		return margenHijas;
	}
	
	/**
	 * @param margenHijas El margen de las subsecciones
	 */
	public void setMargenHijas(Double margenHijas) {
		this.margenHijas = margenHijas;
	}

	/**
	 * Devuelve el conjunto de valores de los campos de condiciones de imagen y de ciertos campos de imagen
	 * @return Conjunto de valores de los campos de condiciones de imagen y de ciertos campos de imagen
	 */
	public Set<String> getImagenes() {
		// Walks sections recursively. Condition images are collected from the direct children of
		// each subsection, and the recursive call gathers the rest; the set removes duplicates.
		HashSet<String> imagenes = new HashSet<String>();
		for (EditorElement elemento : getElements()) {
			if (elemento instanceof EditorSection) {
				for (EditorElement campo : ((EditorSection) elemento).getElements()) {
					if (campo instanceof CampoCondicionadoDeInforme) {
						for (Condicion condicion : ((CampoCondicionadoDeInforme) campo).getListaCondiciones().getCondiciones()) {
							if (condicion.getTipoResultado() == TipoResultadoCondicion.Imagen && condicion.getResultado() != null) {
								imagenes.add(condicion.getResultado());
							}
						}
					}
				}
				imagenes.addAll(((EditorSection) elemento).getImagenes());
			} else if (elemento instanceof CampoImagenDeInforme) {
				imagenes.add(((CampoImagenDeInforme) elemento).getImagen());
			}
		}
		return imagenes;
	}

	/**
	 * Retorna el editor de informe (report editor)
	 * @return editor de informe o null
	 */
	public EditorReport getReport() {
		// Climbs through nested sections until it reaches an EditorReport; returns null if the
		// chain ends or meets any other parent type.
		EditorReport report = null;
		if (getParent() != null) {
			if (getParent() instanceof EditorReport) {
				report = (EditorReport) getParent();
			} else if (getParent() instanceof EditorSection) {
				report = ((EditorSection) getParent()).getReport();
			}
		}
		return report;
	}

	/**
	 * @return tipos de campos que se pueden incluir en la sección
	 */
	public String getTipoCamposDisponibles() {
		return this.tipoCamposDisponibles;
	}

	/**
	 * @param tiposCampos tipos de campos que se pueden incluir en la sección
	 */
	private void setTipoCamposDisponibles(String tiposCampos) {
		this.tipoCamposDisponibles = tiposCampos;
	}

	/**
	 * Busca los elementos de un determinado tipo con un dato en concreto
	 * @param tipo Tipo de campos
	 * @param referencia Referencia a la columna disponible
	 * @param elementos Lista de elementos
	 */
	public void buscarPorReferencia(TipoElementoArbol tipo, String referencia, ArrayList<EditorElement> elementos) {
		// The section adds itself when the tree type is a section type and its field type matches
		// the reference exactly; it then keeps searching its children.
		if (tipo.isTipoSeccion() && tipoCamposDisponibles != null && tipoCamposDisponibles.equals(referencia)) {
			elementos.add(this);
		}
		// Subsections are always searched whatever the tree type, but report fields are only
		// compared when CAMPO_INFORME is requested.
		for (EditorElement actual : getElements()) {
			if (actual instanceof EditorSection) {
				((EditorSection) actual).buscarPorReferencia(tipo, referencia, elementos);
			} else if (actual instanceof CampoDeInforme && tipo == TipoElementoArbol.CAMPO_INFORME) {
				CampoDeInforme campo = (CampoDeInforme) actual;
				if (campo.getCampoDeInforme() != null && campo.getCampoDeInforme().equals(referencia)) {
					elementos.add(campo);
				}
			}
		}
	}
}
