package es.altenor.informes.modelo;

/**
 * Contar has no branch in Operacion, so operating with it there always yields null.
 */
public enum Operador
{
    Suma,
    Resta,
    Multiplicacion,
    Division,
    Contar,
}
