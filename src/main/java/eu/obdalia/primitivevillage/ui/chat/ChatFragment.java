/*
 * Shows a chat dialog with a message list read from the shared Db, a text box and a post button.
 * On creation it queues a network load if the cached messages are missing or stale. It then binds
 * an adapter to that same list object. Rows change only when Db's chat-updated signal fires and
 * the adapter is refreshed. Posting trims the input, disables the button, clears the field, hides
 * the keyboard on newer devices and queues a post action tagged with the current game id.
 */
package eu.obdalia.primitivevillage.ui.chat;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.PVNetwork;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.ChatMessage;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.network.ChatLoadAction;
import eu.obdalia.primitivevillage.network.ChatPostAction;
import eu.obdalia.primitivevillage.ui.PVDialog;

import java.util.ArrayList;

public class ChatFragment extends PVDialog {

    private ChatViewModel mViewModel;

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ArrayList<? extends ChatMessage> messages = Db.getInstance().getChatMessages();
        Long updated = Db.getInstance().getChatUpdated().getValue();
        // The limit is 2 * 60 * 1000 = 120000 ms. For example, an update 150000 ms old queues a
        // load. A null timestamp counts as stale too.
        if (messages == null || messages.isEmpty() || updated == null || updated < System.currentTimeMillis() - 2 * 60 * 1000) {
            // Load messages from network when missing or older than two minutes
            PVNetwork.getInstance(getContext()).addAction(new ChatLoadAction());
        }

        mViewModel = new ViewModelProvider(this).get(ChatViewModel.class);
        final View view = inflater.inflate(R.layout.chat_fragment, container, false);
        final EditText message =  view.findViewById(R.id.chatMessage);
        final Button postButton =  view.findViewById(R.id.chatPost);

        RecyclerView recyclerView = view.findViewById(R.id.chatList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // With reverse layout, position 0 sits at the bottom and later indices stack upward. So
        // the scroll to the last index in the observer below targets the topmost row.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter stores this list reference as is, so appended messages show only after
        // notifyDataSetChanged runs in the observer.
        ChatMessageAdapter adapter = new ChatMessageAdapter(getActivity(), messages);
        recyclerView.setAdapter(adapter);
        // A chat-update signal may follow any number of appended messages: the whole list is
        // announced and the newest scrolled to; an empty list is skipped.
        Db.getInstance().getChatUpdated().observe(getViewLifecycleOwner(), updated1 -> {
            if (messages.size() > 0) {
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(messages.size()-1);
            }
        });

        view.findViewById(R.id.chatClose).setOnClickListener(v -> dismiss());

        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace-only input keeps the button disabled. For example, "   " trims to
                // length 0.
                String value = message.getText().toString().trim();
                postButton.setEnabled(value.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        postButton.setOnClickListener(view1 -> {
            // Send chat message to network
            String value = message.getText().toString().trim();
            // At least one character must remain after trimming, the same rule the text watcher
            // uses for the button.
            if (value != null && value.length() >= 1) {
                // The button is disabled before the text is cleared. Clearing fires onTextChanged
                // with empty text, which leaves the button disabled.
                postButton.setEnabled(false);
                message.setText("");
                // The keyboard is hidden only on API level 23 and up; on older devices it stays
                // open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getApplicationWindowToken(), 0);
                }
                // This method does not add the message to the shown list itself.
                PVNetwork.getInstance(getContext()).addAction(new ChatPostAction(value, Db.getInstance().getWorld().getGameId()));
            }
        });
        return view;
    }
}
