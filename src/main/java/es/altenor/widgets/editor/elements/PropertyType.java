package es.altenor.widgets.editor.elements;

/**
 * Tipos de propiedad de los elementos del editor. El nombre de cada constante es también la clave
 * de su texto en el grupo "EditorElement", y el orden de declaración es el orden en que el visor
 * de propiedades muestra las filas (Width, Height y Repetition van antes de DataFieldType).
 */
public enum PropertyType {
	// Identificación
	Name,
	/**
	 * Renaming a constant also changes the text key it is looked up by. The mixed-case and
	 * upper-case spellings must stay exactly as they are.
	 */
	Type,
	Path,
	SectionType,
	Text,
	// Posición y tamaño
	PositionX,
	PositionY,
	/**
	 * Moving a constant moves its row in the property viewer.
	 */
	Width,
	Height,
	Repetition,
	// Secciones
	Floating,
	Extensible,
	SPACING,
	SUBSECTIONS_MARGIN,
	// Datos del campo
	DataFieldType,
	DocumentField,
	Field,
	CalculatedType,
	AcumulationType,
	Operation,
	FORMULA,
	PERIOD,
	Mask,
	TextAdjust,
	TextAlign,
	FieldAlign,
	Angle,
	TextAngle,
	// Fuentes y colores
	Font,
	TTFFont,
	FontSize,
	FontEffect,
	Fonts,
	Separator,
	Color,
	BackgroundColor,
	// Márgenes y líneas
	ShowMargin,
	MarginLine,
	MarginColor,
	LineWidth,
	LineRound,
	LineStyle,
	LineColor,
	Reverse,
	// Imágenes, códigos de barras, condiciones, gráficas y textos
	Picture,
	IsLogo,
	BarCode,
	CodeBarMask,
	ShowText,
	Conditions,
	ShowDetail,
	DetailPositionX,
	DetailPositionY,
	DetailWidth,
	DetailHeight,
	CHART_CONFIGURATION,
	EXTENDED_TEXT
}
