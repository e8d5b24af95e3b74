/*
 * Drives the sending and reading of a dialogue from start to end. Anna reaches Dialogues through
 * Page's Writel and sends; Boris then sees the dialogue in MainActivity, gets a notification from
 * ServiceN and opens it, which clears his count. His reply reaches Anna's still-open screen
 * through her listener.
 */
package com.mivalix.xchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class DialoguesTest extends XchangeTest {

    /**
     * Two users with tags anna and boris; the second argument is the Name the screens show.
     */
    @Before
    public void users() {
        user("anna", "Анна");
        user("boris", "Борис");
    }

    /**
     * Anna opens Boris's Page and writes to him.
     */
    private static Dialogues annaWritesToBoris(String text) {
        // Helper: Anna opens Boris's Page with no dialogue between them, so Writel starts
        // Dialogues with link "0". It then types the text, sends it and runs the pending
        // callbacks.
        signedInAs("anna", "Анна");
        Page page = start(Page.class, new Intent(RuntimeEnvironment.getApplication(), Page.class).putExtra("id", "boris"));
        page.Writel(null);
        // Dialogues is started from the very Intent that Page started, so it gets Page's extras.
        Dialogues dialogues = start(Dialogues.class, shadowOf(page).getNextStartedActivity());
        type(dialogues, R.id.Text, text);
        dialogues.Send(null);
        // Lets the count read and the update that Send queued complete before the caller checks
        // anything.
        idle();
        return dialogues;
    }

    @Test
    public void sendingWritesBothEntries() {
        // " " trims to empty: only the toast appears, no message is listed, and the link stays
        // "0".
        Dialogues dialogues = annaWritesToBoris(" ");
        assertEquals("Введите сообщение!", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), dialogues.messages);

        // The first real message creates the link. Both users' entries share it; the sender's
        // count is "0" and the receiver's is "1".
        type(dialogues, R.id.Text, "hi");
        dialogues.Send(null);
        idle();
        assertEquals(Collections.singletonList("Анна: hi"), dialogues.messages);
        String link = (String) get("Xchange/Users/anna/Dialogues/boris/link");
        assertNotNull(link);
        assertEquals(link, get("Xchange/Users/boris/Dialogues/anna/link"));
        assertEquals("0", get("Xchange/Users/anna/Dialogues/boris/messages"));
        assertEquals("1", get("Xchange/Users/boris/Dialogues/anna/messages"));

        // The second send reuses the link and turns the receiver's "1" into "2".
        type(dialogues, R.id.Text, "how are you?");
        dialogues.Send(null);
        idle();
        assertEquals(Arrays.asList("Анна: hi", "Анна: how are you?"), dialogues.messages);
        assertEquals("2", get("Xchange/Users/boris/Dialogues/anna/messages"));
    }

    @Test
    public void readingShowsTheMessagesAndClearsTheCount() {
        Dialogues anna = annaWritesToBoris("hi");

        signedInAs("boris", "Борис");
        MainActivity main = start(MainActivity.class, null);
        // Boris's list shows Anna with her one unread message.
        assertEquals(Collections.singletonList("Анна (новые собщения: 1)"), main.messages);
        // ServiceN posts one notification, for the one dialogue whose count is above zero.
        Robolectric.buildService(ServiceN.class).create().startCommand(0, 1);
        idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());

        // Opening the row resets Boris's count to "0", and his open list updates at once to Anna's
        // bare name.
        main.chats.performItemClick(null, 0, 0);
        Dialogues boris = start(Dialogues.class, shadowOf(main).getNextStartedActivity());
        assertEquals(Collections.singletonList("Анна: hi"), boris.messages);
        assertEquals("0", get("Xchange/Users/boris/Dialogues/anna/messages"));
        assertEquals(Collections.singletonList("Анна"), main.messages);

        // Boris's reply appears on Anna's open screen through her listener, and Anna's count
        // becomes 1.
        type(boris, R.id.Text, "hello");
        boris.Send(null);
        idle();
        assertEquals(Arrays.asList("Анна: hi", "Борис: hello"), anna.messages);
        signedInAs("anna", "Анна");
        assertEquals(Collections.singletonList("Борис (новые собщения: 1)"), start(MainActivity.class, null).messages);
    }
}
