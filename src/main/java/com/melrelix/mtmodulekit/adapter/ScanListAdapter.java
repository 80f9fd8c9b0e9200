/*
 * Shows scanned modules in a RecyclerView, one row per MTModule with its name, MAC, RSSI, the time
 * since its last update and a decoded line for each advertising record. updateModules adopts the
 * given list as it is unless an RSSI threshold or filter text is set. In that case it rebuilds the
 * shown list from a MAC-keyed map of matching modules. Either path reports the count to
 * countListener and redraws all rows. The Filter from getFilter swaps in an empty list, and
 * clear() empties the list in place.
 */
package com.melrelix.mtmodulekit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.adRecord.AdRecord;
import com.melrelix.mtmodulekit.a.ItemClickListener;
import com.melrelix.mtmodulekit.a.PositionListener;
import com.melrelix.mtmodulekit.utils.HexUtils;
import com.melrelix.uart.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ScanListAdapter extends RecyclerView.Adapter
        implements Filterable {
    /**
     * Null until the first update or filter result, and getItemCount then reports 0. In
     * pass-through mode this is the caller's own list, so clear() empties that list too.
     */
    private List<MTModule> modules;
    private Context context;
    private ItemClickListener itemClickListener;
    HashMap<String, MTModule> moduleByMac = new HashMap<>();
    private ScanModuleFilter moduleFilter;
    private HashMap<String, MTModule> filteredModules = new HashMap<>();
    /**
     * -100 together with an empty filterText means no filtering; setRssiThreshold stores a derived
     * value here.
     */
    private int rssiThreshold = -100;
    private String filterText = "";
    private int rssiOffset = -30;
    private PositionListener countListener;


    public ScanListAdapter(Context context) {
        this.context = context;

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
        // Inflated against the parent without attaching, so the row gets the parent's layout
        // params.
        View layout = LayoutInflater.from(context).inflate(R.layout.device_scan_ite, parent, false);
        return new MyViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((MyViewHolder) viewHolder, position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void bindItem(final MyViewHolder holder, final int position) {
        // Reads the holder's current adapter position, while the click handler below reports the
        // position this bind was given.
        holder.bindModule(modules.get(holder.getAdapterPosition()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemCheck(holder.itemView, position);
                }
            }
        });

    }

    public void setFilterText(String text) {
        // Stored lowercased; updateModules lowercases it again when comparing.
        filterText = text.toLowerCase();
    }

    public void updateModules(List<MTModule> newModules) {
        // Pass-through: the default threshold with no filter text shows the new list unchanged.
        if (rssiThreshold == -100 && filterText.equals("")) {
            modules = newModules;
        } else {
            for (int i = 0; i < newModules.size(); i++) {
                if ("".equals(filterText)) {
                    // The comparison is strict, so a module at exactly the threshold is left out.
                    if (newModules.get(i).getRssi() > rssiThreshold) {
                        filteredModules.put(newModules.get(i).getMacAddress(), newModules.get(i));
                    }
                } else {
                    if (newModules.get(i).getRssi() > rssiThreshold) {
                        if (!"".equals(newModules.get(i).getName())) {
                            // Case-insensitive match on the name, or on the MAC with colons
                            // removed; for example, filter "1a2b" matches MAC 11:1A:2B:33.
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
            // Keyed by MAC, so each MAC appears once, holding the latest module seen for it; the
            // list follows HashMap order, not scan order.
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

    /**
     * Empties the shown list in place, which is the caller's list in pass-through mode, and the
     * match map, then reports a count of 0 when a list existed.
     */
    public void clear() {
        if (modules != null) {
            modules.clear();
            filteredModules.clear();
        }
        if (countListener != null && modules != null) {
            countListener.onPositionChanged(modules.size());
        }
        notifyDataSetChanged();
    }

    public MTModule getModule(int position) {
        return modules.get(position);
    }

    public void setRssiThreshold(int rssiThreshold) {
        // Maps the setting to a dBm floor by negating it and adding rssiOffset (-30). For example,
        // 50 gives -80, so only modules above -80 dBm pass, and 70 gives -100, the pass-through
        // value.
        this.rssiThreshold = -rssiThreshold + rssiOffset;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused.
        if (moduleFilter == null) {
            moduleFilter = new ScanModuleFilter();
        }
        return moduleFilter;
    }

    class ScanModuleFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Every filter run yields an empty list, whatever the constraint.
            results.values = new LinkedList<MTModule>();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the result replaces the shown list and its size is reported.
            modules = (List<MTModule>) results.values;
            if (countListener != null && modules != null) {
                countListener.onPositionChanged(modules.size());
            }
            notifyDataSetChanged();
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView deviceNameView;
        private final TextView deviceMacView;
        private final TextView rssiView;
        private final TextView timeView;
        private int detailCount = 0;
        private final LinearLayout detailContainer;

        public MyViewHolder(View itemView) {
            super(itemView);
            deviceNameView = itemView.findViewById(R.id.device_name);
            deviceMacView = itemView.findViewById(R.id.device_mac);
            rssiView = itemView.findViewById(R.id.rssi);
            timeView = itemView.findViewById(R.id.time);
            detailContainer = itemView.findViewById(R.id.ll_root);
        }

        public void bindModule(MTModule module) {
            deviceNameView.setText(module.getName());
            deviceMacView.setText(module.getMacAddress());
            rssiView.setText(module.getRssi() + "dBm");
            // Ages under 10 seconds show in milliseconds, e.g. 2500 gives "2500ms"; anything older
            // shows N/A.
            long age = System.currentTimeMillis() - module.getLastUpdate();
            if (age < 10000) {
                timeView.setText(age + "ms");
            } else {
                timeView.setText("N/A");
            }
            // 每次都需要清空,及时更新广播信息
            detailContainer.removeAllViews();
            //加载广播里面的详情
            for (AdRecord adRecord : module.getRecordStore().getRecords()) {
                // One detail row per advertising record, inflated for detailContainer without
                // attaching and added at the end of the loop body.
                View detailView = LayoutInflater.from(context).inflate(R.layout.item_scan_device_detail, detailContainer, false);
                TextView tv_title = detailView.findViewById(R.id.tv_device_detail_title);
                TextView tv_value = detailView.findViewById(R.id.tv_device_detail_value);
                tv_title.setText(adRecord.getTitle());
                // content holds the record data as hex text; the checks below read its first four
                // characters as the company id.
                String content = com.melrelix.modulekit.adutil.HexConverter.bytesToHex(adRecord.getData());
                String lastContent;
                // AD type 255: manufacturer data with a little-endian company id, 9: complete local name
                if (adRecord.getType() == 255 && content.length() > 4) {
                    if (content.startsWith("3906")) {
                        lastContent = "company: Exampletech<0x0639>\n";
                    } else if (content.startsWith("5900")) {
                        lastContent = "company: Nordic<0x0059>\n";
                    } else if (content.startsWith("4c00")) {
                        lastContent = "company: Apple<0x004c>\n";
                    } else {
                        // An unknown id has its two byte pairs swapped to read big-endian; for
                        // example, content "3412ab" gives "company:<0x1234>" and then "ab".
                        lastContent = "company:<0x" + content.substring(2, 4) + content.substring(0, 2) + ">\n";
                    }
                    // The rest of the hex after the id follows on a second line.
                    lastContent = lastContent + content.substring(4);
                    tv_value.setText(lastContent);

                } else if (adRecord.getType() == 9) {
                    // The bytes go to hex and back through HexUtils to be shown as text.
                    lastContent = HexUtils.hexToText(HexUtils.toHex(adRecord.getData()));
                    tv_value.setText(lastContent);


                } else {
                    // Other record types show the raw hex.
                    tv_value.setText(content);
                }

                detailContainer.addView(detailView);
                detailCount++;

            }

        }
    }
}
