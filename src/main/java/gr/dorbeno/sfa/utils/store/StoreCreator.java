/*
 * Produces a Store, so whoever supplies the creator decides which Store class is built.
 */
package gr.dorbeno.sfa.utils.store;

public interface StoreCreator {
    public Store createStore();
}
