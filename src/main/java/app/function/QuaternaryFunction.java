/*
 * Function type taking four Objects through apply, returning an Object.
 */
package app.function;

public interface QuaternaryFunction extends kotlin.Function {
    Object apply(Object param, Object param2, Object param3, Object param4);
}
