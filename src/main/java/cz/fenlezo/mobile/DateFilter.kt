package cz.fenlezo.mobile

/**
 * The period chips of the orders list; AppState.filteredOrders turns each into its first day.
 */
enum class DateFilter {
    TODAY,
    WEEK,
    MONTH,
    YEAR,
    ALL
}
