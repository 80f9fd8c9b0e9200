/*
 * Holds the AD records of a module's most recent advertisement, replaces them whole on each
 * update, and flattens them into a list for display.
 */
package com.melrelix.modulekit.adRecord;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The records parsed from a module's latest advertisement, keyed by AD type.
 */
public class AdRecordStore {

    private SparseArray<AdRecord> records;

    public AdRecordStore(SparseArray<AdRecord> records) {
        this.records = records;
    }

    /**
     * Replaces the records with those of a newer advertisement.
     */
    public void update(SparseArray<AdRecord> records) {
        this.records = records;
    }

    /**
     * The records in ascending type order, as SparseArray keeps its keys.
     */
    public List<AdRecord> getRecords() {
        // A new list is built on each call, so a list taken before update keeps the older records.
        List<AdRecord> list = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            list.add(records.valueAt(i));
        }
        return list;
    }
}
