package eu.obdalia.primitivevillage.ui.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.ChatMessage;

import java.util.ArrayList;

/**
 * Adapter over a caller-owned chat list. Each row shows the message text and info, and the caller
 * must notify after changing the list.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {
    private ArrayList<? extends ChatMessage> mData;
    LayoutInflater mInflater;
    private ChatMessageClickListener mClickListener;
    FragmentActivity activity;

    // data is passed into the constructor
    public ChatMessageAdapter(FragmentActivity activity, ArrayList<? extends ChatMessage> data) {
        this.activity = activity;
        this.mInflater = LayoutInflater.from(activity);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.chat_message_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage message = mData.get(position);
        holder.text.setText(message.getText());
        holder.info.setText(message.getInfo());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        if (mData == null) return 0;
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder  {
        TextView text, info;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.chatMessageText);
            info = itemView.findViewById(R.id.chatMessageInfo);
            // Without a listener, clicks are ignored. Otherwise the listener gets the item at the
            // row's current adapter position.
            itemView.setOnClickListener(view -> {if (mClickListener != null) mClickListener.onChatMessageItemClick(view, getItem(getAdapterPosition()));});
        }
    }

    // convenience method for getting data at click position
    ChatMessage getItem(int id) {
        // A position outside the list yields null, so listeners must accept a null message.
        try {
            return mData.get(id);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ChatMessageClickListener itemClickListener) {
        // Only one listener is kept; passing null turns clicks off.
        this.mClickListener = itemClickListener;
    }

    public interface ChatMessageClickListener {
        void onChatMessageItemClick(View view, ChatMessage chatMessage);
    }
}
