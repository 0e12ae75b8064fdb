package es.altenor.informes.modelo;

/**
 * Contar counts the values received: Operacion adds one to the running value for each.
 */
public enum Operador
{
    Suma,
    Resta,
    Multiplicacion,
    Division,
    Contar,
}
