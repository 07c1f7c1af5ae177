/*
 * Supplies a list with a fixed count of rows, each built from one report cell layout. When no
 * recycled view is passed in, getView inflates the cell, looks up its five text views into a
 * holder and stores the holder as the view's tag. When the list passes in a recycled view, getView
 * returns that view after reading its holder back from the tag.
 */
package com.jalnenix.shanzhen.view.main.account.inbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnenix.shanzhen.R;

public class SZInboxAdapter extends BaseAdapter{

    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private Context context;

    public SZInboxAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        // With one view type, the list may pass any recycled row back for any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);

        if(convertView == null) {

            if(type == 0) {
                view = LayoutInflater.from(context).inflate(R.layout.list_cell_report, null);
                SZInboxViewHolder holder = new SZInboxViewHolder();

                holder.reportValueTextView = (TextView)view.findViewById(R.id.reportValue_textView);
                holder.nameValueTextView = (TextView)view.findViewById(R.id.nameValue_textView);
                holder.dateValueTextView = (TextView)view.findViewById(R.id.dateValue_textView);
                holder.goodsValueTextView = (TextView)view.findViewById(R.id.goodsValue_textView);
                holder.companyValueTextView = (TextView)view.findViewById(R.id.companyValue_textView);

                // The tag lets later calls on a recycled view read the holder back without
                // repeating findViewById.
                view.setTag(holder);
            }
        } else {
            switch(type) {
                case 0:
                    // 재사용된 뷰에 저장된 홀더
                    SZInboxViewHolder holder = (SZInboxViewHolder)view.getTag();
                    break;
                case 1:
                    break;
            }
        }
        return view;
    }

    @Override
    public String getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its position, so row 3 has id 3.
        return position;
    }

    @Override
    public int getCount() {
        // The count is fixed, so the list always shows positions 0 through 7.
        return 8;
    }

    /**
     * Holds the text views of one inflated cell; each row view keeps its own holder in its tag.
     */
    static class SZInboxViewHolder {
        public TextView reportValueTextView;
        public TextView dateValueTextView;
        public TextView goodsValueTextView;
        public TextView nameValueTextView;
        public TextView companyValueTextView;

    }
}
