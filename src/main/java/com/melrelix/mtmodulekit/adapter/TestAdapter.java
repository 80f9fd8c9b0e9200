/*
 * Lists scanned modules for a test run in a RecyclerView, where each row can be selected and shows
 * a test state. Selection lives in selectedMacs, which maps each MAC to a list index.
 * toggleSelection, the row's select icon and refreshSelectionIndex fill it, and getSelectedModules
 * reads it back in index order. updateModules applies RSSI and text filtering to the incoming
 * list. startTest runs the Filter, which swaps in an empty list and clears the loading flag when
 * done. During a test, rows show states from the map given to setTestStates, and
 * updateItemsChanged redraws them.
 */
package com.melrelix.mtmodulekit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrelix.modulekit.MTModule;
import com.melrelix.mtmodulekit.app.MyApplication;
import com.melrelix.mtmodulekit.fragment.TestFragment;
import com.melrelix.mtmodulekit.a.ItemClickListener;
import com.melrelix.mtmodulekit.a.PositionListener;
import com.melrelix.uart.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TestAdapter extends RecyclerView.Adapter implements Filterable {

    private List<MTModule> modules;
    private boolean loading;
    private TestModuleFilter moduleFilter;
    private ItemClickListener itemClickListener;
    private PositionListener countListener;
    /**
     * Maps a MAC to a test state code; it is read only while TestFragment.testing is set.
     */
    private HashMap<String, Integer> testStates = new HashMap<>();
    private HashMap<String, MTModule> filteredModules = new HashMap<>();
    private int rssiThreshold = -100;
    private String filterText = "";

    /**
     * Scans every entry and returns the key of the last match in iteration order, or null when no
     * value equals the given one.
     */
    public static String findKeyByValue(HashMap<String, Integer> map, Integer value) {
        String key = null;
        for (String key_ : map.keySet()) {
            if (map.get(key_).equals(value)) {
                key = key_;
            }
        }
        return key;
    }

    @Override
    public int getItemCount() {
        if (modules != null) {
            return modules.size();
        } else {
            return 0;
        }
    }

    public MyViewHolder createItemHolder(final ViewGroup parent, int viewType) {
        // Inflated with no parent, so the row's root layout params are not taken from the
        // RecyclerView.
        View layout = View.inflate(parent.getContext(), R.layout.device_scan_item, null);
        return new MyViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((MyViewHolder) viewHolder, i);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void bindItem(final MyViewHolder holder, final int position) {
        holder.bindModule(modules.get(position), position);
        // Listeners are attached only when a click listener is set; each handler reads the
        // holder's layout position at click time rather than the bound position.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getLayoutPosition();
                    itemClickListener.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = holder.getLayoutPosition();
                    itemClickListener.onItemLongClick(holder.itemView, position);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

    /**
     * p indexes modules; the first call stores the MAC with p, and a second call for the same MAC
     * removes it.
     */
    public void toggleSelection(Integer p) {
        String mac = modules.get(p).getMacAddress();
        if (selectedMacs.containsKey(mac)) {
            selectedMacs.remove(mac);
        } else {
            selectedMacs.put(mac, p);
        }
        notifyDataSetChanged();
    }

    public void setFilterText(String text) {
        // Stored as given; the comparisons lowercase it.
        filterText = text;
    }

    public void setTestStates(HashMap<String, Integer> testStates) {
        // Stored by reference, so later changes the caller makes to the map show on the next
        // redraw.
        this.testStates = testStates;
    }

    public void updateModules(List<MTModule> newModules) {
        // The default threshold with empty filter text passes the list through. Otherwise a module
        // must be above the threshold and, when there is filter text, match its name or its
        // colon-free MAC case-insensitively.
        if (rssiThreshold == -100 && filterText.equals("")) {
            modules = newModules;
        } else {
            // Rebuilt from each new list, so a module that no longer matches leaves it.
            filteredModules.clear();
            for (int i = 0; i < newModules.size(); i++) {
                if ("".equals(filterText)) {
                    if (newModules.get(i).getRssi() > rssiThreshold) {
                        filteredModules.put(newModules.get(i).getMacAddress(), newModules.get(i));
                    }
                } else {
                    if (newModules.get(i).getRssi() > rssiThreshold) {
                        if (!"".equals(newModules.get(i).getName())) {
                            if (newModules.get(i).getName().toLowerCase().contains(filterText.toLowerCase())
                                    || newModules.get(i).getMacAddress().toLowerCase().replaceAll(":", "").contains(filterText.toLowerCase())) {
                                filteredModules.put(newModules.get(i).getMacAddress(), newModules.get(i));

                            }
                        } else {
                            if (newModules.get(i).getMacAddress().toLowerCase().replaceAll(":", "").contains(filterText.toLowerCase())) {
                                filteredModules.put(newModules.get(i).getMacAddress(), newModules.get(i));

                            }

                        }
                    }
                }
            }
            // One entry per MAC, in HashMap order.
            Collection<MTModule> mColl = filteredModules.values();
            modules = new ArrayList<>(mColl);
        }
        if (countListener != null && modules != null) {
            countListener.onPositionChanged(modules.size());
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);

    }

    public void startTest() {
        // loading stays true from here until the filter result has been published.
        loading = true;
        // The filter's result is always empty, so this empties the list; the constraint is not
        // used.
        getFilter().filter("", new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int i) {
                loading = false;
            }
        });
    }


    public void clear() {
        if (modules != null) {
            // In pass-through mode modules is the caller's list, so this empties that list as
            // well.
            modules.clear();
            filteredModules.clear();
        }
        if (countListener != null && modules != null) {
            countListener.onPositionChanged(modules.size());
        }
        notifyDataSetChanged();
    }

    /**
     * Draws the rows again after the test states changed.
     */
    public void updateItemsChanged() {
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedMacs.clear();
        notifyDataSetChanged();
    }

    public void setRssiThreshold(int rssiThreshold) {
        // Negated and offset by rssiOffset; for example, 60 gives -60 + -30 = -90, so only modules
        // above -90 dBm pass.
        this.rssiThreshold = -rssiThreshold + rssiOffset;
    }

    /**
     * Maps a MAC to the list index it had when selected; getSelectedModules orders results by
     * these indices.
     */
    private HashMap<String, Integer> selectedMacs = new HashMap<>();
    private int rssiOffset = -30;


    /**
     * Selects every row, recording each MAC with its current index.
     */
    public void refreshSelectionIndex() {
        this.selectedMacs.clear();
        for (int i = 0; i < modules.size(); i++) {
            this.selectedMacs.put(modules.get(i).getMacAddress(), i);
        }
        notifyDataSetChanged();

    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView deviceNameView;
        private final TextView deviceMacView;
        private final TextView rssiView;
        private final TextView timeView;
        private final ImageView selectView;
        private final TextView testStateView;

        public MyViewHolder(View itemView) {
            super(itemView);
            deviceNameView = itemView.findViewById(R.id.device_name);
            deviceMacView = itemView.findViewById(R.id.device_mac);
            rssiView = itemView.findViewById(R.id.rssi);
            timeView = itemView.findViewById(R.id.time);
            selectView = itemView.findViewById(R.id.singleselct);
            testStateView = itemView.findViewById(R.id.teststate);
        }

        public void bindModule(final MTModule module, final int position) {
            deviceNameView.setText(module.getName());
            deviceMacView.setText(module.getMacAddress());
            rssiView.setText(module.getRssi() + "dBm");
            selectView.setVisibility(View.VISIBLE);
            // The icon follows selectedMacs at bind time.
            selectView.setImageResource(selectedMacs.containsKey(module.getMacAddress())
                    ? R.drawable.icon_select
                    : R.drawable.icon_notselec);
            // Toggles the MAC directly and swaps only this icon, without notifying the adapter;
            // the stored index is the position this bind was given.
            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedMacs.containsKey(module.getMacAddress())) {
                        selectedMacs.remove(module.getMacAddress());
                        selectView.setImageResource(R.drawable.icon_notselec);
                    } else {
                        selectedMacs.put(module.getMacAddress(), position);
                        selectView.setImageResource(R.drawable.icon_select);
                    }
                }
            });
            // Outside a test, the age since the last update shows in ms below 10 seconds, else
            // N/A.
            if (!TestFragment.testing) {
                long age = System.currentTimeMillis() - module.getLastUpdate();
                if (age < 10000) {
                    timeView.setText(age + "ms");
                } else {
                    timeView.setText("N/A");
                }
            } else {
                timeView.setText("N/A");
                // Only MACs present in testStates get a state label, and the early return keeps
                // it; every other path clears any label left from a recycled row.
                if (testStates != null && testStates.get(module.getMacAddress()) != null) {
                    int state = testStates.get(module.getMacAddress());
                    Context context = MyApplication.getInstance().getApplicationContext();
                    switch (state) {
                        case testingState:
                            testStateView.setText(context.getString(R.string.testing));
                            testStateView.setTextColor(context.getResources().getColor(R.color.testcolor));
                            break;
                        case successState:
                            testStateView.setText(context.getString(R.string.testsuccess));
                            testStateView.setTextColor(context.getResources().getColor(R.color.testsuccess));
                            break;
                        case failState:
                            testStateView.setText(context.getString(R.string.testfail));
                            testStateView.setTextColor(context.getResources().getColor(R.color.testfail));
                            break;
                    }
                    return;
                }
            }
            testStateView.setText("");
        }
    }

    /**
     * Codes stored in testStates; as compile-time constants they can serve as the switch labels.
     */
    private final int testingState = 1;
    private final int successState = 2;
    private final int failState = -2;

    @Override
    public Filter getFilter() {
        if (moduleFilter == null) {
            moduleFilter = new TestModuleFilter();
        }
        return moduleFilter;
    }

    /**
     * Results follow the stored list indices in ascending order, not map order. Each result
     * carries only the MAC address; MACs stored with the same index each give one result.
     */
    public List<MTModule> getSelectedModules() {
        List<MTModule> selected = new ArrayList<>();
        // The stored indices are copied out and sorted ascending.
        Collection<Integer> mColl = selectedMacs.values();
        List<Integer> tempList = new ArrayList<>();
        Iterator<Integer> iterator = mColl.iterator();
        while (iterator.hasNext()) {
            tempList.add(iterator.next());
        }
        Collections.sort(tempList);

        // Works on a copy because each found MAC is removed, so a repeated index finds the next
        // MAC. For example, {A=2, B=0, C=2} gives B, then the two MACs stored at 2, one per step.
        HashMap<String, Integer> remaining = new HashMap<>(selectedMacs);
        for (int i = 0; i < tempList.size(); i++) {
            Integer m = tempList.get(i);
            String key = findKeyByValue(remaining, m);
            remaining.remove(key);
            MTModule module = new MTModule();
            module.setMacAddress(key);
            selected.add(module);
        }
        return selected;
    }


    class TestModuleFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Every run yields an empty list regardless of the constraint.
            results.values = new LinkedList<MTModule>();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // On the UI thread the empty result replaces modules and its size is reported.
            modules = (List<MTModule>) results.values;
            if (countListener != null && modules != null) {
                countListener.onPositionChanged(modules.size());
            }

            notifyDataSetChanged();
        }
    }
}
