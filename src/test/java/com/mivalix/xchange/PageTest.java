/*
 * Checks Page, the profile screen opened by tag. It must show the Name and Description, start
 * Dialogues with the existing link or "0", and close itself through Writel or through the progress
 * dialog's button.
 */
package com.mivalix.xchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PageTest extends XchangeTest {

    /**
     * Boris has a Description, so Page has text to show.
     */
    @Before
    public void boris() {
        signedInAs("anna", "Анна");
        user("boris", "Борис");
        put("Xchange/Users/boris/Description", "Люблю шахматы");
    }

    private static Page open(String id) {
        return start(Page.class, new Intent(RuntimeEnvironment.getApplication(), Page.class).putExtra("id", id));
    }

    @Test
    public void showsNameAndDescription() {
        Page page = open("boris");
        assertEquals("Борис", page.Name.getText().toString());
        assertEquals("Люблю шахматы", page.Description.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * With no dialogue yet, Writel passes link "0" and finishes the Page. Once the entry with link
     * L1 exists, it passes L1.
     */
    @Test
    public void writesInTheDialogueOrStartsOne() {
        Page page = open("boris");
        page.Writel(null);
        Intent dialogue = shadowOf(page).getNextStartedActivity();
        assertEquals(Dialogues.class.getName(), dialogue.getComponent().getClassName());
        assertEquals("0", dialogue.getStringExtra("link"));
        assertEquals("boris", dialogue.getStringExtra("idd"));
        assertEquals("Борис", dialogue.getStringExtra("name"));
        assertTrue(page.isFinishing());

        dialogue("anna", "boris", "L1", "0", 1);
        page = open("boris");
        page.Writel(null);
        assertEquals("L1", shadowOf(page).getNextStartedActivity().getStringExtra("link"));
    }

    /**
     * The progress dialog shown on opening has a button that finishes the Page.
     */
    @Test
    public void theProgressButtonClosesThePage() {
        Page page = open("boris");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.buttonBar).performClick();
        assertTrue(page.isFinishing());
    }
}
