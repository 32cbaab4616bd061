package app.function;

/**
 * Zero-argument form; the other forms in this package take one to six arguments.
 */
public interface NullaryFunction extends kotlin.Function {
    /**
     * Invokes the function with no arguments and returns a result.
     * 
     * @return The result of the function invocation.
     */
    Object invoke();
}
