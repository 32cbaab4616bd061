/*
 * Declares queries on a described type: its name, SerialKind, element count, index-based names and
 * types, nested descriptors, flags and annotations. DefaultImpls gives static fallbacks (false for
 * two boolean checks, an empty annotation list) that ignore the instance passed in.
 */
package app.descriptor;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlinx.serialization.descriptors.SerialKind;

public interface ClassDescriptor {
    int getCount();

    int indexOfName(String name);

    ClassDescriptor getParameter(int index);

    List getAnnotations();

    SerialKind getKind();

    String getName();

    String getNameAt(int index);

    List getTypesAt(int index);

    boolean hasFlag(int param);

    boolean isSuspend();


    boolean isInline();

    abstract class DefaultImpls {

        public static boolean isReifiedFalse(ClassDescriptor instance) {
            return false;
        }

        public static boolean isLocalFalse(ClassDescriptor instance) {
            return false;
        }

        public static List emptyAnnotations(ClassDescriptor instance) {
            // The result depends on CollectionsKt.emptyList() alone, not on instance.
            return CollectionsKt.emptyList();
        }
    }
}
