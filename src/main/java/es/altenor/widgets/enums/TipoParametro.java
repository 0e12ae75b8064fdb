package es.altenor.widgets.enums;

/**
 * Parametros que recibe la aplicacion por linea de comandos y que guarda el GestorParametros.
 * Cada constante corresponde a una opcion: -p -d -s -n -t -i -e -m -l -f -x -r.
 */
public enum TipoParametro {

	/** -p Fichero de plantilla */
	Plantilla,
	/** -d Fichero de datos o campos disponibles */
	Datos,
	/** -s Ruta de destino */
	Destino,
	/** -n Nombre del documento */
	NombreDocumento,
	/** -t Tipo de documento */
	TipoDocumento,
	/** -i Impresora */
	Impresora,
	/** -e Etiqueta inicial */
	EtiquetaInicial,
	/** -m Modo (EDICION, IMPRESION, PERIODOS) */
	Modo,
	/** -l Logo */
	Logo,
	/** -f Fichero de formulas */
	FicheroDeFormulas,
	/** -x DPI de la impresora */
	DPI,
	/** -r Ruta de la aplicacion que imprime */
	RutaImprimir;
}
