/*
 * Checks the points exchange screen. Whole tens of points turn into balance and the exchange is
 * logged under non/exch/<key>; fewer than ten points, or a non-numeric value, gives a warning.
 * Offline nothing is written, and leaving during the lookup shows nothing.
 */
package com.dorsavik.mobilealg;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Exchange points for balance, and its error paths
public class ExchangeTest extends AppTestBase {

    @Test
    public void tenPointsMakeOneOfBalance() {
        // Example: 25 points and a balance of 3; 20 points are used, 5 remain, and the balance
        // becomes 3 + 20 / 10 = 5.
        account("ali@mail.com", "Ali", "secret", "25", "3");
        exchang screen = open(exchang.class, "ali@mail.com");
        assertEquals("25", text(screen, R.id.txtxch_points));
        click(screen, R.id.btn_xch);
        polls(1);
        assertEquals("تم الإستبدال بنجاح !", toast());
        assertEquals("5", inf("ali@mail.com").get("paysera"));
        assertEquals("5", inf("ali@mail.com").get("sold"));
        // The log records the points used, 20, not the points held.
        assertEquals("20", ((Map<?, ?>) children("non/exch/ali@mailcom").get(0)).get("points"));
        assertEquals("5", text(screen, R.id.txtxch_sold));
    }

    @Test
    public void underTenPoints() {
        account("ali@mail.com", "Ali", "secret", "9", "3");
        click(open(exchang.class, "ali@mail.com"), R.id.btn_xch);
        polls(4);
        assertEquals("نقاطك غير كافية !", title());
        assertEquals("9", inf("ali@mail.com").get("paysera"));
        // A paysera value of non is expected to be treated like too few points.
        account("sara@mail.com", "Sara", "pw", "non", "3");
        click(open(exchang.class, "sara@mail.com"), R.id.btn_xch);
        polls(4);
        assertEquals("نقاطك غير كافية !", title());
    }

    @Test
    public void offlineWritesNothing() {
        account("ali@mail.com", "Ali", "secret", "25", "3");
        offline();
        click(open(exchang.class, "ali@mail.com"), R.id.btn_xch);
        assertEquals(OFFLINE, toast());
        // Four polls let any lookup finish, so the unchanged points and the empty log show that
        // none ran.
        polls(4);
        assertEquals("25", inf("ali@mail.com").get("paysera"));
        assertTrue(children("non/exch").isEmpty());
    }

    @Test
    public void leavingDuringTheWaitShowsNothing() {
        account("ali@mail.com", "Ali", "secret", "9", "3");
        exchang screen = open(exchang.class, "ali@mail.com");
        click(screen, R.id.btn_xch);
        leaveDuringTheWait(screen);
    }
}
