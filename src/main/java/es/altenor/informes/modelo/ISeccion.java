/*
 * Contract for sections: add and list fields, report the section type, and look up higher
 * calculated fields by name.
 */
package es.altenor.informes.modelo;

import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.enums.TipoSeccion;

import java.util.ArrayList;

public interface ISeccion {
	
	void addCampo(Campo campo);
	ArrayList<Campo> getCampos();
	TipoSeccion getTipoSeccion();
	ArrayList<Campo> getCamposCalculadosSuperiores(String nombre);
}
