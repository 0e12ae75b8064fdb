package es.altenor.informes.modelo;

import es.altenor.informes.modelo.campos.Campo;

/**
 * Contiene un campo y el objeto con el que se pobló. Se usa para saber que campo es cada objeto.
 */
public class CampoPoblado
{
        private Campo campo= null;
        private Object valor=null;
        /**
         * The field is fixed once built, while the value can be replaced later through setValor.
         */
        public CampoPoblado(Campo campo, Object valor){this.campo=campo;this.valor=valor;}
        public Campo getCampo() {return campo;}
       
        public Object getValor() {return valor;}
        /**
         * Replaces only the value; the pairing with the same field stays.
         */
        public void setValor(Object valor) {this.valor=valor;}
}
