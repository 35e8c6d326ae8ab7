/*
 * List adapter that shows PartnerDto rows, each with the partner's name and box serial number, in
 * a recycled cell whose views are cached in ViewHolder. Rows change through addDatas, setDatas and
 * removeItem. None of these refresh the list, so callers must call notifyDataSetChanged
 * afterwards.
 */
package com.quaritix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaritix.R;
import com.quaritix.dto.PartnerDto;

import java.util.ArrayList;
import java.util.List;

public class PartnerDtoAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * The list constructor replaces this with the caller's own list, so edits here change that
     * list as well.
     */
    private List<PartnerDto> datas = new ArrayList<PartnerDto>();
    private Context mContext;

    public PartnerDtoAdapter() {
    }

    public PartnerDtoAdapter(Context context) {
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
    }

    public PartnerDtoAdapter(Context context, List<PartnerDto> partnerDtoList) {
        mContext = context;
        datas = partnerDtoList;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public PartnerDto getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id, so ids move when rows are inserted at the front.
        return position;
    }

    public void addDatas(PartnerDto partnerDto) {
        // New partners go first, pushing the existing rows down by one.
        datas.add(0, partnerDto);
    }

    public void setDatas(List<PartnerDto> partnerDtos) {
        // Clears and refills the current list object instead of replacing it, so a list passed to
        // the constructor changes too.
        datas.clear();
        datas.addAll(partnerDtos);

    }

    public List<PartnerDto> getDatas() {
        return datas;
    }

    public void removeItem(int position) {
        datas.remove(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PartnerDto partnerDto = datas.get(position);
        ViewHolder holer = null;
        if (convertView == null) {
            holer = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.listviewcell_for_setteammate_contact, null);
            holer.nameTextView = (TextView) convertView.findViewById(R.id.setteammate_contact_name);
            holer.boxIdTextView = (TextView) convertView.findViewById(R.id.setteammate_contact_phone);
            convertView.setTag(holer);
        } else {
            holer = (ViewHolder) convertView.getTag();
        }
        holer.nameTextView.setText(partnerDto.getName());
        // In this cell layout, the box serial number goes into the view with the phone id.
        holer.boxIdTextView.setText(partnerDto.getBoxSerialNumber());

        return convertView;
    }

    public static class ViewHolder {
        public TextView nameTextView;
        public TextView boxIdTextView;
    }
}
