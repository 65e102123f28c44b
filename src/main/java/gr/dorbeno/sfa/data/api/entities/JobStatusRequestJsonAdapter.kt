/*
 * Moshi adapter that reads and writes JobStatusRequest as a JSON object with one key. It hands the
 * inner value to a JobStatus adapter obtained from the Moshi instance at construction.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class JobStatusRequestJsonAdapter(
        moshi: Moshi
) : JsonAdapter<JobStatusRequest>() {

    /**
     * selectName returns 0 for JobStatus and -1 for any other key, so the when branches below
     * depend on this position.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("JobStatus")

    private val jobStatusAdapter: JsonAdapter<JobStatus> = moshi.adapter(JobStatus::class.java,
            emptySet(), "jobStatus")

    override fun toString(): String = "GeneratedJsonAdapter(${"JobStatusRequest"})"

    override fun fromJson(reader: JsonReader): JobStatusRequest? {
        var jobStatus: JobStatus? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If the key repeats, the last value wins, and an explicit JSON null fails here
                // rather than after the loop.
                0 -> jobStatus = jobStatusAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("jobStatus", "JobStatus", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing key throws here, so the constructor never receives a null.
        return JobStatusRequest(
                jobStatus = jobStatus ?: throw Util.missingProperty("jobStatus", "JobStatus",
                        reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: JobStatusRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("JobStatus")
        jobStatusAdapter.toJson(writer, value.jobStatus)
        writer.endObject()
    }
}
