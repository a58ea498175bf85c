/*
 * Holds the helpers the screen tests share: seeding and reading the database under the
 * non/mmise/<key>/cou/inf layout, opening activities and following the intents they start, typing,
 * clicking, answering dialogs, and reading toasts, preferences and connectivity. Helpers that can
 * trigger asynchronous work idle the main looper afterwards, so callbacks run before the next
 * assertion. Opened activities are kept with their controllers so a test can later drive their
 * lifecycle. Both that map and the database object are reset before each test.
 */
package com.dorsavik.mobilealg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Drives the screens as a user does, against the in-memory database, which every test starts empty
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The exact toast text the tests expect once offline() has run.
     */
    static final String OFFLINE = "لا يوجد اتصال بالإنترنت !";

    /**
     * Maps each opened activity to the controller that built it, which leaveDuringTheWait needs in
     * order to pause, stop and destroy that activity.
     */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void emptyDatabase() throws Exception {
        // Setting FirebaseDatabase's static instance field to null drops the database object held
        // over from the previous test.
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Screens from earlier tests are forgotten, so lookups only find this test's activities.
        screens.clear();
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /**
     * Arguments alternate key and value, and an odd count throws ArrayIndexOutOfBoundsException at
     * the last key. A repeated key keeps its last value.
     */
    static void put(String path, String... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // updateChildren merges, so children that are not named keep their values, as the SendTest
        // change of only pass and sold relies on.
        ref(path).updateChildren(values);
    }

    // The database key of an e-mail, as the screens make it
    static String key(String email) {
        // Example: "Ab.C d" loses its dot and space to become "AbCd", then "abcd".
        return email.replace(".", "").replace(" ", "").toLowerCase();
    }

    /**
     * Writes all five fields as strings, the form the tests compare against; sold and paysera hold
     * text such as "100" or "non".
     */
    static void account(String email, String name, String pass, String paysera, String sold) {
        put("non/mmise/" + key(email) + "/cou/inf", "email", email, "name", name, "pass", pass,
                "paysera", paysera, "sold", sold);
    }

    // The values of the children that stand under a path now
    static List<Object> children(String path) {
        List<Object> values = new ArrayList<>();
        // Only onChildAdded collects anything: it reports each child already present once the
        // looper runs, so the list is a snapshot.
        ref(path).addChildEventListener(new ChildEventListener() {
            public void onChildAdded(DataSnapshot snapshot, String previous) { values.add(snapshot.getValue()); }
            public void onChildChanged(DataSnapshot snapshot, String previous) { }
            public void onChildRemoved(DataSnapshot snapshot) { }
            public void onChildMoved(DataSnapshot snapshot, String previous) { }
            public void onCancelled(DatabaseError error) { }
        });
        // Events arrive on the main looper, so without this idle the list would come back empty.
        idle();
        return values;
    }

    static Map<?, ?> inf(String email) {
        // The accounts written here have only inf under cou, so the first child is the inf map;
        // with no account, get(0) throws IndexOutOfBoundsException.
        return (Map<?, ?>) children("non/mmise/" + key(email) + "/cou").get(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the screens' 1.5 s lookups run
    static void polls(int count) {
        // Advances the virtual clock and runs every task due in that span: polls(4) covers 6000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500L * count));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start, resume and visible, so the screen can take clicks when it is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        T activity = controller.get();
        screens.put(activity, controller);
        idle();
        return activity;
    }

    static <T extends Activity> T open(Class<T> screen, String email) {
        return open(screen, new Intent().putExtra("email", key(email)));
    }

    // The screen that the last one started
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the next started intent; if there is none it is null, and the next line throws
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Reopening with the same intent carries its extras, such as email, into the new screen.
        return open(screen, intent);
    }

    // Leaves a screen, as the back button does, while it waits for the database: nothing more may show
    static void leaveDuringTheWait(Activity activity) {
        // Counting first lets dialogs that are already shown, such as a confirmation, stay; only a
        // new one fails the test.
        int shown = ShadowDialog.getShownDialogs().size();
        screens.get(activity).pause().stop().destroy();
        // Six seconds of virtual time, enough for any pending 1.5 s lookup to come back to the
        // destroyed screen.
        polls(4);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted, such as a toast or dialog, before the assertions read
        // it.
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // Null when no dialog has been shown, as the offline login test expects.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void answer(int button) {
        // Always acts on the latest dialog, so an earlier dialog that is still shown cannot be
        // answered this way.
        dialog().getButton(button).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static SharedPreferences prefs() {
        // The preferences file in which the tests look for stored values such as shardem,
        // shardpass, inter1 and cob0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("savefile", Context.MODE_PRIVATE);
    }

    static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes check.isconnecting return false.
        shadowOf(manager).setActiveNetworkInfo(null);
    }
}
