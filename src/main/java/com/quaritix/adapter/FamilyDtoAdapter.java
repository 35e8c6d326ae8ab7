/*
 * List adapter that shows FamilyDto rows, each with a name, phone and mail, in a recycled cell
 * whose views are cached in ViewHolder. Callers change the rows through addDatas, setDatas and
 * removeItem. None of these refresh the list, so callers must call notifyDataSetChanged
 * themselves.
 */
package com.quaritix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaritix.R;
import com.quaritix.dto.FamilyDto;

import java.util.ArrayList;
import java.util.List;

public class FamilyDtoAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Starts empty. The list constructor replaces it with the caller's own list, so later edits
     * here change that list too.
     */
    private List<FamilyDto> datas = new ArrayList<FamilyDto>();
    private Context mContext;

    /**
     * getView inflates through the inflater, which only the context constructors create.
     */
    public FamilyDtoAdapter() {
    }

    public FamilyDtoAdapter(Context context) {
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
    }

    public FamilyDtoAdapter(Context context, List<FamilyDto> familyDtoList) {
        mContext = context;
        datas = familyDtoList;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public FamilyDto getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever addDatas inserts at the front.
        return position;
    }

    public void addDatas(FamilyDto familyDto) {
        // New entries go first, pushing the existing rows down by one.
        datas.add(0, familyDto);
    }

    public void setDatas(List<FamilyDto> familyDtos) {
        // Refills in place instead of swapping the reference, so a list passed to the constructor
        // is emptied and refilled too.
        datas.clear();
        datas.addAll(familyDtos);

    }

    public List<FamilyDto> getDatas() {
        return datas;
    }

    public void removeItem(int position) {
        datas.remove(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FamilyDto familyDto = datas.get(position);
        ViewHolder holer = null;
        if (convertView == null) {
            holer = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.listviewcell_for_setfamily_contact, null);
            holer.nameTextView = (TextView) convertView.findViewById(R.id.setfamily_contact_name);
            holer.numberTextView = (TextView) convertView.findViewById(R.id.setfamily_contact_phone);
            holer.mailTextView = (TextView) convertView.findViewById(R.id.setfamily_contact_mial);
            convertView.setTag(holer);
        } else {
            holer = (ViewHolder) convertView.getTag();
        }
        holer.nameTextView.setText(familyDto.getName());
        holer.numberTextView.setText(familyDto.getPhone());
        holer.mailTextView.setText(familyDto.getMail());
        return convertView;
    }

    public static class ViewHolder {
        public TextView nameTextView;
        public TextView numberTextView;
        public TextView mailTextView;
    }
}
