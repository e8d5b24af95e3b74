/*
 * Checks Settings from other screens. A saved Description is read back by a new Settings screen
 * and is found again on the Page reached through Search. Exit leads to a cleared task in which
 * Login shows the sign-in form and has blanked the stored Name and ID.
 */
package com.mivalix.xchange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

public class SettingsTest extends XchangeTest {

    @Test
    public void aSavedDescriptionShowsOnThePage() {
        signedInAs("anna", "Анна");
        user("anna", "Анна");
        Settings settings = start(Settings.class, null);
        // The text is saved, then checked both through a fresh Settings read and through Page,
        // which reads the same path.
        type(settings, R.id.Description, "Люблю шахматы");
        settings.Save(null);
        idle();
        assertEquals("Люблю шахматы", start(Settings.class, null).Description.getText().toString());

        Search search = start(Search.class, null);
        type(search, R.id.Text, "анна");
        search.find(null);
        idle();
        search.list.performItemClick(null, 0, 0);
        Page page = start(Page.class, shadowOf(search).getNextStartedActivity());
        assertEquals("Люблю шахматы", page.Description.getText().toString());
    }

    @Test
    public void signingOutBringsBackTheSignInForm() {
        // An account exists, so signing out has a user to end.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("anna@mail.ru", "secret1");
        signedInAs("anna", "Анна");
        Settings settings = start(Settings.class, null);
        settings.Exit(null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        // The mask checks only the CLEAR_TASK bit, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Login, started with no user signed in, shows the sign-in form and sets Name and ID to
        // "".
        Login login = start(Login.class, intent);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginscr).getVisibility());
        assertEquals("", settings().getString("Name", null));
        assertEquals("", settings().getString("ID", null));
    }
}
