package es.altenor.widgets.enums;

/**
 * Tipos de dato (DTD) de los campos que llegan del ERP. Cada tipo tiene un identificador
 * numérico, que es el que viaja en los ficheros de datos (atributo Tipo) y en las plantillas
 * (atributo dtd). Se ofrecen además las conversiones entre identificador y tipo y la
 * clasificación de los identificadores (numérico, fecha, importe en letra).
 */
public final class TipoDTD {

	/**
	 * Tipos de dato con su identificador
	 */
	public enum DTDType {

		/** Texto libre (tipo por defecto) */
		DTD_string(1),
		/** Cantidad numérica */
		DTD_cantidad(2),
		/** Importe numérico */
		DTD_importe(3),
		/** Fecha de ocho cifras (aaaammdd) */
		DTD_fecha8(4),
		/** Importe escrito en letra */
		DTD_importeLetra(5),
		/** Imagen adjunta */
		DTD_IMG_ADJ(6),
		/** Código QR de TicketBAI */
		DTD_QR(73),
		/** Código QR de VERI*FACTU */
		DTD_QR_VERIFACTU(74);

		/**
		 * Ids must be unique, because tipoPorId returns the first match.
		 */
		private final int id;

		private DTDType(int id) {
			this.id = id;
		}

		/**
		 * Identificador numérico del tipo
		 */
		public int getId() {
			return id;
		}
	}

	private TipoDTD() {
	}

	/**
	 * Devuelve el tipo con el identificador dado; un identificador desconocido se trata como
	 * DTD_string
	 */
	public static DTDType tipoPorId(int id) {
		for (DTDType tipo : DTDType.values()) {
			if (tipo.getId() == id) {
				return tipo;
			}
		}
		return DTDType.DTD_string;
	}

	/**
	 * Devuelve el identificador del tipo dado; null se trata como DTD_string
	 */
	public static int idPorTipo(DTDType tipo) {
		return tipo != null ? tipo.getId() : DTDType.DTD_string.getId();
	}

	/**
	 * Indica si el identificador corresponde a un dato numérico
	 */
	public static boolean isDatoNumerico(int id) {
		return id == DTDType.DTD_cantidad.getId() || id == DTDType.DTD_importe.getId();
	}

	/**
	 * Indica si el identificador corresponde a una fecha
	 */
	public static boolean isDatoFecha(int id) {
		return id == DTDType.DTD_fecha8.getId();
	}

	/**
	 * Indica si el identificador corresponde a un importe escrito en letra
	 */
	public static boolean isImporteLetra(int id) {
		return id == DTDType.DTD_importeLetra.getId();
	}
}
