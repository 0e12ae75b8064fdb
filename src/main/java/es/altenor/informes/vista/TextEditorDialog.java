package es.altenor.informes.vista;

import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.generador.componentes.EditorOptions;
import es.altenor.widgets.resources.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog that edits a block of text and returns it only when the user validates.
 */
public class TextEditorDialog extends Dialog
{
	private Shell shell;
	private EditorOptions opcionesDePantalla;
	private StyledText texto;
	
	private String textoOriginal;
	private String nuevoTexto;

	public TextEditorDialog(Shell parent)
	{
		// APPLICATION_MODAL blocks input to every other window of the application while the editor
		// is open.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText(ResourceManager.getText("GeneradorDeInformes", "EDITOR_TEXTO_EXTENDIDO").trim());
	}

	// Abre el dialogo y devuelve el texto validado, o null si se sale sin validar
	public String open( String textoOriginal)
	{
		//Recordamos el texto original
		this.textoOriginal = textoOriginal;
		this.nuevoTexto = null;
		
		// Create the dialog window
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		
		// Components must exist before setSize and centring so the layout has children to size.
		crearComponentes(shell);
		
		shell.setSize(600, 600);
		
		//Centrar ventana
		FuncionesGenericas.centraVentana(shell);
		
		shell.open();

		Display display = getParent().getDisplay();
		// Closing with the window button leaves nuevoTexto untouched, so open returns the null
		// set at the start of open.
		shell.addListener(SWT.Close, new Listener(){

			@Override
			public void handleEvent(Event e)
			{
				widgetDispose();
			}});
		
		// Set up the event loop to process OS events
		// This method does not exit until the window has been disposed.
		while (!shell.isDisposed())
		{
			// Local event loop: open does not return until the shell is disposed by either toolbar
			// button or the close button.
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		
		// Null means the user left without validating; a validated empty text returns an empty
		// string.
		return nuevoTexto;
	}

	private void crearComponentes( Shell shell )
	{
		// Define the layout
		GridLayout gridLayout = new GridLayout( 1, true );
		shell.setLayout( gridLayout);
		
		//Define Toolbar
		crearToolbar();
		
		//Definir texto
		texto = new StyledText( shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		texto.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 ) );
		
		// setText on StyledText rejects null, so textoOriginal must not be null.
		texto.setText( textoOriginal );
	}

	private void crearToolbar()
	{
		//Definir Toolbar
		opcionesDePantalla = new EditorOptions( shell, SWT.NONE);
		// The toolbar is created before the text, so with a one-column grid it sits above the
		// editor.
		opcionesDePantalla.setLayoutData( new GridData( SWT.FILL, SWT.BOTTOM, true, false, 1, 1 ) );
		
		//Crear botón de salida sin guardar
		Image image = new Image( null, ResourceManager.getImage("limpiar_32.png"));
		String toolTip = ResourceManager.getText("GeneradorDeInformes", "EDITOR_TEXTO_EXTENDIDO_SALIR").trim();
		EditorOptionsActions action = EditorOptionsActions.Clean;
		Listener listener = new Listener()
		{
			@Override
			public void handleEvent( Event event )
			{
				// Reset explicitly so a second open after a validated edit does not return the
				// earlier text.
				nuevoTexto = null;
				widgetDispose();
				shell.close();
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
		
		//Crear botón de validación
		image = new Image( null, ResourceManager.getImage("validar_32.png"));
		toolTip = ResourceManager.getText("GeneradorDeInformes", "EDITOR_TEXTO_EXTENDIDO_VALIDAR").trim();
		action = EditorOptionsActions.Validate;
		listener = new Listener()
		{
			@Override
			public void handleEvent( Event event )
			{
				// Read the text before the shell closes; once disposed the StyledText can no
				// longer be queried.
				nuevoTexto = texto.getText();
				widgetDispose();
				shell.close();
			}
		};
		opcionesDePantalla.addToolBarItem(image, toolTip, action, listener);
	}
	
	private void widgetDispose()
	{
	}
}
