// Stand-in for Firestore's FieldValue: the increment sentinel, applied to the stored value on set/update.
package com.google.firebase.firestore;

public abstract class FieldValue {
    FieldValue() {
    }

    public static FieldValue increment(long l) {
        return new Increment(l);
    }

    public static FieldValue increment(double l) {
        return new Increment(l);
    }

    /** The new value of a field whose current value is old (DocumentStore.MISSING when absent). */
    abstract Object apply(Object old);

    static final class Increment extends FieldValue {
        final Number operand;

        Increment(Number operand) {
            this.operand = operand;
        }

        @Override
        Object apply(Object old) {
            Number base = old instanceof Number ? (Number) old : 0L;
            boolean integral = (base instanceof Long || base instanceof Integer)
                    && (operand instanceof Long || operand instanceof Integer);
            return integral ? (Object) (base.longValue() + operand.longValue())
                    : (Object) (base.doubleValue() + operand.doubleValue());
        }
    }
}
