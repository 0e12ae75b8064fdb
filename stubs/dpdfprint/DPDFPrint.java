/*
 * Sustituto del programa externo dPDFPrint.jar, con el que EscritorPDF.exec imprime los documentos
 * apaisados: java -jar dPDFPrint.jar -d <pdf> -p <impresora> [-b <bandeja>]. Imprime ese PDF en el
 * servicio de impresion de ese nombre con PDFPageable de pdfbox. El build lo deja en
 * target/dPDFPrint.jar, junto a altenor-informes.jar (la carpeta que se pasa con -r).
 */
package dpdfprint;

import java.awt.print.PrinterJob;
import java.io.File;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Imprime un PDF en una impresora por su nombre.
 */
public class DPDFPrint {

	public static void main(String[] args) throws Exception {
		String documento = null;
		String impresora = null;
		String bandeja = null;
		// Parametros por parejas [clave valor]
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "-d": documento = args[i + 1]; break;
				case "-p": impresora = args[i + 1]; break;
				case "-b": bandeja = args[i + 1]; break;
				default: break;
			}
		}
		if (documento == null || impresora == null) {
			System.err.println("Uso: java -jar dPDFPrint.jar -d <pdf> -p <impresora> [-b <bandeja>]");
			System.exit(2);
		}
		// La impresora se busca por su nombre, sin distinguir mayusculas
		PrintService servicio = null;
		for (PrintService s : PrinterJob.lookupPrintServices()) {
			if (s.getName().equalsIgnoreCase(impresora)) {
				servicio = s;
				break;
			}
		}
		if (servicio == null) {
			System.err.println("No existe la impresora " + impresora);
			System.exit(1);
		}
		HashPrintRequestAttributeSet atributos = new HashPrintRequestAttributeSet();
		// La bandeja se elige como en EscritorGDI: la primera cuyo texto la contiene
		if (bandeja != null && !bandeja.isEmpty()) {
			Object medios = servicio.getSupportedAttributeValues(Media.class, null, null);
			if (medios instanceof Media[]) {
				for (Media m : (Media[]) medios) {
					if (m instanceof MediaTray && m.toString().trim().contains(bandeja)) {
						atributos.add(m);
						break;
					}
				}
			}
		}
		try (PDDocument pdf = PDDocument.load(new File(documento))) {
			PrinterJob trabajo = PrinterJob.getPrinterJob();
			trabajo.setPrintService(servicio);
			trabajo.setJobName(new File(documento).getName());
			trabajo.setPageable(new PDFPageable(pdf));
			trabajo.print(atributos);
		}
	}
}
