package app.function;

public interface UnaryFunction extends tn.g_2 {
    /**
     * The argument and the result are plain Objects, so callers must cast them.
     */
    Object invoke(Object param);
}
