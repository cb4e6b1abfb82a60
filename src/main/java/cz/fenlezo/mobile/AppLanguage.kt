package cz.fenlezo.mobile

enum class AppLanguage(val code: String, val nativeName: String) {
    CS("", ""),
    SK("", "Slovenčina"),
    PL("", "Polski"),
    DE("", "Deutsch"),
    EN("", "English"),
    ES("", "Español"),
    HU("", "Magyar"),
    FR("", "Français"),
    IT("", "Italiano")
}
