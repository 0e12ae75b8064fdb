package es.altenor.widgets.funciones;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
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

	/**
	 * Abre un cuadro de mensaje modal y espera a que se cierre.
	 *
	 * @return Boton pulsado
	 */
	private static int mostrar(Shell padre, String titulo, String mensaje, int estilo) {
		MessageBox cuadro = new MessageBox(padre, estilo | SWT.APPLICATION_MODAL);
		cuadro.setText(titulo);
		cuadro.setMessage(mensaje);
		return cuadro.open();
	}
}
