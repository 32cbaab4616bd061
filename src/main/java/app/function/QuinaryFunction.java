/*
 * Function type whose invoke takes five Objects, returning an Object.
 */
package app.function;

public interface QuinaryFunction extends kotlin.Function {
    Object invoke(Object param, Object param2, Object param3,
            Object param4, Object param5);
}
