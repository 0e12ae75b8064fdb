/*
 * Collects the populated sections built for one Pagina, in order, and totals their heights and
 * their populated fields. Sections are appended or replaced by position, and the page reference is
 * set once in the constructor.
 */
package es.altenor.informes.modelo;

import java.util.ArrayList;

public class PaginaPoblada
{
    private ArrayList<SeccionPoblada> secciones = null;
    private Pagina pagina = null;
    
    public PaginaPoblada( Pagina pagina )
    {
        this.pagina = pagina;
        secciones = new ArrayList<SeccionPoblada>();
    }
    
    public void addSeccion( SeccionPoblada seccion )
    {
        secciones.add( seccion );
    }
    
    /**
     * Replaces rather than inserts. The index must already exist, otherwise ArrayList.set throws
     * IndexOutOfBoundsException.
     */
    public void addSeccion( SeccionPoblada seccion, int i )
    {
        secciones.set( i, seccion );
    }
    
    public ArrayList<SeccionPoblada> getSecciones()
    {
        return secciones;
    }
    
    /**
     * Sums each section's alto, so sections of 120 and 80 give 200; with no sections the result is
     * 0.
     */
    public int getAltoTicket()
    {
        int alto = 0;
        for ( SeccionPoblada seccion: secciones ) {
            alto += seccion.getAlto();
        }
        return alto;
    }
    
    public ArrayList<CampoPoblado> getCamposPoblados()
    {
        ArrayList<CampoPoblado> campos = new ArrayList<CampoPoblado>();
        // Keeps section order, and within each section the order in which fields were added.
        for(SeccionPoblada seccion: secciones){
            campos.addAll(seccion.getCamposPoblados());
        }
        return campos;
    }
    
    public Pagina getPagina()
    {
        return pagina;
    }
    
}
