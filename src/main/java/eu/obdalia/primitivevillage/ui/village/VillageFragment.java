/*
 * Shows a dialog summarizing the world held by Db: its name, its size and expansion thresholds,
 * its progress level, the time since the first logged event, and its villagers grouped by
 * occupation. onCreateView binds the views and the inline rename controls, then calls update,
 * which rebuilds both text blocks from the world on every run. update runs again after a rename
 * and each time the world's village-inventory LiveData emits, so the display follows changes while
 * the view is alive.
 */
package eu.obdalia.primitivevillage.ui.village;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.Util;
import eu.obdalia.primitivevillage.data.BuildingSpecialization;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.PVDialog;
import eu.obdalia.primitivevillage.ui.help.HelpFragment;

import java.util.ArrayList;

public class VillageFragment extends PVDialog {
    /**
     * Assigned in onCreateView; update reads all three, so it must not run before the view has
     * been inflated.
     */
    TextView titleView;
    TextView infoView;
    TextView villagerView;

    public VillageFragment()
    {

    }

    public static VillageFragment newInstance() {
        return new VillageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.village_fragment, container, false);
        v.findViewById(R.id.villageClose).setOnClickListener(v1 -> {
            dismiss();
        });

        titleView = v.findViewById(R.id.villageTitle);
        infoView = v.findViewById(R.id.villageInfo);
        villagerView = v.findViewById(R.id.villageVillagers);

        View editGroup = v.findViewById(R.id.villageEditGroup);
        EditText editText = v.findViewById(R.id.villageEditName);

        // Tapping the title opens the inline editor, prefilled with the current name; cancel and
        // set both hide it again.
        titleView.setOnClickListener(v1 -> {
            editText.setText(Db.getInstance().getWorld().getName());
            editGroup.setVisibility(View.VISIBLE);
        });
        v.findViewById(R.id.villageEditNameCancel).setOnClickListener(v1 -> {
            editGroup.setVisibility(View.GONE);
        });
        v.findViewById(R.id.villageEditNameSet).setOnClickListener(v1 -> {
            // The name is trimmed before it is stored, so blank input is saved as an empty name;
            // update then redraws the title.
            Db.getInstance().getWorld().setName(editText.getText().toString().trim());
            update();
            editGroup.setVisibility(View.GONE);
        });

        v.findViewById(R.id.villageVillagersHelp).setOnClickListener(v1 -> {
            openHelp(HelpFragment.VILLAGERS);
        });

        // The emitted value is ignored and only triggers a redraw; tying the observer to the view
        // lifecycle stops redraws once the view is destroyed.
        Db.getInstance().getWorld().getVillageInventoryUpdated().observe(getViewLifecycleOwner(), aLong -> {
            update();
        });

        update();
        return v;
    }

    void update()
    {
        World w = Db.getInstance().getWorld();
        titleView.setText(getString(R.string.villageNameTitle, w.getName()));

        SpannableStringBuilder b = new SpannableStringBuilder();

        // The builder is empty here, so start is 0; INCLUSIVE_EXCLUSIVE keeps text appended later
        // at the end out of the enlarged span.
        int start = b.length();
        b.append(getString(R.string.villageSize, w.getVillageSize()));
        b.setSpan(new RelativeSizeSpan(1.25f), start, b.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // The allowed-size line appears only when the world reports that it may expand.
        if (w.mayExpandVillage())
            b.append("\n").append(getString(R.string.villageSizeMayBeExpandedTo, w.getVillageSizeAllowed()));

        b.append("\n");
        b.append(getString(R.string.villageSizeNextExpansion, w.getNextSizeIncreaseThreshold()));

        b.append("\n\n");

        int tAtStart = b.length();
        b.append(getString(R.string.villageProgressLevel, w.getTechLevel()));
        b.setSpan(new RelativeSizeSpan(1.25f), tAtStart, b.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        b.append("\n").append(getString(R.string.villageProgressLevelInfo));
        b.append("\n").append(getString(R.string.villageProgressLevelNext, w.getNextTechLevelSize()));

        ArrayList<Event> log = w.getEventLog();
        // Elapsed time runs from the device time of the first logged event to now; with a null or
        // empty log the line is left out, and the enlarged span starts before the blank line.
        if (log != null && !log.isEmpty()) {
            int timePassedStart = b.length();
            b.append("\n\n").append(getString(R.string.villageTimePassed, Util.formatShortTime(getContext(), System.currentTimeMillis() - log.get(0).getDeviceTime(), true)));
            b.setSpan(new RelativeSizeSpan(1.25f), timePassedStart, b.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        infoView.setText(b);

        // Maps an occupation key to the number of villagers in it.
        SparseIntArray workers = w.getWorkerOccupations();

        b = new SpannableStringBuilder();
        start = b.length();
        b.append(getString(R.string.villagePopulation, w.getVillagePopulation()));
        b.setSpan(new RelativeSizeSpan(1.25f), start, b.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        b.append("\n").append(getString(R.string.villageHouses, w.getVillageTotalHousing()));
        for (int i = 0; i < workers.size(); ++i)
        {
            // Only keys above zero get a line; for a key with value 3 the line reads as the icon,
            // then " 3 ", then the specialization title.
            if (workers.keyAt(i) > 0) {
                b.append("\n");
                ImageUtil.addImage(getContext(), b, BuildingSpecialization.getImage(workers.keyAt(i)), 12);
                b.append(" " + workers.valueAt(i) + " ");
                b.append(BuildingSpecialization.getTitle(getContext(), workers.keyAt(i)));
            }
        }

        // The default of 0 means the trading line appears only when that key holds a positive
        // count.
        if (workers.get(World.WORKER_TRADING,0) > 0) {
            b.append("\n").append(getString(R.string.villageOccupationTrading)).append(": " + workers.get(World.WORKER_TRADING));
        }

        // The idle line is always written; a missing key reads as 0 because SparseIntArray.get
        // returns 0 when nothing is stored.
        b.append("\n").append(getString(R.string.villageOccupationIdle)).append(": " + workers.get(World.WORKER_IDLE));
        villagerView.setText(b);
    }
}
