package gr.dorbeno.sfa.main

/**
 * Singleton function object returning a fixed termination message string.
 */
internal object SFAApplicationOnTerminateClosure : Function0<String> {
    override fun invoke(): String {
        return "Terminating application"
    }
}
