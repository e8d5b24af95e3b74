/*
 * Checks MainActivity's list of Anna's dialogues. The dialogue helper's arguments are the owner,
 * the other user, the link, the unread count and the time. Rows are ordered newest first and carry
 * a count suffix only when the count is not "0". Tapping a row must open Dialogues with that row's
 * link, ID and name, even after rows move.
 */
package com.mivalix.xchange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MainActivityTest extends XchangeTest {

    /**
     * Anna is signed in and two partners exist, so their names can be looked up.
     */
    @Before
    public void anna() {
        signedInAs("anna", "Анна");
        user("boris", "Борис");
        user("vera", "Вера");
    }

    /**
     * Clicks a row by position and returns the Intent that the click started.
     */
    private static Intent tap(MainActivity main, int row) {
        main.chats.performItemClick(null, row, row);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertOpens(Intent intent, String link, String idd, String name) {
        assertEquals(Dialogues.class.getName(), intent.getComponent().getClassName());
        assertEquals(link, intent.getStringExtra("link"));
        assertEquals(idd, intent.getStringExtra("idd"));
        assertEquals(name, intent.getStringExtra("name"));
    }

    /**
     * Vera's time 2 beats Boris's time 1, so she comes first, and her count "2" adds the suffix.
     * Row 1 is Boris, so taps follow the sorted order. Starting MainActivity also starts ServiceN.
     */
    @Test
    public void listsDialoguesNewestFirstWithTheirCounts() {
        dialogue("anna", "boris", "L1", "0", 1);
        dialogue("anna", "vera", "L2", "2", 2);
        MainActivity main = start(MainActivity.class, null);
        assertEquals(Arrays.asList("Вера (новые собщения: 2)", "Борис"), main.messages);
        assertEquals(View.VISIBLE, main.chats.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textView29).getVisibility());
        assertEquals(ServiceN.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertOpens(tap(main, 1), "L1", "boris", "Борис");
    }

    /**
     * With no dialogues, the placeholder text shows and the list is hidden.
     */
    @Test
    public void withoutDialoguesShowsThePlaceholder() {
        MainActivity main = start(MainActivity.class, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView29).getVisibility());
        assertEquals(View.GONE, main.chats.getVisibility());
    }

    @Test
    public void opensSearchAndSettings() {
        MainActivity main = start(MainActivity.class, null);
        main.Search(null);
        assertEquals(Search.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.Set(null);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Giving Boris time 3 and count "1" moves his row to the top. There are still two rows, and
     * each tap still opens the matching dialogue.
     */
    @Test
    public void aNewMessageInAnOlderDialogueMovesItToTheTop() {
        dialogue("anna", "boris", "L1", "0", 1);
        dialogue("anna", "vera", "L2", "0", 2);
        MainActivity main = start(MainActivity.class, null);
        assertEquals(Arrays.asList("Вера", "Борис"), main.messages);

        Map<String, Object> message = new HashMap<>();
        message.put("messages", "1");
        message.put("time", 3);
        FirebaseDatabase.getInstance().getReference("Xchange/Users/anna/Dialogues/boris").updateChildren(message);
        idle();
        assertEquals(Arrays.asList("Борис (новые собщения: 1)", "Вера"), main.messages);
        assertEquals(2, main.chats.getAdapter().getCount());
        assertOpens(tap(main, 0), "L1", "boris", "Борис");
        assertOpens(tap(main, 1), "L2", "vera", "Вера");
    }

    /**
     * Gleb has no user record at start, so his dialogue gets no row. His row appears after the
     * record is added and his entry changes.
     */
    @Test
    public void aDialogueWhoseNameCameLateGetsItsRowOnChange() {
        dialogue("anna", "gleb", "L3", "0", 1);
        MainActivity main = start(MainActivity.class, null);
        assertEquals(0, main.messages.size());

        user("gleb", "Глеб");
        put("Xchange/Users/anna/Dialogues/gleb/messages", "1");
        idle();
        assertEquals(Arrays.asList("Глеб (новые собщения: 1)"), main.messages);
        assertOpens(tap(main, 0), "L3", "gleb", "Глеб");
    }
}
