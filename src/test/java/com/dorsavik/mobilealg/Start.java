// Starts the app in its host, Robolectric, as a phone's launcher does (the activity that the manifest names
// MAIN/LAUNCHER), and prints what its screen shows. Run it with the README's start command.
package com.dorsavik.mobilealg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is resolved by name from the launch intent, so nothing here changes
        // if the launcher activity is renamed; a class that is not an Activity makes asSubclass
        // throw ClassCastException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs work posted during setup, so the printed views reflect it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content));
    }

    /**
     * Walks the view tree depth first and prints every TextView, EditText and Button included as
     * subclasses, with its id name, text and hint; other leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views without an id print an empty name, since getResourceEntryName needs a real id.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(view.getClass().getSimpleName() + " " + id + ": text \"" + text.getText()
                    + "\", hint \"" + (text.getHint() == null ? "" : text.getHint()) + "\"");
        } else if (view instanceof ViewGroup) {
            // Children are visited in layout order, so the output follows the screen's order of
            // declaration.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
