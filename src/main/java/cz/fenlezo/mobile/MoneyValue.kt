package cz.fenlezo.mobile

/** Částka s měnou. */
data class MoneyValue(val amount: Double, val currency: String)
