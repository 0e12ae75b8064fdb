/*
 * Records one section as laid out for output: its height and name, the value assigned to each
 * field, an optional link back to its Seccion, and a flag for whether it has been populated for
 * printing. Fields are matched by reference identity (==) rather than equals, so lookups need the
 * same Campo instance that was added.
 */
package es.altenor.informes.modelo;

import es.altenor.informes.modelo.campos.Campo;

import java.util.ArrayList;

public class SeccionPoblada
{
    private Integer alto = 0;
    private String nombre = null;
    private ArrayList<CampoPoblado> camposPoblados = null;
    private boolean pobladaImpresion = false;
    private Seccion seccion = null;
    
    public SeccionPoblada( String nombre, int alto )
    {
        this.alto = alto;
        this.nombre = nombre;
        this.camposPoblados = new ArrayList<CampoPoblado>();
    }

    public Integer getAlto()
    {
        return alto;
    }

    public String getNombre()
    {
        return nombre;
    }
    
    /**
     * Appends without checking, so adding the same Campo twice keeps both entries and the lookups
     * below find the first one.
     */
    public void addCampoPoblado(Campo campo, Object valor)
    {
        camposPoblados.add(new CampoPoblado(campo, valor));
    }

    public ArrayList<CampoPoblado> getCamposPoblados()
    {
        return camposPoblados;
    }

    public boolean isPobladaImpresion()
    {
        return pobladaImpresion;
    }

    public void setPobladaImpresion( boolean pobladaImpresion )
    {
        this.pobladaImpresion = pobladaImpresion;
    }
    
    public Seccion getSeccion()
    {
    	return seccion;
    }
    
    public void setSeccion( Seccion seccion )
    {
    	this.seccion = seccion;
    }
    
    public boolean contieneCampoPoblado( Campo campo )
    {
    	boolean existe = false;
    	for ( CampoPoblado campoPoblado: camposPoblados )
        {
            if ( campoPoblado.getCampo() == campo )
            {
            	existe = true;
            	break;
            }
        }
    	return existe;
    }
    
    /**
     * Returns null when this Campo instance was never added.
     */
    public CampoPoblado getCampoPoblado( Campo campo )
    {
    	CampoPoblado encontrado = null;
    	for ( CampoPoblado campoPoblado: camposPoblados )
        {
            if ( campoPoblado.getCampo() == campo )
            {
            	encontrado = campoPoblado;
            	break;
            }
        }
    	return encontrado;
    }
    
    /**
     * Updates only the first entry for campo. When no entry exists nothing is added, so new fields
     * must go through addCampoPoblado.
     */
    public void actualizaCampoPoblado( Campo campo, Object valor )
    {
        CampoPoblado campoActualizar = null;
    	for ( CampoPoblado campoPoblado: camposPoblados )
        {
            if ( campoPoblado.getCampo() == campo )
            {
            	campoActualizar = campoPoblado;
            	break;
            }
        }
    	if ( campoActualizar != null )
    	{
    		campoActualizar.setValor( valor );
    	}
    }
    
}
