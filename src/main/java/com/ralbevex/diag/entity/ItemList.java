/*
 * Holds the string list passed to its constructor and returns that same list from getItems.
 */
package com.ralbevex.diag.entity;

import java.util.ArrayList;

public class ItemList {
    private ArrayList<String> items;
    public ItemList(ArrayList<String> items){
        this.items = items;
    }

    public ArrayList<String> getItems() {
        return items;
    }
}
