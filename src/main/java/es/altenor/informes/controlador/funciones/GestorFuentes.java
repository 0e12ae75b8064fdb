package es.altenor.informes.controlador.funciones;

import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sun.font.Font2D;
import sun.font.PhysicalFont;

/**
 * Utilidades para localizar los ficheros de las fuentes
 */
public class GestorFuentes {
	
	/**
	 * Obtiene la ruta del fichero de la fuente mediante reflexion sobre
	 * las clases internas del JDK. Si falla se devuelve la ruta de Tahoma.
	 * 
	 * @param font
	 * @return ruta del fichero, o null si la fuente no es fisica o es null
	 */
	public static String getFontPath(Font font) {
		String retVal = null;

		if (font == null) {
			return null;
		}
		
	    try {
	    	// Both getFont2D and platName are JDK internals, so they are reached by reflection. On
	    	// runtimes that close these packages this throws and the fallback path is returned.
	    	Method getFont2DMethod = Font.class.getDeclaredMethod("getFont2D");
		    getFont2DMethod.setAccessible(true);
		    Field platName = PhysicalFont.class.getDeclaredField("platName");
	    	platName.setAccessible(true);

            Font2D font2d;
			font2d = (Font2D) getFont2DMethod.invoke(font);
			// Composite or other non-physical fonts leave retVal null, with no fallback path.
			if (font2d instanceof PhysicalFont) {
            	PhysicalFont physicalFont = (PhysicalFont) font2d;
            	retVal = (String) platName.get(physicalFont);
            }
		} catch (Exception e) {
			// The fallback is a fixed Windows path, returned even when that file does not exist.
			retVal = "c:\\WINDOWS\\Fonts\\Tahoma.ttf";
			e.printStackTrace();
		}
	    
	    return retVal;
		}
}
