/*
 * Builds strings shaped like Name[a=1, b=2] from the class's simple name, a ';'-separated list of
 * field names, and a values array in the same order. Fields "a;b" with values {1, 2} on class
 * Point give "Point[a=1, b=2]".
 */
package alpha.sticker.pixel;

public abstract class ReflectiveToString {

    public static String formatFields(Object[] values, Class clazz, String foldedFields) {
        // Field names are separated by ';', an empty string means no fields
        final String[] fields = foldedFields.length() == 0 ? new String[]{} : foldedFields.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(clazz.getSimpleName());
        builder.append("[");

        for(int i = 0; i < fields.length; i++) {
            builder.append(fields[i]);
            builder.append("=");
            // values must have at least as many entries as there are field names; otherwise this
            // index throws.
            builder.append(values[i]);
            if (i != fields.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");

        return builder.toString();
    }
}
