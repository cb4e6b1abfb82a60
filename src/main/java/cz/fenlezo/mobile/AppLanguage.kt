/*
 * Lists the languages the app offers, each with a short language code and its name written in that
 * language.
 */
package cz.fenlezo.mobile

enum class AppLanguage(val code: String, val nativeName: String) {
    CS("cs", "Čeština"),
    SK("sk", "Slovenčina"),
    PL("pl", "Polski"),
    DE("de", "Deutsch"),
    EN("en", "English"),
    ES("es", "Español"),
    HU("hu", "Magyar"),
    FR("fr", "Français"),
    IT("it", "Italiano")
}
