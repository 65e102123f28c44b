/*
 * Declares one method for objects that can return a copy of themselves as Object.
 */
package gr.dorbeno.sfa.utils.interfaces;

public interface CanBeCloned {
    Object getClone();
}
