/*
 * Pairs a contact with a sort-letter string through plain getters and setters, with no logic of
 * its own.
 */
package com.quaritix.util;

import com.quaritix.entity.Contact;

public class SortModel {

    private Contact contaxt;
    private String sortLetters;

    public Contact getContaxt() {
        return contaxt;
    }

    public void setContaxt(Contact contaxt) {
        this.contaxt = contaxt;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
