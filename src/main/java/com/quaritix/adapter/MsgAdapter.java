/*
 * Backs a message list in which index 0 holds the newest entry, because addData inserts at the
 * front. getView reuses each row's ViewHolder through the view tag and fills in the type badge, a
 * relative time, the location, the sender or send status, and type-specific content. removeItem
 * deletes from UserMessageDao and then from the in-memory list. None of the mutating methods
 * redraw the list by themselves.
 */
package com.quaritix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.valledex.util.DebugLogs;
import com.valledex.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 短信适配器
 */
public class MsgAdapter extends BaseAdapter {
    /**
     * Owned by the adapter. setDatas copies entries into it rather than keeping the caller's list,
     * and position 0 is the most recently added message.
     */
    private List<UserMessage> datas;
    private Context mContext;
    private LayoutInflater mInflater;
    private AlertDialog deleteDlog;
    /**
     * Assigned only while binding an outgoing row, from the name view just set to empty, so after
     * such a row it holds an empty string.
     */
    private String userName;

    public MsgAdapter(Context mContext) {
        super();
        datas = new ArrayList<UserMessage>();
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
    }

    public String getUserName() {
        return userName;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // position must lie in 0..getCount()-1, or get throws.
        final UserMessage userMessage = datas.get(position);
        final ViewHolder holder;
        // New rows are inflated once and their view lookups cached in the tag. A recycled row
        // still shows its previous message, so each view is set again below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.message_cell, null);
            holder.msgTypeTextView = (TextView) convertView
                    .findViewById(R.id.messagecell_textview_msgtype);
            holder.nameTextView = (TextView) convertView
                    .findViewById(R.id.messagecell_textview_name);
            holder.timeTextView = (TextView) convertView
                    .findViewById(R.id.messagecell_textview_time);
            holder.contentTextView = (TextView) convertView
                    .findViewById(R.id.messagecell_textview_content);
            holder.locationTextView = (TextView) convertView
                    .findViewById(R.id.messagecell_textview_location);
            holder.statusTextView = (TextView) convertView
                    .findViewById(R.id.messagecell_textview_status);
            holder.messagecellLinearLayout = (ViewGroup) convertView
                    .findViewById(R.id.messagecell_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.msgTypeTextView.setText(userMessage.getMsgType().str());
        holder.timeTextView.setText(TimeUtil.CompareTime(userMessage
                .getCreatedTime()));
        // Only all three values at exactly zero count as unknown. A fix with longitude nonzero but
        // latitude and altitude zero is still shown with all three values.
        if (userMessage.getLongitude() == 0 && userMessage.getLatitude() == 0
                && userMessage.getAltitude() == 0) {
            holder.locationTextView.setText("位置未知");
        } else {
            String locationMsg = "经度:";
            locationMsg += String.valueOf(userMessage.getLongitude())
                    + "  纬度:" + userMessage.getLatitude();
            locationMsg += "  高程:" + String.valueOf(userMessage.getAltitude())
                    + "m";
            holder.locationTextView.setText(locationMsg);
        }

        // Outgoing rows show no sender name; the status text and colour follow the delivery state:
        // timeout failure, success or sending.
        if (userMessage.getIoType() == IOType.OUT) {
            holder.nameTextView.setText("");
            userName = holder.nameTextView.getText().toString();
            if (userMessage.getDataStatusType() == DataStatusType.FAIL_TIMEOUT) {
                holder.statusTextView
                        .setTextColor(MainApp
                                .getInstance()
                                .getResources()
                                .getColor(R.color.red_out));
                holder.statusTextView.setText("发送失败");
            } else if (userMessage.getDataStatusType() == DataStatusType.SUCCESS) {
                holder.statusTextView.setTextColor(MainApp.getInstance()
                        .getResources().getColor(R.color.green_out));
                holder.statusTextView.setText("已发送");
            } else if (userMessage.getDataStatusType() == DataStatusType.SENT) {
                holder.statusTextView.setTextColor(MainApp.getInstance()
                        .getResources().getColor(R.color.green_nomal));
                holder.statusTextView.setText("正在发送");
            }
        } else {
            // Incoming rows show the sender as name(number) and a blank status.
            holder.nameTextView.setText(userMessage.getFromName() + "("
                    + userMessage.getFromNumber() + ")");
            holder.statusTextView.setTextColor(MainApp.getInstance()
                    .getResources().getColor(R.color.green_out));
            holder.statusTextView.setText(" ");
        }

        // Safe and SOS messages each get their own badge and show their content. Any other type is
        // treated as a position message: outgoing shows the fixed request text, incoming shows the
        // send time.
        if (userMessage.getMsgType() == MsgType.MSG_SAFE) {
            holder.msgTypeTextView
                    .setBackgroundResource(R.drawable.shape_round_angle_for_safety);
            holder.contentTextView.setText(userMessage.getContent());
        } else if (userMessage.getMsgType() == MsgType.MSG_SOS) {
            holder.msgTypeTextView
                    .setBackgroundResource(R.drawable.shape_round_angle_for_sos);
            holder.contentTextView.setText(userMessage.getContent());
        } else {
            holder.msgTypeTextView
                    .setBackgroundResource(R.drawable.shape_round_angle_for_position);
            if (userMessage.getIoType() == IOType.OUT) {
                holder.contentTextView.setText("获取队友位置");
            } else {
                holder.contentTextView.setText("定位时间："
                        + userMessage.getSendTime());
            }
        }

        // Returning false leaves the long press unconsumed, so default long-press handling still
        // runs.
        holder.messagecellLinearLayout
                .setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });

        // A single tap opens the row's context menu directly.
        holder.messagecellLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                holder.messagecellLinearLayout.showContextMenu();
            }
        });

        return convertView;
    }

    /**
     * Replaces the contents in place; a null argument throws from addAll.
     */
    public void setDatas(List<UserMessage> data) {
        datas.clear();
        datas.addAll(data);
    }

    /**
     * The database row is deleted before the list entry. An out-of-range position throws at get
     * before anything is deleted.
     */
    public void removeItem(int position) {
        UserMessageDao userMessageDao = UserMessageDao.getInstance();
        userMessageDao.deleteUserMessage(datas.get(position));
        datas.remove(position);
    }

    public List<UserMessage> getDatas() {
        return datas;
    }

    /**
     * Removes the oldest message, since new ones go to the front. On an empty list the index is -1
     * and get throws.
     */
    public void removeLast() {
        removeItem(getCount() - 1);
    }

    /**
     * Copies only the status onto every entry whose id matches. Other fields of userMessage are
     * ignored.
     */
    public void updateData(UserMessage userMessage) {
        for (UserMessage qMessage : datas) {
            if (userMessage.getId() == qMessage.getId()) {
                qMessage.setDataStatusType(userMessage.getDataStatusType());
            }
        }
    }

    public void addData(UserMessage userMessage) {
        // Inserting at 0 shifts every existing position up by one.
        datas.add(0, userMessage);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public UserMessage getItem(int position) {
        DebugLogs.d("position:" + position);
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the message itself, so it stays with a message when insertions shift
        // its position.
        return getItem(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType is not overridden here, so BaseAdapter reports type 0 for every row.
        return 4;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        public TextView msgTypeTextView;
        public TextView nameTextView;
        public TextView timeTextView;
        public TextView contentTextView;
        public TextView locationTextView;
        public TextView statusTextView;
        public ViewGroup messagecellLinearLayout;
        ProgressBar wait_progressBar;
    }

}
