/*
 * Wraps an Android XmlPullParser over an in-memory XML string and adds helpers that read trimmed,
 * optionally resolved attribute values and element text. createParser stores the source and calls
 * reset, which opens a fresh parser already positioned on the root start tag; reset can be called
 * again to re-read the same string from the start. The navigation helpers skip, parseChildren and
 * drillToChild all move the shared parser forward from its current event, so callers must keep
 * track of where each call leaves it.
 */
package gr.dorbeno.sfa.utils

import android.util.Xml
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.DataResolver
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

class XmlPullUtils(private val resolver: DataResolver? = null) {

  private var parser: XmlPullParser? = null
  private lateinit var sourceString: String
  private var stringReader: StringReader? = null

  /**
   * Must be called before reset, because reset reads the lateinit sourceString and would throw if
   * it were unset.
   */
  fun createParser(commandBodyText: String): XmlPullParser? {
    sourceString = commandBodyText
    reset()
    return parser
  }

  /**
   * Closes the previous reader first, then moves the new parser to the root element's START_TAG,
   * so callers can read root attributes immediately.
   */
  fun reset() {
    close()
    parser = Xml.newPullParser().also {
      it.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
      stringReader = StringReader(sourceString)
      it.setInput(stringReader)
      it.nextTag()
    }
  }

  fun close() {
    try {
      stringReader?.close()
      stringReader = null
    } catch (e: Exception) {
    }
  }

  /**
   * Counts nesting depth from the current START_TAG and stops on its matching END_TAG; for
   * example, <a><b/></a> gives depth 2 on b's START_TAG, 1 on its END_TAG and 0 on a's END_TAG.
   */
  fun skip() {
    if ((parser?.eventType ?: -1) != XmlPullParser.START_TAG)
      throw IllegalStateException()
    var depth = 1
    while (depth != 0) {
      when (parser?.next() ?: -1) {
        XmlPullParser.END_TAG -> depth--
        XmlPullParser.START_TAG -> depth++
      }
    }
  }

  /**
   * Trims the raw value and then passes it to the resolver; a null result from the resolver keeps
   * the trimmed value, and a missing attribute gives defaultValue.
   */
  @JvmOverloads
  fun getAttributeValue(attrName: String, defaultValue: String? = null): String? =
    parser?.getAttributeValue(null, attrName)?.trim().let { resolver?.resolveData(it) ?: it } ?: defaultValue

  @JvmOverloads
  fun getBoolAttributeValue(attrName: String, defaultValue: Boolean = false): Boolean =
    getAttributeValue(attrName)?.let {
      // A value starting with '#' is resolved through DataBindingResolver; a null result becomes
      // "", and a blank value returns defaultValue.
      if (it.startsWith("#")) {
        DataBindingResolver.resolve(it.toExpression()) ?: ""
      } else {
        it
      }
    }?.let { if (it.isBlank()) defaultValue else it.isTrue() } ?: defaultValue

  @JvmOverloads
  fun getIntAttributeValue(attrName: String, defaultValue: Int = 0): Int =
    getAttributeValue(attrName)?.toIntOrNull() ?: defaultValue

  @JvmOverloads
  fun getFloatAttributeValue(attrName: String, defaultValue: Float = 0f): Float =
    getAttributeValue(attrName)?.toFloatOrNull() ?: defaultValue

  /**
   * Requires the parser to be on START_TAG element and leaves it on the matching END_TAG; elements
   * with no text give "".
   */
  fun getElementText(element: String): String {
    var result = ""
    parser?.require(XmlPullParser.START_TAG, null, element)
    if (parser?.next() == XmlPullParser.TEXT) {
      result = parser?.text ?: ""
      parser?.nextTag()
    }
    parser?.require(XmlPullParser.END_TAG, null, element)
    var start = 0
    var end = result.length - 1

    // Trim characters <= ' ' from both ends
    var leadingWhitespace = true
    // Trims characters with code 32 or lower, which includes space and control characters, from
    // both ends. For "  ab \n", start ends at 2 and end at 3, giving "ab"; for an all-blank
    // string, start passes end and the result is "".
    while (start <= end) {
      val check = result[if (leadingWhitespace) start else end]
      if (leadingWhitespace) {
        if (check.code > 32)
          leadingWhitespace = false
        else
          start++
      } else {
        if (check.code <= 32)
          end--
        else
          break
      }
    }

    return result.subSequence(start, end + 1).toString()
  }

  /**
   * Same as getElementText except that the START_TAG check is left to the caller.
   */
  fun getElementTextStarted(element: String): String {
    var result = ""
    if (parser?.next() == XmlPullParser.TEXT) {
      result = parser?.text ?: ""
      parser?.nextTag()
    }
    parser?.require(XmlPullParser.END_TAG, null, element)
    var start = 0
    var end = result.length - 1

    // Trim characters <= ' ' from both ends
    var leadingWhitespace = true
    while (start <= end) {
      val check = result[if (leadingWhitespace) start else end]
      if (leadingWhitespace) {
        if (check.code > 32)
          leadingWhitespace = false
        else
          start++
      } else {
        if (check.code <= 32)
          end--
        else
          break
      }
    }

    return result.subSequence(start, end + 1).toString()
  }

  fun require(type: Int, namespace: String?, name: String) = parser?.require(type, namespace, name)

  fun next(): Int = parser!!.next()

  fun getEventType(): Int = parser!!.eventType

  fun getName(): String = parser!!.name ?: ""

  fun getAttributeCount(): Int = parser?.attributeCount ?: 0

  fun getAttributeName(index: Int): String = parser!!.getAttributeName(index)

  fun getAttributeValue(index: Int): String = parser!!.getAttributeValue(index)

  /**
   * Runs block on each child element named tagName of the current element, with the parser on the
   * child's START_TAG; other children are skipped. Returns on the current element's END_TAG, so the
   * block must leave the parser on its child's END_TAG.
   */
  fun parseChildren(tagName: String, block: XmlPullUtils.() -> Unit) {
    while (next() != XmlPullParser.END_TAG) {
      if (getEventType() != XmlPullParser.START_TAG) continue
      if (getName() == tagName) block() else skip()
    }
  }

  // Descends through the given chain of child element names, skipping non-matching siblings
  fun drillToChild(vararg targetNodes: String): Boolean {
    val target = targetNodes.toMutableList()

    while (next() != XmlPullParser.END_TAG) {
      if (getEventType() != XmlPullParser.START_TAG) {
        continue
      }
      if (getName() == target[0]) {
        return if (target.size == 1) {
          true
        } else {
          target.removeAt(0)
          drillToChild(*target.toTypedArray())
        }
      } else {
        skip()
      }
    }

    return false
  }
}
