/*
 * Launches the app through its package's launch intent under Robolectric and prints the visible
 * text of the window, walking the view tree depth-first. Then it checks that the activity reached
 * is Login and that only the sign-in panel is showing, with the register and progress panels gone.
 */
package com.mivalix.xchange;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher activity, as the host does, and prints what its first screen
 * shows (the README's start command).
 */
public class StartTest extends XchangeTest {

    @Test
    @SuppressWarnings("unchecked")
    public void startsOnTheSignInForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent's component, so the test follows whatever
        // activity is declared as the launcher. This cast is the unchecked one the annotation
        // suppresses.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // start also idles the main looper, so anything the activity posted during setup has run
        // before the screen is printed.
        Activity activity = start(launcher, launch);

        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);

        assertEquals(Login.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginscr).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.registerscr).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressscr).getVisibility());
    }

    private static void print(View view, StringBuilder screen) {
        // A view that is not VISIBLE hides its whole subtree, so returning here also leaves out
        // every child of a hidden panel.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and EditTexts are TextViews too, so they are printed. An empty field prints
            // its hint in brackets: an empty EditText with hint "Email" gives "EditText: [Email]",
            // and one with no hint gives "[null]".
            screen.append(view.getClass().getSimpleName()).append(": ")
                    .append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
        }
        // Children are visited in index order, so the lines follow the layout's order, parent
        // before children.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), screen);
    }
}
