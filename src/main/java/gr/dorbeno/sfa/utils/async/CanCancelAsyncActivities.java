/*
 * Lets an object cancel its pending async work and report whether that has happened.
 */
package gr.dorbeno.sfa.utils.async;

public interface CanCancelAsyncActivities {
	void cancelAsyncActivities();
	boolean asyncActivitiesCanceled();
}
