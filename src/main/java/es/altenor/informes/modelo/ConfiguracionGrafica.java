package es.altenor.informes.modelo;

/**
 * Existe un icono en la barra de herramientas de la edición de documentos que permite configurar los datos de todos los gráficos
 * que se van a generar durante la ejecución de un informe.  Esos mismos datos deben de poder guardarse también en la definición del 
 * informe (además también pueden modificarse en la ejecución de un informe).
 *
 */
public class ConfiguracionGrafica 
{
	private String tituloGrafica="";
	private String tituloCategorias="";
	private String tituloValores="";
	private boolean mostrarLeyenda=false;
	private boolean visualizacion3D=false;
	
	/**
	 * Values are stored as given, so null titles stay null here instead of taking the empty-string
	 * defaults.
	 */
	public ConfiguracionGrafica(String tituloGrafica,String tituloCategorias,String tituloValores,boolean mostrarLeyenda,
			                    boolean visualizacion3D)
	{
		this.tituloGrafica=tituloGrafica;
		this.tituloCategorias=tituloCategorias;
		this.tituloValores=tituloValores;
		this.mostrarLeyenda=mostrarLeyenda;
		this.visualizacion3D=visualizacion3D;
	}
	/**
	 * Copies the values of another configuration. With null it keeps the defaults: empty titles,
	 * no legend and no 3D.
	 */
	public ConfiguracionGrafica(ConfiguracionGrafica configuracion){
		if(configuracion!=null){
			this.tituloGrafica=configuracion.getTituloGrafica();
			this.tituloCategorias=configuracion.getTituloCategorias();
			this.tituloValores=configuracion.getTituloValores();
			this.mostrarLeyenda=configuracion.isMostrarLeyenda();
			this.visualizacion3D=configuracion.isVisualizacion3D();
		}
	}
	/**
	 * Empty titles, no legend and no 3D view.
	 */
	public ConfiguracionGrafica()
	{}
		
	public String getTituloGrafica() {
		return tituloGrafica;
	}
	public String getTituloCategorias() {
		return tituloCategorias;
	}

	public String getTituloValores() {
		return tituloValores;
	}

	public boolean isMostrarLeyenda() {
		return mostrarLeyenda;
	}

	public boolean isVisualizacion3D() {
		return visualizacion3D;
	}
}
