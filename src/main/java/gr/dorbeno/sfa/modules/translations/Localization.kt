/*
 * Keeps a translation dictionary keyed by an optional screen name plus normalized original text,
 * filled by load from pipe-separated lines. translate uses only screen-less entries before
 * applying format arguments. translateScreen rewrites caption, value, initial-value and title
 * attributes and result elements, preferring screen-specific entries. reset clears the entries and
 * both flags.
 */
package gr.dorbeno.sfa.modules.translations

import java.text.Normalizer

import kotlinx.coroutines.yield

object Localization : Translator {
    private var loaded = false
    /**
     * Lets isLoaded report true without any dictionary being read.
     */
    private var ignoreLoad = false

    private val caption by lazy { Regex(""" caption="(.*?)"""", RegexOption.IGNORE_CASE) }
    private val value by lazy { Regex(""" value="(.*?)"""", RegexOption.IGNORE_CASE) }
    private val initialValue by lazy { Regex(""" initial-value="(.*?)"""", RegexOption.IGNORE_CASE) }
    private val title by lazy { Regex(""" title="(.*?)"""", RegexOption.IGNORE_CASE) }
    private val result by lazy { Regex("""<result>(.*?)</result>""", RegexOption.IGNORE_CASE) }

    internal val translations = mutableMapOf<String, String>()

    fun isLoaded() = loaded || ignoreLoad
    fun ignoreDictionaryLoad() {
        ignoreLoad = true
    }

    override fun reset() {
        loaded = false
        ignoreLoad = false
        translations.clear()
    }

    suspend fun load(fileData: String, progress: (Int) -> Unit) {
        translations.clear()
        // Counts only the text of non-blank lines, so progress can end below 100: two 4-char lines
        // in a 9-char file reach 8*100/9 = 88.
        var charsRead = 0;

        fileData.split("\n").filter { it.isNotBlank() }.forEach { line ->
            charsRead += line.length
            val parts = line.split("|")

            // Three fields are screen, original and translation, and two give a screen-less entry;
            // other counts are dropped.
            val shard = if (parts.size == 3) parts[0] else ""
            val original = when (parts.size) {
                3 -> parts[1]
                2 -> parts[0]
                else -> null
            }
            val translated = when (parts.size) {
                3 -> parts[2]
                2 -> parts[1]
                else -> null
            }

            if (!original.isNullOrBlank() && !translated.isNullOrBlank()) {
                translations["$shard|${original.normalizeText()}"] = translated
            }
            progress((charsRead * 100 / fileData.length).coerceIn(0, 100))
            // Lets other coroutines run between lines.
            yield()
        }
        loaded = true
    }

    override fun translate(text: String, vararg params: String): String {
        var result = text
        translations["|${text.normalizeText()}"]?.let {
            result = it
        }

        try {
            // If format throws, for example on a %s with no argument, result keeps the looked-up
            // text without normalization.
            result = result.normalizeText().format(*params)
        } catch (e: Throwable) {
            // on a formatting failure the text stays unformatted
        }

        return result
    }

    internal fun String.normalizeText(): String {
        return java.text.Normalizer
            .normalize(this, Normalizer.Form.NFC)
            .replace("\r\n", "\n")
            .replace("\\n", "\n")
            .trim()
    }

    override fun translateScreen(screen: String, fileAsText: String): String {
        if (translations.isEmpty()) return fileAsText
        return fileAsText
            .performTranslation(caption, screen)
            .performTranslation(value, screen)
            .performTranslation(initialValue, screen)
            .performTranslation(title, screen)
            .performTranslation(result, screen)
    }

    private fun String.performTranslation(regex: Regex, screen: String): String {
        return this.replace(regex) { matchResult ->
            val search = matchResult.value
            // Each pattern has one group, the quoted or enclosed text.
            val original = matchResult.groups.lastOrNull()?.value ?: ""
            val globalKey = "|${original.normalizeText()}"
            val screenKey = "${screen}|${original.normalizeText()}"
            val translated = translations[screenKey] ?: translations[globalKey]
            // Replacing within the matched span keeps the attribute name and quotes intact.
            translated?.let { search.replace(original, it) } ?: search
        }
    }
}
