/*
 * Binds a list of Season objects to book rows showing title and author name, and makes each row
 * start BookViewActivity with that season's id and title. The constructor keeps the caller's list
 * itself rather than a copy, so a caller that changes the list must notify the adapter.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.oblabex.affectlab.Activities.BookViewActivity;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomTextView;

import java.util.ArrayList;

import models.Season;

/**
 * The e-reader's book list. Tapping a book opens it in BookViewActivity.
 */
public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.BookViewHolder> {

    /**
     * Used to start BookViewActivity. The intent sets no FLAG_ACTIVITY_NEW_TASK, so this should be
     * an Activity context.
     */
    private Context context;
    private ArrayList<Season> books;

    public BooksAdapter(Context context, ArrayList<Season> books) {
        this.context = context;
        this.books = books;
    }

    public static class BookViewHolder extends RecyclerView.ViewHolder {
        CustomTextView titleText;
        CustomTextView authorText;

        public BookViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.book_title_tv);
            authorText = itemView.findViewById(R.id.book_author_tv);
        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        // Final so the click listener captures this row's season. The listener is replaced on
        // every bind, so a recycled row opens the book it now shows, not an earlier one.
        final Season book = books.get(position);
        holder.titleText.setText(book.getTitle());
        holder.authorText.setText(book.getAuthorName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BookViewActivity.class);
                // The season id and title travel as the extras "season_id" and "season_name". A
                // screen reading them must use the same keys.
                intent.putExtra("season_id", book.getSeasonId());
                intent.putExtra("season_name", book.getTitle());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }
}
