/*
 * Declares a single callback that is handed an AsyncContext to run one block of work.
 */
package gr.dorbeno.sfa.utils.async;

public interface AsyncBlock {
	void run(AsyncContext context);
}
