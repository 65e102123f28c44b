package gr.dorbeno.sfa.utils

object ImageUtils {

    /**
     * Exposed to Java as a static field of ImageUtils.
     */
    @JvmStatic
    public var usesDownloads = false
}
