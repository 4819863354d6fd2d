package eu.obdalia.primitivevillage.ui.resource;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.Resource;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.ResourceAdapter;

/**
 * Dialog for one resource from either the village inventory or the user inventory. The state lives
 * in the activity-scoped ResourceViewModel, so the caller sets it before showing the dialog.
 */
public class ResourceFragment extends PVDialog {

    private ResourceViewModel mViewModel;

    private TextView titleView, nameView, amountView, weightOrStorageView, changeView;
    private ImageView imageView;
    private Button trashOpenButton, trashDoButton;
    private View trashAmountLayout;
    private TextView trashWarningView;
    private EditText trashAmountView;


    public static ResourceFragment newInstance() {
        return new ResourceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the scope of the ViewModel to the associated Activity so
        // all fragments and viewmodel instances run in the same context
        // since resources from multiple places can be shown using this class
        mViewModel = new ViewModelProvider(requireActivity()).get(ResourceViewModel.class);

        View view = inflater.inflate(R.layout.resource_fragment, container, false);
        titleView = view.findViewById(R.id.resourceTitle);
        imageView = view.findViewById(R.id.resourceImage);
        nameView = view.findViewById(R.id.resourceName);
        amountView = view.findViewById(R.id.resourceAmount);
        weightOrStorageView = view.findViewById(R.id.resourceWeightOrStorage);
        changeView = view.findViewById(R.id.resourceChange);
        trashOpenButton = view.findViewById(R.id.resourceTrashOpen);
        trashAmountLayout = view.findViewById(R.id.resourceTrashAmountLayout);
        trashWarningView = view.findViewById(R.id.resourceTrashWarning);
        trashAmountView = view.findViewById(R.id.resourceTrashAmount);
        trashDoButton = view.findViewById(R.id.resourceTrashDo);

        View close = view.findViewById(R.id.resourceClose);
        close.setOnClickListener(v -> dismiss());

        // Get the resource to show
        mViewModel.getResource().observe(getViewLifecycleOwner(),
                resource -> update(resource));

        // Might need to update if the current resource in view changes amount
        // either in the village or in the user inventory
        Db.getInstance().getWorld().getVillageInventoryUpdated()
                .observe(getViewLifecycleOwner(),
                        changed -> update(mViewModel.getResource().getValue()));
        // Both inventory observers reread the resource currently held by the ViewModel, not the
        // one this dialog first showed.
        Db.getInstance().getWorld().getInventoryUpdated()
                .observe(getViewLifecycleOwner(),
                        changed -> update(mViewModel.getResource().getValue()));

        trashOpenButton.setOnClickListener(v -> {
            toggleTrash();
        });

        // The amount field is cleared after every attempt, whether it is valid or not.
        trashDoButton.setOnClickListener(v -> {
            trashDo();
            // Clear the entered amount
            trashAmountView.setText("");
        });

        return view;
    }

    /**
     * Needs a non-null resource. The list type and expected change are read from the ViewModel at
     * call time.
     */
    private void update(Resource resource) {
        // Get the list type that was just updated
        ResourceAdapter.ListType listType = mViewModel.getListType();
        // Get the expected change
        Double expectedChange = mViewModel.getExpectedChange();

        titleView.setText(getString(
                listType==ResourceAdapter.ListType.VILLAGE_INVENTORY ? R.string.resourceInVillageTitle :
                        R.string.resourceInInvTitle
        ));
        imageView.setImageResource(resource.getImage());
        nameView.setText(resource.getName(getContext()));
        amountView.setText(getString(R.string.resourceAmount,
                resource.getAmount()));

        weightOrStorageView.setText(listType==ResourceAdapter.ListType.VILLAGE_INVENTORY ?
                getString(R.string.resourceStorageUsed, resource.getInBuildingStorageSpace()) :
                getString(R.string.resourceWeight, resource.getWeight()));

        // Show change expected with some explanatory text if it exists
        if (expectedChange==null)
            changeView.setVisibility(View.GONE);
        else {
            changeView.setText(getString(R.string.resourceChange, expectedChange));
            changeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggle trash
     */
    void toggleTrash() {
        // The amount layout's visibility is the toggle state. Anything other than VISIBLE counts
        // as hidden.
        boolean showTrash = trashAmountLayout.getVisibility()!=View.VISIBLE;

        int visibility = showTrash ? View.VISIBLE : View.GONE;
        trashAmountLayout.setVisibility(visibility);
        trashWarningView.setVisibility(visibility);
        trashDoButton.setVisibility(visibility);
    }

    /**
     * Trash whatever is in the trash box if it is a valid amount, otherwise show a message
     */
    void trashDo() {
        double amountToTrash;
        try {
            // Empty or non-numeric text throws here and ends in the invalid-number message.
            amountToTrash = Double.parseDouble(trashAmountView.getText().toString());
            // Check for illegal values
            Resource resource = mViewModel.getResource().getValue();
            ResourceAdapter.ListType listType = mViewModel.getListType();
            // Nothing to trash if no resource is set
            if (resource==null)
                return;
            // Out-of-range amounts reuse the NumberFormatException path to get the same message.
            // With an amount of 5, only 0 < x <= 5 is accepted.
            if (amountToTrash<=0 || amountToTrash>resource.getAmount()) {
                throw new NumberFormatException();
            }
            // Should we trash all or a specific amount?
            boolean trashAll = resource.getAmount()==amountToTrash;
            // The amount to remove is a new Resource of the same type, so the displayed object is
            // not passed on. The same object is logged in event 17.
            Resource toTrash = new Resource(resource.getType(), amountToTrash);
            World world = Db.getInstance().getWorld();
            // Trash amount from correct inventory
            if (listType==ResourceAdapter.ListType.VILLAGE_INVENTORY)
                world.trashFromVillageInventory(toTrash);
            else
                world.trashFromUserInventory(toTrash);
            // Add an event
            world.addEvent(new Event(Event.TRASH_RESOURCE).setResource(toTrash));
            // Dismiss when the complete amount was trashed
            if (trashAll)
                dismiss();
        }
        catch (NumberFormatException e) {
            MessageQueue.addMessage(new Message(
                    getString(R.string.resourceTrashInvalidNumber), -1));
        }
    }

}
