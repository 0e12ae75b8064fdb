/*
 * Command-line entry point that reads key/value arguments into the shared GestorParametros and
 * checks them for the document type and mode. It then opens the SWT template editor, prints a
 * template against a data file, or asks for accounting periods and saves them as XML. init builds
 * a ConexionInformesAutonoma and registers it with ConectorInformes before dispatching, and the
 * later logging and printer listing go through it. Printing translates the template into a
 * Documento and collects per-type input such as the starting label, periods or filters. It then
 * converts the data XML to a temporary file and hands both to a PDF, GDI, spreadsheet or DOC
 * writer. Invalid arguments only produce a usage message sent to the log.
 */
package es.altenor.informes.controlador;

import es.altenor.informes.controlador.destinos.DestinoFichero;
import es.altenor.informes.controlador.escritores.EscritorDOC;
import es.altenor.informes.controlador.escritores.EscritorGDI;
import es.altenor.informes.controlador.escritores.EscritorPDF;
import es.altenor.informes.controlador.escritores.EscritorXLS;
import es.altenor.informes.controlador.exceptions.ExcepcionLectorSAX;
import es.altenor.informes.controlador.funciones.TraductorDePlantillas;
import es.altenor.informes.controlador.lectores.LectorDOMPlantillas;
import es.altenor.informes.controlador.lectores.LectorSAXDatos;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoImpresion;
import es.altenor.informes.modelo.vo.ImpresionVO;
import es.altenor.informes.vista.GeneradorDeInformes;
import es.altenor.informes.vista.SelectorDeFiltros;
import es.altenor.informes.vista.SelectorDePeriodos;
import es.altenor.widgets.enums.TipoParametro;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.funciones.FuncionesXML;
import es.altenor.widgets.generador.componentes.GestorParametros;
import es.altenor.widgets.generador.main.Sleak;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.resources.ResourceManager;
import es.altenor.widgets.view.VentanaImpresionEtiquetas;

import java.awt.Desktop;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.xerces.dom.DocumentImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AltenorInformes {
	
	
	/**
	 * CONSTANTES, TEXTOS Y VARIABLES ESTATICAS
	 */
	
	private static final String PARAM_P = "-p";
	private static final String PARAM_D = "-d";
	private static final String PARAM_S = "-s";
	private static final String PARAM_N = "-n";
	private static final String PARAM_T = "-t";
	private static final String PARAM_I = "-i";
	private static final String PARAM_E = "-e";
	private static final String PARAM_M = "-m";
	private static final String PARAM_L = "-l";
	private static final String PARAM_TM = "-tm"; // Modo multipagina para Ticket y Etiquetas especificado por linea de comandos
	private static final String PARAM_F = "-f"; // Fichero de formulas si modo = PERIODOS, ficheros de formulas y resolucion si modo= IMPRESION
	private static final String PARAM_DPI = "-x"; // nº dpis por pulgadas que tiene la impresora
	private static final String PARAM_R = "-r"; // Ruta de la aplicacion que imprimira el documento PDF
	private static final String PARAM_RutaDatos = "-rutadatos"; // Ruta de la carpeta de imagenes adjuntas
	private static final String PARAM_EMPRESA = "-empresa"; // Nombre de la empresa
	
	private static final boolean SLEAK = false;
	
	/**
	 * Public and static so other classes can read it; init sets it to true before any argument is
	 * parsed.
	 */
	public static boolean esSerie32 = false;
	
	
	/**
	 * Chosen from the -m value: "IMPRESION" gives IMPRIMIR, "PERIODOS" gives SOLICITAR_PERIODOS,
	 * and any other value, including "EDICION" from the usage text, leaves the default EDITAR.
	 */
	private static enum Modo{
		IMPRIMIR,
		EDITAR,
		SOLICITAR_PERIODOS
	}
	
	
	/**
	 * FUNCION MAIN, LEE LOS PARAMETROS Y LANZA LA APLICACION
	 */
	public static void main(String[] args) {
		
		init(args);
	}
	
	/**
	 * Keys are compared lower-cased while values keep their case, so "-P plantilla.zip" is
	 * accepted but "-m impresion" does not match "IMPRESION" and falls back to editing.
	 */
	public static void init(String[] args){
	
		String msj = null;
		
		System.out.println("------------------------------------------------------------------------------------");
		for (String str : args){
			System.out.println(str);
		}
		System.out.println("------------------------------------------------------------------------------------");
		
		esSerie32 = true;
		
		TipoDocumento tipo = null;
		// Stays the mode whenever -m is neither IMPRESION nor PERIODOS.
		Modo modo = Modo.EDITAR;
		File filePlantilla = null;
		File fileDatos = null;
		File fileFormulas = null;
		File fileResolucion = null;
		File fileDestino = null;
		String nombreDocumento = null;
		boolean parametrosErroneos = false;

		GestorParametros gestor = GestorParametros.getGestor();
		
		
		// Lectura de parametros [-param] [valor]
		int longitud = args.length;
		
		// Todos los parametros deben estar por parejas [clave valor]
		if (args.length%2 == 0){
		
			// Odd counts are rejected before this loop because args[i+1] would run past the end,
			// e.g. for "-p a -d". An unknown key marks the arguments invalid but the loop still
			// reads the remaining pairs.
			for (int i=0; i<args.length; i+=2){
				
				String argumento = args[i].toLowerCase();
				String valor = args[i+1];
				
				if( argumento.equals(PARAM_P) ){							// Plantilla del informe o etiqueta
					gestor.setParametro(TipoParametro.Plantilla, valor );
				}else if( argumento.equals(PARAM_D) ){						// Datos a mostrar
					gestor.setParametro(TipoParametro.Datos, valor);
				}else if( argumento.equals(PARAM_S) ){	
					gestor.setParametro(TipoParametro.Destino, valor);
				}else if( argumento.equals(PARAM_N) ){
					gestor.setParametro(TipoParametro.NombreDocumento, valor);
				}else if( argumento.equals(PARAM_T) ){
					gestor.setParametro(TipoParametro.TipoDocumento, valor);
				}else if( argumento.equals(PARAM_I) ){
					gestor.setParametro(TipoParametro.Impresora, valor);
				}else if( argumento.equals(PARAM_E) ){			// Solo para etiqueta
					gestor.setParametro(TipoParametro.EtiquetaInicial, valor);
				}else if( argumento.equals(PARAM_M) ){
					gestor.setParametro(TipoParametro.Modo, valor);
				}else if( argumento.equals(PARAM_L) ){
					gestor.setParametro(TipoParametro.Logo, valor);
				}else if( argumento.equals(PARAM_F) ){			// Si modo = PERIODOS es el fichero de formulas, si modo = IMPRESION es el valor del fichero de resolucion
					gestor.setParametro(TipoParametro.FicheroDeFormulas, valor);
				}else if( argumento.equals(PARAM_DPI) ){
					gestor.setParametro(TipoParametro.DPI, valor);
				}else if( argumento.equals(PARAM_R) ){
					gestor.setParametro(TipoParametro.RutaImprimir, valor);
				}else if( argumento.equals(PARAM_TM) ){
					// Only the exact lower-case string "false" turns multipage mode off; "False",
					// "no" or "0" all turn it on.
					if(valor.equals("false")){
						VariablesInformes.B_TICKETS_MULTI_PAGINA = false;
					}else{
						VariablesInformes.B_TICKETS_MULTI_PAGINA = true;
					}
				}else if( argumento.equals(PARAM_EMPRESA) ){
					// -empresa and -rutadatos go to dedicated gestor fields rather than
					// TipoParametro entries, and are only passed on when printing.
					gestor.setEmpresa(valor);
				}else if( argumento.equals(PARAM_RutaDatos) ){
					gestor.setRutaImagenesAdjuntas(valor);
				}else{
					parametrosErroneos = true;
				}
			}
			
		}else{
			parametrosErroneos = true;
		}
		
		// Comprobamos que los parametros no sean nulos
		if (gestor.getParametro(TipoParametro.TipoDocumento) != null) {
			try{
				// valueOf needs the exact enum constant name, e.g. "Etiqueta"; any other spelling,
				// including "etiqueta", goes to TipoDocumento.getTipo instead.
				tipo = TipoDocumento.valueOf(gestor.getParametro(TipoParametro.TipoDocumento));
			}catch(Exception E){
				// Compatibilidad de tipos
				tipo = TipoDocumento.getTipo(gestor.getParametro(TipoParametro.TipoDocumento));
			}
			// Compruebo los parametros en funcion del tipo informe que sea
			if (gestor.getParametro(TipoParametro.Modo) != null &&
				gestor.getParametro(TipoParametro.Plantilla) != null &&
				(	gestor.getParametro(TipoParametro.Datos) != null || tipo == TipoDocumento.Informe || tipo == TipoDocumento.MemoriaContable )
			) {
				// Modo and Plantilla are always required; Datos may be left out only for Informe
				// and MemoriaContable.
				if (gestor.getParametro(TipoParametro.Modo).equals("IMPRESION")){
					modo = Modo.IMPRIMIR;
				} else if (gestor.getParametro(TipoParametro.Modo).equals("PERIODOS")) {
					modo = Modo.SOLICITAR_PERIODOS;
				}
				// En todos los casos manejamos estos parametros
				if (gestor.getParametro(TipoParametro.Destino) != null){
					fileDestino = new File(gestor.getParametro(TipoParametro.Destino));
				}
				filePlantilla = new File(gestor.getParametro(TipoParametro.Plantilla));
				
				// Informe puede no tener inicialmente fuente de datos
				if(gestor.getParametro(TipoParametro.Datos) != null){
					fileDatos = new File(gestor.getParametro(TipoParametro.Datos));
				}
				
				switch(modo){
					
				case EDITAR:
					// Editing requires -n; without it the arguments are rejected.
					nombreDocumento = gestor.getParametro(TipoParametro.NombreDocumento);
					if( nombreDocumento == null){
						parametrosErroneos = true;
					}
					break;
					
				case IMPRIMIR:
					if( tipo == TipoDocumento.MemoriaContable || tipo == TipoDocumento.Informe){
						if(gestor.getParametro(TipoParametro.FicheroDeFormulas) != null){
							String ficheros = gestor.getParametro(TipoParametro.FicheroDeFormulas);
							// Recibo 2 ficheros separados por una coma, la primera de ellas es la definicion de las formulas
							if(ficheros.contains(",")){
								// The -f value is split at its first comma and both halves are
								// trimmed, so "f.xml, r.xml" gives the formulas file "f.xml" and
								// the resolution file "r.xml".
								fileFormulas = new File(ficheros.substring(0, ficheros.indexOf(",")).trim());
								fileResolucion = new File(ficheros.substring(ficheros.indexOf(",")+1).trim());
							}else if(tipo == TipoDocumento.Informe){
								// Un Informe puede recibir solo el fichero de resolucion: los periodos se piden al imprimir
								fileResolucion = new File(ficheros.trim());
							}
						}
						
						// Valido ficheros para el proceso de impresion
						if(tipo == TipoDocumento.MemoriaContable && (fileFormulas == null || !fileFormulas.exists() || fileResolucion == null || !fileResolucion.exists())){
							// A MemoriaContable print needs both files from -f and both must
							// exist; an Informe passes with one, both or neither, because missing
							// periods are asked for later in imprimir.
							parametrosErroneos = true;
						}
					}
					break;
					
				case SOLICITAR_PERIODOS:
					if(gestor.getParametro(TipoParametro.FicheroDeFormulas) != null){
						// In this mode the -f file is an output: solicitarPeriodos writes the
						// chosen periods and formulas there.
						fileFormulas = new File(gestor.getParametro(TipoParametro.FicheroDeFormulas));
					}else{
						parametrosErroneos = true;
					}
					
					break;					
				}
			}else{
				parametrosErroneos = true;
			}
		}else{
			parametrosErroneos = true;
		}
		
		
		/* Comprobar que los parametros esten bien para decidir si se lanza la aplicacion o no */
		String impresora = gestor.getParametro(TipoParametro.Impresora);
				
		
		// These printer names produce a file rather than a printer job, so in print mode they need
		// -s; any other printer name, or no -i at all, leaves -s optional.
		if (modo == Modo.IMPRIMIR && (impresora!=null &&
				(	impresora.equals("NoImprimir")
					|| impresora.equals("Previsualizar")
					|| impresora.equals("HojaCalculo")
					|| impresora.equals("DocumentoDOC"))
				)
		){
			if(gestor.getParametro(TipoParametro.Destino) != null){
				fileDestino = new File(gestor.getParametro(TipoParametro.Destino));
			}else{
				parametrosErroneos = true;
			}
		}
		
		if (!parametrosErroneos){
			// The connection is built and registered before dispatching, because the modes below
			// call ConectorInformes.sendLog and getListaImpresoras.
			IConexionInformes conexionInformes = crearConexionInformes(filePlantilla, fileDatos, fileResolucion);
			
			if(gestor.getParametro(TipoParametro.Logo) != null){
				conexionInformes.setLogo(gestor.getParametro(TipoParametro.Logo));
			}
			
			ConectorInformes.iniciarConexion(conexionInformes);
			
			switch(modo){
				case EDITAR:
					editar(tipo, filePlantilla, fileDatos, nombreDocumento);

					break;

				case IMPRIMIR:
					
					int etiquetaInicial = -1;
					String etiqueta = gestor.getParametro(TipoParametro.EtiquetaInicial);
					if (etiqueta != null){
						try{
							// A non-numeric -e value falls back to -1, which makes imprimir ask
							// the user for the starting label of an Etiqueta.
							etiquetaInicial = Integer.valueOf(etiqueta);
						}catch(Exception ex){
							etiquetaInicial = -1;
						}
					}
					
					imprimir(tipo,
							filePlantilla,
							fileDatos,
							fileDestino,
							gestor.getParametro(TipoParametro.Impresora),
							etiquetaInicial,
							fileFormulas,
							fileResolucion,
							gestor.getParametro(TipoParametro.DPI),
							gestor.getParametro(TipoParametro.RutaImprimir),
							gestor.getEmpresa(),
							gestor.getRutaImagenesAdjuntas());
					break;
					
				case SOLICITAR_PERIODOS:
					solicitarPeriodos(filePlantilla, fileFormulas);
					break;
			}
		}else{
			//Mostrar ayuda
			msj = "Argumentos invalidos: \n";
			msj += "[-m] Modo (EDICION | IMPRESION | PERIODOS)\n";
			msj += "[-p] Fichero de plantilla (obligatorio)\n";
			msj += "[-d] Fichero de datos o campos disponibles (obligatorio)\n";
			msj += "[-s] Ruta de destino (previsualizacion PDF o impresion XLS)\n";
			msj += "[-n] Nombre del documento (solo para edicion)\n";
			msj += "[-t] Tipo de documento (Documento | Etiqueta | Ticket | Listado | Informe | MemoriaContable)\n";
			msj += "[-i] Impresora (opcional)\n";
			msj += "[-f] Fichero de formulas (para solicitar periodos o indicar resultados de formulas)\n";
			msj += "[-e] Etiqueta inicial (opcional)\n";
			msj += "[-l] Logo (opcional)\n";
			msj += "[-tm] Modo multipagina (opcional para tickets y etiquetas)\n";
			msj += "[-x] DPI de la impresora (opcional)\n";
			msj += "[-r] Ruta de la aplicacion de impresion (obligatorio)\n";
			
			// The usage text only goes to the log; init returns without opening any window.
			ConectorInformes.sendLog(msj);
		}
	}
	
	/**
	 * Ticket documents return early after printing each ticket separately; other non-accounting
	 * types are printed once at the end. Exceptions raised while writing are caught and logged at
	 * the bottom, so they never reach init.
	 */
	private static void imprimir(TipoDocumento tipo,
								 File plantilla,
								 File datos,
								 File destino,
								 String impresora,
								 int etiquetaInicial,
								 File fileFormulas,
								 File fileResolucion,
								 String dpi,
								 String rutaImprimir,
								 String empresa,
								 String rutaImagenesAdjuntas){
		
		String impresoraSeleccionada = impresora;
		String ruta = plantilla.getAbsolutePath();
		
		// Descomprimimos el fichero zip
		if (FuncionesGenericas.descomprimirFicheroZipEnRuta(plantilla.getAbsolutePath(), plantilla.getParent())){
			ruta = ruta.substring(0,ruta.length()-".zip".length()) + ".xml";
		}

		Documento documento = TraductorDePlantillas.traducirPlantilla(new File(ruta), null, tipo);
		
		// A null Documento from the translation means nothing is printed and nothing is logged
		// here.
		if (documento != null) {
			File temporal = null;
			
			switch(tipo){
				
				case Documento :
					break;
					
				case Etiqueta :
					
					if(etiquetaInicial == -1){
						// Se pide al usuario la etiqueta inicial
						Shell shell = new Shell(Display.getCurrent());					
						VentanaImpresionEtiquetas ventana = new VentanaImpresionEtiquetas( 
								documento.getConfiguracionPagina().getFilas(),
								documento.getConfiguracionPagina().getColumnas(), 
								impresoraSeleccionada,
								shell);
						ventana.lanzar();
						
						// The window's selection is reduced by one before storing, whereas a -e
						// value is stored unchanged.
						documento.setEtiquetaInicial(ventana.selected - 1);
						
					}else{
						documento.setEtiquetaInicial(etiquetaInicial);
					}
					
					break;
				
				case Ticket :
					break;
					
				// Informe has no break and falls through to the MemoriaContable code.
				case Informe :
					
				case MemoriaContable:
					// Without a formulas file the periods are asked for interactively, and the
					// chosen printer replaces the one given on the command line.
					if (fileFormulas == null){
						Display display = new Display();
						ArrayList<String> impresorasInforme = new ArrayList<String>();
						boolean preModelos = false;
						if(tipo == TipoDocumento.Informe){
							impresorasInforme.add("Previsualizar");
							impresorasInforme.add("HojaCalculo");
							impresorasInforme.addAll(ConectorInformes.getListaImpresoras());
						}else{
							impresorasInforme.add("DocumentoDOC");
							preModelos = true;
						}
						ImpresionVO impresionVO = SelectorDePeriodos.open(display, impresorasInforme, documento.getPeriodos(), documento.getPeriodosFormulas(), preModelos, true);	
						// If the period dialog returns no ImpresionVO the printer becomes null,
						// which maps to TipoImpresion.IMPRESORA below.
						impresoraSeleccionada = impresionVO != null ? impresionVO.getImpresora() : null;
						display.dispose();
					}else{
						// Procesamos el XML con las formulas para ser resueltas en la linea de comandos
						procesarPeriodos(fileFormulas,documento.getPeriodosFormulas());
					}
					break;
					
				case Listado :
					// The filter dialog runs on its own Display, which is disposed as soon as the
					// dialog returns and before data generation below.
					Display display = new Display();
					SelectorDeFiltros.open(display, documento.getTablas(), documento.getFiltros());
					display.dispose();
					break;
				default:
			}
			
			// "NoImprimir" and "Previsualizar" give PDF, "HojaCalculo" gives HOJA_CALCULO, and
			// every other value, including null and "DocumentoDOC", gives IMPRESORA. A
			// MemoriaContable ignores this value because it takes the DOC branch.
			TipoImpresion tipoImpresion = TipoImpresion.IMPRESORA;
			if("NoImprimir".equals(impresoraSeleccionada)){
				tipoImpresion = TipoImpresion.PDF;
			}else if("Previsualizar".equals(impresoraSeleccionada)){
				tipoImpresion = TipoImpresion.PDF;
			}else if("HojaCalculo".equals(impresoraSeleccionada)){
				tipoImpresion = TipoImpresion.HOJA_CALCULO;
			}
			
			try{
				
				// MemoriaContable never uses the data file or the print writers; it is always
				// rendered into a copy of its DOC file in the else branch.
				if (documento.getTipo() != TipoDocumento.MemoriaContable){
					
					if (tipoImpresion == TipoImpresion.PDF){
						if (destino == null){ 
							// A PDF without -s goes to a new temporary file; an existing -s file
							// is removed first so the writer starts from an empty target.
							destino = File.createTempFile("Impresion", ".pdf"); 
						}else{
							if (destino.exists()){ destino.delete(); }
						}
					}else if (tipoImpresion == TipoImpresion.HOJA_CALCULO){
						if (destino == null){ 
							destino = File.createTempFile("Impresion", ".xls"); 
						}
						// EscritorXLS solo crea el libro si el fichero de destino no existe
						if (destino.exists()){ destino.delete(); }
					}
					
					if (documento.getTipo() == TipoDocumento.Listado){
						try{
							// A Listado does not translate the data file directly; generarDatos
							// builds its data XML into a temporary file. On failure it is logged,
							// temporal stays null and nothing is printed.
							temporal = File.createTempFile("datos", ".xml");
							TraductorDePlantillas.generarDatos(documento, temporal, datos);
						}catch(Exception e){
							ConectorInformes.sendLog(e, "Excepcion al generar datos");
						}
					}else{
						// Procesamiento de tickets multitickets
						if(documento.getTipo() == TipoDocumento.Ticket){
							// Carga de los datos del fichero xml de tickets
							String everything = load(datos);
							
							// Nombre ticket
							String substr = "<" + documento.getNombre() + ">";
							
							// Cierre nombre ticket
							String closestr = "</" + documento.getNombre() + ">";
							
							// Cantidad de tickets
							int cantTickets = count(everything, substr);
							
							// Parte comun
							String xmlHead = "";
							String xmlFoot = "";
							ArrayList<String> ticketsContent = new ArrayList<String>();
							
							// Primera separacion en 1 o mas cadenas, la ultima
							// tiene el pie comun del xml.
							String[] splitted = everything.split(closestr);
							
							// The data file holds several tickets as elements named after the
							// document, and each one is rebuilt as a full document with the shared
							// head and foot. For "H<T>a</T><T>b</T>F", splitting on "</T>" gives
							// foot "F" and splitting on "<T>" gives head "H". The loop then yields
							// "H<T>a</T>F", and the last piece "H<T>b</T>F" already carries its
							// foot.
							if(splitted != null && splitted.length > 0){
								xmlFoot = splitted[splitted.length-1];
							}
							
							// Segunda separacion en 2 0 mas cadenas, la primera,
							// si existe, tiene la parte comun del xml.
							splitted = everything.split(substr);
							
							if(splitted != null && splitted.length > 0){
								xmlHead = splitted[0];
								
								// Se vuelven a reconstruir los tickets
								for(int i = 1; i < splitted.length - 1; ++i){
									ticketsContent.add(xmlHead + substr + splitted[i] + xmlFoot);
								}
								
								// Anyadimos tambien el ultimo ticket
								ticketsContent.add(xmlHead + substr + splitted[splitted.length-1]);
							}
							
							// When the count of opening tags differs from the rebuilt list, only a
							// message is printed; processing continues with cantTickets entries.
							if(cantTickets != ticketsContent.size()){
								System.err.println("La cantidad contada es diferente de la cantidad cargada");
							}
							
							// Generacion de tickets individuales
							ArrayList<File> tickets = new ArrayList<File>();
							for(int i = 0; i < cantTickets; ++i){
								// Each ticket is written beside the data file, with every ".xml"
								// removed from the path and an index added, e.g. "/d/t.xml" gives
								// "/d/t_0.xml" and "/d/t_1.xml".
								File ticketFile = new File(datos.getAbsolutePath().replace(".xml", "") + "_" + i + ".xml");
								BufferedWriter writer = new BufferedWriter(new FileWriter(ticketFile));
								writer.write(ticketsContent.get(i));
								writer.flush();				
								writer.close();
								tickets.add(ticketFile);
							}
							
							for(int i = 0; i < cantTickets; ++i){
								File newDestino;
								
								// Genera el fichero temporal
								temporal = new File(datos.getAbsolutePath() + System.currentTimeMillis() + "_" + i + ".xml");
								TraductorDePlantillas.traducirDatos(tickets.get(i), temporal, tipo);
								
								if(destino != null){
									// replaceFirst replaces only the first ".pdf", turning
									// "out.pdf" into "out_0.pdf" for ticket 0; without -s each
									// ticket gets its own temporary PDF.
									newDestino = new File(destino.getAbsolutePath().replaceFirst("\\.pdf", "_") + i + ".pdf");
								}else{
									newDestino = File.createTempFile("Impresion", ".pdf");
								}
								// Tickets are printed without the company name or attachment path,
								// and print deletes each translated file afterwards.
								print(documento, temporal, tipoImpresion, newDestino, impresoraSeleccionada, dpi,rutaImprimir, null, null);
							}
							
							// Returning here skips the single print call below, which serves the
							// non-ticket documents.
							return;
						}else{						
							// The timestamp in the name keeps repeated runs on the same data file
							// from reusing one temporary name; print deletes this file when it
							// finishes.
							temporal = new File(datos.getAbsolutePath() + System.currentTimeMillis() + ".xml");
							TraductorDePlantillas.traducirDatos(datos, temporal, tipo);
						}
					}
					
					if(temporal != null){
						print(documento, temporal, tipoImpresion, destino, impresoraSeleccionada, dpi,rutaImprimir, empresa, rutaImagenesAdjuntas);
					}
					
				} else{
					
					if(documento.getDocumentoDOC() != null){
						// Copia el documento DOC asociado junto a la plantilla con un nombre unico
						destino = new File(plantilla.getParentFile().getAbsoluteFile().getAbsolutePath() + File.separator + System.currentTimeMillis() + "_" + documento.getDocumentoDOC() );
						FuncionesGenericas.copiarFichero(plantilla.getParentFile().getAbsoluteFile().getAbsolutePath() + File.separator + documento.getDocumentoDOC(), destino.getAbsolutePath());
						if(destino.exists()){
							
							// Genera la memoria contable en formato DOC
							documento.setDestino(new DestinoFichero(destino.getAbsolutePath()));
							EscritorDOC escritorDOC = new EscritorDOC(documento);
							escritorDOC.iniciar(null, null);
							
							abrirDocumento(destino);
							escritorDOC.eliminarTemporales();
							
						}else{
							ConectorInformes.sendLog("No se encuentra el documento DOC asociado a la memoria contable: " + destino.getAbsolutePath());
						}
					}else{
						ConectorInformes.sendLog("Memoria contable sin documento DOC asociado");
					}
					
				}
				
			} catch(Exception e) {
				// Any failure in this block, including a non-numeric -x value thrown from print,
				// ends here and is logged.
				System.out.println(e.getMessage());
				ConectorInformes.sendLog(e, "Excepcion al imprimir documento");
			}
		}
				
	}

	/**
	 * Expects a root "resolverFormulas" with "periodos" children holding "periodo" elements, whose
	 * id is an integer and whose desde and hasta are yyyy-MM-dd dates. This is the shape
	 * solicitarPeriodos writes, and "formulas" children are ignored. Periods are appended to the
	 * given list, which is the document's own. A missing attribute or bad date stops reading,
	 * keeps the periods already added and is logged, and any other root name leaves the list
	 * unchanged.
	 */
	private static void procesarPeriodos(File formulas,
			ArrayList<Periodo> periodos) {

		try {
			// Variables para procesar los periodos
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			
			int id;
			Date desde;
			Date hasta;
			Periodo nuevoPeriodo;

			// Leo y proceso los periodos
			Node raiz = FuncionesXML.cargarFicheroXML(formulas);
			
			if(raiz.getNodeName().equals("resolverFormulas")){
				for(int i=0; i< raiz.getChildNodes().getLength(); i++){
					Node nodo = raiz.getChildNodes().item(i);
					 // El nodo es un elemento y tiene el nombre correcto
					if( nodo.getNodeType() == Node.ELEMENT_NODE && nodo.getNodeName().equals("periodos")){
						for(int j=0; j< nodo.getChildNodes().getLength(); j++){
							Node nodoPeriodo = nodo.getChildNodes().item(j);
							// Por cada nodo hijo leo los datos de periodo, el id, la fecha desde y y la fecha hasta hasta
							if( nodoPeriodo.getNodeType() == Node.ELEMENT_NODE && nodoPeriodo.getNodeName().equals("periodo")){
								id = Integer.valueOf(nodoPeriodo.getAttributes().getNamedItem("id").getNodeValue());
								desde = format.parse(nodoPeriodo.getAttributes().getNamedItem("desde").getNodeValue());
								hasta = format.parse(nodoPeriodo.getAttributes().getNamedItem("hasta").getNodeValue());
								
								nuevoPeriodo = new Periodo(id, desde, hasta);
								periodos.add(nuevoPeriodo);
							}
						}
					}	
				}
			}
			
		} catch (Exception e) {
			ConectorInformes.sendLog(e, "Excepcion al procesar los periodos");
		}
	}
	
	// Abre el visualizador de pdf
	private static void abrirDocumento(File documento) {		
		// Does nothing when Desktop is unsupported. String.replace is literal, so a path like
		// "C:\a\.\b.pdf" is opened as "C:\a\b.pdf"; failures to open are only logged.
		if (Desktop.isDesktopSupported()){
			try {
				Desktop.getDesktop().open(new File(documento.getAbsolutePath().replace("\\.\\", "\\")) );
			} catch(Exception ex) {
				ConectorInformes.sendLog(ex.getMessage());
			}
		}
	}
	
	
	// FIXME VER SI ESTO ES NECESARIO TAMBIEN EN EL EDITOR
	private static void imprimirDocumento(File documento){
		// Loads the PDF with PDFBox and prints it through the Java print service only when the
		// user confirms the print dialog; I/O and printer errors go to the standard error stream.
		try {			
			// Obtenemos el PDF cargado en un document
			PDDocument doc = PDDocument.load(documento);
			
			// Obtenemos el job del PDFBox para impresion.
			PrinterJob job = PrinterJob.getPrinterJob();
			// Establecemos como pageable nuestro documento.
			job.setPageable(new PDFPageable(doc));
			
			// Mostramos el dialogo de impresion.
			if(job.printDialog()){
				// Realizamos la impresion del documento.
				job.print();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}catch (PrinterException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Available fields are loaded from the data file before cargar reads the template, and this
	 * step is skipped when the file is missing. For a Listado, base fields are also generated from
	 * the loaded data. The call blocks in the SWT event loop until the shell is closed, then
	 * disposes the generator.
	 */
	private static void editar(TipoDocumento tipo, File plantilla, File datos, String nombreDocumento){
		
		Display display = null;
		Sleak sleak = null;
		
		display = new Display();
		Shell shell = new Shell(display);
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		FillLayout fillLayout = new FillLayout();
		shell.setLayout(fillLayout);
		shell.setSize(980, 768);
		shell.setText(ResourceManager.getText("GeneradorDeInformes","tituloGenerador"));
		
		GeneradorDeInformes generador = new GeneradorDeInformes(shell, 0, tipo, true);
		
		if(datos != null && datos.exists()){
			GeneradorDeInformes.getCamposDisponibles().loadFile(datos);
			if(tipo == TipoDocumento.Listado){ // La fuente de datos de un listado son las preguntas asociadas a las tablas seleccionadas
				GeneradorDeInformes.getCamposDisponibles().generarCamposBase();
			}
		}

		GeneradorDeInformes.cargarFuentesTTF(new ArrayList<>());		
		generador.cargar(plantilla, nombreDocumento);
		shell.open();
		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		generador.dispose();//para que se limpien los recursos de este
	}
	
	
	/*
	 * Carga la plantilla y lanza la ventana para solicitar y guardar los periodos con las fórmulas
	 */
	private static void solicitarPeriodos(File plantilla, File destino) {
		 
		// Does nothing unless the template exists and an output file was given. The loaded path
		// always drops its last four characters and adds ".xml", so "/p/inf.zip" reads
		// "/p/inf.xml"; a template whose name does not end in .zip is not extracted, but the same
		// cut still applies.
		try {
			
			if (plantilla != null && plantilla.exists()&& destino!=null){
				
				// Descomprimo la plantilla
				if (plantilla.getAbsolutePath().endsWith(".zip")){
					FuncionesGenericas.descomprimirFicheroZipEnRuta(plantilla.getAbsolutePath(), plantilla.getParent());
				}		
				
				// Cargamos la plantilla y se lanza la ventana
				Documento documento = LectorDOMPlantillas.cargarPlantilla(plantilla.getAbsolutePath().substring(0,plantilla.getAbsolutePath().length()-".zip".length())+".xml");
				
				boolean prePeriodos = false;
				if (documento.getTipo() == TipoDocumento.MemoriaContable){
					prePeriodos = true;
				}
				Display display = new Display();
				ArrayList<String> impresorasInforme = new ArrayList<String>();
				impresorasInforme.add("");
				// The printer list has a single empty entry and the dialog's return value is not
				// used; the periods written below are read back from the document after the dialog
				// closes.
				SelectorDePeriodos.open(display, impresorasInforme, documento.getPeriodos(), documento.getPeriodosFormulas(), prePeriodos, true);
				display.dispose();
				
				// Se genera el fichero XML con la salida deseada de periodos
				Document documentoXML = new DocumentImpl();
				Element resolverFormulasXML = documentoXML.createElement("resolverFormulas"); 
				
				Element periodosXML = documentoXML.createElement("periodos");
				resolverFormulasXML.appendChild(periodosXML);
				for(Periodo periodo : documento.getPeriodosFormulas()){
					periodosXML.appendChild(periodo.toXML(documentoXML));
				}
				
				Element formulasXML = documentoXML.createElement("formulas");
				resolverFormulasXML.appendChild(formulasXML);
				for(Formula formula : documento.getFormulas()){
					// Only formulas whose type is not applicable inline are written to the output.
					if(!formula.getTipo().isAplicableEnLinea()){
						formulasXML.appendChild(formula.toXML(documentoXML));
					}
				}
				
				// An existing output file is deleted before generarXML writes the new one.
				if (destino.exists()){ destino.delete(); }
				FuncionesXML.generarXML(resolverFormulasXML, destino, true, true);
				
			}
			
		} catch(Exception e) {
			ConectorInformes.sendLog(e, "Excepcion al solicitar periodos");
		}
		
	}
	
	
	/**
	 * The folder of each file is everything before the first occurrence of its name in the
	 * absolute path, e.g. "/r/plant/a.zip" gives "/r/plant/". The print cache uses the data file's
	 * folder, or the template folder when there is no data. The template folder is passed as both
	 * second and third argument, and the resolution path stays null without a resolution file.
	 */
	private static IConexionInformes crearConexionInformes(File plantilla, File datos, File resolucion){
		
		String rutaPlantillas = plantilla.getAbsolutePath().substring(0, plantilla.getAbsolutePath().indexOf(plantilla.getName()));
		String rutaCacheImpresion = null;
		String rutaResolucion = null;
		
		if (datos != null){
			rutaCacheImpresion = datos.getAbsolutePath().substring(0, datos.getAbsolutePath().indexOf(datos.getName()));
		}else{
			rutaCacheImpresion = rutaPlantillas;
		}
		if (resolucion != null){
			rutaResolucion = resolucion.getAbsolutePath();
		}
		
		IConexionInformes conectorInformes = new ConexionInformesAutonoma(
				rutaCacheImpresion, 
				rutaPlantillas, 
				rutaPlantillas,
				rutaResolucion);
		
		return conectorInformes;
	}
	
	
	/**
	 * Builds a SAX reader over the translated data and passes it to the one writer chosen by
	 * tipoImpresion. The temporary data file is deleted at the end only when the writer returns
	 * normally; an exception leaves it on disk and propagates to imprimir.
	 */
	private static void print(Documento documento, File temporal, TipoImpresion tipoImpresion, File destino, String impresoraSeleccionada, String dpi, String rutaImprimir, String empresa, String rutaImagenesAdjuntas) throws ExcepcionLectorSAX, IOException{
		LectorSAXDatos lector = new LectorSAXDatos(documento, temporal.getAbsolutePath());
		
		// Imprimir
		switch(tipoImpresion){
			case PDF:
				documento.setDestino(new DestinoFichero(destino.getAbsolutePath()));
				EscritorPDF escritorPDF = new EscritorPDF(documento, Optional.empty());
				escritorPDF.setEmpresa(empresa);
				escritorPDF.setRutaImagenesAdjuntos(rutaImagenesAdjuntas);
				escritorPDF.iniciar(lector, null);
				
				// "NoImprimir" only writes the PDF to the destination; any other value reaching
				// this case, such as "Previsualizar", also opens it in the desktop viewer.
				if(!impresoraSeleccionada.equals("NoImprimir")){
					abrirDocumento(destino);
				}
				escritorPDF.eliminarTemporales();
				break;
				
			// Non-landscape documents go to EscritorGDI with the named printer. Landscape ones are
			// written to destino, or to a temporary PDF, and passed to imprimirPDF with jarPath
			// taken from -r and serie set to "32".
			case IMPRESORA:
				// Si es apaisado se genera un PDF y se imprime con la aplicacion de impresion externa
				if(documento.isApaisado()){
					if (destino == null){ 
						destino = File.createTempFile("Impresion", ".pdf"); 
					}else{
						if (destino.exists()){ destino.delete(); }
					}
					
					documento.setDestino(new DestinoFichero(destino.getAbsolutePath()));
					escritorPDF = new EscritorPDF(documento, Optional.empty());
					escritorPDF.iniciar(lector, null);
					
					escritorPDF.jarPath = rutaImprimir;
					escritorPDF.serie = "32";
					
					escritorPDF.imprimirPDF(destino.getAbsolutePath(), impresoraSeleccionada, null);
					escritorPDF.eliminarTemporales();
					
				} else{
					EscritorGDI escritorGDI = new EscritorGDI(documento, Optional.empty() );
					// Throws NumberFormatException if -x is not a number.
					if (dpi != null){
						// The value comes straight from -x; when -x is absent the GDI writer is
						// started without setting a resolution.
						escritorGDI.setDpi(Integer.parseInt(dpi));
					}
					escritorGDI.iniciar(lector, impresoraSeleccionada, null);
					escritorGDI.eliminarTemporales();
				}
				break;
				
			case HOJA_CALCULO:
				// destino cannot be null here because imprimir creates a temporary .xls when -s is
				// missing and removes an existing file first.
				documento.setDestino(new DestinoFichero(destino.getAbsolutePath()));
				EscritorXLS escritorXLS = new EscritorXLS(documento);
				escritorXLS.iniciar(lector, null);
				
				abrirDocumento(destino);
				escritorXLS.eliminarTemporales();
				break;
				
			default:
				break;
		}
		// Eliminamos el fichero de datos
		if(temporal.exists()){
			temporal.delete();
		}
	}
	
	/**
	 * Counts non-overlapping occurrences by jumping past each match, so count("<T><T>", "<T>") is
	 * 2 and count("aaa", "aa") is 1. substr must be non-empty, since an empty one matches at the
	 * same index forever.
	 */
	private static int count(String str, String substr) {
	    int count = 0;
	    int lastIndex = 0; 
	    while( lastIndex != -1 ) {
	            lastIndex = str.indexOf(substr, lastIndex);
	            if( lastIndex != -1 ) {
	                count++;
	                lastIndex += substr.length();
	            }
	    }
	    return count;
	}
	
	// Lee el fichero completo como texto
	private static String load(File aux) throws FileNotFoundException, IOException{
		// Reads line by line and rejoins the lines with the platform separator, so line endings
		// are normalized and non-empty content always ends with a separator; an empty file gives
		// "". The reader is closed even when reading fails.
		String everything = "";
		
		BufferedReader br = new BufferedReader(new FileReader(aux));
	    try {
	        StringBuilder sb = new StringBuilder();
	        String line = br.readLine();

	        while (line != null) {
	            sb.append(line);
	            sb.append(System.lineSeparator());
	            line = br.readLine();
	        }
	        everything = sb.toString();
	    } finally {
	        br.close();
	    }
	    
	    return everything;
	}	
}
