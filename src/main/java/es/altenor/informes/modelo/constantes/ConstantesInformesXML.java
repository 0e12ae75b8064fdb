/*
 * Names used to read and write report definitions as XML: element tags, attribute names, boolean
 * literals, section names, @{...} tokens and the delimiters that mark expressions inside strings.
 * All are plain string constants compared as exact, case-sensitive text, so a changed value no
 * longer matches files written with the old name. Several Java names differ from the XML text they
 * hold, and a few values are shared by two constants.
 */
package es.altenor.informes.modelo.constantes;

/**
 * Holds only static string constants and has no methods.
 */
public class ConstantesInformesXML {

    public static final String TAG_INFORME = "informe";
    public static final String TAG_CAMPO = "campo";
    public static final String TAG_SECCION = "seccion";

    /**
     * Generic attribute pair for name and value, distinct from the capitalised STR_ keys below.
     */
    public static final String ATR_NOMBRE = "name";
    public static final String ATR_VALOR = "value";

    /**
     * Boolean attributes use the lowercase literals true and false, the same text Boolean.toString
     * produces and Boolean.parseBoolean accepts.
     */
    public static final String VAL_TRUE = "true";
    public static final String VAL_FALSE = "false";

    /**
     * Capitalised keys; STR_DOCUMENTO is the one lowercase value, and STR_DESCRIPCION differs from
     * ATR_DESCRIPCION only in case, so the two are not interchangeable.
     */
    public static final String STR_TIPO = "Tipo";
    public static final String STR_VALOR = "Valor";
    public static final String STR_DESCRIPCION = "Descripcion";
    public static final String STR_DOCUMENTO = "documento";
    public static final String STR_NOMBRE = "Nombre";

    /**
     * Section names; the fld_ prefix and the mixed-case document section names with underscores
     * must be reproduced exactly.
     */
    public static final String SECCION_CABECERA = "fld_cabecera";
    public static final String SECCION_CUERPO = "fld_cuerpo";
    public static final String SECCION_PIE = "fld_pie";
    public static final String SECCION_REVERSO = "fld_reverso";
    public static final String SECCION_LINEA_DOC = "Linea_Documento";
    public static final String SECCION_CABECERA_DOC = "Cabecera_Documento";

    /**
     * Further element tags, with singular and plural pairs such as fuentes and fuente, formulas
     * and formula, tablas and tabla.
     */
    public static final String TAG_PAGINA = "pagina";
    public static final String TAG_MARGENES = "margenes";
    public static final String TAG_CONDICION = "condicion";
    public static final String TAG_FUENTE = "fuente";
    public static final String TAG_FUENTES = "fuentes";
    public static final String TAG_FORMULAS = "formulas";
    public static final String TAG_FORMULA = "formula";
    public static final String TAG_TABLAS = "tablas";
    public static final String TAG_TABLA = "tabla";
    public static final String TAG_FILTRO = "filtro";

    /**
     * Attribute names. Several Java names are longer than their XML values: ATR_TIPO holds type,
     * and the four margin attributes hold sup, inf, der and izq. Search by value when matching
     * against a file.
     */
    public static final String ATR_ID = "id";
    public static final String ATR_TIPO = "type";
    public static final String ATR_TIPO_AJUSTE = "ajuste";
    public static final String ATR_MARGEN_SUPERIOR = "sup";
    public static final String ATR_MARGEN_INFERIOR = "inf";
    public static final String ATR_MARGEN_DERECHO = "der";
    public static final String ATR_MARGEN_IZQUIERDO = "izq";
    /**
     * Position and size of an element: x, y, ancho and alto.
     */
    public static final String ATR_X = "x";
    public static final String ATR_Y = "y";
    public static final String ATR_FORMATO = "formato";
    public static final String ATR_ANCHO = "ancho";
    public static final String ATR_ALTO = "alto";
    public static final String ATR_VARIAS_PAGINAS = "variaspaginas";
    public static final String ATR_REVERSO_ULTIMA_PAG = "reversoultimapagina";
    public static final String ATR_DIMENSION = "dimension";
    public static final String ATR_APAISADO = "apaisado";
    public static final String ATR_PAPEL_CONTINUO = "papelContinuo";
    public static final String ATR_ALINEACION = "alineacion";
    public static final String ATR_FLOTANTE = "flotante";
    public static final String ATR_EXTENSIBLE = "extensible";
    public static final String ATR_OPERACION = "operacion";
    public static final String ATR_ACUMULADO = "acumulado";
    public static final String ATR_REPETICION = "repeticion";
    public static final String ATR_FUENTE_FAMILIA = "fuenteFamilia";
    public static final String ATR_EFECTO_FUENTE = "efectoFuente";
    public static final String ATR_FUENTE_ESTILO = "fuenteEstilo";
    public static final String ATR_FUENTE_DIMENSION = "fuenteDimension";
    public static final String ATR_COLOR = "color";
    public static final String ATR_FUENTE_TTF = "fuenteTTF";
    public static final String ATR_COLOR_MARGEN = "colorMargen";
    public static final String ATR_MOSTRAR_MARGEN = "mostrarMargen";
    public static final String ATR_TIPO_MARGEN = "tipoMargen";
    public static final String ATR_TIPO_CODIGO_BARRAS = "tipoCodigoBarras";
    public static final String ATR_MOSTRAR_TEXTO = "mostrarTexto";
    /**
     * ATR_MASCARA and ATR_CONDICION_MASCARA hold the same value, mascara, so one attribute name
     * serves both uses.
     */
    public static final String ATR_MASCARA = "mascara";
    public static final String ATR_ANGULO = "angulo";
    public static final String ATR_RUTA_IMAGEN = "rutaImagen";
    public static final String ATR_FONDO = "fondo";
    public static final String ATR_INVERTIDA = "invertida";
    public static final String ATR_CAMPO_INFORME = "campoInforme";
    public static final String ATR_INTERLINEADO = "interlineado";
    public static final String ATR_TIPO_CAMPOS_DISPONIBLES = "tipoCamposDisponibles";
    public static final String ATR_MARGEN_HIJAS = "margenHijas";
    public static final String ATR_FILAS = "filas";
    public static final String ATR_COLUMNAS = "columnas";
    /**
     * Horizontal and vertical margins use the short values hor and ver.
     */
    public static final String ATR_MARGEN_HORIZONTAL = "hor";
    public static final String ATR_MARGEN_VERTICAL = "ver";
    public static final String ATR_PROCESAR = "procesa";
    public static final String ATR_DTD = "dtd";
    /**
     * Attribute names matching the seven constructor arguments of Condicion: result, type,
     * minimum, maximum, result kind, mask and value kind.
     */
    public static final String ATR_CONDICION_RESULTADO = "resultado";
    public static final String ATR_CONDICION_TIPO = "tipo";
    public static final String ATR_CONDICION_MINIMO = "minimo";
    public static final String ATR_CONDICION_MAXIMO = "maximo";
    public static final String ATR_CONDICION_TIPO_RESULTADO = "tipoResultado";
    public static final String ATR_CONDICION_MASCARA = "mascara";
    public static final String ATR_CONDICION_TIPO_VALOR = "tipoValor";
    /**
     * Position and size of a detail text, following the same x, y, ancho and alto naming with a
     * TextoDetalle suffix.
     */
    public static final String ATR_ALTO_TEXTO_DETALLE = "altoTextoDetalle";
    public static final String ATR_ANCHO_TEXTO_DETALLE = "anchoTextoDetalle";
    public static final String ATR_X_TEXTO_DETALLE = "xTextoDetalle";
    public static final String ATR_Y_TEXTO_DETALLE = "yTextoDetalle";
    public static final String ATR_MOSTRAR_DETALLE = "mostrarDetalle";
    public static final String ATR_SEPARADOR = "separador";
    public static final String ATR_NUMERO_FUENTES = "numeroFuentes";
    public static final String ATR_ES_LOGO = "esLogo";
    public static final String ATR_DESCRIPCION = "descripcion";
    public static final String ATR_PARAMETROS = "parametros";
    public static final String ATR_HOJA = "hoja";
    public static final String ATR_FILA = "fila";
    /**
     * Formula attributes; tipoFormula and formulaAsociada sit alongside the tag pair formulas and
     * formula.
     */
    public static final String ATR_TIPO_FORMULA = "tipoFormula";
    public static final String ATR_ID_SUSTITUCION = "idSustitucion";
    public static final String ATR_VALOR_ABSOLUTO = "valorAbsoluto";
    public static final String ATR_FORMULA_ASOCIADA = "formulaAsociada";
    public static final String ATR_FILAS_INFORME = "filasInforme";
    public static final String ATR_HOJAS_INFORME = "hojasInforme";
    /**
     * periodos and periodo are attribute names here, while VAL_PERIODO below is a token.
     */
    public static final String ATR_PERIODOS = "periodos";
    public static final String ATR_PERIODO = "periodo";
    public static final String ATR_EXTENDIDO = "extendido";
    public static final String ATR_TIPO_GRAFICA = "tipoGrafica";
    /**
     * ATR_FORMULAS and TAG_FORMULAS share the value formulas, so the same word serves as an
     * element name and as an attribute name.
     */
    public static final String ATR_FORMULAS = "formulas";
    public static final String ATR_TITULO_GRAFICA = "tituloGrafica";
    public static final String ATR_TITULO_VALORES = "tituloValores";
    public static final String ATR_TITULO_CATEGORIAS = "tituloCategorias";
    public static final String ATR_MOSTRAR_LEYENDA = "mostrarLeyenda";
    public static final String ATR_VISUALIZACION_3D = "visualizacion3D";
    public static final String ATR_DOCUMENTO_DOC = "documentoDOC";

    /**
     * Tokens are written as @{name}; the NOM_ entries are plain labels, and the VAL_PAGINA_
     * entries are plain words without that wrapper.
     */
    public static final String VAL_FECHA_IMPRESION = "@{fechaImpresion}";
    public static final String VAL_TOTAL_PAGINAS = "@{totPag}";
    public static final String VAL_PAGINA = "@{nPag}";
    public static final String VAL_CODIGO_BARRAS = "@{codigoBarras}";
    public static final String NOM_PAGINA = "Num páginas";
    public static final String NOM_TOTAL_PAGINAS = "Total de páginas";
    public static final String VAL_LOGO = "@{logo}";
    public static final String VAL_PERIODO = "@{periodo}";
    public static final String VAL_PAGINA_PRINCIPAL = "Principal";
    public static final String VAL_PAGINA_REVERSO = "Reverso";

    /**
     * Values that name the fonts for dates, numbers and text.
     */
    public static final String VAL_FUENTE_FECHA = "fuenteFecha";
    public static final String VAL_FUENTE_NUMERO = "fuenteNumero";
    public static final String VAL_FUENTE_TEXTO = "fuenteTexto";

    //Delimitadores de inicio y fin de expresiones dentro de las cadenas
    public static final String CI_OPEN = "{";
    public static final String CI_BEGIN = "$";
    /**
     * CI_START joins CI_BEGIN and CI_OPEN into ${, so an expression such as total is written as
     * ${total}, between CI_START and CI_CLOSE.
     */
    public static final String CI_START = CI_BEGIN + CI_OPEN;
    public static final String CI_CLOSE = "}";

    /*
     * Tipo de campo datos que se corresponde con el Código QR de TBAI
     */
    public static final String CAMPO_TIPO_QR_TICKETBAI = "73";

    /*
     * Tipo de campo datos que se corresponde con el Código QR de VERIFACTU
     */
    public static final String CAMPO_TIPO_QR_VERIFACTU = "74";

}
