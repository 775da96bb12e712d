/*
 * Renders Announcement messages into item_message rows with a colored title, body text, an action
 * button and an optional hide button. onBindViewHolder wires the action button to the LinkListener
 * with the message URL, and the hide button to the DeleteListener with the message id. Both clicks
 * also log an analytics event carrying that id. The adapter only reads the list, so removing a
 * hidden message is up to the listener and the caller.
 */
package app.adapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.DeleteListener;
import app.listener.LinkListener;
import app.model.Announcement;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private List<Announcement> messages;
    private LinkListener replyListener;
    private DeleteListener hideListener;

    public MessageAdapter(List<Announcement> messages, LinkListener replyListener, DeleteListener hideListener) {
        this.messages = messages;
        this.replyListener = replyListener;
        this.hideListener = hideListener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(MessageAdapter.MessageViewHolder holder, int position) {
        final Announcement currentMessage = messages.get(position);
        holder.title.setText(currentMessage.getTitle());
        // Color names map to fixed hex colors: RED to #dc3545, YELLOW to #ffc107, and anything
        // else to white. A switch on a String throws on null, so getColor must return a value.
        switch (currentMessage.getColor()){
            case "RED":
                holder.title.setTextColor(Color.parseColor("#dc3545"));
                break;
            case "YELLOW":
                holder.title.setTextColor(Color.parseColor("#ffc107"));
                break;
            default:
                holder.title.setTextColor(Color.parseColor("#ffffff"));
                break;
        }
        holder.body.setText(currentMessage.getBody());
        holder.button.setText(currentMessage.getButton());

        // The URL is handed over first and then the click is logged; both use the message captured
        // at bind time.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replyListener.onLinkClick(currentMessage.getUrl());

                Bundle bundle = new Bundle();
                bundle.putString("message_id", currentMessage.getId());
                MainActivity.analytics.logEvent("message_button", bundle);
            }
        });

        // Visibility is set on every bind, so a recycled row does not keep the previous message's
        // hide button.
        holder.hideButton.setVisibility(currentMessage.getDismissible() ? View.VISIBLE : View.GONE);
        holder.hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets only the id; the row stays until the list is changed and the
                // adapter notified.
                hideListener.onDelete(currentMessage.getId());

                Bundle bundle = new Bundle();
                bundle.putString("message_id", currentMessage.getId());
                MainActivity.analytics.logEvent("message_hide", bundle);
            }
        });
    }

    /**
     * Caches the title, body and both buttons, found once per inflated row.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView body;
        public Button button;
        public Button hideButton;

        public MessageViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            body = (TextView) view.findViewById(R.id.body);
            button = (Button) view.findViewById(R.id.button);
            hideButton = (Button) view.findViewById(R.id.hideButton);
        }
    }

    @Override
    public MessageAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        MessageAdapter.MessageViewHolder vh = new MessageAdapter.MessageViewHolder(v);
        return vh;
    }
}
