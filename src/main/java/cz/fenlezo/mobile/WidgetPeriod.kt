/*
 * Enumerates the three time ranges a widget setting can select.
 */
package cz.fenlezo.mobile

enum class WidgetPeriod {
    TODAY,
    LAST_7_DAYS,
    MONTH_TO_DATE
}
