package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.ElementoDocumento;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.widgets.utils.PropertiesUtils;

/**
 * Elemento básico de un informe.
 *
 */
public abstract class Campo extends ElementoDocumento {
    private PropertiesUtils.TextAlign alineacion;
    private TipoAjuste tipoAjuste;
    /**
     * Campo de informe que controla el valor.
     */
    private String campoDeInforme;

    /**
     * Crea un nuevo campo.
     */
    public Campo(int id, String nombre, Double x, Double y, Double ancho, Double alto) {
        // The name and geometry setters run after super(id), so the base element exists before
        // they apply; alignment defaults to Left and fit mode to Ajustar.
        super(id);
        tipoAjuste = TipoAjuste.Ajustar;
        // Starts empty, not null, so callers can read the report field without a null check.
        campoDeInforme = "";
        setNombre(nombre);
        setX(x);
        setY(y);
        setAncho(ancho);
        setAlto(alto);
        setAlineacion(PropertiesUtils.TextAlign.Left);
    }

    /**
     * Obtiene la alineación del texto.
     */
    public PropertiesUtils.TextAlign getAlineacion() {
        return alineacion;
    }

    /**
     * Establece la alineación del texto.
     */
    public void setAlineacion(PropertiesUtils.TextAlign alineacion) {
        this.alineacion = alineacion;
    }

    /**
     * Base fields never grow with content; subclasses that split text override this.
     */
    public boolean isExtensible() {
        return false;
    }

    /**
     * Fixed height: the design height in millimetres, converted by FuncionesGraficas, ignoring
     * content and the writer.
     */
    @Override
    public Integer calcularAltoPoblado(IEscritor escritor) {
        // Por defecto el Alto Poblado es el mismo que al alto, pero si se implementa
        // esteMetodo, se calcula segun contenido al poblar
        setAltoPoblado(FuncionesGraficas.convertirMilimetrosAPPP(this.getAlto()));
        return getAltoPoblado();
    }

    public String getCampoDeInforme() {
        return campoDeInforme;
    }

    public void setCampoDeInforme(String campoDeInforme) {
        this.campoDeInforme = campoDeInforme;
    }

    public TipoAjuste getTipoAjuste() {
        return tipoAjuste;
    }

    public void setTipoAjuste(TipoAjuste tipoAjuste) {
        this.tipoAjuste = tipoAjuste;
    }

    /**
     * Copies the base element first, then alignment, fit mode and report field; subclass clonar
     * methods should call this before copying their own state.
     */
    protected void clonar(Campo campo) {
        super.clonar(campo);
        this.setAlineacion(campo.getAlineacion());
        this.setTipoAjuste(campo.getTipoAjuste());
        this.setCampoDeInforme(campo.getCampoDeInforme());
    }

    /**
     * Page numbers start at 1. A repeat type not listed here never prints.
     */
    public boolean esImprimible(int pagina, int totalPaginas) {
        boolean imprimir = false;

        switch (this.getTipoRepeticion()) {
            case Primera:
                // Solo debe imprimirse en la primera página
                if (pagina == 1) {
                    imprimir = true;
                }
                break;

            case Ultima:
                // Solo debe imprimirse en la última página
                if (pagina == totalPaginas) {
                    imprimir = true;
                }
                break;

            case Pares:
                // Solo debe imprimirse en las páginas pares
                if (pagina % 2 == 0) {
                    imprimir = true;
                }
                break;

            case Impares:
                // Solo debe impimirse en las páginas impares
                if (pagina % 2 == 1) {
                    imprimir = true;
                }
                break;

            case Todas:
                // Debe imprimirse en todas las páginas
                imprimir = true;
                break;

            default:
                break;
        }

        return imprimir;
    }
}
