/*
 * An empty, stateless view model that the chat dialog scopes to itself.
 */
package eu.obdalia.primitivevillage.ui.chat;

import androidx.lifecycle.ViewModel;

public class ChatViewModel extends ViewModel {

    public ChatViewModel() {
    }
}
