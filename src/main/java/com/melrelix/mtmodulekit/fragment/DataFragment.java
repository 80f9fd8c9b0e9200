/*
 * Lets the user send data to one module and watch its replies. Typed text, hex digits or a picked
 * file all go through send, which splits them into packetLength-byte writes. Acknowledged packets
 * and data received through moduleListener become TextBean entries in textAdapter and are tallied
 * in counters that showCounters prints. The repeat button posts repeatTask on the main Handler
 * every interval milliseconds until stopSending is called. setModule must be called before the
 * view is created, so the listener gets attached and send has a module.
 */
package com.melrelix.mtmodulekit.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.ModuleException;
import com.melrelix.modulekit.adutil.ManufacturerDataParser;
import com.melrelix.modulekit.interfaces.MTModuleListener;
import com.melrelix.modulekit.interfaces.WriteCallback;
import com.melrelix.mtmodulekit.adapter.TextAdapter;
import com.melrelix.mtmodulekit.model.TextBean;
import com.melrelix.uart.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Sends text, hex or a file to one module in packets of a set length, once or repeatedly, and logs
 * what was sent and received with counters.
 */
public class DataFragment extends Fragment {

    /**
     * Request code that ties the file picker's result to onActivityResult.
     */
    private static final int REQUEST_FILE = 1;

    /**
     * Whether the log shows its packets as hex; read by TextAdapter.
     */
    public static boolean hexShow = false;

    @BindView(R.id.hexshow)
    Switch mHexshow;
    @BindView(R.id.sendtx)
    TextView mSendtx;
    @BindView(R.id.receive_rate)
    TextView receiveRate;
    @BindView(R.id.receive_length)
    TextView receiveLength;
    @BindView(R.id.receive_single)
    TextView receiveSingle;
    @BindView(R.id.cleardata)
    TextView mCleardata;
    @BindView(R.id.hexsend)
    Switch mHexsend;
    @BindView(R.id.sendt)
    Button mSendt;
    @BindView(R.id.writeed)
    EditText mWriteed;
    @BindView(R.id.recycle)
    RecyclerView mRecycle;
    @BindView(R.id.receivcetx)
    TextView mReceivcetx;
    @BindView(R.id.times)
    TextView mTimes;
    @BindView(R.id.tv_set_length)
    TextView tvSetLength;
    @BindView(R.id.iv_set_length)
    ImageView ivSetLength;
    @BindView(R.id.time)
    ImageView ivTime;
    @BindView(R.id.tv_send_file)
    TextView tvSendFile;
    @BindView(R.id.tv_file_info)
    TextView tvFileInfo;
    Unbinder unbinder;

    private MTModule module;
    private TextAdapter textAdapter = new TextAdapter();
    private Handler handler = new Handler();
    /**
     * Bytes per write; it changes only through the length dialog, which ignores values below 1.
     */
    private int packetLength = 20;
    /**
     * Milliseconds between repeated sends; set through the interval dialog with the same rule.
     */
    private int interval = 1000;
    /**
     * Counts acknowledged packets, not send calls: 45 bytes at length 20 add three.
     */
    private int sendCount;
    private int receiveCount;
    private long receiveBytes;
    /**
     * Time of the first packet received since the start or the last clear; showCounters measures
     * the rate from it.
     */
    private long firstReceiveTime;
    private boolean repeating;

    /**
     * Sends the typed data every interval until stopSending, or until the field no longer holds
     * data to send.
     */
    private Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // The field is read again on each round, so edits apply to the next send; an emptied
            // or invalid field ends the repetition after typedData's toast.
            byte[] data = typedData();
            if (data == null) {
                stopSending();
                return;
            }
            send(data);
            // Reposting only after the send keeps at most one pending callback, and stopSending's
            // removeCallbacks cancels it.
            handler.postDelayed(this, interval);
        }
    };

    private MTModuleListener moduleListener = new MTModuleListener() {
        @Override
        public void didReceiveData(byte[] data) {
            long now = System.currentTimeMillis();
            // A zero count marks the first packet since the start or a clear, which restarts the
            // rate clock.
            if (receiveCount == 0) {
                firstReceiveTime = now;
            }
            receiveCount++;
            receiveBytes += data.length;
            // Type 2 marks a received entry; received data always carries false for the hex flag.
            textAdapter.addText(new TextBean(2, false, data, now));
            // Data can arrive after the view is unbound, when ButterKnife has nulled the views;
            // this check and the one in showCounters skip the labels then.
            if (receiveSingle != null) {
                receiveSingle.setText(getString(R.string.rx_single, data.length));
            }
            showCounters();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_data, null, false);
        // Views are bound before any of them is touched below; the unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        mRecycle.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycle.setAdapter(textAdapter);
        tvSetLength.setText(String.valueOf(packetLength));
        mTimes.setText(String.valueOf(interval));
        // hexShow is static, so the switch restores the last choice when the view is created
        // again.
        mHexshow.setChecked(hexShow);
        showCounters();
        // Without a module no listener is attached and nothing is received; a later setModule does
        // not attach it.
        if (module != null) {
            module.setMTModuleListener(moduleListener);
        }
        setupListeners();
        return view;
    }

    private void setupListeners() {
        mSendt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] data = typedData();
                if (data != null) {
                    send(data);
                }
            }
        });
        ivTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap stops the repetition. Starting needs valid data now, so a bad field
                // shows its toast and repeating stays off.
                if (repeating) {
                    stopSending();
                } else if (typedData() != null) {
                    repeating = true;
                    ivTime.setImageResource(R.drawable.icon_select);
                    // post rather than postDelayed makes the first send immediate.
                    handler.post(repeatTask);
                }
            }
        });
        mTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askNumber(R.string.set_interval, interval, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Non-numbers and values below 1 leave the old interval in place.
                        int value = toPositive(input);
                        if (value > 0) {
                            interval = value;
                            mTimes.setText(String.valueOf(value));
                        }
                    }
                });
            }
        });
        ivSetLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askNumber(R.string.set_length, packetLength, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        int value = toPositive(input);
                        if (value > 0) {
                            packetLength = value;
                            tvSetLength.setText(String.valueOf(value));
                        }
                    }
                });
            }
        });
        tvSendFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any openable file type may be picked; the result comes back to onActivityResult
                // under REQUEST_FILE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_FILE);
            }
        });
        mHexshow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hexShow = isChecked;
                // Redraws the rows already in the log so they follow the new setting.
                textAdapter.notifyDataSetChanged();
            }
        });
        mCleardata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing also resets the counters; firstReceiveTime is left as it is, but the
                // next packet resets it because receiveCount is zero.
                textAdapter.clear();
                sendCount = 0;
                receiveCount = 0;
                receiveBytes = 0;
                receiveSingle.setText(getString(R.string.rx_single, 0));
                showCounters();
            }
        });
    }

    /**
     * Opens a number-only input with the current value filled in; the callback gets the text when
     * OK is pressed.
     */
    private void askNumber(int title, int current, MaterialDialog.InputCallback callback) {
        new MaterialDialog.Builder(getContext())
                .title(title)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input("", String.valueOf(current), callback)
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Returns 0 for blank or non-numeric text and for numbers beyond int range such as
     * "99999999999". Negatives pass through, so callers test for a value above 0.
     */
    private static int toPositive(CharSequence input) {
        try {
            return Integer.parseInt(input.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The typed text as bytes, or as the hex digits it holds when hex sending is on (spaces
     * allowed); null, with a toast that says why, when there is nothing to send.
     */
    private byte[] typedData() {
        String text = mWriteed.getText().toString();
        if (text.isEmpty()) {
            toast(getString(R.string.empty_data));
            return null;
        }
        if (!mHexsend.isChecked()) {
            // Plain text is encoded with the platform default charset, which is UTF-8 on Android.
            return text.getBytes();
        }
        // Spaces are removed first, so "0a 1B ff" becomes "0a1Bff" and gives three bytes; an odd
        // number of digits or any other character fails the pattern.
        String hex = text.replace(" ", "");
        if (!hex.matches("([0-9a-fA-F]{2})+")) {
            toast(getString(R.string.not_hex));
            return null;
        }
        return ManufacturerDataParser.parseAdvertisingData(hex);
    }

    /**
     * Writes the data as consecutive packets of packetLength bytes; each packet the module
     * acknowledges is logged as sent.
     */
    private void send(byte[] data) {
        // Read once, so every packet of this call is logged with the same hex flag even if the
        // switch changes before the acknowledgements arrive.
        final boolean hex = mHexsend.isChecked();
        // For 45 bytes at length 20 the loop cuts 0–20, 20–40 and 40–45, with Math.min shortening
        // the last packet. All packets go to writeData without waiting for earlier
        // acknowledgements.
        for (int start = 0; start < data.length; start += packetLength) {
            final byte[] packet = Arrays.copyOfRange(data, start, Math.min(data.length, start + packetLength));
            module.writeData(packet, new WriteCallback() {
                @Override
                public void write(boolean isSuccess, ModuleException e) {
                    if (isSuccess) {
                        sendCount++;
                        textAdapter.addText(new TextBean(1, hex, packet, System.currentTimeMillis()));
                        showCounters();
                    } else if (e != null) {
                        toast(e.getMessage());
                    }
                }
            });
        }
    }

    private void showCounters() {
        if (mSendtx == null) {
            return;
        }
        mSendtx.setText(getString(R.string.tx_count, sendCount));
        mReceivcetx.setText(getString(R.string.rx_count, receiveCount));
        receiveLength.setText(getString(R.string.rx_length, receiveBytes));
        // Bytes per second since the first packet, with elapsed time floored at one second: 5000
        // bytes over 2500 ms give 2000, while 300 bytes over 200 ms give 300. With no packets the
        // rate is 0, whatever firstReceiveTime holds.
        long elapsed = System.currentTimeMillis() - firstReceiveTime;
        receiveRate.setText(getString(R.string.rx_rate, receiveCount == 0 ? 0 : receiveBytes * 1000 / Math.max(1000, elapsed)));
    }

    private void toast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a Uri is ignored.
        if (requestCode != REQUEST_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // try-with-resources closes the stream whether reading succeeds or throws.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1 KB chunks until read returns -1, so the whole file is held in memory before
            // anything is sent.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            byte[] bytes = out.toByteArray();
            tvFileInfo.setText(getString(R.string.file_info, fileName(uri), bytes.length));
            // The file goes through the same packet splitting as typed data and is logged with the
            // hex switch's current setting.
            send(bytes);
        } catch (IOException e) {
            toast(e.getMessage());
        }
    }

    /**
     * Uses the provider's display name when the query returns a row, and otherwise the last path
     * segment of the Uri.
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Has effect on receiving only when called before onCreateView, which is the one place the
     * listener is attached.
     */
    public void setModule(MTModule module) {
        this.module = module;
    }

    /**
     * Switches repeated sending off.
     */
    public void stopSending() {
        // Clearing the flag and removing the pending task together keep the toggle and the handler
        // in step; the icon is reset only while the view is bound.
        repeating = false;
        handler.removeCallbacks(repeatTask);
        if (ivTime != null) {
            ivTime.setImageResource(R.drawable.icon_notselec);
        }
    }

    @Override
    public void onDestroyView() {
        // Stopping before unbinding keeps repeatTask from running against views that are about to
        // be released.
        stopSending();
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }
}
