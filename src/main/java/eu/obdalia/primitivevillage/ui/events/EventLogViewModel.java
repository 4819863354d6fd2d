/*
 * An empty, stateless view model that the event log dialog scopes to the activity.
 */
package eu.obdalia.primitivevillage.ui.events;

import androidx.lifecycle.ViewModel;

public class EventLogViewModel extends ViewModel {

    public EventLogViewModel() {
    }

}
