/*
 * Walks the e-reader path against the backend data file. The book list loads, and tapping the
 * second book starts the reader with its season id. The reader shows the first scene, and choosing
 * a scene in the menu closes the menu and loads that scene.
 */
package com.oblabex.affectlab.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblabex.affectlab.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BooksTest extends BackendTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void booksListOpensABookWhoseScenesCanBeChosen() throws Exception {
        BooksListActivity books = Robolectric.buildActivity(BooksListActivity.class).setup().get();
        RecyclerView list = books.findViewById(R.id.books_recycler_view);
        // A bound holder at row 1 means the list has loaded and laid out both rows.
        until(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, list.getAdapter().getItemCount()); // three are recommended in list 37
        assertEquals("The Lighthouse Keeper", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.book_title_tv));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = started();
        // The reader is built from the very intent the list started, so the season id travels as
        // it does in the app.
        assertEquals(12, intent.getIntExtra("season_id", 0));

        View book = Robolectric.buildActivity(BookViewActivity.class, intent).setup().get().getWindow().getDecorView();
        assertEquals("Letters from Kestrel Street", text(book, R.id.activity_name_tv));
        until(() -> text(book, R.id.scene_text).length() > 0);
        String scene = text(book, R.id.scene_text);
        // The shown text must start with the scene's title and hold its body, without any
        // font-family styling text.
        assertTrue(scene, scene.startsWith("A Folded Note") && scene.contains("Ruth found the note"));
        assertFalse(scene.contains("font-family"));

        book.findViewById(R.id.ic_scenes_menu).performClick();
        RecyclerView menu = book.findViewById(R.id.episode_and_scenes_recycler_view);
        // The menu's rows appear only after it is shown and laid out, so both conditions are
        // awaited.
        until(() -> menu.isShown() && menu.findViewHolderForAdapterPosition(1) != null);
        View first = menu.findViewHolderForAdapterPosition(0).itemView, second = menu.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("The Gap in the Wall", text(first, R.id.episode_name_tv));
        assertEquals(View.GONE, first.findViewById(R.id.scene3_tv).getVisibility()); // two scenes
        assertEquals("A Name", text(second, R.id.scene2_tv));
        // The second row's second scene is tapped; the menu must close at once, while the new text
        // arrives asynchronously.
        second.findViewById(R.id.scene2_tv).performClick();
        assertFalse(menu.isShown());
        until(() -> text(book, R.id.scene_text).startsWith("A Name"));
        assertTrue(text(book, R.id.scene_text).contains("Arthur"));
    }
}
