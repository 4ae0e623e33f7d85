/*
 * Checks that MoneyFmt.parse reads dollar prices with K or M suffixes in either case, comma
 * separators, leading text or § colour codes, and gives null when only colour codes remain.
 */
package app.dalretor.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MoneyFmtTest {
    @Test
    void parsesPricesBesideDollarSignsSeparatorsAndColourCodes() {
        assertEquals(1500.0, MoneyFmt.parse("$1.5K"));
        assertEquals(1000.0, MoneyFmt.parse("$1,000"));
        assertEquals(1_500_000.0, MoneyFmt.parse("Price: $1.5M"));
        assertEquals(5.0, MoneyFmt.parse("$5"));
        assertEquals(250.0, MoneyFmt.parse("$250"));
        assertEquals(12_500.0, MoneyFmt.parse("\u00A76$12.5k"));
        assertEquals(5.0, MoneyFmt.parse("\u00A76$5"));
        assertNull(MoneyFmt.parse("\u00A76\u00A7l"));
    }
}
