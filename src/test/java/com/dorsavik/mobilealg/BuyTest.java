/*
 * Drives the card-buying screen with seeded balances and a pool of codes under
 * non/cobons/<type>/<code>. A purchase must remove the code from the pool, take the price off
 * sold, and record the card both in the account's cob and in non/bay. Other tests cover an empty
 * pool, a short balance, no network, two buyers after one code, a type change between purchases,
 * and leaving during the lookup. The history screen is checked for its row layout, for copying a
 * code to the clipboard and for deleting a code.
 */
package com.dorsavik.mobilealg;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Buy a top-up card, its error paths, and the card history
public class BuyTest extends AppTestBase {

    /**
     * Each call opens a new buy screen, taps a card, confirms the dialog and lets one 1.5 s lookup
     * pass.
     */
    private static void buy(int button) {
        bay screen = open(bay.class, "ali@mail.com");
        click(screen, button);
        answer(BUTTON_POSITIVE);
        polls(1);
    }

    @Test
    public void buyingTakesPriceAndShowsCode() {
        account("ali@mail.com", "Ali", "secret", "0", "1000");
        put("non/cobons/in50b/111", "cob", "111");
        buy(R.id.btn_in50bay);
        assertEquals("111", title());
        // Example: 1000 before and 500 after, so an in50b card is expected to cost 500.
        assertEquals("500", inf("ali@mail.com").get("sold"));
        Map<?, ?> card = (Map<?, ?>) children("non/mmise/ali@mailcom/cob").get(0);
        assertEquals("111", card.get("cob"));
        assertEquals("in50b", card.get("typ"));
        // The same card map is expected both in the account's history and in the non/bay log.
        assertEquals(card, children("non/bay/ali@mailcom").get(0));
        assertTrue(children("non/cobons/in50b").isEmpty());
    }

    @Test
    public void noCardLeft() {
        account("ali@mail.com", "Ali", "secret", "0", "1000");
        put("non/cobons/or10b/222", "cob", "222");
        // The pool holds only an or10b code, so the dj50b request finds nothing; three more polls
        // give the screen time to give up and show its title.
        buy(R.id.btn_dj50bay);
        polls(3);
        assertEquals("بطاقات جازي 500 دج غير متوفرة حاليا ", title());
        // Nothing is taken from the balance when no card was found.
        assertEquals("1000", inf("ali@mail.com").get("sold"));
    }

    @Test
    public void balanceTooLow() {
        // 499 is expected to be short for mo50b, so the balance and the single pool entry stay as
        // they were.
        account("ali@mail.com", "Ali", "secret", "0", "499");
        put("non/cobons/mo50b/333", "cob", "333");
        buy(R.id.btn_mo50bay);
        assertEquals("رصيدك غير كاف !", title());
        assertEquals("499", inf("ali@mail.com").get("sold"));
        assertEquals(1, children("non/cobons/mo50b").size());
    }

    @Test
    public void offlineBuysNothing() {
        account("ali@mail.com", "Ali", "secret", "0", "1000");
        put("non/cobons/in50b/111", "cob", "111");
        offline();
        // Offline, the click itself gives the toast and no confirmation dialog appears.
        click(open(bay.class, "ali@mail.com"), R.id.btn_in50bay);
        assertEquals(OFFLINE, toast());
        // Four polls give any lookup that did start time to write, so the untouched data shows
        // that none ran.
        polls(4);
        assertEquals("1000", inf("ali@mail.com").get("sold"));
        assertEquals(1, children("non/cobons/in50b").size());
    }

    @Test
    public void historyListsCopiesAndDeletesCodes() {
        account("ali@mail.com", "Ali", "secret", "0", "0");
        // Two history entries are seeded directly; row 1 is expected to be the 222 card, after
        // 111.
        put("non/mmise/ali@mailcom/cob/111", "cob", "111", "typ", "in50b");
        put("non/mmise/ali@mailcom/cob/222", "cob", "222", "typ", "dj10b");
        bay card = open(bay.class, "ali@mail.com");
        click(card, R.id.btn_hbs);
        his screen = next(card, his.class);
        assertEquals("Ali", text(screen, R.id.txt_his));
        ListView list = screen.findViewById(R.id.lst_his);
        assertEquals(2, list.getAdapter().getCount());
        View item = list.getAdapter().getView(1, null, list);
        // The dj10b entry is expected to show its type label, its code and the djeph drawable.
        assertEquals("جازي 100 دج", ((TextView) item.findViewById(R.id.txt_item_typ)).getText());
        assertEquals("222", ((TextView) item.findViewById(R.id.txt_item_bon)).getText());
        ImageView picture = item.findViewById(R.id.item_img);
        assertEquals(R.drawable.djeph, shadowOf(picture.getDrawable()).getCreatedFromResId());

        // Tapping a row opens a dialog titled with its code, and the positive button copies that
        // code to the clipboard.
        list.performItemClick(item, 1, 1);
        assertEquals("222", title());
        answer(BUTTON_POSITIVE);
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("222", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The negative button on row 0 deletes 111 from the list and the database, and cob0 is
        // then expected to hold 222, the code now first.
        list.performItemClick(null, 0, 0);
        answer(BUTTON_NEGATIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("222", ((Map<?, ?>) children("non/mmise/ali@mailcom/cob").get(0)).get("cob"));
        assertEquals(1, children("non/mmise/ali@mailcom/cob").size());
        assertEquals("222", prefs().getString("cob0", "n"));
    }

    @Test
    public void twoBuyersDoNotGetTheSameCode() {
        // Both accounts can afford the card, but the pool holds one code; only the first confirmed
        // purchase may get it, while the second keeps 1000 and no cob entry.
        account("ali@mail.com", "Ali", "secret", "0", "1000");
        account("sara@mail.com", "Sara", "pw", "0", "1000");
        put("non/cobons/in50b/111", "cob", "111");
        bay ali = open(bay.class, "ali@mail.com");
        bay sara = open(bay.class, "sara@mail.com");
        click(ali, R.id.btn_in50bay);
        answer(BUTTON_POSITIVE);
        click(sara, R.id.btn_in50bay);
        answer(BUTTON_POSITIVE);
        polls(4);
        assertEquals("500", inf("ali@mail.com").get("sold"));
        assertEquals("1000", inf("sara@mail.com").get("sold"));
        assertTrue(children("non/mmise/saramailcom/cob").isEmpty());
    }

    @Test
    public void anEarlierPurchaseDoesNotHandOverItsCardType() {
        // The in50b pool is empty at the first purchase, so it takes nothing. The dj10b purchase
        // is pending when an in50b code appears, and it must still deliver 444, taking 1000 - 100
        // = 900.
        account("ali@mail.com", "Ali", "secret", "0", "1000");
        bay screen = open(bay.class, "ali@mail.com");
        put("non/cobons/dj10b/444", "cob", "444");
        click(screen, R.id.btn_in50bay);
        answer(BUTTON_POSITIVE);
        polls(4);
        click(screen, R.id.btn_dj10bay);
        answer(BUTTON_POSITIVE);
        put("non/cobons/in50b/999", "cob", "999");
        polls(1);
        assertEquals("444", title());
        assertEquals("900", inf("ali@mail.com").get("sold"));
    }

    @Test
    public void leavingDuringTheWaitShowsNothing() {
        account("ali@mail.com", "Ali", "secret", "0", "1000");
        bay screen = open(bay.class, "ali@mail.com");
        click(screen, R.id.btn_in50bay);
        answer(BUTTON_POSITIVE);
        leaveDuringTheWait(screen);
    }

    @Test
    public void historyRowOfACodeAddedAfterADeletion() {
        account("ali@mail.com", "Ali", "secret", "0", "0");
        put("non/mmise/ali@mailcom/cob/111", "cob", "111", "typ", "in50b");
        put("non/mmise/ali@mailcom/cob/222", "cob", "222", "typ", "dj10b");
        // Opens history directly with the key and name extras that the screen reads.
        his screen = open(his.class, new Intent().putExtra("email", "ali@mailcom").putExtra("name", "Ali"));
        ListView list = screen.findViewById(R.id.lst_his);
        list.performItemClick(null, 0, 0);
        answer(BUTTON_NEGATIVE);
        // After row 0 is deleted the list is [222], and 333 arrives to make [222, 333]; row 1 must
        // open 333, so positions have to follow the current list.
        put("non/mmise/ali@mailcom/cob/333", "cob", "333", "typ", "or10b");
        idle();
        list.performItemClick(null, 1, 1);
        assertEquals("333", title());
    }
}
