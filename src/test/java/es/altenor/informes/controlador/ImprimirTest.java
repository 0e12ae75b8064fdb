package es.altenor.informes.controlador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import es.altenor.informes.Interfaz;
import es.altenor.informes.controlador.destinos.DestinoFichero;
import es.altenor.informes.controlador.escritores.EscritorPDF;
import es.altenor.informes.controlador.funciones.TraductorDePlantillas;
import es.altenor.informes.controlador.lectores.LectorSAXDatos;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.widgets.generador.componentes.GestorParametros;
import webServices.SessionWebServicesDatisa;

/**
 * Impresion a PDF (-m IMPRESION -i NoImprimir) de documentos, etiquetas y tickets con las
 * plantillas y los datos de ejemplo/, copiados a una carpeta temporal.
 */
class ImprimirTest {

	/** Milimetros a puntos PDF */
	private static final double MM = 72 / 25.4;

	@BeforeEach
	void parametrosNuevos() throws Exception {
		// Los parametros de la linea de comandos se guardan en un singleton: cada prueba empieza sin ellos
		Field gestor = GestorParametros.class.getDeclaredField("gestor");
		gestor.setAccessible(true);
		gestor.set(null, null);
	}

	@AfterEach
	void cerrarDisplay() {
		// La ventana de la etiqueta inicial deja abierto el Display del hilo, y solo puede haber uno
		Display display = Display.getCurrent();
		if (display != null) display.dispose();
	}

	@Test
	void documentoConCabeceraCuerpoPieYNumerosDePagina(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "factura.xml", "factura_datos.xml");
		File pdf = carpeta.resolve("factura.pdf").toFile();
		imprimir("Documento", carpeta.resolve("factura.xml"), carpeta.resolve("factura_datos.xml"), "-i", "NoImprimir", "-s",
				pdf.getPath());
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(2, doc.getNumberOfPages(), "30 lineas no caben en una pagina");
			String pagina1 = texto(doc, 1), pagina2 = texto(doc, 2);
			// Cabecera en las dos paginas, con la fecha con su mascara y la pagina de total
			for (String pagina : List.of(pagina1, pagina2)) {
				assertTrue(pagina.contains("FACTURA") && pagina.contains("F-2024-001") && pagina.contains("15/03/2024")
						&& pagina.contains("Ferreteria Lopez S.L."), pagina);
				assertTrue(pagina.contains("Total:") && pagina.contains("997.50"), pagina);
			}
			assertTrue(pagina1.contains("1/2") && pagina2.contains("2/2"), pagina1 + pagina2);
			// El cuerpo sigue en la segunda pagina donde acaba la primera
			assertTrue(pagina1.contains("Articulo 1 1 11.50") && pagina1.contains("Articulo 26 26 49.00"), pagina1);
			assertFalse(pagina1.contains("Articulo 27"), pagina1);
			assertTrue(pagina2.contains("Articulo 27 27 50.50") && pagina2.contains("Articulo 30 30 55.00"), pagina2);
		}

		// Dos documentos, de dos paginas y de una: el pie marcado Ultima sale solo en la ultima pagina,
		// y un campo condicionado por @{totPag} toma las paginas de su documento
		Path plantilla = carpeta.resolve("factura.xml"), datos = carpeta.resolve("dos.xml");
		StringBuilder condiciones = new StringBuilder();
		for (int n = 1; n <= 3; n++) condiciones.append(String.format("<condicion tipo=\"Igual\" tipoValor=\"Cadena\" minimo=\"%d\""
				+ " maximo=\"\" resultado=\"De %d paginas\" tipoResultado=\"Texto\" mascara=\"\"/>", n, n));
		Files.writeString(plantilla, Files.readString(plantilla).replace("y=\"247\" alto=\"30\" ancho=\"190\" repeticion=\"Todas\"",
				"y=\"247\" alto=\"30\" ancho=\"190\" repeticion=\"Ultima\"").replace("<campo id=\"8\"", "<campo id=\"50\" name=\"Paginas\""
				+ " type=\"Condicionado\" campoInforme=\"@{totPag}\" x=\"5\" y=\"28\" ancho=\"60\" alto=\"7\">" + condiciones + "</campo><campo id=\"8\""));
		StringBuilder lineas = new StringBuilder("<informe>");
		for (String documento : List.of("A", "B")) {
			lineas.append("<seccion name=\"fld_cabecera\"/><seccion name=\"fld_pie\"/>");
			for (int n = 1; n <= (documento.equals("A") ? 30 : 2); n++) lineas.append(linea("lineas", documento + n));
		}
		Files.writeString(datos, lineas + "</informe>");
		imprimir("Documento", plantilla, datos, "-i", "NoImprimir", "-s", pdf.getPath());
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(3, doc.getNumberOfPages());
			for (int pagina = 1; pagina <= 3; pagina++) {
				String texto = texto(doc, pagina);
				assertEquals(pagina == 3, texto.contains("Total:"), texto);
				assertTrue(texto.contains(pagina == 3 ? "De 1 paginas" : "De 2 paginas"), texto);
			}
		}
	}

	@Test
	void cuerposAnidadosEnTresNiveles(@TempDir Path carpeta) throws Exception {
		// Un cuerpo dentro de un cuerpo dentro de las lineas: el bloque de tres niveles se coloca y siguen las lineas
		copiar(carpeta, "factura.xml");
		String seccion = "<seccion name=\"%s\" id=\"%d\" type=\"Cuerpo\" x=\"0\" y=\"40\" alto=\"8\" ancho=\"190\" repeticion=\"Todas\""
				+ " tipoCamposDisponibles=\"lineas\"><campo id=\"%d\" name=\"%s\" type=\"DatoString\" campoInforme=\"articulo\""
				+ " x=\"20\" y=\"40\" ancho=\"100\" alto=\"7\" alineacion=\"Left\"/>";
		Path plantilla = carpeta.resolve("factura.xml");
		Files.writeString(plantilla, Files.readString(plantilla).replace("tipoCamposDisponibles=\"lineas\">",
				"tipoCamposDisponibles=\"lineas\">" + String.format(seccion, "lineas_00", 30, 31, "Lote")
						+ String.format(seccion, "lineas_00_00", 40, 41, "Serie") + "</seccion></seccion>"));
		Path datos = carpeta.resolve("datos.xml");
		Files.writeString(datos, "<informe><seccion name=\"fld_cabecera\"/><seccion name=\"fld_pie\"/>"
				+ linea("lineas", "Tornillo") + linea("lineas_00", "LoteA") + linea("lineas_00_00", "SerieA1")
				+ linea("lineas_00_00", "SerieA2") + linea("lineas", "Arandela") + "</informe>");
		File pdf = carpeta.resolve("anidados.pdf").toFile();
		imprimir("Documento", plantilla, datos, "-i", "NoImprimir", "-s", pdf.getPath());
		try (PDDocument doc = PDDocument.load(pdf)) {
			String texto = texto(doc, 1);
			assertTrue(texto.contains("SerieA2") && texto.contains("Arandela"), texto);
		}
	}

	private static String linea(String cuerpo, String articulo) {
		return "<seccion name=\"fld_cuerpo\" Nombre=\"" + cuerpo + "\"><campo name=\"articulo\" value=\"" + articulo + "\"/></seccion>";
	}

	@Test
	void previsualizarEscribeElPdfAunqueNoHayaVisor(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "factura.xml", "factura_datos.xml");
		File pdf = carpeta.resolve("vista.pdf").toFile();
		imprimir("Documento", carpeta.resolve("factura.xml"), carpeta.resolve("factura_datos.xml"), "-i", "Previsualizar",
				"-s", pdf.getPath());
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertTrue(texto(doc, 1).contains("F-2024-001"));
		}
	}

	@Test
	void etiquetasDesdeLaEtiquetaIndicadaConE(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "etiquetas.xml", "etiquetas_datos.xml");
		File pdf = carpeta.resolve("etiquetas.pdf").toFile();
		imprimir("Etiqueta", carpeta.resolve("etiquetas.xml"), carpeta.resolve("etiquetas_datos.xml"), "-i", "NoImprimir",
				"-s", pdf.getPath(), "-e", "3");
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(1, doc.getNumberOfPages());
			// Hoja de 4 filas por 2 columnas: -e 3 deja libres las posiciones 0 a 2 (contadas desde 0)
			for (int posicion = 0; posicion < 3; posicion++) {
				assertEquals("", etiqueta(doc, 0, posicion), "posicion " + posicion);
			}
			String[] clientes = { "Ferreteria Lopez", "Bar Manolo", "Libreria Sol", "Talleres Ruiz", "Panaderia Gil" };
			for (int i = 0; i < clientes.length; i++) {
				String etiqueta = etiqueta(doc, 0, 3 + i);
				assertTrue(etiqueta.contains(clientes[i]) && etiqueta.contains(String.format("CLI%05d", i + 1)), etiqueta);
			}
			// Cada etiqueta lleva su codigo de barras
			assertEquals(5, imagenes(doc.getPage(0)).size());
		}
		assertEquals(List.of("etiquetas.pdf", "etiquetas.xml", "etiquetas_datos.xml"), ficheros(carpeta),
				"no quedan las imagenes temporales de los codigos");
	}

	@Test
	void etiquetasSinEPreguntanLaEtiquetaInicial(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "etiquetas.xml", "etiquetas_datos.xml");
		File pdf = carpeta.resolve("etiquetas.pdf").toFile();
		Interfaz.alAbrirse("Etiqueta inicial", shell -> {
			for (var control : AltenorInformesTest.todos(shell)) {
				if (control instanceof Button && ((Button) control).getText().equals("7")) {
					((Button) control).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
					break;
				}
			}
		});
		imprimir("Etiqueta", carpeta.resolve("etiquetas.xml"), carpeta.resolve("etiquetas_datos.xml"), "-i", "NoImprimir",
				"-s", pdf.getPath());
		try (PDDocument doc = PDDocument.load(pdf)) {
			// La ventana cuenta desde 1: la etiqueta 7 es la posicion 6, y lo que no cabe pasa a otra hoja
			assertEquals(2, doc.getNumberOfPages());
			assertTrue(etiqueta(doc, 0, 6).contains("Ferreteria Lopez"));
			assertTrue(etiqueta(doc, 0, 7).contains("Bar Manolo"));
			assertTrue(etiqueta(doc, 1, 0).contains("Libreria Sol") && etiqueta(doc, 1, 2).contains("Panaderia Gil"));
		}
	}

	@Test
	void ticketsUnPdfPorTicket(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "ticket.xml", "tickets_datos.xml");
		File pdf = carpeta.resolve("ticket.pdf").toFile();
		imprimir("Ticket", carpeta.resolve("ticket.xml"), carpeta.resolve("tickets_datos.xml"), "-i", "NoImprimir", "-s",
				pdf.getPath());
		String[][] tickets = { { "T-0001", "02/04/2024", "Barra de pan 0.90", "Croissant 1.20", "Ensaimada 2.50", "TOTAL 4.60" },
				{ "T-0002", "02/04/2024", "Pan integral 1.50", "Magdalenas 3.00", "TOTAL 4.50" },
				{ "T-0003", "03/04/2024", "Tarta de manzana 12.00", "TOTAL 12.00" } };
		for (int i = 0; i < tickets.length; i++) {
			try (PDDocument doc = PDDocument.load(carpeta.resolve("ticket_" + i + ".pdf").toFile())) {
				assertEquals(1, doc.getNumberOfPages());
				String texto = texto(doc, 1);
				for (String linea : tickets[i]) assertTrue(texto.contains(linea), texto);
				assertTrue(texto.indexOf("PANADERIA GIL") < texto.indexOf(tickets[i][2])
						&& texto.indexOf("TOTAL") < texto.indexOf("Gracias por su visita"), "cabecera, lineas y pie en orden: " + texto);
				// Solo los datos de su ticket
				for (int otro = 0; otro < tickets.length; otro++) {
					if (otro != i) assertFalse(texto.contains(tickets[otro][0]) || texto.contains(tickets[otro][2]), texto);
				}
			}
		}
		assertFalse(pdf.exists());
		assertFalse(carpeta.resolve("ticket_3.pdf").toFile().exists());
	}

	@Test
	void camposDeDatosMascarasCalculosCondicionesEImagenes(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "muestra_campos.xml", "muestra_campos_datos.xml", "logo.jpg", "sello.jpg",
				"adjuntos/EMP1/docadj/EMP1000ART0001.jpg");
		File pdf = carpeta.resolve("campos.pdf").toFile();
		imprimir("Documento", carpeta.resolve("muestra_campos.xml"), carpeta.resolve("muestra_campos_datos.xml"), "-i",
				"NoImprimir", "-s", pdf.getPath(), "-rutadatos", carpeta.resolve("adjuntos").toString(), "-empresa", "EMP1");
		try (PDDocument doc = PDDocument.load(pdf)) {
			String texto = texto(doc, 1);
			// Texto, dato de texto, fecha con mascara de SimpleDateFormat y con marcas, numero con mascara
			for (String esperado : List.of("MUESTRA DE CAMPOS", "Libreria Sol S.A.", "15/03/2024", "Viernes, 15 de marzo de 2024",
					"Importe: 1,234.56", "Factura pagada", "Cuaderno A4 10 25.50", "Carpeta de anillas 5 17.25")) {
				assertTrue(texto.contains(esperado), esperado + " en " + texto);
			}
			// Numero en dos fuentes: la parte entera con separador de miles y los decimales aparte
			assertTrue(texto.contains("1.234,56"), texto);
			// Suma y cuenta de las lineas en el pie
			assertTrue(texto.contains("Suma de importes: 82.75"), texto);
			assertTrue(texto.matches("(?s).*Numero de lineas: 3\\R.*"), texto);
			// Identificador de TicketBAI sobre el QR
			assertTrue(texto.contains("TBAI-B12345678-150324-"), texto);
			// Imagen, resultado imagen de la condicion, imagen adjunta (de -rutadatos) y los dos QR
			List<BufferedImage> imagenes = imagenes(doc.getPage(0));
			assertEquals(List.of("240x90", "120x120", "160x120"), List.of(tamano(imagenes.get(0)), tamano(imagenes.get(1)),
					tamano(imagenes.get(2))));
			List<String> codigos = new ArrayList<>();
			for (BufferedImage imagen : imagenes.subList(3, imagenes.size())) codigos.add(leerCodigo(imagen));
			assertTrue(codigos.contains("https://tbai.example.es/qr/?id=TBAI-B12345678-150324-ABCDEF-123&s=T&nf=F-77&i=1234.56"),
					codigos.toString());
			assertTrue(codigos.contains(
					"https://prewww2.aeat.es/wlpl/TIKE-CONT/ValidarQR?nif=B12345678&numserie=F-77&fecha=15-03-2024&importe=1234.56"),
					codigos.toString());
		}

		// Sin -empresa se busca en la carpeta comun, cuyos ficheros llevan su nombre
		Path comun = Files.createDirectories(carpeta.resolve("adjuntos/comunapl/docadj"));
		Files.copy(carpeta.resolve("adjuntos/EMP1/docadj/EMP1000ART0001.jpg"), comun.resolve("comunapl000ART0001.jpg"));
		parametrosNuevos();
		imprimir("Documento", carpeta.resolve("muestra_campos.xml"), carpeta.resolve("muestra_campos_datos.xml"), "-i",
				"NoImprimir", "-s", pdf.getPath(), "-rutadatos", carpeta.resolve("adjuntos").toString());
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertTrue(imagenes(doc.getPage(0)).stream().anyMatch(imagen -> tamano(imagen).equals("160x120")));
		}
	}

	@Test
	void camposConFormasYValoresPocoHabituales(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "muestra_campos.xml", "muestra_campos_datos.xml", "sello.jpg");
		// El logo en GIF: su conversion a JPEG para el PDF no puede borrar ni sobrescribir el GIF
		File gif = carpeta.resolve("logo.gif").toFile();
		ImageIO.write(ImageIO.read(new File("ejemplo/logo.jpg")), "gif", gif);
		byte[] bytesGif = Files.readAllBytes(gif.toPath());
		Path plantilla = carpeta.resolve("muestra_campos.xml"), datos = carpeta.resolve("muestra_campos_datos.xml");
		Files.writeString(plantilla, Files.readString(plantilla).replace("logo.jpg", "logo.gif")
				// Los dos QR mas anchos que altos
				.replace("y=\"90\" ancho=\"35\" alto=\"35\"", "y=\"90\" ancho=\"50\" alto=\"35\"")
				.replace("ancho=\"40\" alto=\"50\"", "ancho=\"60\" alto=\"40\"")
				// El importe en dos fuentes centrado en el campo
				.replace("alto=\"9\" repeticion=\"Todas\" alineacion=\"Left\"", "alto=\"9\" repeticion=\"Todas\" alineacion=\"Center\"")
				// Condiciones de fecha como las deja el dialogo: el limite que no se usa, vacio
				.replace("<campo id=\"15\"", "<campo id=\"50\" name=\"Abril\" type=\"Condicionado\" campoInforme=\"fecha_es\" x=\"5\" y=\"54\" ancho=\"60\" alto=\"7\" repeticion=\"Todas\" alineacion=\"Left\" mostrarDetalle=\"false\">"
						+ condicion("MayorIgual", "01/04/2024", "", "Desde abril") + condicion("MenorIgual", "", "01/04/2024", "Hasta abril")
						+ "</campo><campo id=\"51\" name=\"Diciembre\" type=\"Condicionado\" campoInforme=\"fecha_es\" x=\"5\" y=\"62\" ancho=\"60\" alto=\"7\" repeticion=\"Todas\" alineacion=\"Left\" mostrarDetalle=\"false\">"
						+ condicion("MayorIgual", "20/12/2023", "", "Desde diciembre") + "</campo><campo id=\"15\""));
		// Un importe negativo de tres cifras enteras
		Files.writeString(datos, Files.readString(datos).replace("value=\"1234,56\"/>",
				"value=\"-123,45\"/><campo name=\"fecha_es\" value=\"15/03/2024\"/>"));
		File pdf = carpeta.resolve("campos.pdf").toFile();
		imprimir("Documento", plantilla, datos, "-i", "NoImprimir", "-s", pdf.getPath());
		assertArrayEquals(bytesGif, Files.readAllBytes(gif.toPath()), "el GIF sigue igual");
		try (PDDocument doc = PDDocument.load(pdf)) {
			String texto = texto(doc, 1);
			assertTrue(texto.contains("-123,45") && !texto.contains("-.123"), texto);
			// Centrado: nada del importe en el primer centimetro del campo (x 85, y 36, alto 9)
			assertEquals("", textoEn(doc.getPage(0), 85, 36, 10, 9));
			// Las fechas se comparan como fechas (como texto, "15/03/2024" >= "01/04/2024" y < "20/12/2023")
			assertTrue(texto.contains("Hasta abril") && !texto.contains("Desde abril") && texto.contains("Desde diciembre"), texto);
			// Los dos QR, tras el logo y el sello, se leen enteros
			List<BufferedImage> imagenes = imagenes(doc.getPage(0));
			List<String> codigos = new ArrayList<>();
			for (BufferedImage imagen : imagenes.subList(2, imagenes.size())) codigos.add(leerCodigo(imagen));
			assertEquals(2, codigos.stream().filter(codigo -> codigo.contains("F-77")).count(), codigos.toString());
		}
	}

	@Test
	void codigosDeBarrasDeCadaTipo(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "codigos.xml", "codigos_datos.xml");
		File pdf = carpeta.resolve("codigos.pdf").toFile();
		imprimir("Documento", carpeta.resolve("codigos.xml"), carpeta.resolve("codigos_datos.xml"), "-i", "NoImprimir", "-s",
				pdf.getPath());
		String[] valores = { "A40156B", "ALTENOR-39", "12345678", "8412345678905", "Altenor DataMatrix 123", "CODE128-ABC",
				"010841234567890510L2024", "010841234567890510L2024", "Altenor PDF417", "036000291452", "01234565", "96385074",
				"https://www.altenor.es" };
		try (PDDocument doc = PDDocument.load(pdf)) {
			List<BufferedImage> imagenes = imagenes(doc.getPage(0));
			assertEquals(valores.length, imagenes.size());
			for (int i = 0; i < valores.length; i++) {
				String leido = leerCodigo(imagenes.get(i));
				// zxing no da el digito de control de CODABAR ni el FNC1 de GS1-128 igual en todas las versiones
				assertTrue(leido.replace("\u001d", "").contains(valores[i].replaceFirst("^A(.*)B$", "$1")), i + ": " + leido);
			}
			assertTrue(texto(doc, 1).contains("(01)08412345678905(10)L2024"));
		}
		assertEquals(List.of("codigos.pdf", "codigos.xml", "codigos_datos.xml"), ficheros(carpeta));

		// Con la conexion de la configuracion de usuario marcada, GS1-128 se dibuja con barcode4j
		Path usuario = Files.createDirectories(carpeta.resolve("usuario/swt_altenor/Datos"));
		Files.writeString(usuario.resolve("configuracion.xml"),
				"<configuracion><conexion parametros=\"empresa=d056\"/></configuracion>");
		String home = System.getProperty("user.home");
		System.setProperty("user.home", carpeta.resolve("usuario").toString());
		try {
			parametrosNuevos();
			imprimir("Documento", carpeta.resolve("codigos.xml"), carpeta.resolve("codigos_datos.xml"), "-i", "NoImprimir",
					"-s", pdf.getPath());
		} finally {
			System.setProperty("user.home", home);
		}
		try (PDDocument doc = PDDocument.load(pdf)) {
			List<BufferedImage> imagenes = imagenes(doc.getPage(0));
			// barcode4j dibuja a 300 ppp, no al tamano del campo como zxing
			assertTrue(imagenes.get(6).getWidth() > 1000 && imagenes.get(7).getWidth() > 1000);
			assertTrue(imagenes.get(5).getWidth() < 300);
			assertTrue(leerCodigo(imagenes.get(6)).contains("0841234567890510L2024"));
		}
	}

	@Test
	void graficaConLasFormulasResueltasDeCadaPeriodo(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "grafica.xml", "grafica_datos.xml", "grafica_periodos.xml", "grafica_resolucion.xml");
		File pdf = carpeta.resolve("grafica.pdf").toFile();
		imprimir("Informe", carpeta.resolve("grafica.xml"), carpeta.resolve("grafica_datos.xml"), "-f",
				carpeta.resolve("grafica_periodos.xml") + "," + carpeta.resolve("grafica_resolucion.xml"), "-i", "NoImprimir", "-s",
				pdf.getPath());
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertTrue(texto(doc, 1).contains("Ventas y compras por periodo"));
			// La grafica de JFreeChart es una imagen
			List<BufferedImage> imagenes = imagenes(doc.getPage(0));
			assertEquals(1, imagenes.size());
			BufferedImage grafica = imagenes.get(0);
			// Las barras de ventas (rojas) del segundo periodo son mas altas que las del primero
			assertTrue(altoBarra(grafica, 0.15, 0.35) > 0 && altoBarra(grafica, 0.55, 0.75) > altoBarra(grafica, 0.15, 0.35));
		}
		// Una solucion que no es un numero no impide dibujar la grafica con las demas
		Path resolucion = carpeta.resolve("grafica_resolucion.xml");
		Files.writeString(resolucion, Files.readString(resolucion).replace("solucion=\"8300.25\"", "solucion=\"n/d\""));
		pdf.delete();
		imprimir("Informe", carpeta.resolve("grafica.xml"), carpeta.resolve("grafica_datos.xml"), "-f",
				carpeta.resolve("grafica_periodos.xml") + "," + resolucion, "-i", "NoImprimir", "-s", pdf.getPath());
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(1, imagenes(doc.getPage(0)).size());
		}
		assertEquals(List.of("grafica.pdf", "grafica.xml", "grafica_datos.xml", "grafica_periodos.xml", "grafica_resolucion.xml"),
				ficheros(carpeta), "no queda la imagen temporal de la grafica");
	}

	@Test
	void imagenAdjuntaDeLaSesionDelServicioWeb(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "muestra_campos.xml", "muestra_campos_datos.xml", "adjuntos/EMP1/docadj/EMP1000ART0001.jpg");
		File pdf = carpeta.resolve("adjunta.pdf").toFile();
		// Un programa que integra el motor le da al escritor la sesion del servicio web, sin -rutadatos
		ConectorInformes.iniciarConexion(new ConexionInformesAutonoma(carpeta + File.separator, carpeta + File.separator,
				carpeta + File.separator, null));
		Documento documento = TraductorDePlantillas.traducirPlantilla(carpeta.resolve("muestra_campos.xml").toFile(), null,
				TipoDocumento.Documento);
		documento.setDestino(new DestinoFichero(pdf.getPath()));
		EscritorPDF escritor = new EscritorPDF(documento,
				Optional.of(new SessionWebServicesDatisa(carpeta.resolve("adjuntos/EMP1/docadj").toString())));
		escritor.iniciar(new LectorSAXDatos(documento, carpeta.resolve("muestra_campos_datos.xml").toString()), null);
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertTrue(imagenes(doc.getPage(0)).stream().anyMatch(imagen -> tamano(imagen).equals("160x120")));
		}

		// Sin sesion ni carpeta no hay imagen adjunta
		documento = TraductorDePlantillas.traducirPlantilla(carpeta.resolve("muestra_campos.xml").toFile(), null,
				TipoDocumento.Documento);
		documento.setDestino(new DestinoFichero(pdf.getPath()));
		pdf.delete();
		escritor = new EscritorPDF(documento, Optional.empty());
		escritor.iniciar(new LectorSAXDatos(documento, carpeta.resolve("muestra_campos_datos.xml").toString()), null);
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertFalse(imagenes(doc.getPage(0)).stream().anyMatch(imagen -> tamano(imagen).equals("160x120")));
		}
	}

	@Test
	void erroresDeEntradaTerminanEnSuMensaje(@TempDir Path carpeta) throws Exception {
		copiar(carpeta, "factura.xml", "factura_datos.xml");
		File pdf = carpeta.resolve("error.pdf").toFile();
		// Plantilla que no existe
		String salida = Interfaz.salida(() -> imprimir("Documento", carpeta.resolve("no_existe.xml"),
				carpeta.resolve("factura_datos.xml"), "-i", "NoImprimir", "-s", pdf.getPath()));
		assertTrue(salida.contains("El archivo de plantilla no existe: " + carpeta.resolve("no_existe.xml")), salida);
		// Datos que no son XML: no hay paginas que escribir
		Files.writeString(carpeta.resolve("rotos.xml"), "<informe><seccion name=\"fld_cabecera\">");
		salida = Interfaz.salida(() -> imprimir("Documento", carpeta.resolve("factura.xml"), carpeta.resolve("rotos.xml"), "-i",
				"NoImprimir", "-s", pdf.getPath()));
		assertTrue(salida.contains("Excepcion al iniciar el escritorPDF"), salida);
		assertFalse(salida.contains("\tat "), "sin traza: " + salida);
		// NoImprimir sin destino
		parametrosNuevos();
		salida = Interfaz.salida(() -> imprimir("Documento", carpeta.resolve("factura.xml"), carpeta.resolve("factura_datos.xml"),
				"-i", "NoImprimir"));
		assertTrue(salida.contains("Argumentos invalidos"), salida);
		// Plantilla con un elemento desconocido en su primera pagina: no se carga aunque la segunda
		// sea valida, y no se escribe el PDF (la comprobacion de abajo)
		parametrosNuevos();
		Files.writeString(carpeta.resolve("desconocido.xml"), Files.readString(carpeta.resolve("factura.xml"))
				.replace("</pagina>", "<desconocido/></pagina><pagina id=\"2002\" name=\"Pagina_2\"><campo id=\"99\" name=\"Nota\""
						+ " type=\"Texto\" value=\"Nota\" x=\"5\" y=\"5\" ancho=\"50\" alto=\"8\"/></pagina>"));
		imprimir("Documento", carpeta.resolve("desconocido.xml"), carpeta.resolve("factura_datos.xml"), "-i", "NoImprimir", "-s",
				pdf.getPath());
		assertFalse(pdf.exists());
	}

	// ----------------------------------------------------------------------------------------

	private static void imprimir(String tipo, Path plantilla, Path datos, String... otros) {
		List<String> argumentos = new ArrayList<>(List.of("-m", "IMPRESION", "-t", tipo, "-p", plantilla.toString(), "-d",
				datos.toString()));
		argumentos.addAll(List.of(otros));
		AltenorInformes.main(argumentos.toArray(new String[0]));
	}

	private static void copiar(Path carpeta, String... nombres) throws IOException {
		for (String nombre : nombres) {
			Path destino = carpeta.resolve(nombre);
			Files.createDirectories(destino.getParent());
			Files.copy(new File("ejemplo", nombre).toPath(), destino, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static List<String> ficheros(Path carpeta) {
		List<String> nombres = new ArrayList<>(List.of(carpeta.toFile().list()));
		nombres.sort(null);
		return nombres;
	}

	private static String texto(PDDocument doc, int pagina) throws IOException {
		PDFTextStripper lector = new PDFTextStripper();
		lector.setSortByPosition(true);
		lector.setStartPage(pagina);
		lector.setEndPage(pagina);
		return lector.getText(doc).replaceAll("[ \\t]+", " ");
	}

	/** Texto de la etiqueta de una posicion de la hoja de ejemplo (4 filas por 2 columnas) */
	private static String etiqueta(PDDocument doc, int hoja, int posicion) throws IOException {
		// Margenes de 10 mm, 5 mm entre etiquetas: 92,5 x 65,5 mm cada una
		return textoEn(doc.getPage(hoja), 10 + (posicion % 2) * 97.5, 10 + (posicion / 2) * 70.5, 92.5, 65.5);
	}

	private static String condicion(String tipo, String minimo, String maximo, String resultado) {
		return "<condicion tipo=\"" + tipo + "\" tipoValor=\"Fecha\" minimo=\"" + minimo + "\" maximo=\"" + maximo
				+ "\" resultado=\"" + resultado + "\" tipoResultado=\"Texto\" mascara=\"dd/MM/yyyy\"/>";
	}

	/** Texto de un rectangulo de la pagina, en milimetros desde la esquina superior izquierda */
	private static String textoEn(PDPage pagina, double x, double y, double ancho, double alto) throws IOException {
		PDFTextStripperByArea lector = new PDFTextStripperByArea();
		lector.addRegion("zona", new Rectangle2D.Double(x * MM, y * MM, ancho * MM, alto * MM));
		lector.extractRegions(pagina);
		return lector.getTextForRegion("zona").trim();
	}

	/** Imagenes de la pagina en el orden en que se dibujan */
	private static List<BufferedImage> imagenes(PDPage pagina) throws IOException {
		List<BufferedImage> imagenes = new ArrayList<>();
		List<COSName> nombres = new ArrayList<>();
		pagina.getResources().getXObjectNames().forEach(nombres::add);
		for (COSName nombre : nombres) {
			if (pagina.getResources().getXObject(nombre) instanceof PDImageXObject) {
				imagenes.add(((PDImageXObject) pagina.getResources().getXObject(nombre)).getImage());
			}
		}
		return imagenes;
	}

	/** Filas con pixeles rojos entre dos fracciones del ancho de la imagen */
	private static int altoBarra(BufferedImage imagen, double desde, double hasta) {
		int filas = 0;
		for (int y = 0; y < imagen.getHeight(); y++) {
			for (int x = (int) (imagen.getWidth() * desde); x < imagen.getWidth() * hasta; x++) {
				java.awt.Color color = new java.awt.Color(imagen.getRGB(x, y));
				if (color.getRed() > 200 && color.getGreen() < 130 && color.getBlue() < 130) {
					filas++;
					break;
				}
			}
		}
		return filas;
	}

	private static String tamano(BufferedImage imagen) {
		return imagen.getWidth() + "x" + imagen.getHeight();
	}

	static String leerCodigo(BufferedImage imagen) throws Exception {
		// Ampliada (los QR pequenos tienen un pixel por modulo) y con margen blanco alrededor
		int escala = Math.max(1, 400 / imagen.getWidth());
		int ancho = imagen.getWidth() * escala, alto = imagen.getHeight() * escala;
		BufferedImage conMargen = new BufferedImage(ancho + 80, alto + 80, BufferedImage.TYPE_INT_RGB);
		var grafico = conMargen.createGraphics();
		grafico.setColor(java.awt.Color.WHITE);
		grafico.fillRect(0, 0, conMargen.getWidth(), conMargen.getHeight());
		grafico.drawImage(imagen, 40, 40, ancho, alto, null);
		grafico.dispose();
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(conMargen)));
		return new MultiFormatReader().decode(bitmap, java.util.Map.of(com.google.zxing.DecodeHintType.TRY_HARDER, true))
				.getText();
	}
}
