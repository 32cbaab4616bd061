/*
 * Declares a one-method untyped Object-to-Object function, so a lambda can implement it.
 */
package app.function2;

public interface Transformer {
  public abstract Object apply(Object object);
}
