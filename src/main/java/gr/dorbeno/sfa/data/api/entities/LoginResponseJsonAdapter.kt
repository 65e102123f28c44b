/*
 * Converts between JSON objects and LoginResponse. fromJson reads each key into a nullable local,
 * matching keys by position in options, then builds the object; it throws if SessionId, UserName
 * or ResponseStatus is missing or null. toJson writes all four keys in a fixed order. The String,
 * nullable String and PostResponse adapters are fetched from Moshi once, at construction, and both
 * directions use them.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * @JsonClass
 * data class LoginResponse(
 *    @Json(name = "SessionId")
 *    val sessionId: String,
 *    @Json(name = "UserName")
 *    val userName: String,
 *    @Json(name = "ReferrerUrl")
 *    val referrerUrl: String?,
 *    @Json(name = "ResponseStatus")
 *    val responseStatus: PostResponse
 * )
 * ```
 */
internal class LoginResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LoginResponse>() {
  /**
   * selectName returns a name's index in this list, so the when branches in fromJson depend on
   * this order; reordering it would route values into the wrong fields.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("SessionId", "UserName", "ReferrerUrl",
      "ResponseStatus")

  /**
   * One adapter serves both SessionId and UserName.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sessionId")

  /**
   * Used only for ReferrerUrl, whose result is stored without a null check.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "referrerUrl")

  private val postResponseAdapter: JsonAdapter<PostResponse> =
      moshi.adapter(PostResponse::class.java, emptySet(), "responseStatus")

  /**
   * The capacity matches the text exactly: 21 characters for the prefix, 13 for the type name and
   * 1 for the parenthesis, 35 in all.
   */
  override fun toString(): String = buildString(35) {
    append("GeneratedJsonAdapter(")
    append("LoginResponse")
    append(')')
  }

  /**
   * A local still null after the loop means its key never appeared (missingProperty), while an
   * explicit JSON null for a required key throws inside the loop (unexpectedNull); a repeated key
   * keeps its last value.
   */
  override fun fromJson(reader: JsonReader): LoginResponse {
    var sessionId: String? = null
    var userName: String? = null
    var referrerUrl: String? = null
    var responseStatus: PostResponse? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> sessionId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("sessionId", "SessionId", reader)
        1 -> userName = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("userName", "UserName", reader)
        2 -> referrerUrl = nullableStringAdapter.fromJson(reader)
        3 -> responseStatus = postResponseAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("responseStatus", "ResponseStatus", reader)
        -1 -> {
          // Both the name and its value must be consumed so the reader stays at the next name;
          // skipValue also skips nested objects or arrays.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // referrerUrl stays null whether its key was absent or held null.
    val _result = LoginResponse(
        sessionId = sessionId ?: throw Util.missingProperty("sessionId", "SessionId", reader),
        userName = userName ?: throw Util.missingProperty("userName", "UserName", reader),
        referrerUrl = referrerUrl,
        responseStatus = responseStatus ?: throw Util.missingProperty("responseStatus",
            "ResponseStatus", reader)
    )
    return _result
  }

  /**
   * A null value is rejected rather than written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value: LoginResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("SessionId")
    stringAdapter.toJson(writer, value.sessionId)
    writer.name("UserName")
    stringAdapter.toJson(writer, value.userName)
    writer.name("ReferrerUrl")
    nullableStringAdapter.toJson(writer, value.referrerUrl)
    writer.name("ResponseStatus")
    postResponseAdapter.toJson(writer, value.responseStatus)
    writer.endObject()
  }
}
