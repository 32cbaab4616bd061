/*
 * Function type taking six Objects through apply, returning an Object.
 */
package app.function;

public interface SenaryFunction extends kotlin.Function {
    Object apply(Object param, Object param2, Object param3,
            Object param4, Object param5, Object param6);
}
