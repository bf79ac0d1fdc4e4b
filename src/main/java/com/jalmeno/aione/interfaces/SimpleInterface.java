package com.jalmeno.aione.interfaces;

/**
 * Row callbacks of the list adapters: a tap on the row and a tap on its add button.
 */
public interface SimpleInterface {
    void didTap(int position);

    void didTapAdd(int position);
}
