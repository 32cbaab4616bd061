/*
 * Function type whose invoke takes one Object and returns one.
 */
package app.function;

public interface UnaryFunction extends kotlin.Function {
    Object invoke(Object param);
}
