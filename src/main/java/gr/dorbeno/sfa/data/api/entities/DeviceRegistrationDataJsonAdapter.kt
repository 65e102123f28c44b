/*
 * Converts DeviceRegistrationData to and from a JSON object with five required string keys.
 * fromJson fills one nullable local per key while streaming the object, then builds the data class
 * only after the object ends. toJson writes the five keys back in a fixed order. A single string
 * adapter serves all fields in both directions.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceRegistrationDataJsonAdapter(moshi: Moshi) :
    JsonAdapter<DeviceRegistrationData>() {
  /**
   * Position in this list is the index selectName returns, so branches 0 to 4 below must keep this
   * same order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("UserName", "Password", "DeviceID",
      "DeviceName", "FirebaseKey")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userName")

  /**
   * 44 is the exact length of the result: 21 prefix characters, 22 for the class name and one
   * closing parenthesis.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("DeviceRegistrationData").append(')')
  }

  override fun fromJson(reader: JsonReader): DeviceRegistrationData {
    var userName: String? = null
    var password: String? = null
    var deviceID: String? = null
    var deviceName: String? = null
    var firebaseKey: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key simply overwrites the earlier value, and an explicit null throws at once
      // rather than counting as absent.
      when (reader.selectName(options)) {
        0 -> userName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userName",
            "UserName", reader)
        1 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
            "Password", reader)
        2 -> deviceID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceID",
            "DeviceID", reader)
        3 -> deviceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceName",
            "DeviceName", reader)
        4 -> firebaseKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firebaseKey",
            "FirebaseKey", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are checked in order, so input holding only UserName and Password throws
    // missingProperty for deviceID.
    return DeviceRegistrationData(
        userName = userName ?: throw Util.missingProperty("userName", "UserName", reader),
        password = password ?: throw Util.missingProperty("password", "Password", reader),
        deviceID = deviceID ?: throw Util.missingProperty("deviceID", "DeviceID", reader),
        deviceName = deviceName ?: throw Util.missingProperty("deviceName", "DeviceName", reader),
        firebaseKey = firebaseKey ?: throw Util.missingProperty("firebaseKey", "FirebaseKey", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: DeviceRegistrationData?) {
    // Null is rejected here; callers that need null output must wrap the adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("UserName")
    stringAdapter.toJson(writer, value.userName)
    writer.name("Password")
    stringAdapter.toJson(writer, value.password)
    writer.name("DeviceID")
    stringAdapter.toJson(writer, value.deviceID)
    writer.name("DeviceName")
    stringAdapter.toJson(writer, value.deviceName)
    writer.name("FirebaseKey")
    stringAdapter.toJson(writer, value.firebaseKey)
    writer.endObject()
  }
}
