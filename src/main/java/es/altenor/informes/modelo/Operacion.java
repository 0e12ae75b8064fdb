/*
 * Holds one Operador, fixed at construction, and applies it to a pair of Integer or Double values.
 * A missing operand or a zero divisor gives null instead of an exception. The two methods follow
 * the same switch and differ only in number type, so a change to one operator's rule has to be
 * made in both.
 */
package es.altenor.informes.modelo;

// Aplica un operador sobre dos valores numericos.
public class Operacion
{
    /**
     * No setter exists, so each instance applies the same operator for its whole lifetime.
     */
    private Operador operador;

    public Operacion( Operador operador )
    {
        this.operador = operador;
    }
    
    public Operador getOperador()
    {
        return operador;
    }
    
    /**
     * Returns null when either operand is null or when dividing by zero. Contar adds one to the
     * running value for each value received. Integer arithmetic wraps on overflow.
     */
    public Integer operarInteger( Integer valor1, Integer valor2 )
    {
        Integer resultado = null;
        if ( valor1 != null && valor2 != null )
        {
            // Both operands are non-null here, so unboxing cannot fail. A null operador, however,
            // makes this switch throw NullPointerException.
            switch(operador)
            {
            case Suma:
                resultado = valor1 + valor2;
                break;
                
            case Resta:
                resultado = valor1 - valor2;
                break;
                
            case Multiplicacion:
                resultado = valor1 * valor2;
                break;
                
            case Division:
                // Integer division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
                if ( valor2 != 0 )
                {
                    resultado = valor1 / valor2;
                }
                break;
                
            case Contar:
                // valor2 is ignored, but it still has to be non-null because the null check above
                // runs first.
                resultado = valor1 + 1;
                break;
                
            default:
                break;        
            }
        }
        return resultado;
    }
    
    public Double operarDouble( Double valor1, Double valor2 )
    {
        Double resultado = null;
        if ( valor1 != null && valor2 != null )
        {
            switch(operador)
            {
            case Suma:
                resultado = valor1 + valor2;
                break;
                
            case Resta:
                resultado = valor1 - valor2;
                break;
                
            case Multiplicacion:
                resultado = valor1 * valor2;
                break;
                
            case Division:
                // The unboxed comparison treats -0.0 as equal to 0.0, so both give null. A NaN
                // divisor passes the check and the result is NaN.
                if ( valor2 != 0.0 )
                {
                    resultado = valor1 / valor2;
                }
                break;
                
            case Contar:
                // Adds 1.0 to the first operand, so 2.5 becomes 3.5.
                resultado = valor1 + 1;
                break;
                
            default:
                break;        
            }
        }
        return resultado;
    }
}
