/*
 * Shows a statistics dialog whose dropdown picks one of six views. Three are top-gold pages for
 * 30, 100 and 300 days, loaded into a WebView. Two are gold-over-time or population-over-time line
 * charts comparing this world with the selected other worlds, and the last is a text summary. The
 * chosen index is stored as a user preference and restored on open. update() shows one of the
 * text, chart or web views for the current index and re-runs when the choice changes, when the set
 * of compare worlds changes and when other-world data is refreshed. The chart's source button
 * opens StatSourceFragment, where the compare worlds are picked.
 */
package eu.obdalia.primitivevillage.ui.stat;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.R;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.OtherWorld;
import eu.obdalia.primitivevillage.data.World;
import eu.obdalia.primitivevillage.ui.PVDialog;

import java.util.ArrayList;
import java.util.Date;

public class StatFragment extends PVDialog {

    // milliseconds per day
    static final float TIME_TO_DAYS = 8.64E7f;

    private StatViewModel mViewModel;

    LineChart lineChart;
    Button lineChartSrcButton;
    TextView textView;
    WebView webView;

    int statType = 0;

    public static StatFragment newInstance() {
        return new StatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mViewModel = new ViewModelProvider(this).get(StatViewModel.class);
        Db db = Db.getInstance();
        View view = inflater.inflate(R.layout.stat_fragment, container, false);
        view.findViewById(R.id.statClose).setOnClickListener((v) -> dismiss());
        MaterialAutoCompleteTextView spinner = view.findViewById(R.id.statTitleSpinner);
        lineChart = view.findViewById(R.id.statChart);
        lineChartSrcButton = view.findViewById(R.id.statChartSrc);
        textView = view.findViewById(R.id.statText);
        webView = view.findViewById(R.id.statWeb);
        textView.setMovementMethod(new ScrollingMovementMethod());
        Resources r = getResources();
        // The dropdown order must match the type constants below: indices 0 to 2 are the top-gold
        // entries, 3 is gold history, 4 is population history and 5 is other.
        String[] spinnerArray = new String[TOP_AFTER_DAYS.length + 3];
        for (int i = 0; i < TOP_AFTER_DAYS.length; i++) {
            spinnerArray[i] = r.getString(R.string.statTypeTopGold, TOP_AFTER_DAYS[i]);
        }
        spinnerArray[TOP_AFTER_DAYS.length] = r.getString(R.string.statTypeTimeGold);
        spinnerArray[TOP_AFTER_DAYS.length + 1] = r.getString(R.string.statTypeTimePop);
        spinnerArray[TOP_AFTER_DAYS.length + 2] = r.getString(R.string.generalOther);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The default of 1 selects the top-gold entry for 100 days. A stored index past the end of
        // the list falls back to 0.
        statType = Preferences.getIntUserPreference(getContext(),
                "ui", "stat_type", 1);
        if (statType >= adapter.getCount()) statType = 0;
        spinner.setText(adapter.getItem(statType), false);
        spinner.setOnItemClickListener((parent, v, position, id) -> {
            statType = position;
            Preferences.setIntUserPreference(getContext(), "ui",
                    "stat_type", statType);
            update();
        });
        lineChartSrcButton.setOnClickListener((v) -> {
            FragmentManager fm = getChildFragmentManager();
            Fragment dialog = fm.findFragmentByTag(StatSourceFragment.class.getName());
            // Looking the dialog up by tag keeps repeated taps from stacking a second source
            // picker.
            if (dialog == null) {
                StatSourceFragment.newInstance().show(fm,
                        StatSourceFragment.class.getName());
            }
        });
        // Both observers redraw, so ticking a compare world in the source picker or receiving new
        // other-world data updates the chart while this dialog stays open.
        LiveData<SparseIntArray> ld = db.getSelectedCompareWorlds(getContext());
        ld.observe(getViewLifecycleOwner(), (val) -> update());
        db.getOtherWorldsDataUpdated().observe(getViewLifecycleOwner(), (val) -> update());
        update();
        return view;
    }

    /**
     * The type constants are derived from the array length, so adding a day count shifts the
     * history and other indices. The dropdown built in onCreateView uses the same offsets, and a
     * stored preference index would then point at a different entry.
     */
    static int[] TOP_AFTER_DAYS = new int[] {30, 100, 300};
    public static int TYPE_GOLD_HIST = TOP_AFTER_DAYS.length;
    public static int TYPE_POP_HIST = TOP_AFTER_DAYS.length + 1;
    public static int TYPE_OTHER = TOP_AFTER_DAYS.length + 2;

    void update() {
        if (statType == TYPE_OTHER) {
            lineChart.setVisibility(View.GONE);
            lineChartSrcButton.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            SpannableStringBuilder text = new SpannableStringBuilder();
            World w = Db.getInstance().getWorld();
            if (w != null && w.getEventLog() != null && ! w.getEventLog().isEmpty()) {
                // %2$tF and %2$tR format the same Date argument as year-month-day and hour:minute.
                // The founding time is the device time of the first event in the log.
                text.append(String.format("%1$s was founded %2$tF %2$tR",
                        w.getName(), new Date(w.getEventLog().get(0).getDeviceTime())));
                text.append("\n\n").append("TODO more info could be displayed here. " +
                        "What would you like to see here?");
            } else {
                text.append("Not yet founded.");
            }
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else if (statType == TYPE_GOLD_HIST || statType == TYPE_POP_HIST) {
            textView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            updateGraph();
            lineChart.setVisibility(View.VISIBLE);
            lineChartSrcButton.setVisibility(View.VISIBLE);
        } else if (statType < TOP_AFTER_DAYS.length) {
            lineChart.setVisibility(View.GONE);
            lineChartSrcButton.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            webView.loadUrl("https://data.example/pv-data/stat/gold" +
                    TOP_AFTER_DAYS[statType] + ".html");
            webView.setVisibility(View.VISIBLE);
        }
    }

    void updateGraph() {
        if (lineChart == null) {
            return;
        }
        // The own world is drawn first, in green at width 2, then one data set is added per
        // selected compare world whose data is available.
        ArrayList<ILineDataSet> dataSet = new ArrayList<>();
        ArrayList<Entry> values = extractValuesToDisplay(
                Db.getInstance().getWorld().getEventLog(), statType);
        LineDataSet lineDataSet =
                new LineDataSet(values, Db.getInstance().getWorld().getName());
        lineDataSet.setColor(Color.GREEN);
        lineDataSet.setLineWidth(2);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);
        dataSet.add(lineDataSet);
        int [] c = {0xFF999900, 0xFF990099, 0xFF009999, 0xFF0000FF, 0xFFFF0000};
        int i = 0;
        // i is incremented before use, and also for skipped worlds, so colours follow the position
        // in the selection. The first selected world takes c[1], the fourth c[4], the fifth c[0],
        // and the sixth wraps back to c[1].
        for (Integer id : Db.getInstance().getSelectedCompareWorldsOnlySelected(getContext())) {
            i++;
            OtherWorld o = Db.getInstance().getOtherWorldData(getContext(), id);
            if (o == null) continue;
            values = extractValuesToDisplay(o.getEventLog(), statType);
            lineDataSet =
                    new LineDataSet(values, o.getVillageName());
            lineDataSet.setColor(c[i % 5]);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);
            dataSet.add(lineDataSet);
        }
        // Make sure minimum is zero
        YAxis yAxisLeft  = lineChart.getAxisLeft();
        yAxisLeft.setAxisMinimum(0f);

        // Turn off right y axis
        YAxis yAxisRight = lineChart.getAxisRight();
        yAxisRight.setEnabled(false);

        LineData data = new LineData(dataSet.toArray(new ILineDataSet[dataSet.size()]));
        lineChart.setData(data);
        Description des = new Description();
        // An empty description replaces the chart's default description label.
        des.setText("");
        lineChart.setDescription(des);
        lineChart.invalidate();
    }

    ArrayList<Entry> extractValuesToDisplay(ArrayList<Event> log, int statType) {
        ArrayList<Entry> values = new ArrayList<>();
        // Each series starts with an origin point (0, 0). A world with no events or no matching
        // events still yields a one-point series, and other type values return only that point.
        values.add(new Entry(0, 0));
        if (log == null || log.isEmpty()) return values;
        // x values are days since the first event of this log, so every world is plotted from its
        // own start. For example, an event 43,200,000 ms after the first gives 43,200,000 / 8.64E7
        // = 0.5 days.
        long firstTime = log.get(0).getDeviceTime();
        if (statType == TYPE_GOLD_HIST) {
            for(Event e : log) {
                // Only events that carry a gold value add a point; others are skipped rather than
                // plotted as zero.
                if (e.hasGoldSet()) {
                    values.add(new Entry((float) (e.getDeviceTime() - firstTime) / TIME_TO_DAYS,
                            e.getGold()));
                }
            }
        } else if (statType == TYPE_POP_HIST) {
            for(Event e : log) {
                // only actions 1 and 2 carry a village population
                if (e.getAction() == Event.POPULATION_AMOUNT || e.getAction() == Event.POPULATION_DECREASE) {
                    values.add(new Entry((float) (e.getDeviceTime() - firstTime) / TIME_TO_DAYS,
                            e.getVillagePopulation()));
                }
            }
        }
        return values;
    }
}
