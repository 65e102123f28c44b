/*
 * Helpers for walking a W3C DOM tree and reading typed values. Child lookups match node names
 * ignoring case and take the first match in document order; readers fall back to a caller default
 * when a node or value is missing or unparsable.
 */
package gr.dorbeno.sfa.data.xml

import gr.dorbeno.sfa.utils.withIn

import org.w3c.dom.Document
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * An empty path yields null, not the document; once any step finds no matching child, the result
 * stays null.
 */
fun Document.nodeAt(vararg path: String): Node? {
    if (path.isEmpty()) {
        return null
    }
    var node: Node? = this
    for (element in path) {
        node = node?.childNamed(element)
    }
    return node
}

fun NodeList.filter(delegate: (Node) -> Boolean): List<Node> = (0 until this.length).asSequence().map { this.item(it) }.filter(delegate).toList()

fun Node.children(): List<Node> = this.childNodes.let { col -> (0 until col.length).map { this.childNodes.item(it) }.toList() }

fun Node.childNamed(name: String): Node? = (0 until this.childNodes.length)
        .asSequence()
        .map { this.childNodes.item(it) }
        .firstOrNull { it.nodeName.equals(name, true) }

fun Node.childNamed(vararg names: String): Node? = (0 until this.childNodes.length)
        .asSequence()
        .map { this.childNodes.item(it) }
        .firstOrNull { node -> names.any { node.nodeName.equals(it, true) } }

fun Node.childrenNamed(name: String): List<Node> = this.childNodes.filter { it.nodeName.equals(name, true) }

fun Node.childrenNamed(vararg names: String): List<Node> = this.childNodes.filter { node -> names.any { node.nodeName.equals(it, true) } }

fun NamedNodeMap.firstOrNull(delegate: (Node) -> Boolean): Node? = (0 until this.length).asSequence().map { this.item(it) }.firstOrNull(delegate)

/**
 * Matches through getNamedItem, so unlike attributeValue the name is compared exactly, not
 * ignoring case.
 */
fun Node.attributeNamed(name: String): Node? = this.attributes.getNamedItem(name)

fun Node.attributeValue(name: String, default: String? = null): String? = this.attributes.firstOrNull { it.nodeName.equals(name, true)}?.nodeValue ?: default

/**
 * Default applies only when the attribute is absent; otherwise the trimmed value is checked by
 * withIn against the listed tokens.
 */
fun Node.attributeBool(name: String, default: Boolean = false): Boolean = attributeValue(name)?.trim()?.withIn("true", "1", "!false", "!0") ?: default

fun Node.attributeInt(name: String, default: Int = 0): Int = attributeValue(name)?.trim()?.toIntOrNull() ?: default

fun Node?.textContent(default: String): String = this?.textContent ?: default

fun Node?.boolContent(default: Boolean = false): Boolean = this?.textContent?.trim()?.withIn("true", "1", "!false", "!0") ?: default

/**
 * No trimming here, so text " 7 " gives default.
 */
fun Node?.intContent(default: Int = 0): Int = this?.textContent?.toIntOrNull() ?: default
