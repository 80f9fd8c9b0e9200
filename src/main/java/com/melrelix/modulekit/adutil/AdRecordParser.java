package com.melrelix.modulekit.adutil;

import android.util.Log;
import android.util.SparseArray;

import com.melrelix.modulekit.adRecord.AdRecord;

import java.util.Arrays;

/**
 * The {@code adRecordParser} class is for parse the advertisingdata.
 */
public class AdRecordParser {

    /**
     * Parse the advertisingdata, the structure of advertisingdata is:
     * length  +  AD Type  +  AD Data
     *
     * @param scanRecord advertising data
     * @return a sparseArray of AdRecord
     */
    public static SparseArray<AdRecord> parse(byte[] scanRecord) {
        // Each structure is a length byte, then a type byte, then data, where length counts the
        // type byte plus the data. For 02 01 06, the type is 0x01, the data is {06}, and the next
        // structure starts at index 3.
        int startIndex = 0;
        SparseArray<AdRecord> records = new SparseArray<>();
        while (startIndex < scanRecord.length) {
            try {
                // Masked like the type, so a length of 128 or more stays positive.
                int length = scanRecord[startIndex++] & 0xFF;
                //Zero value indicates that we are done with the record set
                if (length == 0) break;

                // Masking keeps the type in 0..255 instead of a negative byte value.
                int adType = scanRecord[startIndex] & 0xFF;

                //Zero value adType indicates that we are done with the record set
                if (adType == 0) break;

                // The copy skips the type byte and holds length - 1 bytes.
                byte[] data = Arrays.copyOfRange(scanRecord, startIndex + 1, startIndex + length);
                AdRecord record = new AdRecord(length, adType, data);
                // A later structure with the same type replaces the earlier one.
                records.put(adType, record);
                startIndex += length;
            } catch (Exception e) {
                Log.e("Exception", e.getLocalizedMessage());
                // A structure cut short ends the parse rather than resuming inside its data.
                break;
            }

        }
        // An empty input returns an empty array.
        return records;
    }

    /**
     * @param adRecord the selected {@code adRecord}
     * @return the text of the selected {@code adRecord}
     */
    public static String getRecordText(AdRecord adRecord) {
        if (adRecord == null) {
            return "";
        }
        // The record bytes are decoded with the platform default charset. A null record gives an
        // empty string.
        return new String(adRecord.getData());
    }


}
