/*
 * Copies a list element by element through getClone, and filters null or empty-text elements out
 * of an array.
 */
package gr.dorbeno.sfa.utils;

import gr.dorbeno.sfa.utils.interfaces.CanBeCloned;

import java.util.ArrayList;

public class ArrayUtils {

    /**
     * A null list gives null; otherwise a new list holds each element's getClone result in the
     * original order.
     */
    public static <T extends CanBeCloned> ArrayList<T> clone(ArrayList<T> orig, Class<T> clazz) {
        if (orig == null) {
            return null;
        }
        ArrayList<T> cloned = new ArrayList<>();
        for (T item: orig) {
            CanBeCloned c = (CanBeCloned) item.getClone();
            cloned.add((T) c);
        }
        return cloned;
    }

    public static <T> ArrayList<T> removeEmptyElements(T[] list) {
        ArrayList<T> ret = new ArrayList<>();
        for (T element: list) {
            // An element is dropped when it is null or its toString is empty, so {"a", null, ""}
            // keeps only "a".
            if (element != null && !element.toString().equals("")) {
                ret.add(element);
            }
        }
        return ret;
    }
}
