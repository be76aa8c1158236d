/*
 * Shows a chat as a list of bubbles, one per message entry, styled by whether the entry's From
 * field says therapist. The constructor binds to PatientService, and rows stay unfilled until that
 * connection arrives; onServiceConnected then redraws the whole list, and
 * onDetachedFromRecyclerView releases the binding. addMessageToList appends new messages, keeps
 * mNumberItems equal to the array's length and animates the new last row. Taps on a bubble are
 * only logged.
 */
package com.obbetec.snapchat.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetec.snapchat.PatientService;
import com.obbetec.snapchat.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingAdapter extends RecyclerView.Adapter<MessagingAdapter.NumberViewHolder> {

    private static final String TAG = ConversationAdapter.class.getSimpleName();
    /**
     * Set and cleared only by the connection callbacks below; bind checks it before drawing
     * anything.
     */
    boolean isBound = false;
    PatientService patientService;
    private int mNumberItems;
    private JSONArray messageList;
    private String patientName;

    final private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PatientService.MyBinder myBinder = (PatientService.MyBinder) service;
            patientService = myBinder.getService();
            isBound = true;

            Log.d(TAG, "PatientList onServiceConnected: ");
            // bind left every row blank before the connection, so the whole list is redrawn once
            // the service is reachable.
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            patientService = null;
            isBound = false;
        }

    };
    final private ListItemClickListener mOnClickListener;
    private static int viewHolderCount;

    /**
     * The list has let go of this adapter, when it is replaced or its screen closes, so the binding
     * made in the constructor is released.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.getContext().unbindService(serviceConnection);
    }

    public interface ListItemClickListener {
        void onListItemClick(int clickedItemIndex, View view);
    }

    public MessagingAdapter(JSONArray messages, final Context context, String name) {

        // Stores the caller's array itself, so appends made by addMessageToList also show up in
        // the caller's array.
        this.mNumberItems = messages.length();
        this.messageList = messages;
        this.patientName = name;

        Intent intent = new Intent(context, PatientService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callback
        // arrives later, after the constructor has returned.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        mOnClickListener = new ListItemClickListener() {
            @Override
            public void onListItemClick(int clickedItemIndex, View view) {
                Log.i(TAG, "onClick: " + clickedItemIndex);


            }
        };
        viewHolderCount = 0;

    }

    /**
     * The new row's index is the old count: with 4 messages the count becomes 5 and row 4 is
     * inserted, so the list grows at its bottom.
     */
    public void addMessageToList(JSONObject newMessage) {
        this.messageList.put(newMessage);
        this.mNumberItems++;
        notifyItemInserted(mNumberItems - 1);
    }

    @Override
    public MessagingAdapter.NumberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        Context context = (viewGroup.getContext());
        int layoutIdForListItem = R.layout.chatbubble;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);
        NumberViewHolder viewHolder = new NumberViewHolder(view);

        Log.i(TAG, "INFLATE VIEWHOLDER " + viewHolderCount);
        viewHolderCount++;
        Log.d(TAG, "onCreateViewHolder: number of ViewHolders created: "
                + viewHolderCount);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(MessagingAdapter.NumberViewHolder holder, int position) {
        Log.d(TAG, "#" + position);
        holder.bind(position);
    }

    @Override
    public int getItemCount() {

        return mNumberItems;
    }

    class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView listItemNumberView;
        TextView viewHolderIndex;
        TextView mName;
        ImageView mEnoji;
        TextView mLastActive;
        ImageView mIcon;
        TextView message;
        TextView name;
        View thisView;

        public NumberViewHolder(View itemView) {

            super(itemView);

            thisView = itemView;

            message = itemView.findViewById(R.id.message_text);
            name = itemView.findViewById(R.id.name_text);


            itemView.setOnClickListener(this);

        }

        void bind(int listIndex) {

            // Before the service connects, a recycled bubble keeps whatever it last showed until
            // the redraw in onServiceConnected fills it in.
            if (isBound) {
                String theMessage = "";
                String from = "";
                try {
                    JSONObject chatMessage = messageList.getJSONObject(listIndex);
                    theMessage = chatMessage.getJSONObject("document").getString("Message");
                    from = chatMessage.getJSONObject("document").getString("From");

                } catch (JSONException e) {
                    Log.d(TAG, "bind: error" + e);
                    theMessage = "";
                    from = "";
                }
                View vi = thisView;
                LinearLayout layout = vi.findViewById(R.id.bubble_layout);
                LinearLayout parent_layout = vi.findViewById(R.id.bubble_layout_parent);

                // The match is exact and case-sensitive: only therapist messages sit on the right
                // as Me on grey, and every other sender goes to the left branch.
                if (from.equals("therapist")) {

                    layout.setBackgroundResource(R.drawable.rectangle_grey);
                    parent_layout.setGravity(Gravity.RIGHT);

                    // Padding is in pixels and goes on the side the bubble hugs. Each branch sets
                    // every look property because holders are reused, so a holder last drawn for
                    // the other sender loses its old style.
                    parent_layout.setPadding(0, 0, 56, 0);
                    name.setText("Me");
                    name.setTextColor(Color.parseColor("#08E3FF"));
                    message.setText(theMessage);
                    message.setTextColor(Color.BLACK);

                } else {

                    layout.setBackgroundResource(R.drawable.rectangle_blue);
                    parent_layout.setGravity(Gravity.LEFT);

                    parent_layout.setPadding(56, 0, 0, 0);
                    // patientName comes from the constructor and labels every non-therapist
                    // bubble.
                    name.setText(patientName);
                    name.setTextColor(Color.parseColor("#FF9700"));
                    message.setText(theMessage);
                    message.setTextColor(Color.WHITE);
                }
            }

        }

        @Override
        public void onClick(View v) {

            int clickedPosition = getAdapterPosition();
            mOnClickListener.onListItemClick(clickedPosition, v);

        }
    }

}
