/*
 * Finds the contacts that match a typed search key and returns them in list order. search picks
 * one of three matches from the key's first character and its GBK byte length: phone or name
 * substring, name substring, or a spelling match that calls contains for each contact. contains
 * tries a prefix test for short spellings, then a case-insensitive substring test on the name's
 * CharacterParser spelling. Both methods are static and keep no state.
 */
package com.quaritix.util;

import android.text.TextUtils;

import com.quaritix.entity.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtil {
    /**
     * 在Contact表中搜索匹配的Contact
     * 1. 如果key首字符为0、1或者+，则搜索电话和姓名
     * 2. 如果为GBK编码（中文字库），则直接搜索姓名
     * 3. 如果是字母，则取姓名拼音，比较拼音
     */

    public static ArrayList<Contact> search(String key, List<Contact> allContacts) {
        // A new list is built on every call. If an exception is thrown in the non-digit branch, it
        // is swallowed and whatever was gathered so far is returned.
        ArrayList<Contact> ret = new ArrayList<>();

        if (key.startsWith("0") || key.startsWith("1") || key.startsWith("+")) {

            for (Contact member : allContacts) {
                // Both phone and name must be non-null, so a contact with a phone but no name is
                // skipped even when its phone matches.
                if (member.getPhone() != null && member.getName() != null && (member.getPhone().contains(key) || member.getName().contains(key))) {
                    ret.add(member);
                }
            }
        } else {
            try {
                // This is true only when every character takes two bytes in GBK; any single-byte
                // character, such as a Latin letter, sends the key to the spelling branch. An
                // empty key gives 0 == 0, so every contact with a non-null name matches.
                if (key.getBytes("GBK").length == key.length() * 2) {
                    for (Contact member : allContacts) {
                        if (member.getName() != null && member.getName().contains(key)) {
                            ret.add(member);
                        }
                    }
                } else {
                    String selling = CharacterParser.getInstance().getSelling(key);
                    for (Contact contact : allContacts) {
                        if (contains(contact, selling)) {
                            ret.add(contact);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        return ret;
    }


    /**
     * Returns false when the name or the spelling is empty. Otherwise the spelling is matched as
     * plain text ignoring case, first as a prefix and then anywhere.
     */
    public static boolean contains(Contact contact, String selling) {
        boolean ret = false;
        if (!TextUtils.isEmpty(contact.getName()) && !TextUtils.isEmpty(selling)) {   // 每个成员不能存在姓名为空
            // A spelling of five or fewer characters, such as "zs", is first tried at the start of
            // the UnicodeGBK2Alpha string, and is tested against the full spelling only if that
            // fails.
            if (selling.length() < 6) {
                String sPinyin = UnicodeGBK2Alpha.getSimpleCharsOfString(contact.getName());
                // The spelling is matched as plain text: regex metacharacters in it match
                // themselves.
                Pattern pattern = Pattern.compile("^" + Pattern.quote(selling), Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(sPinyin);
                ret = matcher.find();
            }
            // This runs both when the prefix test failed and when it was skipped because the
            // spelling has six or more characters.
            if (!ret) {
                Pattern pattern = Pattern.compile(Pattern.quote(selling), Pattern.CASE_INSENSITIVE);
                String pinyin = CharacterParser.getInstance().getSelling(contact.getName());
                Matcher matcher = pattern.matcher(pinyin);
                ret = matcher.find();
            }
        }
        return ret;
    }
}
