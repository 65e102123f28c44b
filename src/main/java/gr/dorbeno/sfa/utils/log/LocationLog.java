/*
 * Plain record of one location report whose public fields LocationLogTask fills in before writing
 * it to Firebase.
 */
package gr.dorbeno.sfa.utils.log;

public class LocationLog {
    @SuppressWarnings("unused")
    public LocationLog() {
    }

    public double latitude;
    public double longitude;
    /**
     * Milliseconds since the epoch, taken when the task runs.
     */
    public long ts;
    public String version;
    public String ip;

}
