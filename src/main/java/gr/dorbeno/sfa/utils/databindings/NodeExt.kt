/*
 * Reads a named XML attribute through a DataResolver, using the raw attribute text when resolution
 * yields null and the default when the attribute is absent.
 */
package gr.dorbeno.sfa.utils.databindings

import org.w3c.dom.Node

fun Node.resolve(resolver: DataResolver, name: String, default: String = ""): String {
    val data = attributes.getNamedItem(name)?.nodeValue
    return if (data != null) {
        resolver.resolveData(data) ?: data
    } else {
        default
    }
}

fun Node.resolve(resolver: DataResolver, name: String): String {
    return resolve(resolver = resolver, name = name, default = "")
}
