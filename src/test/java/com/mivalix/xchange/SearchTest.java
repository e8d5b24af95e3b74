/*
 * Checks Search. A query matches names without regard to case and also matches tags, and each user
 * appears once. Bad queries are refused with a toast, an empty result shows the "nothing found"
 * text, and all lists every user. Rows read "Name (тег: tag)", and tapping a row opens that user's
 * Page.
 */
package com.mivalix.xchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends XchangeTest {

    /**
     * The users are chosen so that "IVAN" matches Ivan by both name and tag and matches ivanka
     * only by tag.
     */
    @Before
    public void users() {
        user("bob", "Bob");
        user("ivan", "Ivan Petrov");
        user("ivanka", "Anna");
        user("petya", "Пётр Иванов");
    }

    private static Search find(String query) {
        Search search = start(Search.class, null);
        type(search, R.id.Text, query);
        search.find(null);
        idle();
        return search;
    }

    @Test
    public void findsNamesWithoutRegardToCaseAndTagsOnceEach() {
        // Ivan is listed once even though both his name and his tag match. After results arrive,
        // the empty text and the progress view are hidden.
        Search search = find("IVAN");
        assertEquals(Arrays.asList("Ivan Petrov (тег: ivan)", "Anna (тег: ivanka)"), search.results);
        assertEquals(View.GONE, search.findViewById(R.id.textView17).getVisibility());
        assertEquals(View.GONE, search.search.getVisibility());

        // Row 1 is ivanka, so her tag goes to Page as "id".
        search.list.performItemClick(null, 1, 1);
        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(Page.class.getName(), page.getComponent().getClassName());
        assertEquals("ivanka", page.getStringExtra("id"));

        // The lowercase Cyrillic query still finds "Пётр Иванов".
        assertEquals(Arrays.asList("Пётр Иванов (тег: petya)"), find("пётр").results);
    }

    @Test
    public void refusesWhatItCannotSearch() {
        // A leading digit and a "+" are each refused with their own toast, and no results are
        // listed.
        Search search = find("1ivan");
        assertEquals("Нельзя начинать с цифры!", ShadowToast.getTextOfLatestToast());
        assertTrue(search.results.isEmpty());

        search = find("+");
        assertEquals("Нельзя вводить +, {, }, /, [", ShadowToast.getTextOfLatestToast());
        assertTrue(search.results.isEmpty());

        // A valid query with no match shows textView17.
        search = find("zzz");
        assertTrue(search.results.isEmpty());
        assertEquals(View.VISIBLE, search.findViewById(R.id.textView17).getVisibility());
    }

    @Test
    public void allListsEveryone() {
        Search search = start(Search.class, null);
        // all lists all four users and empties the query field.
        search.all(null);
        idle();
        assertEquals(4, search.results.size());
        assertEquals("", search.text.getText().toString());
    }
}
