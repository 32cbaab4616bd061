/*
 * Function type whose invoke takes two Objects and returns one.
 */
package app.function;

public interface BinaryFunction extends kotlin.Function {
    Object invoke(Object param, Object param2);
}
