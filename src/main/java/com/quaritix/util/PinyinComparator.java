/*
 * Orders contacts by their sort-letter string, with "@" first, "#" last and all others in plain
 * string order.
 */
package com.quaritix.util;

import com.quaritix.entity.Contact;

import java.util.Comparator;

/**
 * 拼音比较逻辑类，升序排列，比较规则：@->A-Z->#
 */

public class PinyinComparator implements Comparator<Contact> {

    /**
     * "@" sorts before everything and "#" after everything; two equal letters give 0.
     */
    @Override
    public int compare(Contact o1, Contact o2) {
        // This check comes first, so two "@" or two "#" letters compare equal rather than reaching
        // the branches below. Both letters must be non-null.
        if (o1.getSortLetter().equals(o2.getSortLetter())) {
            return 0;
        }
        // 排在最前面
        else if (o1.getSortLetter().equals("@") || o2.getSortLetter().equals("#")) {
            return -1;
        }
        // 排在最后面
        else if (o1.getSortLetter().equals("#") || o2.getSortLetter().equals("@")) {
            return 1;
        }
        else {
            // Plain String order is used here, so "B" against "D" gives -2.
            return o1.getSortLetter().compareTo(o2.getSortLetter());
        }
    }

}
