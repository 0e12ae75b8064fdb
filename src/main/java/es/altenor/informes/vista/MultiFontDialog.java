package es.altenor.informes.vista;

import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.funciones.FuncionesAvisos;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.generador.componentes.EditorOptions;
import es.altenor.widgets.resources.ResourceManager;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Font;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog that edits a working copy of the caller's font array; the array is written back
 * only when changes are saved, and open() reports whether anything was changed.
 */
public class MultiFontDialog extends Dialog {

	/** Indica si se han hecho cambios en las fuentes del dialogo */
	private boolean hayCambios = false;

	/** Lista de fuentes que se modifican en el dialogo */
	private ArrayList<Font> fuentes = null;

	/** Ventana del dialogo */
	private Shell shell;

	/** Barra de herramientas de opciones del editor */
	private EditorOptions opcionesDePantalla = null;

	/** Imagenes, para realizar un dispose en caso de cierre forzado */
	private ArrayList<Image> imagenes = null;

	/** Array con las fuentes originales del editor, para modificarlas al cerrar el dialogo */
	private Font[] fuentesOriginales = null;


	public MultiFontDialog(Shell parent, Font[] fuentes) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
		this.fuentes = new ArrayList<Font>();
		this.imagenes = new ArrayList<Image>();
		// The caller's array is kept by reference: saving writes into it directly, so the caller
		// sees the new fonts without any return value.
		this.fuentesOriginales = fuentes;
		
		setText(ResourceManager.getText("GeneradorDeInformes", 
				"STR_TITULO_DIALOGO_GESTOR_MULTIFUENTE").trim());
	}

	public boolean open() {
		hayCambios = false;
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		
		// Se copia el array de fuentes originales, para operar.
		fuentes.clear();
		// A null entry in the original array stays null here and shows as an empty text field.
		for (Font fuente : fuentesOriginales)
			fuentes.add(fuente);

		crearComponentes(shell);
		FuncionesGenericas.centraVentana(shell);

		shell.open();
		shell.setMinimumSize(300, 50);
		// Closing by the window button still releases the button images, but it never saves the
		// pending changes.
		shell.addListener(SWT.Close, new Listener() {

			@Override
			public void handleEvent(Event e) {
				widgetDispose();
			}
		});
		
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// True when any font was picked or cleared, even if the user then closed without saving.
		return hayCambios;
	}

	/**
	 * Crea los componentes visuales del dialogo
	 */
	private void crearComponentes(final Shell shell) {
		shell.setLayout(new GridLayout(2, true));

		// SE CREA LA BARRA DE HERRAMIENTAS CON LAS OPCIONES
		crearToolbar();

		Group grupoPropiedades = new Group(shell, SWT.SHADOW_IN);
		grupoPropiedades.setText(ResourceManager.getText("GeneradorDeInformes",
				"STR_FUENTES_EXISTENTES").trim());
		grupoPropiedades.setLayout(new GridLayout(3, false));
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		grupoPropiedades.setLayoutData(gridData);

		Button botonSeleccion, botonEliminacion;
		Image imagen;
		// Each font gets one row of three cells: a read-only text, a change button and a clear
		// button, matching the group's three-column layout.
		for (int i = 0; i < fuentes.size(); i++) {
			final Font fuente = fuentes.get(i);
			final StyledText textoFuente = new StyledText(grupoPropiedades, SWT.BORDER);
			textoFuente.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			textoFuente.setEnabled(false);
			
			if (fuente != null)
				textoFuente.setText(PropertiesUtils.getTextFontFromParams(fuente.getName(),
						fuente.getSize(), fuente.getStyle()));

			// BOTON DE SELECCION DE FUENTE
			botonSeleccion = new Button(grupoPropiedades, SWT.PUSH);
			botonSeleccion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			
			// Images are created per button and kept in the list so that widgetDispose() can
			// release them.
			imagen = new Image(null, ResourceManager.getImage("box_add.png"));
			botonSeleccion.setImage(imagen);
			imagenes.add(imagen);
			botonSeleccion.setData(i); // Posicion en el array de fuentes para recuperar la fuente al guardar.
			botonSeleccion.addListener(SWT.Selection, new Listener() {

				@Override
				public void handleEvent(Event e) {
					FontDialog fontDialog = new FontDialog(shell);
					FontData selectedFont = fontDialog.open();
					if (selectedFont != null && selectedFont.getName() != null 
							&& !selectedFont.getName().equals("")) {
						hayCambios = true;
						textoFuente.setText(PropertiesUtils.getTextFontFromParams(selectedFont.getName(), 
								selectedFont.getHeight(), selectedFont.getStyle()));
						
						// SE MODIFICA LA FUENTE SELECCIONADA
						int posicion = (int)e.widget.getData();
						// Remove followed by add at the same index replaces the entry, so list
						// positions keep matching the index stored on each button.
						fuentes.remove(posicion);
						// SWT FontData gives name, style and height, while the AWT Font
						// constructor takes name, style and size, so the arguments are reordered
						// here.
						fuentes.add(posicion, new Font(selectedFont.getName(), 
								selectedFont.getStyle(), selectedFont.getHeight()));
					}
				}
			});

			// BOTON DE ELIMINACION DE FUENTE
			botonEliminacion = new Button(grupoPropiedades, SWT.PUSH);
			botonEliminacion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			
			imagen = new Image(null, ResourceManager.getImage("box_delete.png"));
			botonEliminacion.setImage(imagen);
			imagenes.add(imagen);
			botonEliminacion.setData(i); // Posicion en el array de fuentes para recuperar la fuente al guardar.
			botonEliminacion.addListener(SWT.Selection, new Listener() {

				@Override
				public void handleEvent(Event e) {
					hayCambios = true;
					
					// SE ELIMINA LA FUENTE
					textoFuente.setText("");
					
					// SE BORRA LA FUENTE SELECCIONADA
					int posicion = (int)e.widget.getData();
					// Clearing leaves a null in place instead of shrinking the list, so the
					// indexes stored on the other buttons stay valid.
					fuentes.remove(posicion);
					fuentes.add(posicion, null);
				}
			});
		}

		// SE REDIMENSIONA EL DIALOGO PARA AJUSTAR SU TAMAÑO AL CONTENIDO
		shell.pack();
	}

	/**
	 * Crea la barra de herramientas del dialogo
	 */
	private void crearToolbar() {
		GridData opcionesLayoutStyle = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
		opcionesDePantalla = new EditorOptions(shell, SWT.NONE);
		opcionesDePantalla.setLayoutData(opcionesLayoutStyle);


		Image image = new Image(null, ResourceManager.getImage("limpiar_32.png"));
		String toolTip = ResourceManager.getText("GeneradorDeInformes",
				"STR_SALIR_MULTIFUENTE").trim();
		EditorOptionsActions action = EditorOptionsActions.Clean;
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (hayCambios) {
					// Closing with unsaved changes asks first; any answer other than yes drops the
					// changes.
					int respueta = FuncionesAvisos.mostrarPreguntaPredefinida(shell,
							"GeneradorDeInformes", "STR_TITULO_SALIR_CON_CAMBIOS", 
							"STR_MENSAJE_SALIR_CON_CAMBIOS", SWT.YES | SWT.NO | SWT.ICON_INFORMATION);
					
					if (respueta == SWT.YES)
						guardarFuentes();
				}

				widgetDispose();
				shell.close();
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);

		image = new Image(null, ResourceManager.getImage("validar_32.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes",
				"STR_VALIDAR_MULTIFUENTE").trim();
		action = EditorOptionsActions.Validate;
		listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				// With no changes there is nothing to copy, and the original array is left
				// untouched.
				if (hayCambios)
					guardarFuentes();

				widgetDispose();
				shell.close();
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
	}

	/**
	 * Elimina los recursos utilizados por el dialogo
	 */
	private void widgetDispose() {
		if (imagenes != null && !imagenes.isEmpty()) {
			for (Image imagen : imagenes) {
				if (imagen != null && !imagen.isDisposed())
					imagen.dispose();
			}
		}
	}

	/**
	 * Guarda las fuentes seleccionadas en el dialogo 
	 * en el array de fuentes originales
	 */
	private void guardarFuentes() {
		// The working list never changes size, so every index fits in the original array.
		for (int i = 0; i < fuentes.size(); i++) {
			fuentesOriginales[i] = fuentes.get(i);
		}
	}
}
