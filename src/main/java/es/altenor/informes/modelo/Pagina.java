package es.altenor.informes.modelo;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.campos.ICampoCalculado;
import es.altenor.informes.modelo.comparators.ComparadorElementosPorPosicion;
import es.altenor.informes.modelo.enums.TipoPagina;
import es.altenor.informes.modelo.enums.TipoSeccion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class Pagina implements ISeccion
{
    private int id;
    private String nombre;
    private ArrayList<Seccion> secciones = null;
    private ArrayList<Campo> campos = null;
    private Documento documento = null;
    private TipoPagina tipo = null;
    
    // Construye una página de un documento pasado como parametro.
    public Pagina( Documento padre, int id, String nombre )
    {
        this.nombre = nombre;
        this.id = id;
        secciones = new ArrayList<Seccion>();
        campos = new ArrayList<Campo>();
        documento = padre;
        setTipo( TipoPagina.Normal );
    }
    
    // Devuelve el documento al que pertenece esta página.
    public Documento getDocumento()
    {
        return documento;
    }

    // Devuelve el nombre de esta página.
    public String getNombre()
    {
        return nombre;
    }
    
    // Devuelve el identificador de la página.
    public int getId()
    {
        return id;
    }

    // Devuelve todas las secciones directas de esta página.
    public ArrayList<Seccion> getSecciones()
    {
        return secciones;
    }

    // Devuelve todos los campos directos de esta página.
    @Override
    public ArrayList<Campo> getCampos()
    {
        return campos;
    }
    
    // Devuelve todos los campos de esta página que tienen un campo de informe asignado.
    // Se entra en todos los campos de sus secciones.
    public HashSet<Campo> getCamposDeInforme()
    {
        HashSet<Campo> campos = new HashSet<Campo>();
        // Campos directos de la página.
        for ( Campo campo : this.getCampos() )
        {
            // Fields with a null or empty report field are skipped. The set drops fields already
            // collected from sections.
            if (campo.getCampoDeInforme() != null && campo.getCampoDeInforme().equals("") == false)
                campos.add(campo);
        }
        
        // Subcampos pertenecientes a las secciones.
        for ( Seccion seccion : this.getSecciones() )
        {
            campos.addAll( seccion.getCamposDeInforme() );
        }

        return campos;
    }
    
    // Obtiene todas las secciones y subsecciones de esta página y las introduce en el array pasado como parametro.
    public void getSeccionesYSubsecciones( ArrayList<Seccion> listaSecciones )
    {
        // Pre-order depth-first walk: each section is appended before its descendants.
        for ( int i = 0; i < secciones.size(); i++ )
        {
            listaSecciones.add( secciones.get( i ) );
            secciones.get( i ).getSeccionesYSubsecciones( listaSecciones );
        }        
    }

    // Devuelve todos los campos de esta página, también de sus subsecciones.
    public ArrayList<Campo> getCamposYSubcampos()
    {
        ArrayList<Campo> campos = new ArrayList<Campo>();
        campos.addAll( this.getCampos() );
        
        for ( Seccion seccion : this.secciones )
        {
            campos.addAll( seccion.getCamposYSubcampos() );
        }
        
        return campos;
    }
    
    public ArrayList<ICampoCalculado> getCamposCalculados()
    {
        ArrayList<ICampoCalculado> lista = new ArrayList<ICampoCalculado>();
        for ( int i = 0; i < campos.size(); i++ )
        {
            // Only direct fields that implement ICampoCalculado are kept; the section ones are
            // appended afterwards.
            if ( campos.get( i ) instanceof ICampoCalculado )
                lista.add( (ICampoCalculado)campos.get( i ) );
        }
        for ( int i = 0; i < secciones.size(); i++ )
        {
            lista.addAll( secciones.get( i ).getCamposCalculados() );
        }
        return lista;
    }
    
    // Obtiene la seccion que tenga el nombre pasado como parametro.
    public Seccion getSeccionPorNombre( String nombre )
    {
        Seccion seccion = null;
        // Only sections are searched, never the page itself, and the first match in list order
        // wins.
        for ( int i = 0; i < secciones.size(); i++ )
        {
            Seccion buscada = secciones.get( i ).getSeccionPorNombre( nombre );
            if ( buscada != null )
            {
                seccion = buscada;
                break;
            }
        }
        return seccion;
    }
    
    // Obtiene un campo de esta pagina segun su nombre.
    public Campo getCampoPorNombre( String nombre )
    {
        Campo campo = null;
        for ( int i = 0; i < this.campos.size() ; i++ )
        {
            // Fields with a null name are skipped, so a null argument never matches and the method
            // returns null.
            if ( campos.get( i ).getNombre() != null )
            {
                if ( campos.get( i ).getNombre().equals( nombre ) )
                {
                    campo = campos.get( i );
                    break;
                }
            }
        }
        return campo;
    }
    
    // Calcula el alto poblado de los campos fijos de la pagina y de sus secciones.
    public void poblarElementosFijos( IEscritor escritor )
    {
        // Only fields that FuncionesGraficas deems fixed get their populated height computed here;
        // sections recurse afterwards.
        for ( int i = 0; i < campos.size() ; i++ )
        {
            Campo actual = campos.get( i );
            if ( FuncionesGraficas.isCampoFijo( actual ) )
            {
                actual.calcularAltoPoblado( escritor );
            }
        }
        
        for ( int i = 0; i < secciones.size(); i++ )
        {
            secciones.get( i ).poblarElementosFijos( escritor );
        }
    }
    
    /**
     * Fonts are appended without removing duplicates, so the same TTF may appear several times.
     */
    public void agregarFuentesTTF( ArrayList<String> fuentes )
    {
        for ( int i = 0; i < campos.size(); i++ )
        {
            if ( campos.get( i ).getFuenteTTF() != null )
                fuentes.add( campos.get( i ).getFuenteTTF() );
        }
        for ( int i = 0; i < secciones.size(); i++ )
        {
            secciones.get( i ).agregarFuentesTTF( fuentes );
        }
    }
    
    // Agrega una seccion hija a esta página.
    public void addSeccion(Seccion seccion)
    {
        // Level is reset to 0 even when the section is then discarded because its type is not
        // accepted.
        seccion.setNivel( 0 );
        switch ( seccion.getTipoSeccion() )
        {
        case Cabecera:
        case Pie:
        case Cuerpo:
        case ZonaCuerpo:
            secciones.add(seccion);
            break;
        // Sections of any other type are silently ignored and not added to the page.
        default:
            break;
        }
    }
    
    // Agrega un campo directo a esta página.
    @Override
    public void addCampo(Campo campo)
    {
        campos.add(campo);
    }

    /**
     * Unlike Seccion, a page has no parent, so only its own direct calculated fields matching the
     * name are returned.
     */
    @Override
    public ArrayList<Campo> getCamposCalculadosSuperiores( String nombre )
    {
        ArrayList<Campo> camposCalculados = new ArrayList<Campo>();
        
        for ( int i = 0; i < campos.size(); i++ )
        {
            if ( campos.get(i).getCampoDeInforme() != null && campos.get(i).getCampoDeInforme().equals( nombre ) && campos.get( i ) instanceof ICampoCalculado )
            {
                camposCalculados.add( campos.get( i ) );
            }
        }
        return camposCalculados;
    }
    
    // Devuelve el tipo de esta sección.
    @Override
    public TipoSeccion getTipoSeccion()
    {
        return TipoSeccion.Pagina;
    }

    public TipoPagina getTipo()
    {
        return tipo;
    }

    public void setTipo( TipoPagina tipo )
    {
        this.tipo = tipo;
    }

    /**
     * Used to obtain the highest id in the page tree, including the page's own id.
     */
    public int getMaxId()
    {
        int maxId = this.getId();
        for ( Seccion seccion : this.getSecciones() )
        {
            maxId = Math.max( maxId, seccion.getMaxId() );
        }
        for ( Campo campo : this.getCampos() )
        {
            maxId = Math.max( maxId, campo.getId() );
        }
        return maxId;
    }
    
    /**
     * Sorting happens in place and recursively, so lists previously returned by getCampos and
     * getSecciones reorder too.
     */
    public void organizar()
    {
        Collections.sort(campos, new ComparadorElementosPorPosicion());
        Collections.sort(secciones, new ComparadorElementosPorPosicion());
        for ( Seccion seccion : secciones) {
            seccion.organizar();
        }
    }

    /**
     * Moves each "Cabecera_Documento" section to the last index recorded for "fld_cabecera", or
     * the slot after the previous move. The list is kept only if the sizes match.
     */
    public ArrayList<Seccion> sortSecciones(ArrayList<Seccion> listaSecciones)
    {
        int j = 0;
        int size = listaSecciones.size();
        
        ArrayList<Seccion> newListaSecciones = new ArrayList<Seccion>();
        for ( int i = 0; i < size; i++ )
        {
            if (listaSecciones.get(i).getNombre().equals("fld_cabecera"))
                j = i;
            if (listaSecciones.get(i).getNombre().equals("Cabecera_Documento"))
            {
                // ArrayList.add(index, ...) throws if j exceeds the new list's current size.
                newListaSecciones.add(j, listaSecciones.get(i));
                j = j + 1;
            } else
                newListaSecciones.add(listaSecciones.get(i)); 
        }
        if (listaSecciones.size() == newListaSecciones.size())
        {
            listaSecciones = newListaSecciones;
        }
        else
            System.err.println("Pagina::sortSecciones: Error al ordenar la lista de secciones");
        
        return listaSecciones;
    }

}
