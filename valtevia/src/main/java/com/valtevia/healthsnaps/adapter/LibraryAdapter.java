/*
 * Shows library exercises in a RecyclerView, one row per JSONObject in a JSONArray, labelled by
 * the object's top-level "Name" field. Rows bind by index into libraryList, with mNumberItems as
 * the count. filterList swaps both and redraws everything, while removeLibraryItem drops a single
 * entry and animates the gap. Tapping a row opens LibraryVideoView with that entry's JSON text
 * under "exercise".
 */
package com.valtevia.healthsnaps.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevia.healthsnaps.R;
import com.valtevia.healthsnaps.view.LibraryVideoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.NumberViewHolder>{

    /**
     * The tag is ConversationAdapter's simple name, so log lines from this adapter carry that tag.
     */
    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private int mNumberItems;

    public JSONArray libraryList;

    public LibraryAdapter(JSONArray exercises, Context context){
        libraryList = exercises;
        mNumberItems = exercises.length();
        mNumberItems = libraryList.length();

        mOnClickListener = new ListItemClickListener(){
            @Override
            public void onListItemClick(int clickedItemIndex) {
                try{
                    // get(index).toString() yields the entry's JSON text, whether or not the entry
                    // is an object. An index outside the array throws JSONException, which is
                    // swallowed, so the tap does nothing.
                    String exerciseString = libraryList.get(clickedItemIndex).toString();

                    Log.i(TAG, "onClick: " + clickedItemIndex);
                    Class destinationActivity = LibraryVideoView.class;
                    Intent startChildActivityIntent =
                            new Intent(context, destinationActivity);
                    startChildActivityIntent.putExtra("exercise", exerciseString);
                    context.startActivity(startChildActivityIntent);
                }catch(JSONException e){
                }
            }
        };

        // viewHolderCount is static and shared by every LibraryAdapter. Each constructor restarts
        // it at zero for the log lines.
        viewHolderCount = 0;
    }

    final private ListItemClickListener mOnClickListener;
    private static int viewHolderCount;

    public interface ListItemClickListener{
        void onListItemClick(int clickedItemIndex);
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int layoutIdForListItem = R.layout.list_item_library;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;
        // decoupling view and layout
        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        NumberViewHolder viewHolder = new NumberViewHolder(view);

        // test if recycling and viewHolder reuse working
        Log.i(TAG, "INFLATE VIEWHOLDER " + viewHolderCount);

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
        // The count and the array both shrink before notifyItemRemoved, so the rebinds that follow
        // see matching data. The position must lie within the array.
        mNumberItems--;
        libraryList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(NumberViewHolder holder, int position) {

        // test whether the onBindViewHolder is getting called
        Log.d(TAG,"#" +position);
        holder.bind(position);
    }


    // the getItemCoutn method helps determine how many items we want
    // display to our screne. the whole purpose of adapter is to bridge
    // information between your data source to our recycler view.
    @Override
    public int getItemCount() {
        return mNumberItems;
    }

    // With ViewHolder, we can cache the views we inflated. Each ViewHolder
    // instance in view
    class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView listItemNumberView;
        TextView viewHolderIndex;
        TextView mName;
        TextView mLastActive;

        ImageView mEnoji;
        ImageView mIcon;
        public NumberViewHolder(View itemView) {
            super(itemView);
            // Only the name view is looked up; the other view fields stay null.
            mName = itemView.findViewById(R.id.current_library_name);
            itemView.setOnClickListener(this);
        }

        void bind(int listIndex) {
            try{
                JSONObject exercise = libraryList.getJSONObject(listIndex);
                // "Name" is read at the top level of the entry, not from a nested "document"
                // object as in the patient adapters.
                String name = exercise.getString("Name");
                mName.setText(name);
            }catch(JSONException e){
                Log.d(TAG, "bind: error" + e);
                // Clearing the text keeps a recycled holder from showing the previous exercise's
                // name.
                mName.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            // A NO_POSITION (-1) result reaches libraryList.get(-1), which throws JSONException;
            // the listener swallows it.
            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition);
        }
    }

    public void filterList(JSONArray filterdNames) {

        // Replaces the backing array and count together, then rebinds every visible row.
        libraryList = filterdNames;
        mNumberItems = filterdNames.length();
        notifyDataSetChanged();
    }
}
