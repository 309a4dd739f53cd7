package app.priority;

import android.util.SparseArray;

import java.util.HashMap;

import n0.d_2;

public abstract class PriorityMapping {

    /**
     * Reverse table from value to priority, filled only by the static block below.
     */
    public static final SparseArray<d_2> priorityLevels;
    public static final HashMap<d_2, Integer> priorityValues;

    static {
        priorityLevels = new SparseArray<>();
        priorityValues = new HashMap<>();

        // Values must stay unique; a duplicate would let one priority replace another in
        // priorityLevels.
        priorityValues.put(d_2.DEFAULT, 0);
        priorityValues.put(d_2.VERY_LOW, 1);
        priorityValues.put(d_2.HIGHEST, 2);

        // Derived from priorityValues, so both tables always hold the same pairs.
        for (d_2 priority : priorityValues.keySet()) {
            // HashMap key order is unspecified; SparseArray.append still sorts keys that arrive
            // out of order.
            priorityLevels.append(priorityValues.get(priority), priority);
        }
    }

    /**
     * Allows the retrieval of the integer value representing a Priority.
     *
     * @param p The priority to translate into a value.
     * @return The integer value representing the priority p.
     */
    public static int toValue(d_2 p) {
        Integer priority = priorityValues.get(p);
        // A priority absent from the map, or a null argument, ends here.
        if (priority == null)
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + p);
        else
            return priority;
    }

    /**
     * Allows the retrieval of the Priority associated with the given value.
     *
     * @param priorityValue The value to translate into a Priority.
     * @return The Priority associated with the priorityValue.
     */
    public static d_2 toPriority(int priorityValue) {
        d_2 priority = priorityLevels.get(priorityValue);
        // Only 0, 1 and 2 have entries; any other value throws.
        if (priority == null)
            throw new IllegalArgumentException(g.a_2.a(priorityValue, "Unknown Priority for value "));
        else
            return priority;
    }
}
