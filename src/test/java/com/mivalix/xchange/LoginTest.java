/*
 * Exercises Login from its first screen to MainActivity: switching between the sign-in and
 * registration forms, checking the registration fields, choosing a tag, e-mail verification,
 * signing in and the update offer. The helpers fill the view fields, press the real buttons and
 * then run pending callbacks, so each check sees finished work. Results are read from toasts, view
 * visibility, the "Settings" preferences, the database and the next started activity.
 */
package com.mivalix.xchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends XchangeTest {

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private static boolean shown(Login login, int id) {
        return login.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fills all four registration fields and presses the button, so each call overwrites what the
     * previous one typed.
     */
    private static void register(Login login, String email, String password, String name, String surname) {
        type(login, R.id.login, email);
        type(login, R.id.password, password);
        type(login, R.id.name, name);
        type(login, R.id.surname, surname);
        login.findViewById(R.id.register).performClick();
        idle();
    }

    private static void signIn(Login login, String email, String password) {
        type(login, R.id.login, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.button).performClick();
        idle();
    }

    /**
     * Registers with fields that pass every check, leaving Login on the tag screen.
     */
    private static Login registered(String email) {
        Login login = start(Login.class, null);
        login.reg(null);
        register(login, email, "secret1", "Анна", "Петрова");
        return login;
    }

    /**
     * A verified account with its profile written, signed out.
     */
    private static void account(String email, String tag, String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret1");
        FirebaseUser user = auth.getCurrentUser();
        user.sendEmailVerification();
        // Following the link taken from the outbox marks the account verified before the user is
        // signed out.
        auth.followLink(auth.outbox.get(email));
        auth.signOut();
        // The uid-to-tag entry is where sign-in looks up the ID and Name it stores.
        put("Xchange/ID/" + user.getUid() + "/id", tag);
        put("Xchange/ID/" + user.getUid() + "/name", name);
        user(tag, name);
    }

    @Test
    public void switchesBetweenSignInAndRegistration() {
        Login login = start(Login.class, null);
        login.reg(null);
        assertTrue(shown(login, R.id.registerscr));
        assertFalse(shown(login, R.id.loginscr));
        assertEquals("Регистрация", login.text.getText().toString());
        login.log(null);
        assertTrue(shown(login, R.id.loginscr));
        assertFalse(shown(login, R.id.registerscr));
        assertEquals("Вход", login.text.getText().toString());
    }

    /**
     * Each failing call breaks one rule: a space in the name, an empty surname, a five-character
     * password, and an e-mail without "@". None of them reaches the tag screen.
     */
    @Test
    public void registrationChecksItsFieldsThenAsksForATag() {
        Login login = start(Login.class, null);
        login.reg(null);
        register(login, "anna@mail.ru", "secret1", "Ан на", "Петрова");
        assertEquals("Имя и фамилия не должны содержать пробелов!", toast());
        register(login, "anna@mail.ru", "secret1", "Анна", "");
        assertEquals("Не оставляйте пустых полей!", toast());
        register(login, "anna@mail.ru", "12345", "Анна", "Петрова");
        assertEquals("Пароль должен содержать не менее 6 символов!", toast());
        register(login, "anna", "secret1", "Анна", "Петрова");
        assertEquals("Ошибка. Проверьте правильность введенного e-mail!", toast());
        assertFalse(shown(login, R.id.tagscr));

        // A valid form opens the tag screen and stores the name and surname joined by one space,
        // together with the e-mail.
        register(login, "anna@mail.ru", "secret1", "Анна", "Петрова");
        assertTrue(shown(login, R.id.tagscr));
        assertFalse(shown(login, R.id.registerscr));
        assertEquals("Анна Петрова", settings().getString("Name", null));
        assertEquals("anna@mail.ru", settings().getString("login", null));
    }

    /**
     * The tag "taken" already belongs to a user, so it is rejected after the lookup. "an.na" is
     * rejected earlier because of its dot.
     */
    @Test
    public void aTagMustBeGivenValidAndFree() {
        user("taken", "Борис");
        Login login = registered("anna@mail.ru");
        login.Apply(null);
        assertEquals("Введите тег!", toast());
        type(login, R.id.tag, "an.na");
        login.Apply(null);
        assertEquals("Тег не может содержать #,  $,  [,  ],  .", toast());
        type(login, R.id.tag, "taken");
        login.Apply(null);
        idle();
        assertEquals("Этот тег уже занят!", toast());
        assertFalse(shown(login, R.id.Verscr));

        // A free tag is stored as the ID, and a verification mail is sent to the registered
        // address.
        type(login, R.id.tag, "anna");
        login.Apply(null);
        idle();
        assertTrue(shown(login, R.id.Verscr));
        assertFalse(shown(login, R.id.tagscr));
        assertEquals("anna", settings().getString("ID", null));
        assertEquals("Подтверждающий email отправлен на anna@mail.ru", toast());
        assertNotNull(FirebaseAuth.getInstance().outbox.get("anna@mail.ru"));
    }

    @Test
    public void verificationWritesTheProfileOnceTheLinkIsFollowed() {
        Login login = registered("anna@mail.ru");
        type(login, R.id.tag, "anna");
        login.Apply(null);
        idle();
        String first = FirebaseAuth.getInstance().outbox.get("anna@mail.ru");
        // Mail sends the message again with a new link, so the outbox value changes.
        login.Mail(null);
        idle();
        String second = FirebaseAuth.getInstance().outbox.get("anna@mail.ru");
        assertNotEquals(first, second);

        // Before the link is followed, verification is refused and no activity starts.
        login.verification(null);
        idle();
        assertEquals("Ваш аккаунт не подтвержден, нажмите на ссылку в письме!", toast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Only after the newest link is followed does verification write the four profile paths,
        // blank the stored login and password, and open MainActivity.
        FirebaseAuth.getInstance().followLink(second);
        login.verification(null);
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("anna", get("Xchange/ID/" + uid + "/id"));
        assertEquals("Анна Петрова", get("Xchange/ID/" + uid + "/name"));
        assertEquals("Анна Петрова", get("Xchange/IDs/anna/Name"));
        assertEquals("Анна Петрова", get("Xchange/Users/anna/Name"));
        assertEquals("", settings().getString("login", null));
        assertEquals("", settings().getString("password", null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A wrong password gives the error toast. The right one stores the ID, Name and isOnRegister
     * flag from the profile and opens MainActivity.
     */
    @Test
    public void signInLoadsTheProfileAndGoesOn() {
        account("anna@mail.ru", "anna", "Анна Петрова");
        Login login = start(Login.class, null);
        signIn(login, "anna@mail.ru", "wrong11");
        assertEquals("Ошибка. Проверьте правильность введенного e-mail и пароля!", toast());

        signIn(login, "anna@mail.ru", "secret1");
        assertEquals("anna", settings().getString("ID", null));
        assertEquals("Анна Петрова", settings().getString("Name", null));
        assertTrue(settings().getBoolean("isOnRegister", false));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The account exists but was never verified and has no profile. Sign-in then returns to the
     * tag screen and hides the progress dialog.
     */
    @Test
    public void anUnverifiedSignInAsksForTheTagWithoutTheSpinner() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("anna@mail.ru", "secret1");
        FirebaseAuth.getInstance().signOut();
        Login login = start(Login.class, null);
        signIn(login, "anna@mail.ru", "secret1");
        assertTrue(shown(login, R.id.tagscr));
        assertFalse(login.dialog.isShowing());
    }

    @Test
    public void aNewerVersionIsOffered() {
        account("anna@mail.ru", "anna", "Анна Петрова");
        // Update value 4 with nes2 true makes the update required: its dialog hides Cancel, and
        // Update opens the stored link with ACTION_VIEW.
        put("Xchange/Update/value", 4);
        put("Xchange/Update/version", "beta 1.3");
        put("Xchange/Update/nes2", true);
        Login login = start(Login.class, null);
        signIn(login, "anna@mail.ru", "secret1");
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("Ваша версия: beta 1.2 | Новая версия: beta 1.3", ((TextView) update.findViewById(R.id.textView24)).getText().toString());
        assertEquals("Исправления ошибок", ((TextView) update.findViewById(R.id.textView23)).getText().toString());
        assertEquals(View.GONE, update.findViewById(R.id.Cancel).getVisibility());
        update.findViewById(R.id.Update).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/xchange", view.getDataString());

        // Started again while signed in, Login checks at once; Cancel is offered when the update
        // is not required.
        put("Xchange/Update/nes2", false);
        // Login started while signed in checks at once; Cancel then lets the user go on to
        // MainActivity.
        Login again = start(Login.class, null);
        update = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, update.findViewById(R.id.Cancel).getVisibility());
        update.findViewById(R.id.Cancel).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
