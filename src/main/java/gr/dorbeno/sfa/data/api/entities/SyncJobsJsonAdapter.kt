/*
 * Maps a JSON object holding a "Jobs" array to SyncJobs and back through one list-of-Job adapter
 * taken from Moshi at construction. Unknown keys are skipped on read, and a repeated "Jobs" key
 * keeps its last value.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SyncJobsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SyncJobs>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Jobs")

  private val jobsAdapter: JsonAdapter<List<Job>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Job::class.java), emptySet(),
      "jobs")

  /**
   * Capacity 30 is the exact length of "GeneratedJsonAdapter(SyncJobs)".
   */
  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("SyncJobs").append(')')
   }

  override fun fromJson(reader: JsonReader): SyncJobs {
    var jobs: List<Job>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          jobs = jobsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("jobs", "Jobs", reader)
        }
        -1 -> {
          // selectName leaves an unmatched name unread, so it must be skipped before its value.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent "Jobs" key throws here; a present but null one already threw inside the loop.
    return SyncJobs(
        jobs = jobs ?: throw Util.missingProperty("jobs", "Jobs", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: SyncJobs?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Jobs")
    jobsAdapter.toJson(writer, value.jobs)
    writer.endObject()
  }
}
