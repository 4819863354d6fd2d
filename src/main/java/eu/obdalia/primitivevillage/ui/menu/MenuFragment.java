/*
 * Shows a dialog listing the menu entries, which the user reorders by dragging. The entries come
 * from an activity-scoped MenuViewModel and are passed by reference to MenuItemAdapter. The drag
 * callback therefore swaps entries in the same list the adapter draws, tells the adapter about the
 * move, and saves the new order through Db after every swap. Swiping is turned off.
 */
package eu.obdalia.primitivevillage.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.ui.PVDialog;

import java.util.ArrayList;
import java.util.Collections;

public class MenuFragment extends PVDialog {

    private MenuViewModel mViewModel;

    RecyclerView listView;
    ArrayList<MenuItem> menuItems;
    MenuItemAdapter listAdapter;

    /**
     * Dragging is allowed in all four directions. The swipe flags are 0, which turns swiping off,
     * so onSwiped never has work to do.
     */
    ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Heading rows (negative ids) cannot be picked up. Returning false leaves both the
            // list and the adapter unchanged.
            if(menuItems.get(fromPosition).isMenuHeading())
                return false;

            // The shared list is swapped before notifyItemMoved so that the adapter binds the new
            // order. The order is saved after every single swap, not once when the drag ends.
            Collections.swap(menuItems, fromPosition, toPosition);
            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            Db.getInstance().saveMenu(getContext(), menuItems);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }
    };

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment, container, false);

        // Scoped to the activity rather than this fragment, so the view model and its list outlive
        // this dialog and are reused when the dialog is opened again.
        mViewModel = new ViewModelProvider(requireActivity()).get(MenuViewModel.class);

        listView = view.findViewById(R.id.menuList);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter stores this same list object and does not copy it. The drag callback depends
        // on that when it swaps entries.
        menuItems = mViewModel.getMenuList();
        listAdapter = new MenuItemAdapter(getActivity(), menuItems);
        listView.setAdapter(listAdapter);

        int orientation = DividerItemDecoration.VERTICAL;
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), orientation);
        listView.addItemDecoration(decoration);

        // Attaching the helper is what turns on drag reordering through simpleCallback.
        new ItemTouchHelper(simpleCallback).attachToRecyclerView(listView);

        view.findViewById(R.id.menuClose).setOnClickListener((v)-> {dismiss();});

        return view;
    }
}
