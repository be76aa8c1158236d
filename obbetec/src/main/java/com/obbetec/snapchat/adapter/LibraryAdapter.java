/*
 * Lists exercises from a JSON array by their Name field and opens the video screen for a tapped
 * one, passing the whole entry as a JSON string. The click handler built in the constructor, the
 * row binder and getItemCount all read the libraryList field. For that reason filterList and
 * removeLibraryItem keep mNumberItems equal to the array's length whenever they change the array.
 */
package com.obbetec.snapchat.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetec.snapchat.R;
import com.obbetec.snapchat.view.LibraryVideoView;

import org.json.JSONArray;
import org.json.JSONException;

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.NumberViewHolder> {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * Row count handed to RecyclerView; it must match libraryList's length, or binding would index
     * past the array's end.
     */
    private int mNumberItems;
    public JSONArray libraryList;

    final private ListItemClickListener mOnClickListener;
    private static int viewHolderCount;
    public interface ListItemClickListener {
        void onListItemClick(int clickedItemIndex);
    }



    public LibraryAdapter(JSONArray exercises, final Context context) {

        this.libraryList = exercises;
        mNumberItems = libraryList.length();

        mNumberItems = libraryList.length();
        // Reads libraryList at tap time, so the lookup follows any filter or removal made since
        // the adapter was built.
        mOnClickListener = new ListItemClickListener() {
            @Override
            public void onListItemClick(int clickedItemIndex) {


                try {

                    // Any entry is sent in its string form, object or not; a failed lookup is
                    // caught without logging, and nothing opens.
                    String exerciseString = libraryList.get(clickedItemIndex).toString();
                    Log.i(TAG, "onClick: " + clickedItemIndex);
                    Class destinationActivity = LibraryVideoView.class;
                    Intent startChildActivityIntent = new Intent(context, destinationActivity);
                    startChildActivityIntent.putExtra("exercise", exerciseString);
                    context.startActivity(startChildActivityIntent);

                } catch (JSONException e) {

                }
            }
        };
        viewHolderCount = 0;

    }

    @Override
    public LibraryAdapter.NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        Context context = (viewGroup.getContext());
        int layoutIdForListItem = R.layout.list_item_library;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        NumberViewHolder viewHolder = new NumberViewHolder(view);

        Log.i(TAG,"INFLATE VIEWHOLDER " + viewHolderCount);
        viewHolderCount++;
        Log.d(TAG, "onCreateViewHolder: number of ViewHolders created: "
                + viewHolderCount);
        return viewHolder;

    }

    /**
     * Drops the entry from libraryList with the count, since rows bind by index into it, and
     * animates the removal.
     */
    public void removeLibraryItem(int position) {
        mNumberItems--;
        libraryList.remove(position);
        // Later rows shift up by one: after removing position 2, a tap on the row now at 2 reads
        // what was index 3.
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(LibraryAdapter.NumberViewHolder holder, int position) {
        Log.d(TAG, "#" + position);
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mNumberItems;
    }

    /**
     * Takes the new array by reference and redraws all rows, so a later removeLibraryItem removes
     * from this array.
     */
    public void filterList(JSONArray filterdNames) {
        this.libraryList = filterdNames;
        this.mNumberItems = filterdNames.length();
        notifyDataSetChanged();
    }

    class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView listItemNumberView;
        TextView viewHolderIndex;
        TextView mName;
        ImageView mEnoji;
        TextView mLastActive;
        ImageView mIcon;

        public NumberViewHolder(View itemView) {

            super(itemView);

            mName = itemView.findViewById(R.id.current_library_name);
            itemView.setOnClickListener(this);

        }

        void bind(int listIndex) {
            // Starts empty so that a failed lookup clears a recycled row's text instead of leaving
            // an earlier exercise's name.
            String exerciseName = "";
            try {
                exerciseName = libraryList.getJSONObject(listIndex).getString("Name");
            } catch (JSONException e) {
                Log.d(TAG, "bind: error" + e);
            }
            mName.setText(exerciseName);

        }

        @Override
        public void onClick(View v) {
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition);

        }
    }

}
