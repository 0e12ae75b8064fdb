/*
 * Converts the field descriptions of older layouts (V0 and V1, held as fixed Spanish labels) into
 * the V2 model: a TipoCampo plus a PropertiesUtils.TextAlign, and rewrites page-number
 * placeholders in page masks. For V0, one label carries both kind and alignment, so the V0→V2
 * methods read type and alignment from the same string through private V0→V1 helpers. They then
 * override the result for squares, images and barcodes, which
 * FuncionesCodigosDeBarra.esFormatoBarcode recognises. For V1, kind and alignment arrive as
 * separate labels, and alignment is decoded by transformarAlineacion. All members are static and
 * the class keeps no state, so calls need no order.
 */
package es.altenor.informes.controlador.funciones;

import es.altenor.informes.modelo.enums.TipoCampo;
import es.altenor.widgets.utils.PropertiesUtils;

/**
 * Esta clase permite hacer las transformaciones
 * necesarias de las versiones V0 y V1 a la V2
 *
 */
public class FuncionesTransformacionVersion {
	
	/**
	 * Every label below is matched with equals, so matching is exact and case-sensitive; a label
	 * with a different accent or spacing falls into the default branch.
	 */
	private static final String STR_TEXTO = "Texto";
	private static final String STR_IMAGEN = "Imagen";
	private static final String STR_FECHA = "Fecha";
	private static final String STR_NUMERO = "Numero";
	private static final String STR_DIBUJO_CUADRADO = "Dibujo de un cuadrado";

	/**
	 * Names placed inside "@{...}" by transMascaraPagina_V0_V1: the current page number and the
	 * total page count.
	 */
	private static final String IDENTIFICADOR_NUM_PAG = "nPag";
	private static final String IDENTIFICADOR_TOT_PAG = "totPag";
	
	//STR version 1.0
	private static final String STR_IZQUIERDA_SUPERIOR = "Texto alineado horizonal a izquierda, vertical superior";
	private static final String STR_DERECHA_SUPERIOR = "Texto alineado horizonal a derecha, vertical superior";
	private static final String STR_CENTRADO_SUPERIOR = "Texto alineado horizonal centrado, vertical superior";
	private static final String STR_IZQUIERDA_CENTRADO = "Texto alineado horizonal a izquierda, vertical centrado";
	private static final String STR_DERECHA_CENTRADO = "Texto alineado horizonal a derecha, vertical centrado";
	private static final String STR_CENTRADO_CENTRADO = "Texto alineado horizonal centrado, vertical centrado";
	private static final String STR_IZQUIERDA_INFERIOR = "Texto alineado horizonal a izquierda, vertical inferior";
	private static final String STR_DERECHA_INFERIOR = "Texto alineado horizonal a derecha, vertical inferior";
	private static final String STR_CENTRADO_INFERIOR = "Texto alineado horizonal centrado, vertical inferior";
	
	//STR version 0.0
	private static final String STR_TEXTO_IZQUIERDA_V0 = "Texto alineado a izquierda";
	private static final String STR_TEXTO_DERECHA_V0 = "Texto alineado a derecha";
	private static final String STR_TEXTO_CENTRADO_V0 = "Texto centrado";
	
	/**
	 * Se utiliza para pasar la mascara de página de la version V0 a la V1
	 * @param strMascaraPagina
	 * @return
	 */
	public static String transMascaraPagina_V0_V1(String strMascaraPagina){
		String retorno = null;
		try{
			// Only the first "${x}" or "${X}" is replaced, e.g. "Pág ${x} de ${y}" becomes "Pág
			// @{nPag} de ${y}" here. A null mask throws here, so retorno ends up null.
			retorno = strMascaraPagina.replaceFirst("(\\$\\{x\\})|(\\$\\{X\\})", "@{" + IDENTIFICADOR_NUM_PAG + "}");
		}
		catch(Exception ee){
			retorno = strMascaraPagina;
		}
		
		try{
			// With a null mask this throws again and is swallowed, so null is returned. Otherwise
			// the example above ends as "Pág @{nPag} de @{totPag}".
			retorno = retorno.replaceFirst("(\\$\\{y\\})|(\\$\\{Y\\})", "@{" + IDENTIFICADOR_TOT_PAG + "}");
		}catch(Exception e){
			//no pasa nada porque no hay una y
		}
		
		return retorno;		
	}
	
	/**
	 * Nos transforma un campo generico a uno del enum 
	 * @param tipoCampo
	 * @return
	 */
	private static TipoCampo tipoDato_V0_V1(String tipoCampo, boolean esDato){
		// Non-data fields (esDato false) never leave Texto, whatever the label. For data fields,
		// only "Fecha" and "Numero" get their own types; every other label, null included, ends as
		// DatoString.
		TipoCampo tipo = TipoCampo.Texto;
		
		if (tipoCampo != null && tipoCampo.equals(STR_FECHA) && esDato){
			tipo = TipoCampo.DatoFecha;
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_NUMERO) && esDato){
			tipo = TipoCampo.DatoDouble;
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_TEXTO_CENTRADO_V0) && esDato){
			tipo = TipoCampo.DatoString;
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_TEXTO_DERECHA_V0) && esDato){
			tipo = TipoCampo.DatoString;
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_TEXTO_IZQUIERDA_V0) && esDato){
			tipo = TipoCampo.DatoString;
		}
		//Aqui empiezan los correspondientes a la version 1
		else if (tipoCampo != null && tipoCampo.equals(STR_IZQUIERDA_SUPERIOR) && esDato){
			tipo = TipoCampo.DatoString;			
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_DERECHA_SUPERIOR) && esDato){
			tipo = TipoCampo.DatoString;			
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_CENTRADO_SUPERIOR) && esDato){
			tipo = TipoCampo.DatoString;			
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_IZQUIERDA_CENTRADO) && esDato){
			tipo = TipoCampo.DatoString;			
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_DERECHA_CENTRADO) && esDato){
			tipo = TipoCampo.DatoString;			
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_CENTRADO_CENTRADO) && esDato){
			tipo = TipoCampo.DatoString;			
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_IZQUIERDA_INFERIOR) && esDato){
			tipo = TipoCampo.DatoString;			
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_DERECHA_INFERIOR) && esDato){
			tipo = TipoCampo.DatoString;			
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_CENTRADO_INFERIOR) && esDato){
			tipo = TipoCampo.DatoString;			
		}
		else if (esDato){
			tipo = TipoCampo.DatoString;
		}		
		
		return tipo;
	}
	
	/**
	 * Nos transforma un campo generico a uno del enum para su paso directo de V0 a V2
	 * sin que nos importe la transformacion de V0 a V1
	 * @param String tipoCampo
	 * @return
	 */
	public static TipoCampo tipoDato_V0_V2(String tipoCampo, boolean esDato){
		TipoCampo tipo = TipoCampo.Texto;
		
		// The V0 rules run first so that their result stands unless the label names a graphic
		// element. Unlike the helper, the checks below call equals directly, so tipoCampo must not
		// be null here.
		tipo = tipoDato_V0_V1(tipoCampo, esDato);
		
		// These overrides apply whether or not esDato is set, so a square, image or barcode label
		// gives a graphic type even for data fields.
		if (tipoCampo.equals(STR_DIBUJO_CUADRADO)){
			tipo = TipoCampo.Cuadro;
		}
		else if (tipoCampo.equals(STR_IMAGEN)) {
			tipo = TipoCampo.Imagen;
		}
		else if(FuncionesCodigosDeBarra.esFormatoBarcode(tipoCampo)){
			tipo = TipoCampo.CodigoBarras;
		}
		
		return tipo;
	}
	
	/**
	 * Obtenemos el tipo de la version 1 a la 2
	 * @param String tipoCampo
	 * @return
	 */
	public static TipoCampo tipoDato_V1_V2(String tipoCampo, boolean esDato){
		TipoCampo tipo = TipoCampo.Texto;
		
		// A null label keeps Texto.
		if (tipoCampo == null){
			//valor inicializado
		}
		else if (tipoCampo.equals(STR_FECHA) && esDato){
			tipo = TipoCampo.DatoFecha;
		}
		else if (tipoCampo.equals(STR_NUMERO) && esDato){
			tipo = TipoCampo.DatoDouble;
		}
		else if (tipoCampo.equals(STR_TEXTO) && esDato){
			tipo = TipoCampo.DatoString;
		}
		else if (tipoCampo.equals(STR_DIBUJO_CUADRADO)){
			tipo = TipoCampo.Cuadro;
		}
		else if (tipoCampo.equals(STR_IMAGEN)){
			tipo = TipoCampo.Imagen;
		}
		else if(FuncionesCodigosDeBarra.esFormatoBarcode(tipoCampo)){
			tipo = TipoCampo.CodigoBarras;
		}
		
		return tipo;
	}
	
	/**
	 * Obtenemos la alineación de la version 0 a la 1
	 * @param String tipoCampo
	 * @return
	 */
	private static PropertiesUtils.TextAlign alineacion_V0_V1(String tipoCampo){
		// "Fecha" and "Numero" go right; the V0 labels give Left, Right or Center. The V1 combined
		// labels map as in transformarAlineacion; null and unknown labels give Left.
		PropertiesUtils.TextAlign alineacion = PropertiesUtils.TextAlign.Left;
		
		if (tipoCampo != null && tipoCampo.equals(STR_FECHA)){
			alineacion = PropertiesUtils.TextAlign.Right;
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_NUMERO)){
			alineacion = PropertiesUtils.TextAlign.Right;
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_TEXTO_CENTRADO_V0)){
			alineacion = PropertiesUtils.TextAlign.Center;
		}
		else if (tipoCampo != null && tipoCampo.equals(STR_TEXTO_DERECHA_V0)){
			alineacion = PropertiesUtils.TextAlign.Right;
		}
		else if(tipoCampo != null && tipoCampo.equals(STR_TEXTO_IZQUIERDA_V0)){
			alineacion = PropertiesUtils.TextAlign.Left;
		}
		//Los de la version 1 por la version 2		
		else if(tipoCampo != null && tipoCampo.equals(STR_IZQUIERDA_SUPERIOR)){
			alineacion = PropertiesUtils.TextAlign.LeftTop;						
		}
		else if(tipoCampo != null && tipoCampo.equals(STR_DERECHA_SUPERIOR)){
			alineacion = PropertiesUtils.TextAlign.RightTop;						
		}
		else if(tipoCampo != null && tipoCampo.equals(STR_CENTRADO_SUPERIOR)){
			alineacion = PropertiesUtils.TextAlign.Top;						
		}
		else if(tipoCampo != null && tipoCampo.equals(STR_IZQUIERDA_CENTRADO)){
			alineacion = PropertiesUtils.TextAlign.Left;						
		}
		else if(tipoCampo != null && tipoCampo.equals(STR_DERECHA_CENTRADO)){
			alineacion = PropertiesUtils.TextAlign.Right;						
		}
		else if(tipoCampo != null && tipoCampo.equals(STR_CENTRADO_CENTRADO)){
			alineacion = PropertiesUtils.TextAlign.Center;						
		}
		else if(tipoCampo != null && tipoCampo.equals(STR_IZQUIERDA_INFERIOR)){
			alineacion = PropertiesUtils.TextAlign.LeftBottom;						
		}
		else if(tipoCampo != null && tipoCampo.equals(STR_DERECHA_INFERIOR)){
			alineacion = PropertiesUtils.TextAlign.RightBottom;						
		}
		else if(tipoCampo != null && tipoCampo.equals(STR_CENTRADO_INFERIOR)){
			alineacion = PropertiesUtils.TextAlign.Bottom;						
		}
		else{
			alineacion = PropertiesUtils.TextAlign.Left;
		}
		
		return alineacion;
	}
	
	/**
	 * Obtenemos la alineación de la version 0 a la 2
	 * @param String tipoCampo
	 * @return
	 */
	public static PropertiesUtils.TextAlign alineacion_V0_V2(String tipoCampo){
		PropertiesUtils.TextAlign alineacion = PropertiesUtils.TextAlign.Left;
		
		// The label-based alignment is computed first, then replaced by Center for graphic
		// elements. tipoCampo must be non-null, because equals is called on it directly below.
		alineacion = alineacion_V0_V1(tipoCampo);
		
		if (tipoCampo.equals(STR_DIBUJO_CUADRADO)){
			alineacion = PropertiesUtils.TextAlign.Center;
		}
		else if (tipoCampo.equals(STR_IMAGEN)) {
			alineacion = PropertiesUtils.TextAlign.Center;
		}
		else if(FuncionesCodigosDeBarra.esFormatoBarcode(tipoCampo)){
			alineacion = PropertiesUtils.TextAlign.Center;
		}
		
		
		return alineacion;
	}
	
	/**
	 * Obtenemos lo alineación de la version 1 a la 2
	 * @param String tipoCampo, String tipoAlineacion
	 * @return
	 */
	public static PropertiesUtils.TextAlign alineacion_V1_V2(String tipoCampo, String tipoAlineacion){
		PropertiesUtils.TextAlign alineacion = PropertiesUtils.TextAlign.Left;
		
		// A null kind keeps Left and never looks at tipoAlineacion.
		if (tipoCampo == null){
			//valor inicializado
		}
		else if (tipoCampo.equals(STR_FECHA) || tipoCampo.equals(STR_NUMERO) || tipoCampo.equals(STR_TEXTO)){
			alineacion = transformarAlineacion(tipoAlineacion);
		}
		else if (tipoCampo.equals(STR_DIBUJO_CUADRADO)){
			alineacion = PropertiesUtils.TextAlign.Center;
		}
		else if (tipoCampo.equals(STR_IMAGEN)){
			alineacion = PropertiesUtils.TextAlign.Center;
		}
		else if(FuncionesCodigosDeBarra.esFormatoBarcode(tipoCampo)){
			alineacion = PropertiesUtils.TextAlign.Center;
		}
		
		return alineacion;
	}
	
	
	/**
	 * Nos transforma la alineacion de la version 1 a la mas actualizada(version 2)
	 * @param tipoAlineacion
	 * @return
	 */
	public static PropertiesUtils.TextAlign transformarAlineacion(String tipoAlineacion){
		// Left is also the result for a null or unrecognised label. The vertically centered row
		// maps to the plain values Left, Right and Center. The horizontally centered labels map to
		// Top, Center and Bottom. For example, "Texto alineado horizonal centrado, vertical
		// inferior" gives Bottom.
		PropertiesUtils.TextAlign alineacion = PropertiesUtils.TextAlign.Left;
		
		if(tipoAlineacion != null){
			if(tipoAlineacion.equals(STR_IZQUIERDA_SUPERIOR)){
				alineacion = PropertiesUtils.TextAlign.LeftTop;						
			}
			else if(tipoAlineacion.equals(STR_DERECHA_SUPERIOR)){
				alineacion = PropertiesUtils.TextAlign.RightTop;						
			}
			else if(tipoAlineacion.equals(STR_CENTRADO_SUPERIOR)){
				alineacion = PropertiesUtils.TextAlign.Top;						
			}
			else if(tipoAlineacion.equals(STR_IZQUIERDA_CENTRADO)){
				alineacion = PropertiesUtils.TextAlign.Left;						
			}
			else if(tipoAlineacion.equals(STR_DERECHA_CENTRADO)){
				alineacion = PropertiesUtils.TextAlign.Right;						
			}
			else if(tipoAlineacion.equals(STR_CENTRADO_CENTRADO)){
				alineacion = PropertiesUtils.TextAlign.Center;						
			}
			else if(tipoAlineacion.equals(STR_IZQUIERDA_INFERIOR)){
				alineacion = PropertiesUtils.TextAlign.LeftBottom;						
			}
			else if(tipoAlineacion.equals(STR_DERECHA_INFERIOR)){
				alineacion = PropertiesUtils.TextAlign.RightBottom;						
			}
			else if(tipoAlineacion.equals(STR_CENTRADO_INFERIOR)){
				alineacion = PropertiesUtils.TextAlign.Bottom;						
			}
		}
		
		
		return alineacion;
	}
}
