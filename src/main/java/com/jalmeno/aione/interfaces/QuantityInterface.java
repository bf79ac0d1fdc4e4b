package com.jalmeno.aione.interfaces;

/**
 * Cart row callbacks of CartAdapter: a tap on the row edits it, the delete button removes it.
 */
public interface QuantityInterface {
    void didTapEdit(int position);

    void didTapDelete(int position);
}
