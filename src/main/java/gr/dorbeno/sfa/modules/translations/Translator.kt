package gr.dorbeno.sfa.modules.translations

/**
 * Translations are looked up by text, with an optional screen name narrowing the match.
 */
interface Translator {
    fun translate(text: String, vararg params: String): String
    fun translateScreen(screen: String, fileAsText: String): String
    fun reset()

    companion object {
        /**
         * The app has one translator, Localization; Translator() and Translator.getInstance() give
         * it.
         */
        @JvmStatic
        fun getInstance(): Translator = Localization

        operator fun invoke(): Translator = Localization
    }
}
