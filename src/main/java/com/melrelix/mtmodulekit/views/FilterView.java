/*
 * Collapsible filter panel: a bar whose title sums up the current name text and RSSI threshold,
 * above a content area with an edit box and a seek bar. The text watcher and the seek bar listener
 * keep textFilter, rssiProgress, the title and the close controls in step with each other. Taps on
 * the bar or the overlay toggle the panel through setHide, which also moves keyboard focus. The
 * registered FilterChangeListener is told on each toggle and on the close reset.
 */
package com.melrelix.mtmodulekit.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrelix.uart.R;

public class FilterView extends RelativeLayout implements View.OnClickListener {

    private LinearLayout barLayout;
    private LinearLayout contentLayout;

    private ImageView arrowsView;
    private TextView titleView;
    private ImageView closeButton;
    private View closeWord;

    private EditText filterEdit;
    private ImageView clearButton;

    private SeekBar rssiSeekBar;
    private TextView rssiText;
    /**
     * Copy of the seek bar progress, 0..70, kept by onProgressChanged; the text watcher reads it
     * to build the title.
     */
    private int rssiProgress;
    /**
     * Overlay shown only while the panel is expanded; tapping it collapses the panel again.
     */
    private View transView;
    /**
     * Latest text of filterEdit; the seek bar handler reads it, so it must be set before that
     * handler runs.
     */
    private String textFilter = "";

    public FilterView(Context context) {
        super(context);
        initView();
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FilterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Inflating into this view must come before findViews, which looks the children up on this
        // view.
        LayoutInflater.from(getContext()).inflate(R.layout.view_filter_main, this);

        findViews();

        setListeners();

        // Starts collapsed; no listener can be registered yet during construction, so this sends
        // no callback.
        setHide(true);
    }

    private void findViews() {
        barLayout = findViewById(R.id.view_filter_bar_layout);
        barLayout.setOnClickListener(this);
        contentLayout = findViewById(R.id.view_filter_content);

        arrowsView = findViewById(R.id.view_filter_bar_arrows);
        titleView = findViewById(R.id.view_filter_bar_title);
        titleView.setText(getResources().getString(R.string.nofilter));
        closeButton = findViewById(R.id.view_filter_bar_close);
        closeButton.setOnClickListener(this);
        closeWord = findViewById(R.id.view_filter_bar_close_word);

        filterEdit = findViewById(R.id.view_filter_edit);
        clearButton = findViewById(R.id.view_filter_edit_clear);
        clearButton.setOnClickListener(this);

        rssiSeekBar = findViewById(R.id.view_filter_rssi_seekbar);
        // Max 70 with progress 70 starts the threshold at -100 dBm. rssiProgress is set by hand
        // because the change listener is only attached later in setListeners.
        rssiSeekBar.setMax(70);
        rssiSeekBar.setProgress(70);
        rssiProgress = 70;
        rssiText = findViewById(R.id.view_filter_rssi_text);

        transView = findViewById(R.id.view_filter_trans);
        transView.setOnClickListener(this);
    }

    private void setListeners() {
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The title shows the text, the dBm value, both joined by a comma, or the
                // no-filter string. Example: text "abc" with rssiProgress 20 gives -20 - 30 = -50,
                // so the title reads "abc,-50dBm".
                textFilter = s.toString();
                if (s.toString().equals("")) {
                    if ((-rssiProgress - 30) == -100) {
                        titleView.setText(getResources().getString(R.string.nofilter));
                        closeButton.setVisibility(View.INVISIBLE);
                        closeWord.setVisibility(View.INVISIBLE);
                        // Returning here skips the lines below that show the close controls, so
                        // they stay hidden only when neither filter is active.
                        return;
                    } else {
                        titleView.setText(-rssiProgress - 30 + "dBm");
                    }
                } else {
                    if ((-rssiProgress - 30) == -100) {
                        titleView.setText(s.toString());

                    } else {
                        titleView.setText(s.toString() + "," + (-rssiProgress - 30) + "dBm");
                    }
                }
                closeButton.setVisibility(View.VISIBLE);
                closeWord.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Progress 0..70 maps to -30..-100 dBm; -100 dBm means no RSSI filter.
        rssiSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // rssiText shows the bare dBm number, for example progress 0 gives -30. Unlike the
                // text watcher, every branch here sets close visibility itself.
                rssiProgress = progress;
                rssiText.setText(-progress-30 + "");
                if (textFilter.equals("")){
                    if ((-progress-30) == -100) {
                        titleView.setText(getResources().getString(R.string.nofilter));
                        closeButton.setVisibility(View.INVISIBLE);
                        closeWord.setVisibility(View.INVISIBLE);
                    } else {
                        closeButton.setVisibility(View.VISIBLE);
                        closeWord.setVisibility(View.VISIBLE);
                        titleView.setText((-progress-30) + "dBm");
                    }
                }else{
                    closeButton.setVisibility(View.VISIBLE);
                    closeWord.setVisibility(View.VISIBLE);
                    if ((-progress-30) == -100) {
                        titleView.setText(textFilter);
                    } else {
                        titleView.setText(textFilter + "," + (-progress-30) + "dBm");
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs the view's context to be an Activity, since the window token comes from its decor
        // view.
        imm.hideSoftInputFromWindow(((Activity) getContext()).getWindow().getDecorView().getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(filterEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void setHide(boolean isHide) {

        contentLayout.setVisibility(isHide ? GONE : VISIBLE);
        transView.setVisibility(!isHide ? VISIBLE : GONE);
        arrowsView.setImageResource(isHide ? R.mipmap.ic_arrows_right : R.mipmap.ic_arrows_down);
        titleView.setTextColor(ContextCompat.getColor(getContext(),
                isHide ? R.color.black : R.color.gray));

        if (isHide) {
            // An unfocusable edit box cannot take input while collapsed; expanding restores
            // focusability, takes focus and asks for the keyboard.
            filterEdit.setFocusable(false);
            filterEdit.setFocusableInTouchMode(false);
            filterEdit.clearFocus();
            hideKeyboard();
        } else {
            filterEdit.setFocusable(true);
            filterEdit.setFocusableInTouchMode(true);
            filterEdit.requestFocus();
            showKeyboard();
        }

        if (listener != null) {
            // The rssi argument is the raw seek bar progress 0..70, not the dBm value.
            listener.onFilterChanged(filterEdit.getText().toString(), rssiSeekBar.getProgress(), isHide);
        }
    }

    public boolean isHidden() {
        // Collapsed state is read from the content layout's visibility rather than from a separate
        // flag.
        return !(contentLayout.getVisibility() == VISIBLE);
    }

    /**
     * Raw progress 0..70; -progress - 30 gives dBm.
     */
    public int getCurProgress() {
        return rssiProgress;
    }

    public String getCurTextfilter() {
        return textFilter;
    }

    @Override
    public void onClick(View v) {

        // In findViews only the bar, overlay, close and clear views register this listener; the
        // arrows, title and edit cases do nothing.
        switch (v.getId()) {
            case R.id.view_filter_bar_arrows:
            case R.id.view_filter_bar_title:
                break;
            case R.id.view_filter_bar_layout:
                setHide(!isHidden());
                break;
            case R.id.view_filter_bar_close:
                // Clearing the text before resetting the seek bar lets the seek bar handler, which
                // reads textFilter, see empty text when it rebuilds the title. The listener is
                // then told once with empty text and progress 70.
                filterEdit.setText("");
                rssiSeekBar.setProgress(70);
                if (listener != null) {
                    listener.onFilterChanged(filterEdit.getText().toString(), rssiSeekBar.getProgress(), isHidden());
                }
                break;
            case R.id.view_filter_trans:
                setHide(!isHidden());
                break;
            case R.id.view_filter_edit_clear:
                // Clears only the text; the RSSI threshold stays, and the text watcher rebuilds
                // the title.
                filterEdit.setText("");
                break;
            case R.id.view_filter_edit:

                break;
            default:
                break;
        }

    }

    /**
     * Null until setOnFilterViewListener is called; both call sites check for null.
     */
    private FilterChangeListener listener;

    public interface FilterChangeListener {
        /**
         * rssi is seek bar progress, and isHide is whether the panel is collapsed.
         */
        void onFilterChanged(String text, int rssi, boolean isHide);
    }

    public void setOnFilterViewListener(FilterChangeListener listener) {
        this.listener = listener;
    }

}
