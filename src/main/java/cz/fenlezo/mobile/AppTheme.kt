/*
 * Offers the two colour themes the app can use, dark and light.
 */
package cz.fenlezo.mobile

enum class AppTheme {
    DARK,
    LIGHT
}
