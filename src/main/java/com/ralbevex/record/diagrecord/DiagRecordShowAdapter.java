/*
 * Shows the four parallel lists from the record screen as list rows, one row per position. getView
 * reuses row views through a ViewHolder kept in each view's tag, turns the stored action name into
 * a localized label, and chooses whether the value column shows the action data or the extra
 * integer. Only trouble code and data stream rows show a button, and its click is passed to the
 * registered listener with the row's position. The adapter keeps the list objects it was given, so
 * their sizes must match and changes to them appear on the next redraw.
 */
package com.ralbevex.record.diagrecord;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;
import com.prilelor.services.logs.diaglog.DiagDataRecordAction;

import java.util.ArrayList;
import java.util.HashMap;

public class DiagRecordShowAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    private ArrayList<Integer> recordIds;
    private ArrayList<String> actionNames;
    private ArrayList<String> actionData;
    private ArrayList<Integer> exInts;

    private ArrayList<ViewHolder> holders;
    private ListView listView;

    private static HashMap<Integer, Boolean> checkedStates; // 每个位置的勾选状态

    /**
     * Receives row button clicks; the position indexes the same lists passed to the constructor.
     */
    public interface OnActionClickListener {
        void onActionClick(View view, int position);
    }

    private OnActionClickListener actionListener;

    /**
     * Caches a row's child views so a recycled row skips findViewById.
     */
    public class ViewHolder {
        TextView indexView;
        TextView actionView;
        TextView dataView;
        Button button;

        boolean selected;
    }

    /**
     * The message switch has no cases, so any message sent here is ignored.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };

    public Handler getHandler() {
        return handler;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.actionListener = listener;
    }

    public DiagRecordShowAdapter(ArrayList<Integer> recordIds,
                                 ArrayList<String> actionNames,
                                 ArrayList<String> actionData,
                                 ArrayList<Integer> exInts,
                                 Context context) {
        this.context = context;
        this.recordIds = recordIds;
        this.actionNames = actionNames;
        this.actionData = actionData;
        this.exInts = exInts;
        inflater = LayoutInflater.from(context);
        checkedStates = new HashMap<Integer, Boolean>();

        holders = new ArrayList<ViewHolder>();
    }

    @Override
    public int getCount() {
        // The row count comes from recordIds alone; the other three lists must be at least this
        // long or getView fails for the last rows.
        return recordIds.size();
    }

    @Override
    public Object getItem(int position) {
        return recordIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, not the record id.
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row view is inflated only when the list has none to recycle; text sizes are set
        // once at that point.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.record_diag_show_item, null);
            holder.indexView = (TextView) convertView.findViewById(R.id.record_diag_show_index);
            holder.actionView = (TextView) convertView.findViewById(R.id.record_diag_show_action);
            holder.dataView = (TextView) convertView.findViewById(R.id.record_diag_show_data);
            holder.button = (Button) convertView.findViewById(R.id.record_diag_show_button);

            holder.selected = false;

            TextSizeSetter.setSizeLevel4(holder.indexView);
            TextSizeSetter.setSizeLevel4(holder.actionView);
            TextSizeSetter.setSizeLevel4(holder.dataView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.indexView.setText((recordIds.get(position)).toString());
        // Action names are compared exactly with the enum names; a name matching none of these
        // leaves the recycled row's earlier texts and button visibility unchanged.
        if (actionNames.get(position).equals(DiagDataRecordAction.Type.SELECTMENU.name())) {
            String text = context.getString(R.string.record_action_selectmenu);
            holder.actionView.setText(text);
            holder.dataView.setText(actionData.get(position));
            // INVISIBLE keeps the button's space in the layout, so columns stay aligned across
            // rows.
            holder.button.setVisibility(View.INVISIBLE);
        } else if (actionNames.get(position).equals(DiagDataRecordAction.Type.READDTC.name())) {
            // the button opens the stored trouble codes
            String text = context.getString(R.string.record_action_Readdtc);
            holder.actionView.setText(text);
            // Trouble code rows show the extra integer rather than the action data.
            holder.dataView.setText(exInts.get(position).toString());
            holder.button.setVisibility(View.VISIBLE);
        } else if (actionNames.get(position).equals(DiagDataRecordAction.Type.READDS.name())) {
            String text = context.getString(R.string.record_action_Readds);
            holder.actionView.setText(text);
            holder.dataView.setText(exInts.get(position).toString());
            holder.button.setVisibility(View.INVISIBLE);
        } else if (actionNames.get(position).equals(DiagDataRecordAction.Type.RECORDDS.name())) {
            // the button opens the recorded data stream
            String text = context.getString(R.string.record_action_recordds);
            holder.actionView.setText(text);
            holder.dataView.setText(exInts.get(position).toString());
            holder.button.setVisibility(View.VISIBLE);
        } else if (actionNames.get(position).equals(DiagDataRecordAction.Type.INPUT.name())) {
            String text = context.getString(R.string.record_action_input);
            holder.actionView.setText(text);
            holder.dataView.setText(actionData.get(position));
            holder.button.setVisibility(View.INVISIBLE);
        } else if (actionNames.get(position).equals(DiagDataRecordAction.Type.REMARK.name())) {
            String text = context.getString(R.string.record_action_remark);
            holder.actionView.setText(text);
            holder.dataView.setText(actionData.get(position));
            holder.button.setVisibility(View.INVISIBLE);
        }

        // The listener is replaced on every bind so a recycled button reports the row now shown,
        // through the final position captured here; otherwise it would report the row it was first
        // built for.
        holder.button.setTag(position);
        holder.button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onActionClick(v, position);
                }
            }
        });

        return convertView;
    }
}
