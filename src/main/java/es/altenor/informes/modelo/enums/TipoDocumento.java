package es.altenor.informes.modelo.enums;

/**
 * Document kind with a numeric id. The id, not the ordinal, is what getTipo matches on.
 */
public enum TipoDocumento {
	
	Documento(1),
	Etiqueta(2),
	Ticket(3),
	Informe(4),
	Listado(5),
	Vale(6),
	MemoriaContable(7),
	InformeAvanzadoDOC(8),
	InformeAvanzadoXLS(9);
	
	private int id;
	
	private TipoDocumento(int id){
		this.id=id;
	}
	
	public int getId(){
		return this.id;
	}
	
	/**
	 * Parses the text as an integer and returns the kind with that id. A null, non-numeric or
	 * unknown id falls back to Documento, so this never returns null. For example, "5" gives
	 * Listado and "x" gives Documento.
	 */
	public static TipoDocumento getTipo(String id){
		try{
			int valor=Integer.valueOf(id);
			for (TipoDocumento tipo:values()){
				if (tipo.id==valor){
					return tipo;
				}
			}
		}catch(Exception e){
			
		}
		return Documento;
	}	

	/**
	 * Indica si el tipo de documento es de tipo a lo que sólo se podrá acceder por bloques
	 * @param tipo 
	 * @return true si el documento tiene carácter de listado y es forzoso utilizar los bloques para el acceso a los datos
	 */
	public static boolean tipoConGestionPorBloquesObligatoria(TipoDocumento tipo) {
		boolean resultado = false;
		try{
			switch (tipo) {
			case Informe:
			case Listado:
			case MemoriaContable:
				resultado = true;
				break;
			default:
				resultado = false;
				break;
		}	
		
		}catch(Exception e){
			resultado = false;
			
		}
		return resultado;
	}
	
	
}
