/*
 * Enumerates the three source kinds a widget setting can select: all, group or shop.
 */
package cz.fenlezo.mobile

enum class WidgetSourceType {
    ALL,
    GROUP,
    SHOP
}
