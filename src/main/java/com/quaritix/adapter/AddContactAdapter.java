/*
 * Backs the list of phone contacts that can be imported, grouped under sort-letter headers.
 * getView binds each Contact and shows its group letter only on the first row of that letter, by
 * pairing getSectionForPosition with getPositionForSection. It marks rows whose phone already
 * appears in userContacts as added, and highlights the current search text in the name and the
 * phone. The add button cleans the phone number, checks it with CommonMethod.isMobile, and hands
 * the name and cleaned number to the owning AddContactActivity. updateListView swaps the shown
 * list, and setSearchingString only takes effect on the next getView.
 */
package com.quaritix.adapter;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.activity.AddContactActivity;
import com.quaritix.entity.Contact;
import com.quaritix.util.SortModel;
import com.valledex.util.CommonMethod;

import java.util.List;

public class AddContactAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Rows being shown. updateListView replaces this whole list, so positions always refer to the
     * latest one.
     */
    private List<Contact> contacts;
    private AddContactActivity mContext;
    private List<SortModel> list = null;
    /**
     * Contacts the user already has; they are compared with shown rows by exact phone string only.
     */
    private List<Contact> userContacts;
    /**
     * Text to highlight; null or empty turns highlighting off.
     */
    private String searchingString;

    public AddContactAdapter(AddContactActivity mContext, List<Contact> contacts, List<Contact> userContacts) {
        super();
        this.mContext = mContext;
        this.contacts = contacts;
        this.userContacts = userContacts;
    }

    public void setSearchingString(String str) {
        this.searchingString = str;
    }

    /**
     * Linear scan of userContacts by exact phone equality. It returns true on the first match and
     * false for an empty list, so "13800000000" and "+86 13800000000" count as different numbers.
     */
    public boolean idHasImported(Contact con) {
        boolean insert = false;
        for (int i = 0; i < userContacts.size(); i++) {
            if (con.getPhone().equals(userContacts.get(i).getPhone())) {
                insert = true;
                break;
            } else {
                insert = false;
            }
        }

        return insert;
    }

    /**
     * 当ListView数据发生变化时,调用此方法来更新ListView
     */
    public void updateListView(List<Contact> list) {
        this.contacts = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.contacts.size();
    }

    public Contact getItem(int position) {
        return contacts.get(position);
    }

    public long getItemId(int position) {
        // Uses the contact's own id rather than the position.
        return contacts.get(position).getId();
    }

    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final Contact mContent = contacts.get(position);
        final String name = contacts.get(position).getName();
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.listviewcell_for_addcontact, null);
            viewHolder.tvTitle = (TextView) view.findViewById(R.id.addcontact_textview_title);
            viewHolder.tvLetter = (TextView) view.findViewById(R.id.addcontact_textview_catalog);
            viewHolder.btnAdd = (Button) view.findViewById(R.id.addcontact_button_addbtn);
            viewHolder.tvNum = (TextView) view.findViewById(R.id.addcontact_textview_number);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        //根据position获取分类的首字母的char ascii值
        int section = getSectionForPosition(position);
        //如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
        if (position == getPositionForSection(section)) {
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(mContent.getSortLetter() + "");
        } else {
            viewHolder.tvLetter.setVisibility(View.GONE);
        }
        // The button state is set from the data on every bind, since a recycled view may still
        // carry the other state.
        if (!idHasImported(contacts.get(position))) {
            viewHolder.btnAdd.setText("添加");
            viewHolder.btnAdd.setEnabled(true);
        } else {
            viewHolder.btnAdd.setText("已添加");
            viewHolder.btnAdd.setEnabled(false);
        }

        final Contact contact = getItem(position);
        viewHolder.tvTitle.setText(contact.getName());
        viewHolder.tvNum.setText(contact.getPhone());
        // Phone and name are each highlighted at their first match only. Searching "138" in
        // "13800000000" colours characters 0 to 3; a miss leaves the plain text set just above.
        if (!TextUtils.isEmpty(searchingString)) {
            int phoneposition = contact.getPhone().indexOf(searchingString);
            if (phoneposition != -1) {
                SpannableStringBuilder builder = new SpannableStringBuilder(contact.getPhone());
                ForegroundColorSpan highlight = new ForegroundColorSpan(MainApp.getInstance().getResources().getColor(R.color.qxin_yellow));
                builder.setSpan(highlight, phoneposition, phoneposition + (searchingString.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvNum.setText(builder);
            }

            int nameposition = contact.getName().indexOf(searchingString);
            if (nameposition != -1) {
                SpannableStringBuilder builder = new SpannableStringBuilder(contact.getName());
                ForegroundColorSpan highlight = new ForegroundColorSpan(MainApp.getInstance().getResources().getColor(R.color.qxin_yellow));
                builder.setSpan(highlight, nameposition, nameposition + (searchingString.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvTitle.setText(builder);
            }
        }

        // A new listener is set on each bind, so the captured position always matches the row now
        // shown.
        viewHolder.btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View btn) {
                Button addBtn = (Button) btn;
                // The button is disabled at once so repeated taps can't import the same contact
                // twice.
                addBtn.setEnabled(false);
                final Contact con = contacts.get(position);
                String phone = con.getPhone();
                // Only numbers that are not already 11 characters are cleaned: a leading 86, +86
                // or 086 is cut, anything up to a closing parenthesis is dropped, then dashes and
                // spaces are removed. "+86 138-0000-0000" becomes "13800000000"; an 11-character
                // string is checked as it is.
                if (phone.length() != 11) {
                    if (phone.startsWith("86")) {
                        phone = phone.substring(2);
                    } else if (phone.startsWith("+86") || phone.startsWith("086")) {
                        phone = phone.substring(3);
                    }
                    if (phone.contains(")")) {
                        phone = phone.substring(phone.indexOf(')') + 1);
                    }
                    phone = phone.replace("-", "").replace(" ", "");
                }
                // On failure the button stays disabled with an unavailable label, and the toast
                // shows the raw phone rather than the cleaned one.
                if (!CommonMethod.isMobile(phone)) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(mContext, "暂时只支持中国大陆手机号，" + con.getPhone() + "不可导入", Toast.LENGTH_SHORT).show();
                        }
                    });
                    addBtn.setText("不可用");
                } else {
                    // The activity gets the normalized phone that passed the check above.
                    mContext.onClickAddFromMobContact(name, phone);
                    addBtn.setText("已添加");
                }
            }
        });
        return view;
    }

    final static class ViewHolder {
        TextView tvLetter;
        TextView tvTitle;
        TextView tvNum;
        Button btnAdd;
    }

    /**
     * 根据ListView的当前位置获取分类的首字母的Char ascii值
     */
    public int getSectionForPosition(int position) {
        return contacts.get(position).getSortLetter().charAt(0);
    }

    /**
     * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
     */
    public int getPositionForSection(int section) {
        // Scans from the top, so the first row whose upper-cased sort letter matches wins; returns
        // -1 when no row matches.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = contacts.get(i).getSortLetter();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    /**
     * No section array is supplied; getView relies only on the position and section lookups.
     */
    @SuppressWarnings("unchecked") public Object[] getSections() {
        return null;
    }

}
