package gr.dorbeno.sfa.ui.bubbleactions;

/**
 * A callback which is executed when an action is picked.
 */
public interface Callback {
    /**
     * Action has been picked, do sth.
     */
    public void doAction();
}
