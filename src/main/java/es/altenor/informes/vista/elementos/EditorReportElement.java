/*
 * Models one positioned element of a report layout inside an editor. It holds the element's text
 * alignment, repetition mode, background, font (an AWT font with an effect code, a TTF name and a
 * size), text color and margin settings. getProperties turns each setting into a text property and
 * adds it to the properties the base element supplies. setProperty parses that text back, changes
 * only the values that differ and then notifies observers. getTextAlignPosition works out where
 * text of a given pixel size is drawn inside the element's pixel bounds for a chosen alignment.
 */
package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.Fondo;
import es.altenor.informes.modelo.enums.TipoLinea;
import es.altenor.informes.modelo.enums.TipoRepeticion;
import es.altenor.widgets.editor.EditorVisitor;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.generador.constantes.ParametrosGenerador;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class EditorReportElement extends EditorElement {

    /**
     * Starts at the library's default alignment; getTextAlignPosition takes its alignment as an
     * argument rather than reading this field.
     */
    private PropertiesUtils.TextAlign textAlign = PropertiesUtils.DEFAULT_TEXT_ALIGN;

    /**
     * Shown as the Repetition property and read back with TipoRepeticion.valueOf, so the property
     * text must match a constant name exactly.
     */
    private TipoRepeticion tipoRepeticion = TipoRepeticion.Todas;
    /**
     * Stays null until a BackgroundColor property arrives; a null background, or one with a null
     * color, is shown as empty text.
     */
    private Fondo fondo = null;
    private Font fuente = null;
    /**
     * setFontEffect keeps this value in the range 0 to 3.
     */
    private int fontEffect = 0;
    private String fuenteTTF = null;
    /**
     * Null until a size or font is set, and shown as an empty FontSize property while null; both
     * setFuente overloads overwrite it with the font's size.
     */
    private Integer fontSize = null;
    private Color color = null;
    private boolean mostrarMargenes = false;
    private TipoLinea tipoMargen = TipoLinea.Simple;
    private Color colorMargen = null;

    /**
     * The base constructor gets the size, preset and id, and the position is applied afterwards.
     * Both colors default to black, and ajustarDimensiones runs only after the position and colors
     * are in place.
     */
    public EditorReportElement(EditorSection padre, double x, double y,
            double ancho, double alto, String preset, Integer id) {
        super(padre, ancho, alto, preset, id);
        this.setPosition(x, y);
        this.color = new Color(0, 0, 0);
        this.colorMargen = new Color(0, 0, 0);
        ajustarDimensiones();
    }

    /**
     * Double dispatch: the visitor's overload for this class handles the element.
     */
    public void accept(EditorVisitor visitor) {
        visitor.visit(this);
    }

    public PropertiesUtils.TextAlign getTextAlign() {
        return textAlign;
    }

    /**
     * Returns the top-left point for the text in device pixels. Centring uses integer division.
     * For example, with an area at (10,20) of size 100x40 and text of 30x10, Center gives
     * x=10+50-15=45 and y=20+20-5=35, while Right gives x=10+100-30=80. Top and bottom placements
     * are inset by TEXT_OFFSET.y. Left and right placements use offsetX, which is 0, so the text
     * touches that edge. Any alignment without its own case is placed as LeftTop.
     */
    public Point getTextAlignPosition(PropertiesUtils.TextAlign textAlign, int textWidth,
            int textHeight, int dpiX, int dpiY) {
        Point position = new Point(0, 0);
        // The bounds depend on the dpi passed in, so the same element yields different pixel
        // positions on different devices.
        Rectangle area = getPixelBounds(dpiX, dpiY);

        int offsetX = 0;
        switch (textAlign) {
        case Left:
            position.x = area.x + offsetX;
            position.y = area.y + area.height / 2 - textHeight / 2;
            break;
        case Right:
            position.x = area.x + area.width - (textWidth + offsetX);
            position.y = area.y + area.height / 2 - textHeight / 2;
            break;
        case Top:
            position.x = area.x + area.width / 2 - textWidth / 2;
            ;
            position.y = area.y + ParametrosGenerador.TEXT_OFFSET.y;
            break;
        case Bottom:
            position.x = area.x + area.width / 2 - textWidth / 2;
            ;
            position.y = area.y + area.height - textHeight
                    - ParametrosGenerador.TEXT_OFFSET.y;
            break;
        case Center:
            position.x = area.x + area.width / 2 - textWidth / 2;
            position.y = area.y + area.height / 2 - textHeight / 2;
            break;
        case LeftTop:
            position.x = area.x + offsetX;
            position.y = area.y + ParametrosGenerador.TEXT_OFFSET.y;
            ;
            break;
        case LeftBottom:
            position.x = area.x + offsetX;
            position.y = area.y + area.height - textHeight
                    - ParametrosGenerador.TEXT_OFFSET.y;
            break;
        case RightTop:
            position.x = area.x + area.width - (textWidth + offsetX);
            position.y = area.y + ParametrosGenerador.TEXT_OFFSET.y;
            break;
        case RightBottom:
            position.x = area.x + area.width - (textWidth + offsetX);
            position.y = area.y + area.height - textHeight
                    - ParametrosGenerador.TEXT_OFFSET.y;
            break;
        default:
            position.x = area.x + offsetX;
            position.y = area.y + ParametrosGenerador.TEXT_OFFSET.y;
        }
        return position;
    }

    /**
     * Starts from the base element's map, makes Name editable, and adds or replaces one entry for
     * each report setting. A setting with no value is shown as an empty string.
     */
    @Override
    public Map<PropertyType, EditorElementProperty> getProperties() {
        Map<PropertyType, EditorElementProperty> properties = super
                .getProperties();

        (properties.get(PropertyType.Name)).editable = true;

        PropertyType type = PropertyType.Repetition;
        properties.put(type, new EditorElementProperty(type, String
                .valueOf(getTipoRepeticion()), true));

        type = PropertyType.Font;
        // Name, size, style and effect are packed into a single string by getTextFontFromParams.
        // setProperty builds the same string to decide whether the font changed.
        if (getFuente() != null) {
            properties.put(type, new EditorElementProperty(type, PropertiesUtils
                    .getTextFontFromParams(getFuente().getName(),
                            getFuente().getSize(), getFuente().getStyle(),
                            getFontEffect()), false));
        } else {
            properties.put(type, new EditorElementProperty(type, "", false));
        }
        type = PropertyType.TTFFont;
        if (getFuenteTTF() != null) {
            properties.put(type, new EditorElementProperty(type, String
                    .valueOf(getFuenteTTF()), false));
        } else {
            properties.put(type, new EditorElementProperty(type, "", false));
        }
        type = PropertyType.FontSize;
        if (getFontSize() != null) {
            properties.put(type, new EditorElementProperty(type, String
                    .valueOf(getFontSize()), true));
        } else {
            properties.put(type, new EditorElementProperty(type, "", true));
        }
        type = PropertyType.Color;
        properties.put(type, new EditorElementProperty(type, PropertiesUtils
                .getTextFromColor(getColor()), false));

        type = PropertyType.ShowMargin;
        properties.put(type, new EditorElementProperty(type, String
                .valueOf(isMostrarMargenes()), true));
        type = PropertyType.MarginLine;
        // Uses the constant's name so that TipoLinea.valueOf in setProperty can parse it back.
        properties.put(type, new EditorElementProperty(type, getTipoMargen()
                .name(), true));
        type = PropertyType.MarginColor;
        properties.put(type, new EditorElementProperty(type, PropertiesUtils
                .getTextFromColor(getColorMargen()), false));

        type = PropertyType.BackgroundColor;
        // Both the background and its color must be present; otherwise the property is left empty.
        if (getFondo() != null && getFondo().getColor() != null) {
            properties.put(type, new EditorElementProperty(type, PropertiesUtils
                    .getTextFromColor(getFondo().getColor()), false));
        } else {
            properties.put(type, new EditorElementProperty(type, "", false));
        }
        return properties;
    }

    /**
     * Each case compares the incoming text with the current value written in the same textual
     * form. Only when they differ does it store the parsed value and set bAlterado. Types not
     * handled here go to the base class.
     */
    @Override
    public void setProperty(EditorElementProperty property) {
        try {
            boolean bAlterado = false;
            switch (property.type) {
            case Repetition:
                if (!property.value.equals(getTipoRepeticion().name())) {
                    this.setTipoRepeticion(TipoRepeticion.valueOf(property.value));
                    bAlterado = true;
                }
                break;
            case Font:
                // A missing font always counts as a change; otherwise the encoded strings are
                // compared.
                if (this.getFuente() == null
                        || !property.value.equals(PropertiesUtils
                                .getTextFontFromParams(this.getFuente()
                                        .getName(), this.getFuente().getSize(),
                                        this.getFuente().getStyle(),
                                        this.getFontEffect()))) {
                    // Builds the font from the name, style and height parsed out of the property
                    // text, matching the Font(name, style, size) argument order.
                    Font f = new Font(PropertiesUtils
                            .getFontName(property.value), PropertiesUtils
                            .getFontStyle(property.value), PropertiesUtils
                            .getFontHeight(property.value));
                    // The effect is stored before the font. setFuente then copies the font's size
                    // into fontSize, so the FontSize property follows the new font.
                    this.setFontEffect(PropertiesUtils
                            .getFontEfect(property.value));
                    this.setFuente(f);
                    bAlterado = true;
                }
                break;
            case FontEffect:
                if (!property.value.equals(this.getFontEffect())) {
                    this.setFontEffect(PropertiesUtils
                            .getTextEfectFromText(property.value));
                }
                break;
            case TTFFont:
                if (!property.value.equals(this.getFuenteTTF())) {
                    this.setFuenteTTF(property.value);
                    bAlterado = true;
                }
                break;
            case FontSize:
                // The current size goes through String.valueOf, so a null size becomes "null" and
                // numeric text counts as a change. Non-numeric text makes Integer.valueOf throw,
                // which the catch below handles.
                if (!property.value.equals(String.valueOf(this.getFontSize()))) {
                    this.setFontSize(Integer.valueOf(property.value));
                    bAlterado = true;
                }
                break;
            case ShowMargin:
                if (!property.value
                        .equals(String.valueOf(this.isMostrarMargenes()))) {
                    // Boolean.valueOf yields true only for "true", ignoring case; any other text
                    // becomes false.
                    this.setMostrarMargenes(Boolean.valueOf(property.value));
                    bAlterado = true;
                }
                break;
            case MarginLine:
                if (!property.value.equals(this.getTipoMargen().name())) {
                    this.setTipoMargen(TipoLinea.valueOf(property.value));
                    bAlterado = true;
                }
                break;
            case Color:
                if (!property.value.equals(PropertiesUtils
                        .getTextFromColor(this.getColor()))) {
                    this.setColor(PropertiesUtils
                            .getColorFromText(property.value));
                    bAlterado = true;
                }
                break;
            case MarginColor:
                if (!property.value.equals(PropertiesUtils
                        .getTextFromColor(this.getColorMargen()))) {
                    this.setColorMargen(PropertiesUtils
                            .getColorFromText(property.value));
                    bAlterado = true;
                }
                break;
            case BackgroundColor:
                // A missing background or background color always counts as a change. The
                // background is replaced with a new Fondo that holds the parsed color.
                if (this.getFondo() == null
                        || this.getFondo().getColor() == null
                        || !property.value.equals(PropertiesUtils
                                .getTextFromColor(this.getFondo().getColor()))) {
                    this.setFondo(new Fondo(PropertiesUtils
                            .getColorFromText(property.value), false));
                    bAlterado = true;
                }
                break;
            default:
                super.setProperty(property);
                break;
            }
            // Observers hear about the element only when a stored value actually changed.
            if (bAlterado) {
                observable.setObservableChanged();
                observable.notifyObservers(this);
            }
        } catch (Exception e) {
            // Parse failures end up here, such as an unknown enum name or a non-numeric size. They
            // are logged, and observers are still notified exactly as if a change had happened.
            ConectorInformes.sendLog("Error setting EditorReportElement property:");
            ConectorInformes.sendLog("\t" + e.toString());
            observable.setObservableChanged();
            observable.notifyObservers(this);
        }
    }

    public TipoRepeticion getTipoRepeticion() {
        return tipoRepeticion;
    }

    public void setTipoRepeticion(TipoRepeticion tipoRepeticion) {
        this.tipoRepeticion = tipoRepeticion;
    }

    public Fondo getFondo() {
        return fondo;
    }

    public void setFondo(Fondo fondo) {
        this.fondo = fondo;
    }

    public Font getFuente() {
        return fuente;
    }

    public int getFontEffect() {
        return fontEffect;
    }

    /**
     * Builds the font from its parts and sets fontSize to the same dimension.
     */
    public void setFuente(String familia, int estilo, int dimension) {
        this.fuente = new Font(familia, estilo, dimension);
        this.setFontSize(dimension);
    }

    /**
     * A null font clears the font but leaves fontSize as it was.
     */
    public void setFuente(Font fuente) {
        this.fuente = fuente;
        if (fuente != null) {
            this.setFontSize(fuente.getSize());
        }
    }

    public void setFontEffect(int effect) {
        // Values outside 0 to 3 fall back to 0; for example, both 5 and -1 store 0.
        if (effect >= 0 && effect <= 3) {
            this.fontEffect = effect;
        } else {
            this.fontEffect = 0;
        }
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public String getFuenteTTF() {
        return fuenteTTF;
    }

    public void setFuenteTTF(String fuenteTTF) {
        this.fuenteTTF = fuenteTTF;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isMostrarMargenes() {
        return mostrarMargenes;
    }

    public void setMostrarMargenes(boolean mostrarMargenes) {
        this.mostrarMargenes = mostrarMargenes;
    }

    public TipoLinea getTipoMargen() {
        return tipoMargen;
    }

    public void setTipoMargen(TipoLinea tipoMargen) {
        this.tipoMargen = tipoMargen;
    }

    public Color getColorMargen() {
        return colorMargen;
    }

    public void setColorMargen(Color colorMargen) {
        this.colorMargen = colorMargen;
    }

}
