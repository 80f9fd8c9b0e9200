/*
 * Shows a growing log of sent and received data in a RecyclerView. addText appends one TextBean
 * and notifies just that insertion, and clear empties the log. Each row shows a send or receive
 * label, the content as text or hex, and the formatted time.
 */
package com.melrelix.mtmodulekit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrelix.mtmodulekit.app.MyApplication;
import com.melrelix.mtmodulekit.fragment.DataFragment;
import com.melrelix.mtmodulekit.model.TextBean;
import com.melrelix.mtmodulekit.utils.HexUtils;
import com.melrelix.mtmodulekit.utils.TimeFormatter;
import com.melrelix.uart.R;

import java.util.ArrayList;
import java.util.List;

public class TextAdapter extends RecyclerView.Adapter {
    /**
     * Starts empty and is never reassigned, so the null check in getItemCount always finds a list.
     */
    private List<TextBean> texts = new ArrayList<>();

    @Override
    public int getItemCount() {
        return texts != null ? texts.size() : 0;
    }

    public MyViewHolder createItemHolder(final ViewGroup parent, int viewType) {
        // Inflated without a parent, so the row's root layout params are not the RecyclerView's.
        View layout = View.inflate(parent.getContext(),R.layout.text_item,null);
        return new MyViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((MyViewHolder) viewHolder, i);
    }

    public void bindItem(final MyViewHolder holder, final int position) {
        holder.bindText(texts.get(position));
    }

    public void addText(TextBean text) {
        texts.add(text);
        // Only the new last index is notified, e.g. the third text inserts at 2, so existing rows
        // are not rebound.
        notifyItemInserted(texts.size() - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup,i);

    }

    public void clear() {
        if (texts != null) {
            texts.clear();

            notifyDataSetChanged();
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView timeView;
        private final TextView typeView;
        private final TextView contentView;

        public MyViewHolder(View itemView) {
            super(itemView);
            timeView= itemView.findViewById(R.id.time);
            typeView= itemView.findViewById(R.id.type);
            contentView= itemView.findViewById(R.id.content);
        }
        public void bindText(TextBean text){
            // type 1 is sent data, anything else is received data
            if(text.getType()==1) {
                typeView.setText(MyApplication.getInstance().getApplicationContext().getString(R.string.sends));
            } else {
                typeView.setText(MyApplication.getInstance().getApplicationContext().getString(R.string.receive));
            }
            String content;
            // Both branches decide the same way: only the static DataFragment.hexShow flag picks
            // between hex from HexUtils and the bytes as a String in the platform default charset.
            if (text.isHex()) {

                if(!DataFragment.hexShow) {
                    content = new String(text.getData());
                }else{
                    content = HexUtils.toHex(text.getData());
                }
            } else {
                if(!DataFragment.hexShow) {
                    content = new String(text.getData());
                }
                else{
                    content =  HexUtils.toHex(text.getData());
                }
            }
            contentView.setText(content);
            // The time comes from the bean and is formatted by TimeFormatter.
            timeView.setText(TimeFormatter.formatTime(text.getTime()));
        }
    }

}
