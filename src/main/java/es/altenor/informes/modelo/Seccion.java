/*
 * Models one node in a tree of report sections. Each Seccion owns its direct fields and child
 * sections and points to a parent ISeccion, which is either a Pagina or another Seccion. Most
 * queries recurse depth-first: they handle this node's own fields first and then each child in
 * list order, so a section's results come before those of its descendants. calcularAltoPoblado
 * turns the section into a printed height in printer pixels, reading each field's already
 * populated height. poblarElementosFijos computes those heights for fixed fields. Nesting depth is
 * stored in nivel and is set by the parent that adds the section, not by the constructor.
 */
package es.altenor.informes.modelo;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.campos.ICampoCalculado;
import es.altenor.informes.modelo.comparators.ComparadorElementosPorPosicion;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoSeccion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class Seccion extends ElementoDocumento implements ISeccion

{
    private ISeccion padre = null;
    private ArrayList<Campo> campos = null;
    private ArrayList<Seccion> secciones = null;
    private TipoSeccion tipoSeccion = null;
    // Indica el tipo o id del objeto que puede cargar campos en su interior como tal.
    private String tipoCamposDisponibles = null;
    /**
     * Only stored and returned here; it defaults to true.
     */
    private boolean flotante = true;
    /**
     * When true, calcularAltoPoblado measures the contents; when false it uses the designed alto
     * converted from millimetres.
     */
    private boolean extensible = true;
    /**
     * Assigned by the adding parent: addSeccionHija sets it to the parent's nivel plus one, so a
     * child of a nivel 0 section gets 1.
     */
    private int nivel = 0;
    private Double interlineado = 0.0;
    private Double margenHijas = 0.0;
        
    // Construye una sección del tipo indicado dentro de una determinada sección padre.
    // Posición, dimensiones y nombre.
    public Seccion( ISeccion padre, int id, String nombre, TipoSeccion tipo, Double x, Double y, Double ancho, Double alto, String tipoCamposDisponibles )
    {
        super( id );
        // May be null; getCamposCalculadosSuperiores stops climbing at a null parent.
        this.padre = padre;
        campos = new ArrayList<Campo>();
        secciones = new ArrayList<Seccion>();
        tipoSeccion = tipo;
        setNombre( nombre );
        setAncho( ancho );
        setAlto( alto );
        setX( x );
        setY( y );
        // Cabecera maps to fld_cabecera and Pie to fld_pie. Cuerpo uses the tipoCamposDisponibles
        // argument, or fld_cuerpo when it is null. Formulas, DescripcionPeriodos and
        // DescripcionFormulas use their own enum name. Any other type leaves the value null, and
        // every non-Cuerpo type ignores the argument.
        switch(tipo)
        {
        case Cabecera:
            setTipoCamposDisponibles( "fld_cabecera" );
            break;
        case Pie:
            setTipoCamposDisponibles( "fld_pie" );
            break;
        case Cuerpo:
            if ( tipoCamposDisponibles != null )
            {
                setTipoCamposDisponibles( tipoCamposDisponibles );
            }
            else
            {
                setTipoCamposDisponibles( "fld_cuerpo" );
            }
            break;
        case Formulas:
        case DescripcionPeriodos:
        case DescripcionFormulas:
            setTipoCamposDisponibles( tipo.name() );
            break;
        default:
            break;
        }
    }

    // Devuelve los campos directos de esta sección.
       @Override
        public ArrayList<Campo> getCampos()
        {
            return campos;
        }
        
        public HashSet<Campo> getCamposDeInforme()
        {
            // This local shadows the campos field; this.getCampos() below still reads the field.
            HashSet<Campo> campos = new HashSet<Campo>();
            // Campos directos de la seccion.
            for ( Campo campo : this.getCampos() )
            {
                // Keeps fields whose report reference is neither null nor empty. The HashSet drops
                // repeats as judged by Campo's equals and hashCode and does not keep insertion
                // order.
                if(campo.getCampoDeInforme() != null && campo.getCampoDeInforme().equals("") == false)
                    campos.add(campo);
            }
            // Subsecciones.
            for ( Seccion seccion : this.getSecciones() )
            {
                campos.addAll( seccion.getCamposDeInforme() );
            }
    
            return campos;
        }
        
        // Devuelve las secciones hijas de esta seccion.
        public ArrayList<Seccion> getSecciones()
        {
            return secciones;
        }

        // Obtiene todas las secciones o subsecciones de esta seccion y las introduce en el array pasado como parametro.
        public void getSeccionesYSubsecciones( ArrayList<Seccion> listaSecciones )
        {
            for ( int i = 0; i < secciones.size(); i++ )
            {
                // Preorder: each child is added before its own descendants, so children A (with
                // child A1) and B give A, A1, B. The caller's list is appended to, not cleared.
                listaSecciones.add( secciones.get( i ) );
                secciones.get( i ).getSeccionesYSubsecciones( listaSecciones );
            }        
        }

        // Devuelve todos los campos de esta sección, también de sus subsecciones.
        public ArrayList<Campo> getCamposYSubcampos()
        {
            // A new list is built on each call; this section's fields come first, then each
            // child's subtree in order, with no duplicates removed.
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
                // Direct fields implementing ICampoCalculado come before those found in
                // descendants.
                if ( campos.get( i ) instanceof ICampoCalculado )
                    lista.add( (ICampoCalculado)campos.get( i ) );
            }
            for ( int i = 0; i < secciones.size(); i++ )
            {
                lista.addAll( secciones.get( i ).getCamposCalculados() );
            }
            return lista;
        }
        
        // Obtiene un campo de esta seccion segun su nombre.
        public Campo getCampoPorNombre( String nombre )
        {
            Campo campo = null;
            // Only direct fields are searched and the first match in list order wins. Fields with
            // a null name are skipped, and a null argument matches nothing.
            for ( int i = 0; i < this.campos.size() ; i++ )
            {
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
        
        // Obtiene los campos que tienen una referencia a un campo de informe llamado como se pasa por parametro.
        public ArrayList<Campo> getCampoPorReferencia( String nombre )
        {
            ArrayList<Campo> camposReferencia = new ArrayList<Campo>();
            for ( int i = 0; i < this.campos.size() ; i++ )
            {
                if ( campos.get( i ).getCampoDeInforme() != null )
                {
                    if ( campos.get( i ).getCampoDeInforme().equals( nombre ) )
                    {
                        camposReferencia.add( campos.get( i ) );
                    }
                }
            }
            // Appends the matching calculated fields of this section and of every ancestor up the
            // padre chain.
            camposReferencia.addAll( getCamposCalculadosSuperiores( nombre ) );
            return camposReferencia;
        }
        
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
            // The recursion ends at a null padre. A Pagina parent answers from its own direct
            // fields and does not climb further.
            if ( padre != null )
            {
                camposCalculados.addAll( padre.getCamposCalculadosSuperiores( nombre ) );
            }

            return camposCalculados;
        }
        
        // Obtiene la seccion que tenga el nombre pasado por parametro.
        public Seccion getSeccionPorNombre( String nombre )
        {
            Seccion seccion = null;
            // This section's own name is checked first, so a search can return the section itself.
            // nombre must be non-null because equals is called on it. After that the first
            // depth-first match among the children wins.
            if(nombre.equals(this.getNombre()))
                return this;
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
        
        // Agrega un campo para indicar que sera mostrado dentro de esta seccion.
        @Override
        public void addCampo(Campo campo)
        {
            campos.add(campo);
        }
        
        // Agrega una seccion hija a esta seccion.
        public void addSeccionHija(Seccion seccion)
        {
            // nivel is copied once, when the child is added. If this section's nivel changes
            // later, children already added keep their old value.
            seccion.setNivel( this.getNivel() + 1 );
            secciones.add(seccion);
        }
        
        // Devuelve el tipo de esta sección.
        @Override
        public TipoSeccion getTipoSeccion()
        {
            return tipoSeccion;
        }
        
        public boolean isFlotante()
        {
            return flotante;
        }

        public void setFlotante( boolean esFlotante )
        {
            flotante = esFlotante;
        }

        @Override
        public boolean isExtensible()
        {
            return extensible;
        }

        public void setExtensible( boolean esExtensible )
        {
            extensible = esExtensible;
        }

        // ------------------------------------------------
        // Poblado hacia el documento de impresión.
        // ------------------------------------------------
        
        // Devuelve el alto necesario para colocar todos los campos de la sección.
        // Siempre calculado en pixeles para impresora (PPP)
        @Override
        public Integer calcularAltoPoblado(IEscritor escritor)
        {
            int altoPPP = 0;
            if(extensible == true)
                altoPPP = calcularAltoPorCampos( escritor );
            else
                altoPPP = FuncionesGraficas.convertirMilimetrosAPPP(this.getAlto());
            // The value is stored as the populated height and then read back, so the returned
            // number and later getAltoPoblado calls agree.
            this.setAltoPoblado( altoPPP );
            return getAltoPoblado();
        }
        
        private int calcularAltoPorCampos( IEscritor escritor )
        {
            int altoMaximo = 0;
            int maximoCampo = 0;
            int altoCampo = 0;
            // For each field, the bottom in printer pixels is its Y plus its populated height plus
            // FuncionesGraficas.camposAumentados. The largest bottom across the fields is kept.
            for ( int i = 0; i < campos.size() ; i++ )
            {
                Campo actual = campos.get( i );
                
                try
                {
                    TipoDocumento tipo = null;
                    // With no writer or no document, tipo stays null and is passed on as null.
                    if ( escritor != null && escritor.getDocumento() != null )
                    {
                        tipo = escritor.getDocumento().getTipo();
                    }
                    // With no background and no visible margins, only the populated height counts,
                    // so the field may end above its designed bottom. Otherwise the larger of the
                    // designed bottom and the populated bottom is used, so a box with fill or
                    // margins never ends before its designed bottom.
                    if ( (actual.getFondo() == null && actual.isMostrarMargenes() == false) )
                        altoCampo = actual.getAltoPoblado().intValue() + FuncionesGraficas.convertirMilimetrosAPPP( actual.getY() ) + FuncionesGraficas.camposAumentados(tipo, campos, actual);
                    else
                    {
                        int altoNormal = FuncionesGraficas.convertirMilimetrosAPPP( actual.getY() + actual.getAlto() ) + FuncionesGraficas.camposAumentados(tipo, campos, actual);
                        int altoCalculado = actual.getAltoPoblado().intValue() + FuncionesGraficas.convertirMilimetrosAPPP( actual.getY() ) + FuncionesGraficas.camposAumentados(tipo, campos, actual);
                        altoCampo = Math.max( altoNormal, altoCalculado);
                    }
                } catch ( Exception e )
                {
                    // A failure in one field is logged with that field's name, and the field
                    // counts as 0 so the remaining fields still size the section.
                    ConectorInformes.sendLog( "Excepcion en la obtencion del alto poblado del campo: " + actual.getNombre() );
                    altoCampo = 0;
                }
                if ( maximoCampo < altoCampo )
                {
                    maximoCampo = altoCampo;
                }                
            }
            // Converts the deepest field bottom into a height measured from the section's own Y.
            // For example, field bottoms of 140 and 90 with a section Y of 20 give 120.
            altoMaximo = maximoCampo - FuncionesGraficas.convertirMilimetrosAPPP( getY() );
            // The designed alto is a floor: contents can enlarge the section but never shrink it.
            // With no fields the result is exactly the designed height, since 0 minus Y is below
            // it.
            altoMaximo = Math.max( FuncionesGraficas.convertirMilimetrosAPPP( getAlto() ), altoMaximo );
            return altoMaximo;
        }
        
        // Calcula la distancia hasta el campo mas cercano por la izquierda sobre el campo recibido; si no hay ninguno devuelve la X del campo
        public int calcularSeparacionHorizontal( Campo campo )
        {
            int distancia = campo.getX().intValue();
            
            // Sorts this section's own campos list in place, so calling this method also reorders
            // the section's fields.
            Collections.sort( campos, new ComparadorElementosPorPosicion() );
            ArrayList<Campo> cercanos = new ArrayList<Campo>();
            for ( Campo actual: campos )
            {
                // A candidate starts at or above campo's top and reaches down to at least that
                // top, and campo itself is excluded by identity. With campo at Y 30, a field at Y
                // 20 with alto 15 qualifies (35 >= 30), while one with alto 5 does not.
                if ( actual != campo && actual.getY() <= campo.getY() && ( actual.getY() + actual.getAlto() >= campo.getY() ) )
                {
                    cercanos.add( actual );
                }
            }
            if ( !cercanos.isEmpty() )
            {
                Campo masCercano = null;
                for ( Campo cercano: cercanos )
                {
                    if ( masCercano == null )
                    {
                        // The first candidate is taken only if it starts to the left. Later ones
                        // that also start to the left replace it when their right edge reaches
                        // further.
                        if ( cercano.getX() < campo.getX() )
                        {
                            masCercano = cercano;
                        }
                    }
                    else
                    {
                        if ( cercano.getX() < campo.getX() && masCercano.getX() + masCercano.getAncho() < cercano.getX() + cercano.getAncho() )
                        {
                            masCercano = cercano;
                        }
                    }
                }
                if ( masCercano != null )
                {
                    // The gap is campo's X minus the chosen field's right edge, cast to int. X 50
                    // against a neighbour at X 10 with width 30 gives 10, and a neighbour
                    // overlapping campo gives a negative value.
                    distancia = (int)( campo.getX() - ( masCercano.getX() + masCercano.getAncho() ) );
                }
            }
            return distancia;
        }
        
        // Quita todos los datos poblados de esta seccion y sus campos en el documento de impresión.
        public void despoblarSeccion()
        {
            for ( int i = 0; i < campos.size() ; i++ )
            {
                // Only direct fields are cleared here; child sections keep their populated data,
                // and the section's own data is cleared after its fields.
                campos.get( i ).despoblar();
            }
            despoblar();
        }
        
        public void poblarElementosFijos( IEscritor escritor )
        {
            for ( int i = 0; i < campos.size() ; i++ )
            {
                Campo actual = campos.get( i );
                // Only fields that FuncionesGraficas.isCampoFijo accepts get their populated
                // height here. The section's own height is not computed.
                if ( FuncionesGraficas.isCampoFijo( actual ) )
                    actual.calcularAltoPoblado( escritor );
            }
            
            for ( int i = 0; i < secciones.size(); i++ )
            {
                secciones.get( i ).poblarElementosFijos( escritor );
            }
        }
        
        public int getNivel()
        {
            return nivel;
        }

        public void setNivel( int nivel )
        {
            this.nivel = nivel;
        }

        public void agregarFuentesTTF( ArrayList<String> fuentes )
        {
            // The section's own font comes first, then its direct fields, then its descendants.
            // The same name is appended again each time it is found.
            if ( getFuenteTTF() != null )
                fuentes.add( getFuenteTTF() );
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

        public Double getInterlineado()
        {
            return interlineado;
        }

        public void setInterlineado( Double interlineado )
        {
            this.interlineado = interlineado;
        }

        public Double getMargenHijas()
        {
            return margenHijas;
        }

        public void setMargenHijas( Double margenHijas )
        {
            this.margenHijas = margenHijas;
        }
        
        public int getMaxId()
        {
            // Largest id in the subtree: a section with id 5, a field with id 9 and a child whose
            // field has id 12 gives 12.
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

        // Devuelve el tipo o id del objeto que puede cargar campos en su interior de la seccion.
        public String getTipoCamposDisponibles()
        {
            return tipoCamposDisponibles;
        }

        public void setTipoCamposDisponibles( String tipoCamposDisponibles )
        {
            this.tipoCamposDisponibles = tipoCamposDisponibles;
        }
        
        public void organizar()
        {
            // Sorting is in place and repeated in every child, so the whole subtree ends up
            // ordered by ComparadorElementosPorPosicion.
            Collections.sort( campos, new ComparadorElementosPorPosicion() );
            Collections.sort( secciones, new ComparadorElementosPorPosicion() );
            for ( Seccion seccion : secciones) {
                seccion.organizar();
            }
        }
}
