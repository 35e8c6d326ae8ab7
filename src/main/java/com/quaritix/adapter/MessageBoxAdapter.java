/*
 * Shows the user's sent and received messages and runs a multi-select delete mode. getView fills
 * each row from a UserMessage: type badge, relative time, location, send status and content. While
 * isVisible is on, each row's checkbox writes into three maps: selected positions, selection order
 * to position, and position to message. The fragment gets the selected count through setTextView.
 * setDatas moves the picks to their new rows after a reload, removeItems deletes the picked
 * messages from the database and the list, and turning the mode off clears them.
 */
package com.quaritix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.quaritix.fragment.MessageFragment;
import com.valledex.util.CommonMethod;
import com.valledex.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageBoxAdapter extends BaseAdapter {

    private List<UserMessage> datas = new ArrayList<UserMessage>();
    private Context context;
    private LayoutInflater layoutInflater;
    private boolean isVisible = false;
    /**
     * Maps a position to its checked flag. Only true entries are kept, so its size is the selected
     * count.
     */
    private Map<Integer, Boolean> isCheckMap = new HashMap<Integer, Boolean>();
    /**
     * Maps a selection order key, taken from deleteKey, to a row position; removeItems walks this
     * map.
     */
    private Map<Integer, Integer> isDeleteCheckeBoxId = new HashMap<Integer, Integer>();
    /**
     * Maps a row position to the picked message, so deletion can remove that exact object even
     * after rows move.
     */
    private Map<Integer, UserMessage> isDeleteUserMessage = new HashMap<Integer, UserMessage>();
    private MessageFragment msgFragment;
    /**
     * Next order key. It grows with each new pick and goes back to 0 when the selection is
     * cleared.
     */
    private int deleteKey;

    public MessageBoxAdapter(Context context, MessageFragment msgFragment) {
        this.msgFragment = msgFragment;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UserMessage userMessage = datas.get(position);

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.lietviewcell_for_message, null);
            holder.msgTypeTextView = (TextView) convertView.findViewById(R.id.messagecell_textview_msgtype);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.messagecell_textview_name);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.messagecell_textview_time);
            holder.contentTextView = (TextView) convertView.findViewById(R.id.messagecell_textview_content);
            holder.locationTextView = (TextView) convertView.findViewById(R.id.messagecell_textview_location);
            holder.statusTextView = (TextView) convertView.findViewById(R.id.messagecell_textview_status);
            holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.messagecell_checkbox_delete_msg);

            holder.converViewGoup = (ViewGroup) convertView.findViewById(R.id.messagecell_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.msgTypeTextView.setText(userMessage.getMsgType().str());
        holder.timeTextView.setText(TimeUtil.CompareTime(userMessage.getCreatedTime()));

        // All three coordinates at exactly 0 are treated as no fix. Otherwise latitude and
        // longitude go through convertToSexagesimal, and altitude is shown in metres.
        if (userMessage.getLongitude() == 0 && userMessage.getLatitude() == 0 && userMessage.getAltitude() == 0) {
            holder.locationTextView.setText("位置未知");
        } else {
            String locationString = "纬度:" + CommonMethod.convertToSexagesimal(userMessage.getLatitude()) + "  经度:" + CommonMethod.convertToSexagesimal(userMessage.getLongitude());
            locationString += "  高程:" + String.valueOf(userMessage.getAltitude()) + "m";
            holder.locationTextView.setText(locationString);
        }

        // Outgoing rows have no sender name and colour the status by delivery state; incoming rows
        // show name(number) with a blank status.
        if (userMessage.getIoType() == IOType.OUT) {
            holder.nameTextView.setText("");
            if (userMessage.getDataStatusType() == DataStatusType.FAIL_TIMEOUT) {
                holder.statusTextView.setTextColor(MainApp.getInstance().getResources().getColor(R.color.red_out));
                holder.statusTextView.setText("发送失败");
            } else if (userMessage.getDataStatusType() == DataStatusType.SUCCESS) {
                holder.statusTextView.setTextColor(MainApp.getInstance().getResources().getColor(R.color.green_out));
                holder.statusTextView.setText("已发送");
            } else if (userMessage.getDataStatusType() == DataStatusType.SENT) {
                holder.statusTextView.setTextColor(MainApp.getInstance().getResources().getColor(R.color.green_nomal));
                holder.statusTextView.setText("正在发送");
            }
        } else {
            holder.nameTextView.setText(userMessage.getFromName() + "(" + userMessage.getFromNumber() + ")");
            holder.statusTextView.setTextColor(MainApp.getInstance().getResources().getColor(R.color.green_out));
            holder.statusTextView.setText(" ");
        }

        if (userMessage.getMsgType() == MsgType.MSG_SAFE) {
            holder.msgTypeTextView.setBackgroundResource(R.drawable.shape_round_angle_for_safety);
            holder.contentTextView.setText(userMessage.getContent());
        } else if (userMessage.getMsgType() == MsgType.MSG_SOS) {
            holder.msgTypeTextView.setBackgroundResource(R.drawable.shape_round_angle_for_sos);
            holder.contentTextView.setText(userMessage.getContent());
        } else {
            // Any other type is a position message: outgoing rows show the request text, and
            // incoming rows show when the position was sent.
            holder.msgTypeTextView.setBackgroundResource(R.drawable.shape_round_angle_for_position);
            if (userMessage.getIoType() == IOType.OUT) {
                holder.contentTextView.setText("获取队友位置");
            } else {
                holder.contentTextView.setText("定位时间：" + userMessage.getSendTime());
            }
        }
        // The tag is set before the listener and the setChecked calls below. Restoring a recycled
        // row's state therefore fires the listener with this row's position, and the containsKey
        // check stops a restore from adding the same pick twice.
        holder.deleteCheckBox.setTag(String.valueOf(position));
        holder.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read back from the tag, since a recycled checkbox may have
                // served another row before.
                int CheckBoxId = Integer.parseInt(buttonView.getTag().toString());
                if (isChecked) {
                    if (!isCheckMap.containsKey(CheckBoxId)) {
                        isCheckMap.put(CheckBoxId, isChecked);
                        isDeleteCheckeBoxId.put(deleteKey, CheckBoxId);
                        isDeleteUserMessage.put(CheckBoxId, datas.get(CheckBoxId));
                        deleteKey++;
                    }
                } else {
                    isCheckMap.remove(CheckBoxId);
                    isDeleteUserMessage.remove(CheckBoxId);
                    // Finds the order key that points at this position, so the pick is also
                    // dropped from the ordered map.
                    int currKey = -1;
                    for (int key : isDeleteCheckeBoxId.keySet()) {
                        if (CheckBoxId == isDeleteCheckeBoxId.get(key)) {
                            currKey = key;
                        }
                    }
                    if (currKey != -1) {
                        isDeleteCheckeBoxId.remove(currKey);
                    }

                }
                // The fragment is told the new count on every change, including restores made
                // during getView.
                msgFragment.setTextView(isCheckMap.size());
            }
        });
        if (isVisible) {
            holder.deleteCheckBox.setVisibility(View.VISIBLE);
            if (isCheckMap != null && isCheckMap.containsKey(position)) {
                holder.deleteCheckBox.setChecked(isCheckMap.get(position));
            } else {
                holder.deleteCheckBox.setChecked(false);
            }
        } else {
            holder.deleteCheckBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public UserMessage getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the message's own id.
        return getItem(position).getId();
    }

    @Override
    public int getViewTypeCount() {

        return 4;
    }

    public void setDatas(List<UserMessage> datas) {
        this.datas.clear();
        this.datas.addAll(datas);
        // A reload can shift the rows (a new message comes first): each pick follows its message,
        // by id, to the row it has now.
        Map<Integer, Integer> keys = new HashMap<Integer, Integer>(isDeleteCheckeBoxId);
        Map<Integer, UserMessage> picked = new HashMap<Integer, UserMessage>(isDeleteUserMessage);
        isCheckMap.clear();
        isDeleteCheckeBoxId.clear();
        isDeleteUserMessage.clear();
        for (int key : keys.keySet()) {
            for (int i = 0; i < this.datas.size(); i++) {
                if (this.datas.get(i).getId() == picked.get(keys.get(key)).getId()) {
                    isCheckMap.put(i, true);
                    isDeleteCheckeBoxId.put(key, i);
                    isDeleteUserMessage.put(i, this.datas.get(i));
                }
            }
        }
    }

    public void removeItem(int position) {
        // Deletes from the store first, then from the list by index; no refresh is triggered.
        UserMessageDao.getInstance().deleteUserMessage(datas.get(position));
        datas.remove(position);
    }

    public void removeItems() {
        // Each picked message is removed by object rather than by index, so earlier removals don't
        // shift later targets.
        for (int key : isDeleteCheckeBoxId.keySet()) {
            UserMessageDao.getInstance().deleteUserMessage(isDeleteUserMessage.get(isDeleteCheckeBoxId.get(key)));
            datas.remove(isDeleteUserMessage.get(isDeleteCheckeBoxId.get(key)));
        }
        // The selection is emptied and the order key restarted after deletion.
        isCheckMap.clear();
        isDeleteCheckeBoxId.clear();
        isDeleteUserMessage.clear();
        deleteKey = 0;
    }

    public List<UserMessage> getDatas() {
        return datas;
    }

    public void addData(UserMessage userMessage) {
        this.datas.add(0, userMessage);
    }

    public void updateData(UserMessage userMessage) {
        // Copies only the status onto every list entry with the same id; all other fields stay as
        // they are.
        for (UserMessage qMessage : datas) {
            if (userMessage.getId() == qMessage.getId()) {
                qMessage.setDataStatusType(userMessage.getDataStatusType());
            }
        }
    }

    /**
     * Enters or leaves delete mode. Leaving drops all picks and resets the fragment's count to 0.
     * The method always redraws the list and returns the value it was given.
     */
    public boolean isVisible(boolean isVisible) {
        if (!isVisible) {
            isCheckMap.clear();
            isDeleteCheckeBoxId.clear();
            isDeleteUserMessage.clear();
            deleteKey = 0;
            msgFragment.setTextView(0);
        }
        this.isVisible = isVisible;
        notifyDataSetChanged();
        return isVisible;
    }

    /**
     * v must be a row view made by getView, because its tag is read as a ViewHolder. Flipping the
     * box runs the checkbox listener, which updates the maps and the count.
     */
    public void itemSelected(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.deleteCheckBox.setChecked(!holder.deleteCheckBox.isChecked());
    }

    public class ViewHolder {
        private TextView msgTypeTextView;
        private TextView statusTextView;
        private TextView nameTextView;
        private TextView timeTextView;
        private TextView contentTextView;
        private TextView locationTextView;
        private CheckBox deleteCheckBox;
        private ViewGroup converViewGoup;
    }

}
