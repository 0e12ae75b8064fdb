/*
 * Image field whose value names an attachment to fetch from a web service. poblar stores the
 * data's "value" entry as valor. descargaImagenYGuardaEnRuta splits valor into entity and code,
 * asks WebServices for the attachment and hands it to obtenerImagen, which decodes the Base64
 * content and writes it to disk. The result holds the written path, or is empty when the value is
 * malformed, the session is off, no usable attachment arrives or writing fails.
 */
package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.modelo.Datos;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.widgets.utils.PropertiesUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Optional;

import modelosXML.getadjunto.GetadjuntoXML;

import org.apache.commons.io.FilenameUtils;

import utils.LogDatisa;

import webServices.SessionWebServicesDatisa;
import webServices.WebServices;

/**
 * Campo Dato de tipo de Imagen descargada desde el servicio web
 */
public class CampoDatoImagenAdjunta extends CampoDato {

    private String valor;


    @Override
    public String toString() {
        return "CampoDatoImagenAdjunta [valor=" + valor + "]";
    }

    public CampoDatoImagenAdjunta(int id, String campo, Double x, Double y, Double ancho, Double alto, PropertiesUtils.TextAlign alineacion) {
        super(id, campo, x, y, ancho, alto);
        valor = null;
        this.setAlineacion(alineacion);
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public Optional<String> descargaImagenYGuardaEnRuta(String rutaDeGuardado,SessionWebServicesDatisa ss) {

        // valor must already be set, for example by poblar. Java's split drops trailing empty
        // parts, so "CLI;42" gives entity "CLI" and code "42", while "CLI;" yields one part and
        // "CLI;42;x" yields three; both of those are logged and return empty.
        String entidadYCodigo[]=valor.split(";");
        if(entidadYCodigo.length==2) {
            String entidad = entidadYCodigo[0];
            String codigo = entidadYCodigo[1];


            // A null or inactive session returns empty without logging.
            if (ss!=null && ss.isEstaActivada()) {
                Optional<GetadjuntoXML> imagen=WebServices.obtenerImagenDeEntidadMaestro(codigo,entidad,ss);
                // An attachment missing its file, content or name is replaced by a new
                // GetadjuntoXML, so obtenerImagen receives that object instead of the incomplete
                // data.
                Optional<GetadjuntoXML> adjunto=imagen.filter(getadjuntoXML -> getadjuntoXML.getFichero()!=null && !getadjuntoXML.getFichero().getContent().isEmpty() &&!getadjuntoXML.getFichero().getNombre().isEmpty());
                return obtenerImagen(adjunto.orElseGet(GetadjuntoXML::new),rutaDeGuardado);
            }
        } else {
            LogDatisa.getLoggerAplicacion().error("Imagen para descargar mal formateada, Debe ser, idElemento;entidad y el valor actual es"+valor);
        }
        return Optional.empty();
    }
    private Optional<String> obtenerImagen(GetadjuntoXML adjunto,String rutaDeGuardado){

        if(adjunto.getFichero()==null) return Optional.empty();
            File temp = new File(rutaDeGuardado);
            // Invalid Base64 makes decode throw IllegalArgumentException, which is not among the
            // exceptions caught here.
            byte[] data = Base64.getDecoder().decode(adjunto.getFichero().getContent());
            //TODO: preservar el nombre original de la imagen?
            String rutaDeImagenLocal=temp.getAbsolutePath()+"."+ FilenameUtils.getExtension(adjunto.getFichero().getNombre());
            // The path is the absolute save path plus the attachment's extension: saving to
            // "tmp/foto" an attachment named "a.png" writes to the absolute form of
            // "tmp/foto.png", and a name without an extension leaves a trailing dot.
            try (OutputStream stream = new FileOutputStream(rutaDeImagenLocal)) {
                stream.write(data);
            } catch (FileNotFoundException e) {
                LogDatisa.getLoggerAplicacion().error("Fichero no encontrado "+temp.getAbsolutePath(),e);
                return Optional.empty();
            } catch (IOException e) {
                LogDatisa.getLoggerAplicacion().error("Error generando la imagen en fichero "+temp.getAbsolutePath(),e);
                return Optional.empty();
            }
            return Optional.of(rutaDeImagenLocal);
    }

    @Override
    public Integer calcularAltoPoblado(IEscritor escritor) {
        // Por defecto el Alto Poblado es el mismo que al alto, pero si se implementa
        // esteMetodo, se calcula segun contenido al poblar
        Integer tmp;
        tmp = escritor.calcularDimensiones(this).y;
        setAltoPoblado(tmp);
        return getAltoPoblado();
    }

    @Override
    public boolean isExtensible() {
        if (this.getTipoAjuste()!=TipoAjuste.Dividir) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void poblar(Datos datos) {
        super.poblar(datos);
        setValor((String)datos.getDato("value"));
    }
}
