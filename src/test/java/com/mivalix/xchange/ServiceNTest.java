/*
 * Checks ServiceN, which watches the signed-in user's Dialogues entries. It posts one notification
 * per dialogue whose count is above zero and keeps each notification's id in the "Settings"
 * preferences under the dialogue's link. A changed count replaces that dialogue's notification.
 * Tapping a notification opens Dialogues for the dialogue, and the service is also started after
 * boot.
 */
package com.mivalix.xchange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class ServiceNTest extends XchangeTest {

    @Before
    public void anna() {
        signedInAs("anna", "Анна");
        user("boris", "Борис");
        user("vera", "Вера");
    }

    /**
     * Boris's count "2" gives one notification; Vera's "0" gives none.
     */
    @Test
    public void notifiesOncePerDialogueWithNewMessages() {
        dialogue("anna", "boris", "L1", "2", 1);
        dialogue("anna", "vera", "L2", "0", 2);
        Robolectric.buildService(ServiceN.class).create().startCommand(0, 1);
        idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        // The id is read from the preferences under the link "L1", so the notification can be
        // found and checked.
        int id = settings().getInt("L1", -1);
        Notification notification = notifications.getNotification(id);
        assertEquals("Борис", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Новые сообщения: 2", notification.extras.getString(Notification.EXTRA_TEXT));

        // A new count replaces the dialogue's notification; another dialogue gets one of its own.
        put("Xchange/Users/anna/Dialogues/boris/messages", "3");
        idle();
        assertEquals(1, notifications.size());
        assertEquals("Новые сообщения: 3", notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT));
        put("Xchange/Users/anna/Dialogues/vera/messages", "1");
        idle();
        assertEquals(2, notifications.size());

        // The tap Intent carries the same three extras that MainActivity passes.
        Intent tap = shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent();
        assertEquals(Dialogues.class.getName(), tap.getComponent().getClassName());
        assertEquals("L1", tap.getStringExtra("link"));
        assertEquals("boris", tap.getStringExtra("idd"));
        assertEquals("Борис", tap.getStringExtra("name"));
    }

    /**
     * After the reset and a second start, Vera's new dialogue must get an id other than the one
     * kept for L1, or her notification would replace Boris's and the count would be 1.
     */
    @Test
    public void aRestartedServiceGivesANewDialogueAnIdOfItsOwn() {
        dialogue("anna", "boris", "L1", "2", 1);
        Robolectric.buildService(ServiceN.class).create().startCommand(0, 1);
        idle();
        // The process dies; the system starts the service again, with a new client.
        FirebaseDatabase.reset();
        anna();
        dialogue("anna", "vera", "L2", "1", 0);
        dialogue("anna", "boris", "L1", "2", 1);
        Robolectric.buildService(ServiceN.class).create().startCommand(0, 1);
        idle();
        assertEquals(2, shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void startsAfterBoot() {
        // Sending the boot broadcast must start ServiceN.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(ServiceN.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
