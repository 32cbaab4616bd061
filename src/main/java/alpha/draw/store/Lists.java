package alpha.draw.store;

import java.util.List;

public abstract class Lists {

    /**
     * Builds a three-element list in argument order through ListFactory.of.
     */
    public static List listOf(Object a, Object b, Object c) {
        return ListFactory.of(new Object[]{a, b, c});
    }
}
