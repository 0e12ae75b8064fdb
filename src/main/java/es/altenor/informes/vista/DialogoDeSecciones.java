package es.altenor.informes.vista;

import es.altenor.informes.modelo.enums.TipoAjusteSeccion;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.widgets.resources.ResourceManager;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Diálogo para la elección de la sección que se va a añadir al informe. Este
 * dialogo será visibile para colocar las seccionesde Cabecera, Pie o Cuerpo.
 * 
 * 
 */
public class DialogoDeSecciones extends Composite {

	private Button botonCabecera = null;
	private Button botonPie = null;
	private Button botonCuerpo = null;
	private Button botonAceptar = null;
	private Button botonCancelar = null;
	private Combo comboTipoCuerpo = null;

	private Shell parent = null;
	private ContenedorDeInforme container = null;
	private EditorSection seccionPadre = null;

	/**
	 * Nombres de las secciones de cuerpo disponibles para añadir
	 */
	private ArrayList<String> seccionesCuerpo = null;

	/**
	 * Constructor del diálogo, solo muestra las opciones a las que puede acceder
	 * el usuario
	 * 
	 * @param parent          Shell padre del diálogo
	 * @param style           Estilo
	 * @param container       Contenedor de informe actual
	 * @param seccionPadre    Sección padre a la que se añadirá el elemento
	 * @param seccionesCuerpo Nombres de las secciones de cuerpo disponibles
	 */
	public DialogoDeSecciones(Shell parent, int style, ContenedorDeInforme container, EditorSection seccionPadre,
			ArrayList<String> seccionesCuerpo) {
		// Calls super first so this composite exists before any child widgets are created inside
		// it.
		super(parent, style);

		this.parent = parent;
		this.container = container;
		this.seccionPadre = seccionPadre;
		this.seccionesCuerpo = seccionesCuerpo;

		setLayout(new GridLayout(2, true));

		crearComponentes();

		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				disposeWidget();
			}
		});
	}

	/**
	 * Radio buttons go in a three-column group, then Accept and Cancel fill the two columns of the
	 * outer grid. Header starts selected, so Accept with no other change adds a header.
	 */
	private void crearComponentes() {
		Group grupo = new Group(this, SWT.NONE);
		grupo.setLayout(new GridLayout(3, false));
		grupo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));

		botonCabecera = new Button(grupo, SWT.RADIO);
		botonCabecera.setText(ResourceManager.getText("GeneradorDeInformes", "dialogoSeccionesBotonCabecera"));
		botonCabecera.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 3, 1));
		botonCabecera.setSelection(true);
		// Header takes no body type, so the combo is cleared and disabled.
		botonCabecera.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				comboTipoCuerpo.setText("");
				comboTipoCuerpo.setEnabled(false);
			}
		});

		botonCuerpo = new Button(grupo, SWT.RADIO);
		botonCuerpo.setText(ResourceManager.getText("GeneradorDeInformes", "dialogoSeccionesBotonCuerpo"));
		botonCuerpo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		// Clears the combo text so an earlier choice is not reused, enables the combo and refills
		// it with the body section names. A null list leaves the combo empty, and removeAll keeps
		// repeated clicks from adding duplicates.
		botonCuerpo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				comboTipoCuerpo.setText("");
				comboTipoCuerpo.setEnabled(true);

				comboTipoCuerpo.removeAll();

				if (seccionesCuerpo != null) {
					for (String seccionCuerpo : seccionesCuerpo) {
						comboTipoCuerpo.add(seccionCuerpo);
					}
				}
			}
		});

		// The combo is read-only, so its text is either empty or one of the listed names. It
		// starts disabled because header is the initial choice.
		comboTipoCuerpo = new Combo(grupo, SWT.READ_ONLY);
		comboTipoCuerpo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
		comboTipoCuerpo.setEnabled(false);

		botonPie = new Button(grupo, SWT.RADIO);
		botonPie.setText(ResourceManager.getText("GeneradorDeInformes", "dialogoSeccionesBotonPie"));
		botonPie.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 3, 1));
		// Footer takes no body type, so the combo is cleared and disabled.
		botonPie.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				comboTipoCuerpo.setText("");
				comboTipoCuerpo.setEnabled(false);
			}
		});

		botonAceptar = new Button(this, SWT.PUSH);
		botonAceptar.setText(ResourceManager.getText("GeneradorDeInformes", "dialogoSeccionesBotonAceptar"));
		botonAceptar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// The available-fields key follows the selected radio: "fld_cabecera", "fld_pie", or for
		// body the combo text when it is set, falling back to "fld_cuerpo".
		botonAceptar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				EditorSection padre = seccionPadre;
				TipoSeccion tipo = null;
				String tipoCamposDisponibles = null;
				if (botonCabecera.getSelection()) {
					tipo = TipoSeccion.Cabecera;
					tipoCamposDisponibles = "fld_cabecera";
				} else if (botonCuerpo.getSelection()) {
					tipo = TipoSeccion.Cuerpo;
					tipoCamposDisponibles = "fld_cuerpo";
					if (!comboTipoCuerpo.getText().equals("")) {
						tipoCamposDisponibles = comboTipoCuerpo.getText();
					}
				} else if (botonPie.getSelection()) {
					tipo = TipoSeccion.Pie;
					tipoCamposDisponibles = "fld_pie";
				} else {
					tipo = TipoSeccion.Cuerpo;
				}
				// The section is added before the shell is disposed, so the container receives it
				// while the dialog still exists. Disposing the parent shell also disposes this
				// composite.
				container.addSeccion(padre, tipo, tipoCamposDisponibles, null, TipoAjusteSeccion.DEFAULT);
				disposeWidget();
				parent.dispose();
			}
		});

		botonCancelar = new Button(this, SWT.PUSH);
		botonCancelar.setText(ResourceManager.getText("GeneradorDeInformes", "dialogoSeccionesBotonCancelar"));
		botonCancelar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		botonCancelar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				disposeWidget();
				parent.dispose();
			}
		});
	}

	/**
	 * Runs both on Accept or Cancel and again from the Dispose listener, so anything put here must
	 * tolerate being called twice.
	 */
	private void disposeWidget() {
	}
}
