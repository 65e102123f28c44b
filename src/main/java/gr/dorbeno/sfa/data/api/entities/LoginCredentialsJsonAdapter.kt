/*
 * Converts LoginCredentials to and from JSON keyed UserName, Password, DeviceID, ProfileID and
 * Code. The three required strings are checked twice: an explicit null fails as soon as it is
 * read, and a missing key fails after the object ends. The two optional strings clear bits in a
 * mask so the constructor can tell absent keys, which default to null, from present ones.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LoginCredentialsJsonAdapter(
        moshi: Moshi
) : JsonAdapter<LoginCredentials>() {
  /**
   * Indices 0 to 4 follow this key order and match the cases in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("UserName", "Password", "DeviceID", "ProfileID", "Code")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userName")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "profileId")

  @Volatile
  private var constructorRef: Constructor<LoginCredentials>? = null

  override fun toString(): String =
      buildString(38) { append("GeneratedJsonAdapter(").append("LoginCredentials").append(')') }

  override fun fromJson(reader: JsonReader): LoginCredentials {
    // Only bits 3 and 4 are ever cleared; bits 0 to 2 stay set, but the values passed for them are
    // already checked non-null. For a body with just the three required keys the mask stays -1 and
    // both optional fields come out null.
    var i = -1
    var userName: String? = null
    var password: String? = null
    var deviceId: String? = null
    var profileId: String? = null
    var verificationCode: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // userName
          userName = stringAdapter.fromJson(reader)
          // A present key with a null value throws here rather than being treated as absent.
          if (userName == null) {
            throw Util.unexpectedNull("userName", "UserName", reader)
          }
        }
        1 -> {
          // password
          password = stringAdapter.fromJson(reader)
          if (password == null) {
            throw Util.unexpectedNull("password", "Password", reader)
          }
        }
        2 -> {
          // deviceId
          deviceId = stringAdapter.fromJson(reader)
          if (deviceId == null) {
            throw Util.unexpectedNull("deviceId", "DeviceID", reader)
          }
        }
        3 -> {
          // profileId
          profileId = nullableStringAdapter.fromJson(reader)
          i = i and 0xFFFFFFF7L.toInt()
        }
        4 -> {
          // verificationCode
          verificationCode = nullableStringAdapter.fromJson(reader)
          i = i and 0xFFFFFFEFL.toInt()
        }
        -1 -> {
          // Unknown name, skip
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<LoginCredentials> = this.constructorRef ?: LoginCredentials::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Any required key that never appeared throws here, after the whole object has been consumed.
    return localConstructor.newInstance(
        userName ?: throw Util.missingProperty("userName", "UserName", reader),
        password ?: throw Util.missingProperty("password", "Password", reader),
        deviceId ?: throw Util.missingProperty("deviceId", "DeviceID", reader),
        profileId,
        verificationCode,
        i,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: LoginCredentials?) {
    // Null is rejected; callers must wrap the adapter with nullSafe to write null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("UserName")
    stringAdapter.toJson(writer, value.userName)
    writer.name("Password")
    stringAdapter.toJson(writer, value.password)
    writer.name("DeviceID")
    stringAdapter.toJson(writer, value.deviceId)
    writer.name("ProfileID")
    nullableStringAdapter.toJson(writer, value.profileId)
    writer.name("Code")
    nullableStringAdapter.toJson(writer, value.verificationCode)
    writer.endObject()
  }
}
