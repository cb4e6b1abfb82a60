package cz.fenlezo.mobile

import org.junit.Assert.assertEquals
import org.junit.Test

class I18nTest {
    @Test fun missingTextsFallBackToTheBaseTableOrTheKey() {
        assertEquals("Track shipment", I18n.t(AppLanguage.PL, "track_shipment"))
        assertEquals("Sledovat zásilku", I18n.t(AppLanguage.SK, "track_shipment"))
        assertEquals("no_such_key", I18n.t(AppLanguage.DE, "no_such_key"))
        assertEquals("Today: 3 orders", I18n.t(AppLanguage.EN, "today_count", 3))
    }
}
