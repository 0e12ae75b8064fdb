package es.altenor.informes.controlador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.altenor.informes.controlador.escritores.EscritorGDI;
import es.altenor.informes.controlador.funciones.FuncionesDocumentos;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.controlador.funciones.TraductorDePlantillas;
import es.altenor.informes.controlador.lectores.LectorSAXDatos;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.widgets.enums.TipoParametro;
import es.altenor.widgets.generador.componentes.GestorParametros;

/**
 * Impresion en una impresora por su nombre (-i): la cola PDF de CUPS que crea .ci/impresora, cuyo
 * controlador cups-pdf deja cada trabajo como un fichero PDF en la carpeta de su configuracion.
 */
class ImpresoraTest {

	static final String COLA = "PDF";
	/** Carpeta donde cups-pdf deja los PDF (clave Out de /etc/cups/cups-pdf.conf) */
	static Path salida;

	@BeforeAll
	static void hayCola() throws Exception {
		// A failure in @BeforeAll fails every test of the class, so none of them waits for a queue
		// that does not exist.
		assertTrue(Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null)).anyMatch(s -> s.getName().equals(COLA)),
				"No hay impresora " + COLA + ": crea la cola con 'bash .ci/impresora' (como root)");
		// This is the default folder when the configuration has no Out line. If there are several
		// Out lines, the last one wins.
		String out = "/var/spool/cups-pdf/${USER}";
		for (String linea : Files.readAllLines(Path.of("/etc/cups/cups-pdf.conf"))) {
			// Commented lines such as "#Out" do not match. After trim, substring(3) drops the
			// "Out" keyword.
			if (linea.matches("\\s*Out\\s+.+")) out = linea.trim().substring(3).trim();
		}
		// Only ${HOME} and ${USER} are expanded. Any other variable in Out stays literal and the
		// folder is never found.
		salida = Path.of(out.replace("${HOME}", System.getProperty("user.home")).replace("${USER}", System.getProperty("user.name")));
	}

	/** Cada impresion es un programa nuevo: sin los parametros ni los ppp de la anterior */
	@BeforeEach
	@AfterEach
	void comoAlArrancar() {
		// This also runs after each test, so a class that runs later does not inherit this class's
		// parameters or resolution.
		for (TipoParametro parametro : TipoParametro.values()) GestorParametros.getGestor().setParametro(parametro, null);
		FuncionesGraficas.setDpi(72);
	}

	@Test
	void documentoVerticalSaleDeLaCola(@TempDir Path carpeta) throws Exception {
		List<Path> pdfs = imprimir(1, "-t", "Documento", "-p", copia("factura.xml", carpeta), "-d", copia("factura_datos.xml", carpeta),
				"-i", COLA, "-x", "300");
		String texto = texto(pdfs.get(0));
		assertTrue(texto.contains("F-2024-001"), texto);
		assertTrue(texto.contains("Ferreteria Lopez S.L."), texto);
		assertTrue(texto.contains("Articulo 30"), "las lineas siguen en la segunda pagina: " + texto);
	}

	@Test
	void sinPppSeImprimeYSaleElQRVerifactu(@TempDir Path carpeta) throws Exception {
		// Sin -x se imprime igual, y el QR de Verifactu (60,85 mm en la cabecera, margen de 10 mm) sale en la pagina
		for (String imagen : new String[] { "logo.jpg", "sello.jpg" }) copia(imagen, carpeta);
		List<Path> pdfs = imprimir(1, "-t", "Documento", "-p", copia("muestra_campos.xml", carpeta), "-d",
				copia("muestra_campos_datos.xml", carpeta), "-i", COLA);
		try (PDDocument pdf = PDDocument.load(pdfs.get(0).toFile())) {
			BufferedImage pagina = new PDFRenderer(pdf).renderImageWithDPI(0, 300);
			// 300 / 25.4 ≈ 11.81 px per mm. The crop starts 5 mm before the QR's 60,85 mm (55 mm ≈
			// 649 px) and leaves room for its size.
			double mm = 300 / 25.4;
			assertEquals("https://prewww2.aeat.es/wlpl/TIKE-CONT/ValidarQR?nif=B12345678&numserie=F-77&fecha=15-03-2024&importe=1234.56",
					ImprimirTest.leerCodigo(pagina.getSubimage((int) (55 * mm), (int) (80 * mm), (int) (70 * mm), (int) (75 * mm))));
		}
	}

	@Test
	void cadaTicketEsUnTrabajoDeLaCola(@TempDir Path carpeta) throws Exception {
		List<Path> pdfs = imprimir(3, "-t", "Ticket", "-p", copia("ticket.xml", carpeta), "-d", copia("tickets_datos.xml", carpeta),
				"-i", COLA, "-x", "300");
		StringBuilder textos = new StringBuilder();
		for (Path pdf : pdfs) textos.append(texto(pdf));
		for (String dato : new String[] { "T-0001", "Ensaimada", "T-0002", "Magdalenas", "T-0003", "Tarta de manzana" }) {
			assertTrue(textos.toString().contains(dato), dato + " en " + textos);
		}
	}

	@Test
	void apaisadoSeImprimeConDPDFPrint(@TempDir Path carpeta) throws Exception {
		// -r es la carpeta del build, donde estan dPDFPrint.jar y su lib/
		Path build = Path.of(AltenorInformes.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		assertTrue(Files.exists(build.resolve("dPDFPrint.jar")), "falta " + build.resolve("dPDFPrint.jar"));
		File documento = carpeta.resolve("apaisado.pdf").toFile();
		List<Path> pdfs = imprimir(1, "-t", "Documento", "-p", copia("apaisado.xml", carpeta), "-d", copia("apaisado_datos.xml", carpeta),
				"-i", COLA, "-r", build.toString(), "-s", documento.getPath());
		// El PDF que escribe el programa lleva los datos; la cola recibe ese PDF por su nombre
		String texto = texto(documento.toPath());
		assertTrue(texto.contains("Marta Ruiz") && texto.contains("Mercado de Huesca"), texto);
		// The queue names its PDF after the submitted file, so the job must come from the written
		// "apaisado.pdf".
		assertTrue(pdfs.get(0).getFileName().toString().startsWith("apaisado"), pdfs.toString());
		// dPDFPrint imprime con PDFPageable, que dibuja las letras como trazos: la pagina tiene tinta
		try (PDDocument pdf = PDDocument.load(pdfs.get(0).toFile())) {
			assertEquals(1, pdf.getNumberOfPages());
			BufferedImage imagen = new PDFRenderer(pdf).renderImage(0);
			int tinta = 0;
			for (int x = 0; x < imagen.getWidth(); x++) {
				for (int y = 0; y < imagen.getHeight(); y++) {
					// & 0xff is the blue channel, and below 128 counts as a dark pixel. More than
					// 200 of them means something was drawn.
					if ((imagen.getRGB(x, y) & 0xff) < 128) tinta++;
				}
			}
			assertTrue(tinta > 200, "pagina en blanco: " + tinta);
		}
	}

	@Test
	void impresoraDesconocidaAbreElDialogoDeImpresion(@TempDir Path carpeta) throws Exception {
		// Sin impresora de ese nombre EscritorGDI abre el dialogo de impresion; se acepta con la cola elegida
		String[] titulo = { null };
		// main blocks while the modal print dialog is open, so a separate thread accepts it. It
		// gives up after 60 s.
		Thread vigilante = new Thread(() -> {
			long limite = System.currentTimeMillis() + 60000;
			while (titulo[0] == null && System.currentTimeMillis() < limite) {
				for (Window ventana : Window.getWindows()) {
					if (ventana instanceof JDialog && ventana.isShowing() && ((Dialog) ventana).isModal()) {
						titulo[0] = ((Dialog) ventana).getTitle();
						JButton aceptar = ((JDialog) ventana).getRootPane().getDefaultButton();
						// The click runs on the Swing event thread. The loop may click again until
						// the title is recorded, and then the while loop ends.
						SwingUtilities.invokeLater(aceptar::doClick);
					}
				}
				dormir(200);
			}
		});
		// As a daemon thread, a watcher that never found a dialog does not keep the JVM alive.
		vigilante.setDaemon(true);
		vigilante.start();
		List<Path> pdfs = imprimir(1, "-t", "Documento", "-p", copia("factura.xml", carpeta), "-d", copia("factura_datos.xml", carpeta),
				"-i", "NoExiste", "-x", "300");
		assertNotNull(titulo[0], "se abre el dialogo de impresion");
		assertTrue(texto(pdfs.get(0)).contains("Ferreteria Lopez S.L."));
	}

	@Test
	void paginaDePruebaDeLaImpresora(@TempDir Path carpeta) throws Exception {
		// Documento de prueba: solo textos fijos y una marca por seccion; con B_TESTEAR_PAGINA_IMPRESORA
		// la cuadricula la dibuja EscritorGDI en modo test, una linea por centimetro
		assertTrue(VariablesInformes.B_TESTEAR_PAGINA_IMPRESORA);
		File plantilla = new File(copia("factura.xml", carpeta));
		ConectorInformes.iniciarConexion(new ConexionInformesAutonoma(carpeta + File.separator, carpeta + File.separator, carpeta + File.separator, null));
		Documento documento = TraductorDePlantillas.traducirPlantilla(plantilla, null, TipoDocumento.Documento);
		FuncionesDocumentos.procesarDocumentoDePrueba(documento, true);
		String datos = FuncionesDocumentos.generarDatosDePrueba(documento);
		// This calls the writer directly instead of main, so it uses the overload that takes a
		// Runnable.
		List<Path> pdfs = imprimir(1, () -> {
			EscritorGDI escritor = new EscritorGDI(documento, Optional.empty());
			escritor.setDpi(72);
			escritor.setModoTest(true);
			try {
				escritor.iniciar(new LectorSAXDatos(documento, datos), COLA, null);
			} catch (Exception e) {
				fail(e);
			}
		});
		String texto = texto(pdfs.get(0));
		assertTrue(texto.contains("Pagina"), "se quedan los textos fijos: " + texto);
		try (PDDocument pdf = PDDocument.load(pdfs.get(0).toFile())) {
			// Lineas verticales de arriba abajo: una por centimetro en los 21 cm de ancho de A4
			BufferedImage imagen = new PDFRenderer(pdf).renderImage(0);
			int lineas = 0;
			boolean anterior = false;
			for (int x = 0; x < imagen.getWidth(); x++) {
				int oscuros = 0;
				for (int y = 0; y < imagen.getHeight(); y++) {
					// Below 250 is anything not near white. A column counts as a line when more
					// than 90% of its height is dark, and only the first column of each run is
					// counted, so a line several pixels wide counts once.
					if ((imagen.getRGB(x, y) & 0xff) < 250) oscuros++;
				}
				boolean linea = oscuros > imagen.getHeight() * 0.9;
				if (linea && !anterior) lineas++;
				anterior = linea;
			}
			// 21 cm gives about 21 lines. One line either way allows for the edges of the page.
			assertTrue(lineas >= 20 && lineas <= 22, "lineas de la cuadricula: " + lineas);
		}
	}

	/** Imprime con AltenorInformes en modo IMPRESION y devuelve los PDF nuevos de la cola */
	static List<Path> imprimir(int trabajos, String... argumentos) throws Exception {
		// "-m IMPRESION" goes in front of the caller's arguments.
		String[] args = new String[argumentos.length + 2];
		args[0] = "-m";
		args[1] = "IMPRESION";
		System.arraycopy(argumentos, 0, args, 2, argumentos.length);
		return imprimir(trabajos, () -> AltenorInformes.main(args));
	}

	/** Ejecuta la impresion y espera a que la cola escriba tantos PDF nuevos como trabajos */
	static List<Path> imprimir(int trabajos, Runnable impresion) throws Exception {
		// A file counts as new if it is absent from this snapshot or its date or size changed.
		Map<Path, String> antes = ficheros();
		impresion.run();
		long limite = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < limite) {
			List<Path> nuevos = new ArrayList<>();
			Map<Path, String> ahora = ficheros();
			ahora.forEach((f, t) -> { if (!t.equals(antes.get(f))) nuevos.add(f); });
			// ">=" allows for unrelated jobs that land in the folder meanwhile, but every new file
			// must open before any is returned.
			if (nuevos.size() >= trabajos && completos(nuevos)) {
				// The files are sorted by path, which is by name because they share a folder.
				nuevos.sort(null);
				return nuevos;
			}
			dormir(500);
		}
		fail("La cola " + COLA + " no ha escrito " + trabajos + " PDF en " + salida);
		// This is never reached, because fail throws.
		return null;
	}

	/** PDF de la carpeta de la cola con su fecha y tamano */
	static Map<Path, String> ficheros() throws Exception {
		Map<Path, String> mapa = new HashMap<>();
		// A folder that does not exist yet counts as having no PDFs.
		if (!Files.isDirectory(salida)) return mapa;
		try (Stream<Path> lista = Files.list(salida)) {
			for (Path f : (Iterable<Path>) lista.filter(f -> f.toString().endsWith(".pdf"))::iterator) {
				mapa.put(f, Files.getLastModifiedTime(f) + " " + Files.size(f));
			}
		}
		return mapa;
	}

	/** cups-pdf escribe el fichero poco a poco: se da por completo cuando se puede abrir */
	static boolean completos(List<Path> pdfs) {
		for (Path pdf : pdfs) {
			try (PDDocument documento = PDDocument.load(pdf.toFile())) {
				// A file that opens with no pages is still being written.
				if (documento.getNumberOfPages() == 0) return false;
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/** Texto del PDF (el guion sale de la impresion como signo menos) */
	static String texto(Path pdf) throws Exception {
		try (PDDocument documento = PDDocument.load(pdf.toFile())) {
			// U+2212 becomes '-', so expected strings can use a plain hyphen.
			return new PDFTextStripper().getText(documento).replace('\u2212', '-');
		}
	}

	/** Copia un fichero de ejemplo/ a la carpeta de la prueba (los tickets escriben junto a sus datos) */
	static String copia(String nombre, Path carpeta) throws Exception {
		// This fails if the file is already in the folder, since no replace option is given.
		return Files.copy(Path.of("ejemplo", nombre), carpeta.resolve(nombre)).toString();
	}

	static void dormir(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets the waiting loops' callers still see it.
			Thread.currentThread().interrupt();
		}
	}
}
