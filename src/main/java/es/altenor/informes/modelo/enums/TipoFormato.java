/*
 * Names page formats, each with a display label. getFormato maps a label back to its constant by
 * exact, case-sensitive comparison, and returns null when nothing matches, including for null
 * input.
 */
package es.altenor.informes.modelo.enums;

public enum TipoFormato {

		A4 ("A4"),
		A3 ("A3"),
		A5 ("A5"),
		B5 ("B5"),
		CARTA ("Carta"),
		OFICIO ("Oficio"),
		PERSONALIZADO_MM ("Personalizado"),
		PERSONALIZADO_PULGADAS("Personalizado en pulgadas");
		
		private String texto; 
		
		private TipoFormato(String texto){
			this.texto=texto;
		}

		public static TipoFormato getFormato(String texto){
			TipoFormato tipoFormato=null;
			for(TipoFormato tipo: values()) {
				if(tipo.getTexto().equals(texto)) {
					tipoFormato=tipo;
					break;
				}
			}			
			return tipoFormato;
		}

		public String getTexto(){
			return texto;
		}

}
