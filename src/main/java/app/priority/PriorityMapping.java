/*
 * Two-way mapping between three datatransport Priority constants and the ints 0 to 2, built once
 * in a static block; fromValue and toValue throw for anything not mapped.
 */
package app.priority;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;

import com.google.android.datatransport.Priority;

public abstract class PriorityMapping {
    public static final SparseArray priorityByValue;
    public static final HashMap valueByPriority;

    static {
        priorityByValue = new SparseArray();
        valueByPriority = new HashMap();
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);
        Priority priority;
        // The update clause runs after the body, so priority is assigned before append uses it;
        // append accepts keys in any order, which matters because HashMap key order need not be 0,
        // 1, 2.
        for (Iterator iterator = valueByPriority.keySet().iterator(); iterator.hasNext(); priorityByValue.append((Integer) valueByPriority.get(priority), priority))
            priority = (Priority) iterator.next();

    }

    /**
     * Example: fromValue(2) returns HIGHEST, while fromValue(3) throws IllegalArgumentException.
     */
    public static Priority fromValue(int value) {
        Priority priority = (Priority) priorityByValue.get(value);
        if (priority != null) {
            return priority;
        } else {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
    }

    public static int toValue(Priority priority) {
        Object value = valueByPriority.get(priority);
        if (value != null) {
            return (Integer) value;
        } else {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
    }
}
