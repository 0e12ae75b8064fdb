package es.altenor.informes.vista;

/**
 * Diálogo para el control de la creación y/o edición de fórmulas
 * 
 * 
 */
public class FormulaDialog {
}
