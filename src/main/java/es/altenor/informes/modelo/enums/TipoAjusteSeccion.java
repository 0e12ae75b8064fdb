/*
 * Lists the section fit modes. The listing-body constants carry a nesting depth from 1 to 8, and
 * every other constant keeps depth 0. getAjusteSubCuerpo turns a depth back into its constant.
 */
package es.altenor.informes.modelo.enums;

public enum TipoAjusteSeccion {
	
	DEFAULT,
	AJUSTAR_AL_PADRE,
	CUERPO_LISTADO (1),
	
	//SUBNIVELES LISTADO
	CUERPO_LISTADO_2(2), 
	CUERPO_LISTADO_3(3),
	CUERPO_LISTADO_4(4),
	CUERPO_LISTADO_5(5),
	CUERPO_LISTADO_6(6),
	CUERPO_LISTADO_7(7),	
	CUERPO_LISTADO_8(8), // No se permiten mas niveles de sangrado
	
	CUERPO_FINAL,
	FORMULAS,
	DESCRIPCION_FORMULAS,
	DESCRIPCION_PERIODOS;

	
	private int profundidad=0;
	
	private TipoAjusteSeccion() {}
	private TipoAjusteSeccion(int profundidad) {
		this.profundidad=profundidad;
	}	
	
	public int getProfundidad() {
		return profundidad;
	}
	/**
	 * A depth of 1 or below, including zero and negatives, returns CUERPO_LISTADO. Depths 2 to 8
	 * return the matching level, so 5 gives CUERPO_LISTADO_5. A depth of 9 or more falls to
	 * CUERPO_FINAL, whose own getProfundidad is 0.
	 */
	public static TipoAjusteSeccion getAjusteSubCuerpo(int profundidad) {
		TipoAjusteSeccion tipo=CUERPO_LISTADO;
		
		if(profundidad>1) {
			
			switch(profundidad) {
			case 2:
				tipo= CUERPO_LISTADO_2;
				break;			
			case 3:
				tipo= CUERPO_LISTADO_3;
				break;
			case 4:
				tipo= CUERPO_LISTADO_4;
				break;
			case 5:
				tipo= CUERPO_LISTADO_5;
				break;
			case 6:
				tipo= CUERPO_LISTADO_6;
				break;
			case 7:
				tipo= CUERPO_LISTADO_7;
				break;
			case 8:
				tipo= CUERPO_LISTADO_8;
				break;		
			default:
				// Es la ultima opcion para cuerpo con mas de un nivel de anidamiento
				tipo= CUERPO_FINAL;
				break;
			}
		}
		return tipo;
	}
	
}
