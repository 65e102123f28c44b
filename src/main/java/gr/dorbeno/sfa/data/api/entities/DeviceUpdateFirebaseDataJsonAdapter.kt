/*
 * Converts DeviceUpdateFirebaseData to and from a JSON object with the keys DeviceID, DeviceName
 * and FirebaseKey through Moshi. fromJson takes the keys in any order and skips unknown ones, then
 * builds the object only after the closing brace, so all three must be present and non-null.
 * toJson writes the three keys back in a fixed order.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceUpdateFirebaseDataJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceUpdateFirebaseData>() {
  /**
   * The order of these names fixes the indexes 0, 1 and 2 that selectName returns below, so
   * reordering them without changing the when branches would put values into the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("DeviceID", "DeviceName",
      "FirebaseKey")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceID")

  override fun toString(): String = "GeneratedJsonAdapter(DeviceUpdateFirebaseData)"

  override fun fromJson(reader: JsonReader): DeviceUpdateFirebaseData {
    var deviceID: String? = null
    var deviceName: String? = null
    var firebaseKey: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails at once with an error naming both the Kotlin property and
        // the JSON key.
        0 -> deviceID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceID",
            "DeviceID", reader)
        1 -> deviceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceName",
            "DeviceName", reader)
        2 -> firebaseKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "firebaseKey", "FirebaseKey", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent key leaves its holder null and fails here; for example
    // {"DeviceID":"a","DeviceName":"b"} arrives with firebaseKey null and throws for FirebaseKey.
    return DeviceUpdateFirebaseData(
        deviceID = deviceID ?: throw Util.missingProperty("deviceID", "DeviceID", reader),
        deviceName = deviceName ?: throw Util.missingProperty("deviceName", "DeviceName", reader),
        firebaseKey = firebaseKey ?: throw Util.missingProperty("firebaseKey", "FirebaseKey",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: DeviceUpdateFirebaseData?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("DeviceID")
    stringAdapter.toJson(writer, value.deviceID)
    writer.name("DeviceName")
    stringAdapter.toJson(writer, value.deviceName)
    writer.name("FirebaseKey")
    stringAdapter.toJson(writer, value.firebaseKey)
    writer.endObject()
  }
}
