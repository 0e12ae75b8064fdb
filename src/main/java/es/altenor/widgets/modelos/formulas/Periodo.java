package es.altenor.widgets.modelos.formulas;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Periodo de cálculo de fórmulas: identificador (clave de las soluciones) y fechas desde/hasta.
 */
public class Periodo {

	private final int id;
	private final Date desde;
	private final Date hasta;

	public Periodo(int id, Date desde, Date hasta) {
		this.id = id;
		this.desde = desde;
		this.hasta = hasta;
	}

	public int getId() {
		return id;
	}

	/**
	 * Texto del periodo para mostrar, con el formato "dd/MM/yyyy - dd/MM/yyyy"
	 */
	public String getTexto() {
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
		// Dates use the default time zone.
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		return formato.format(desde) + " - " + formato.format(hasta);
	}

	/**
	 * Elemento &lt;periodo id desde hasta/&gt; (fechas yyyy-MM-dd), sin enganchar al documento
	 */
	public Element toXML(Document doc) {
		// Dates are written as yyyy-MM-dd, for example 2020-01-31. The caller must append the
		// element.
		SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
		Element nodo = doc.createElement("periodo");
		nodo.setAttribute("id", String.valueOf(id));
		nodo.setAttribute("desde", formato.format(desde));
		nodo.setAttribute("hasta", formato.format(hasta));
		return nodo;
	}
}
