package alpha.draw.store;

import java.util.Arrays;
import java.util.List;

public abstract class Lists {

    /**
     * Builds a three-element list in argument order through Arrays.asList.
     */
    public static List listOf(Object a, Object b, Object c) {
        return Arrays.asList(a, b, c);
    }
}
