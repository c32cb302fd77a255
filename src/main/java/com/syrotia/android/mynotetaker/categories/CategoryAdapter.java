package com.syrotia.android.mynotetaker.categories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrotia.android.mynotetaker.R;
import com.syrotia.android.mynotetaker.entities.NoteRevision;

import java.util.List;

/**
 * Provides access to the underlying data from the category
 *  table in the form of a data adapter
 */
public class CategoryAdapter extends RecyclerView.Adapter
{
    /**
     * Used only to get a LayoutInflater for the row layout.
     */
    private final Context context;
    private CategoryItemClickListener listener;
    /**
     * Held by reference rather than copied, so changes to the caller's list show up here without
     * any change notification.
     */
    private final List<NoteRevision> categories;

    public interface CategoryItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    /**
     * Category Adapter constructor.  This adapter creates a list of
     *  Category items from the given list.
     *
     * @param context Reference to the context that requested the adapter.
     * @param categories The list of categories.
     */
    public CategoryAdapter(Context context,
                           List<NoteRevision> categories) {
        this.context = context;
        this.categories = categories;
    }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {

        // Inflated with a null parent, so layout params from the row's root element are not
        // applied.
        LinearLayout itemLayout = (LinearLayout)
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cat_list_row, null);
        return new CategoryViewHolder(itemLayout);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast assumes every holder came from createViewHolder in this adapter.
        CategoryAdapter.CategoryViewHolder categoryHolder = (CategoryAdapter.CategoryViewHolder) holder;
        this.bindViewHolder(categoryHolder, position);

    }

    /**
     * Binds an viewholder to a given category.
     * @param holder The holder to fill.
     * @param i The position of the category in the list.
     */
    public void bindViewHolder(CategoryViewHolder holder, int i) {
        holder.bind(categories.get(i));
    }


    public void setOnItemClickListener(CategoryItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        // The entity id is used as the stable item id, so ids must be unique in the list.
        return categories.get(position).getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createCategoryViewHolder(parent, viewType);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private NoteRevision category;
        private final TextView nameView, idView;


        public CategoryViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.cat_name);
            this.idView = view.findViewById(R.id.cat_id);
            view.setOnClickListener(this);
        }


        /**
         * Binds a category to this holder.
         * @param category Loading the contents of a category into this viewholder.
         */
        public void bind(NoteRevision category) {
            this.category = category;
            String name = this.category.getText();
            long categoryId = this.category.getId();

            this.nameView.setText(name);
            // The id is turned into a string so TextView treats it as text, not as a string
            // resource id.
            this.idView.setText("" + categoryId);
        }


        @Override
        public void onClick(View view) {
            if (listener != null) {
                // The stored category's id is passed along with the adapter position so the
                // listener can act on the record without going back to the list.
                listener.onItemClick(view, getAdapterPosition(), this.category.getId());
            }
        }
    }

}
