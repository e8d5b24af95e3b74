/*
 * Base of the app's Robolectric tests, with helpers that seed and read the in-memory Firebase back
 * end by slash-separated path, write the "Settings" preferences and start activities. Back-end
 * answers are posted to the main looper, so the helpers that wait for one (start, get) idle it
 * before returning. A put is in the tree at once, but listeners hear of it only after idle().
 */
package com.mivalix.xchange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * What the tests share: a fresh back end for each test, and the device's "Settings" preferences.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class XchangeTest {

    @Before
    public void freshBackEnd() {
        // Runs before each test, so no account, signed-in user, listener or written data carries
        // over. The next getInstance() reloads the database from its seed file.
        FirebaseAuth.reset();
        FirebaseDatabase.reset();
    }

    /**
     * Delivers what the back end and the screens have posted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible before the queued
        // callbacks are delivered.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Throws ClassCastException if the view with that id is not an EditText; nothing is typed key
     * by key.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /**
     * The device's user, as Login leaves the preferences after sign-in.
     */
    static void signedInAs(String tag, String name) {
        // apply() updates the in-memory preferences at once, so a later settings() read sees these
        // values without waiting for the disk write.
        settings().edit().putString("ID", tag).putString("Name", name).apply();
    }

    static void put(String path, Object value) {
        // The returned Task is ignored. A null value removes the path, and a key containing . # $
        // [ or ] throws DatabaseException.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    static Object get(String path) {
        // A one-element array, because the anonymous listener can only capture an effectively
        // final variable yet must hand the value back.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        // The listener fires only when the main looper runs, so without idle() this would still be
        // null. Null is also returned when nothing is stored, since onCancelled leaves the slot
        // empty.
        idle();
        return value[0];
    }

    /**
     * A registered user: the tag in the registry and the profile's Name.
     */
    static void user(String tag, String name) {
        put("Xchange/IDs/" + tag + "/Name", name);
        put("Xchange/Users/" + tag + "/Name", name);
    }

    /**
     * For example, dialogue("a", "b", "c1", "m", 5L) replaces Xchange/Users/a/Dialogues/b with
     * {link: "c1", messages: "m", time: 5}. Only the owner's side is written, so both sides need
     * two calls.
     */
    static void dialogue(String owner, String other, String link, String messages, long time) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("link", link);
        entry.put("messages", messages);
        entry.put("time", time);
        put("Xchange/Users/" + owner + "/Dialogues/" + other, entry);
    }
}
