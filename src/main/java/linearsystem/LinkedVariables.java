/*
 * Stores one row's coefficients as a singly linked list spread over three parallel arrays:
 * variable ids, next-slot links and values. The links run in ascending variable-id order starting
 * from head. put and addToVariable either update an entry in place or splice a new one in. A new
 * entry takes the next sequential slot, then a freed slot, and only then doubled arrays. remove
 * and addToVariable unlink entries. Each insert calls addToRow and bumps usageInRowCount on the
 * variable. updateFromRow substitutes another row's terms for one variable. Every traversal starts
 * at head and follows nextIndices for at most size steps.
 */
package linearsystem;

import java.util.Arrays;

// Row storage as a linked list in parallel arrays, kept ordered by variable id.
public class LinkedVariables implements LinearRow.RowVariables {
    /**
     * Magnitude below which addToVariable treats an increment or a resulting sum as zero; put
     * ignores it and removes only on an exact 0.
     */
    private static float EPSILON = 0.001f;
    /**
     * Count of linked entries; every walk also stops after size steps, so it bounds traversal of
     * the link chain.
     */
    int size = 0;
    private int capacity = 8;
    private SolverVariable lastVariable = null;
    /**
     * Slot arrays indexed alike: variableIds[s] holds the id (-1 once remove frees the slot),
     * values[s] its coefficient, nextIndices[s] the following slot or -1 at the end.
     */
    private int[] variableIds = new int[capacity];
    private int[] nextIndices = new int[capacity];
    private float[] values = new float[capacity];
    /**
     * Slot of the entry with the smallest id, or -1 when the list is empty.
     */
    private int head = -1;
    /**
     * Highest slot handed out in sequence; while full is set, remove points it at the slot just
     * freed so the next insert can take it.
     */
    private int tail = -1;
    /**
     * Set once sequential slots run out; inserts then stop advancing tail and look for freed slots
     * instead.
     */
    private boolean full = false;
    /**
     * The owning row, passed to addToRow and removeFromRow so each variable tracks the rows that
     * use it.
     */
    private final LinearRow row;
    /**
     * indexedVariables maps a stored id back to its SolverVariable for getVariable, clear and
     * toString.
     */
    protected final VariableCache cache;

    LinkedVariables(LinearRow row, VariableCache cache) {
        this.row = row;
        this.cache = cache;
    }

    @Override
    public float updateFromRow(LinearRow linearRow, boolean removeFromRow) {
        // Read before remove, because remove unlinks the entry.
        float value = get(linearRow.variable);
        remove(linearRow.variable, removeFromRow);
        LinearRow.RowVariables vars = linearRow.variables;
        int size = vars.size();
        for (int i = 0; i < size; i++) {
            SolverVariable variable = vars.getVariable(i);
            float amount = vars.get(variable);
            addToVariable(variable, amount * value, removeFromRow);
        }
        return value;
    }

    @Override
    public SolverVariable getVariable(int index) {
        // Walks the chain from head, so index counts in id order, not slot order; an index at or
        // past size gives null.
        int i = head;
        for (int j = 0; i != -1 && j < size; j++) {
            if (j == index) {
                return cache.indexedVariables[variableIds[i]];
            }
            i = nextIndices[i];
        }
        return null;
    }

    @Override
    public void invert() {
        int i = head;
        for (int j = 0; i != -1 && j < size; j++) {
            values[i] *= -1;
            i = nextIndices[i];
        }
    }

    @Override
    public final void clear() {
        int i = head;
        for (int j = 0; i != -1 && j < size; j++) {
            SolverVariable variable = cache.indexedVariables[variableIds[i]];
            if (variable != null) {
                variable.removeFromRow(row);
            }
            i = nextIndices[i];
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    @Override
    public final void put(SolverVariable variable, float value) {
        if (value == 0) {
            remove(variable, true);
            return;
        }
        // Empty list: the entry goes into slot 0 and becomes head.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.usageInRowCount++;
            variable.addToRow(row);
            size++;
            if (!full) {
                tail++;
                if (tail >= this.variableIds.length) {
                    full = true;
                    tail = this.variableIds.length - 1;
                }
            }
        } else {
            int current = head;
            int previous = -1;
            // Scans all entries: returns on a matching id, otherwise leaves previous at the last
            // entry with a smaller id, which is where the new entry is spliced after.
            for (int localSize = 0; current != -1 && localSize < size; localSize++) {
                if (variableIds[current] == variable.id) {
                    values[current] = value;
                    return;
                }
                if (variableIds[current] < variable.id) {
                    previous = current;
                }
                current = nextIndices[current];
            }
            // Chooses a slot: normally the one after tail; when full, the slot tail points at if
            // remove freed it (id -1), otherwise none yet.
            int nextId = tail + 1;
            if (full) {
                if (variableIds[tail] != -1) {
                    nextId = variableIds.length;
                } else {
                    nextId = tail;
                }
            }
            // With no slot from tail but fewer entries than slots, takes the first freed slot
            // found by a linear scan.
            if (nextId >= variableIds.length && size < variableIds.length) {
                for (int i = 0; i < variableIds.length; i++) {
                    if (variableIds[i] == -1) {
                        nextId = i;
                        break;
                    }
                }
            }
            // No free slot, so capacity doubles and the first new slot is used. Example: 8 slots
            // all used with tail 7 gives nextId 8, the arrays grow to 16, tail is set to 7 and
            // then advanced to 8 below.
            if (nextId >= variableIds.length) {
                nextId = variableIds.length;
                capacity *= 2;
                full = false;
                tail = nextId - 1;
                values = Arrays.copyOf(values, capacity);
                variableIds = Arrays.copyOf(variableIds, capacity);
                nextIndices = Arrays.copyOf(nextIndices, capacity);
            }
            variableIds[nextId] = variable.id;
            values[nextId] = value;
            // Splices after previous, or at the front when every stored id is larger, keeping
            // ascending id order.
            if (previous != -1) {
                nextIndices[nextId] = nextIndices[previous];
                nextIndices[previous] = nextId;
            } else {
                nextIndices[nextId] = head;
                head = nextId;
            }
            variable.usageInRowCount++;
            variable.addToRow(row);
            size++;
            if (!full) {
                tail++;
            }
            // Marks full once entries fill every slot or tail passes the end, switching later
            // inserts to slot reuse.
            if (size >= variableIds.length) {
                full = true;
            }
            if (tail >= variableIds.length) {
                full = true;
                tail = variableIds.length - 1;
            }
        }
    }

    @Override
    public final float get(SolverVariable variable) {
        // Returns 0 for an absent variable, so a missing term and a zero term look the same to
        // callers.
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                return values[current];
            }
            current = nextIndices[current];
        }
        return 0;
    }

    @Override
    public final float remove(SolverVariable variable, boolean removeFromRow) {
        if (lastVariable == variable) {
            lastVariable = null;
        }
        if (head == -1) {
            return 0;
        }
        int current = head;
        int previous = -1;
        int i = 0;
        while (current != -1 && i < size) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }
                if (removeFromRow) {
                    variable.removeFromRow(row);
                }
                variable.usageInRowCount--;
                size--;
                variableIds[current] = -1;
                // When full, tail is pointed at the freed slot so the next insert reuses it
                // directly.
                if (full) {
                    tail = current;
                }
                return values[current];
            }
            previous = current;
            current = nextIndices[current];
            i++;
        }
        return 0;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(SolverVariable variable) {
        if (head == -1) {
            return false;
        }
        int current = head;
        for (int j = 0; current != -1 && j < size; j++) {
            if (variableIds[current] == variable.id) {
                return true;
            }
            current = nextIndices[current];
        }
        return false;
    }

    @Override
    public void addToVariable(SolverVariable variable, float value, boolean removeFromRow) {
        if (value > -EPSILON && value < EPSILON) {
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.usageInRowCount++;
            variable.addToRow(row);
            size++;
            if (!full) {
                tail++;
                if (tail >= this.variableIds.length) {
                    full = true;
                    tail = this.variableIds.length - 1;
                }
            }
        } else {
            int current = head;
            int previous = -1;
            for (int i = 0; current != -1 && i < size; i++) {
                if (variableIds[current] == variable.id) {
                    float newValue = values[current] + value;
                    if (newValue > -EPSILON && newValue < EPSILON) {
                        newValue = 0;
                    }
                    values[current] = newValue;
                    if (newValue == 0) {
                        if (current == head) {
                            head = nextIndices[current];
                        } else {
                            nextIndices[previous] = nextIndices[current];
                        }
                        if (removeFromRow) {
                            variable.removeFromRow(row);
                        }
                        if (full) {
                            tail = current;
                        }
                        variable.usageInRowCount--;
                        size--;
                    }
                    return;
                }
                if (variableIds[current] < variable.id) {
                    previous = current;
                }
                current = nextIndices[current];
            }
            // Same slot selection and growth as in put.
            int nextId = tail + 1;
            if (full) {
                if (variableIds[tail] != -1) {
                    nextId = variableIds.length;
                } else {
                    nextId = tail;
                }
            }
            if (nextId >= variableIds.length && size < variableIds.length) {
                for (int i = 0; i < variableIds.length; i++) {
                    if (variableIds[i] == -1) {
                        nextId = i;
                        break;
                    }
                }
            }
            if (nextId >= variableIds.length) {
                nextId = variableIds.length;
                capacity *= 2;
                full = false;
                tail = nextId - 1;
                this.values = Arrays.copyOf(this.values, capacity);
                this.variableIds = Arrays.copyOf(this.variableIds, capacity);
                this.nextIndices = Arrays.copyOf(this.nextIndices, capacity);
            }
            variableIds[nextId] = variable.id;
            values[nextId] = value;
            if (previous != -1) {
                nextIndices[nextId] = nextIndices[previous];
                nextIndices[previous] = nextId;
            } else {
                nextIndices[nextId] = head;
                head = nextId;
            }
            variable.usageInRowCount++;
            variable.addToRow(row);
            size++;
            if (!full) {
                tail++;
            }
            if (tail >= variableIds.length) {
                full = true;
                tail = variableIds.length - 1;
            }
        }
    }

    @Override
    public float getValueAt(int index) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            if (i == index) {
                return values[current];
            }
            current = nextIndices[current];
        }
        return 0;
    }

    @Override
    public void divide(float value) {
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            values[current] /= value;
            current = nextIndices[current];
        }
    }

    @Override
    public String toString() {
        String result = "";
        int current = head;
        for (int i = 0; current != -1 && i < size; i++) {
            result += " -> ";
            result += values[current] + " : ";
            result += cache.indexedVariables[variableIds[current]];
            current = nextIndices[current];
        }
        return result;
    }
}
