/*
 * Extends kotlin.Function without adding any method or constant.
 */
package app.function;

public interface ChangeCallback extends kotlin.Function {
}
