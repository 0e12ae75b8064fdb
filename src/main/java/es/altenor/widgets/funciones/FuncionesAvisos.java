package es.altenor.widgets.funciones;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import es.altenor.widgets.resources.ResourceManager;

/**
 * Funciones para mostrar avisos y preguntas al usuario en cuadros de mensaje modales.
 * Las versiones "predefinidas" toman el titulo y el mensaje de los textos de la aplicacion.
 */
public final class FuncionesAvisos {

	private FuncionesAvisos() {
	}

	/**
	 * Muestra un aviso informativo con los textos dados tal cual.
	 *
	 * @param padre Ventana padre
	 * @param titulo Titulo del aviso
	 * @param mensaje Mensaje del aviso
	 */
	public static void mostrarAviso(Shell padre, String titulo, String mensaje) {
		mostrar(padre, titulo, mensaje, SWT.ICON_INFORMATION | SWT.OK);
	}

	/**
	 * Muestra un aviso cuyo titulo y mensaje son textos de la aplicacion.
	 *
	 * @param padre Ventana padre
	 * @param grupo Grupo de los textos
	 * @param claveTitulo Clave del titulo
	 * @param claveMensaje Clave del mensaje
	 */
	public static void mostrarAvisoPredefinido(Shell padre, String grupo, String claveTitulo, String claveMensaje) {
		mostrar(padre, ResourceManager.getText(grupo, claveTitulo), ResourceManager.getText(grupo, claveMensaje),
				SWT.ICON_WARNING | SWT.OK);
	}

	/**
	 * Hace una pregunta cuyo titulo y mensaje son textos de la aplicacion.
	 *
	 * @param padre Ventana padre
	 * @param grupo Grupo de los textos
	 * @param claveTitulo Clave del titulo
	 * @param claveMensaje Clave del mensaje
	 * @param estilo Estilo SWT del cuadro: icono y botones (SWT.YES, SWT.NO, SWT.CANCEL...)
	 * @return Boton pulsado (SWT.YES, SWT.NO, SWT.CANCEL...)
	 */
	public static int mostrarPreguntaPredefinida(Shell padre, String grupo, String claveTitulo, String claveMensaje,
			int estilo) {
		return mostrar(padre, ResourceManager.getText(grupo, claveTitulo), ResourceManager.getText(grupo, claveMensaje),
				estilo);
	}

	/** Botones que admite el estilo, en el orden en que se muestran, con su texto */
	private static final int[] BOTONES = { SWT.YES, SWT.NO, SWT.OK, SWT.RETRY, SWT.ABORT, SWT.IGNORE, SWT.CANCEL };
	/**
	 * This array runs parallel to BOTONES. Both must keep the same length and order, or a button
	 * gets the wrong text.
	 */
	private static final String[] TEXTOS_BOTONES = { "Sí", "No", "Aceptar", "Reintentar", "Anular", "Omitir", "Cancelar" };

	/**
	 * Abre un cuadro de mensaje modal y espera a que se cierre. Es una ventana SWT (no el cuadro
	 * nativo), con el icono y los botones que indica el estilo; sin botones lleva "Aceptar".
	 *
	 * @return Boton pulsado. Si se cierra la ventana: SWT.CANCEL si lo ofrece, si no SWT.NO si lo
	 *         ofrece, si no SWT.OK
	 */
	private static int mostrar(Shell padre, String titulo, String mensaje, int estilo) {
		Display display = padre != null ? padre.getDisplay() : Display.getDefault();
		Shell cuadro = new Shell(padre, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		cuadro.setText(titulo != null ? titulo : "");
		cuadro.setLayout(new GridLayout(2, false));

		// Only the icon bits are kept. With no icon bit the label stays empty but still takes up
		// the first grid column.
		int icono = estilo & (SWT.ICON_ERROR | SWT.ICON_INFORMATION | SWT.ICON_QUESTION | SWT.ICON_WARNING | SWT.ICON_WORKING);
		Image imagen = icono != 0 ? display.getSystemImage(icono) : null;
		Label etiquetaIcono = new Label(cuadro, SWT.NONE);
		if (imagen != null) etiquetaIcono.setImage(imagen);
		etiquetaIcono.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));

		Label texto = new Label(cuadro, SWT.WRAP);
		texto.setText(mensaje != null ? mensaje : "");
		GridData datosTexto = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Without a width hint the wrapping label would grow to a single long line. Here it wraps
		// at 360 pixels.
		datosTexto.widthHint = 360;
		texto.setLayoutData(datosTexto);

		Composite botones = new Composite(cuadro, SWT.NONE);
		botones.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		botones.setLayout(new RowLayout(SWT.HORIZONTAL));

		// With no button bits in the style, a lone "Aceptar" is shown, so the dialog can always be
		// closed by a button.
		int conBotones = estilo & (SWT.YES | SWT.NO | SWT.OK | SWT.RETRY | SWT.ABORT | SWT.IGNORE | SWT.CANCEL);
		if (conBotones == 0) conBotones = SWT.OK;
		// This is the value returned when the window is closed from its title bar. For example,
		// YES|NO returns SWT.NO.
		int cierre = (conBotones & SWT.CANCEL) != 0 ? SWT.CANCEL : (conBotones & SWT.NO) != 0 ? SWT.NO : SWT.OK;
		final int[] pulsado = { cierre };
		Button primero = null;
		// Buttons follow the order of BOTONES, not the order of the bits in the style. The first
		// one shown is the default button for Enter.
		for (int i = 0; i < BOTONES.length; i++) {
			if ((conBotones & BOTONES[i]) == 0) continue;
			final int id = BOTONES[i];
			Button boton = new Button(botones, SWT.PUSH);
			boton.setText(TEXTOS_BOTONES[i]);
			boton.setData(Integer.valueOf(id));
			boton.addListener(SWT.Selection, e -> {
				pulsado[0] = id;
				cuadro.close();
			});
			if (primero == null) primero = boton;
		}
		if (primero != null) cuadro.setDefaultButton(primero);

		// The dialog is packed before it is centred, because centring uses its final bounds.
		cuadro.pack();
		// Centrado sobre la ventana padre (o la pantalla)
		Rectangle area = padre != null && padre.isVisible() ? padre.getBounds() : display.getPrimaryMonitor().getClientArea();
		Rectangle tamano = cuadro.getBounds();
		cuadro.setLocation(area.x + (area.width - tamano.width) / 2, area.y + (area.height - tamano.height) / 2);
		cuadro.open();
		// This blocks until the dialog is disposed. Each button closes it after recording its id
		// in pulsado.
		while (!cuadro.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return pulsado[0];
	}
}
