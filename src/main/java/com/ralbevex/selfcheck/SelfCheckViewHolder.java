/*
 * Holds a row's name and value text views so recycled rows skip lookups.
 */
package com.ralbevex.selfcheck;

import android.widget.TextView;

public class SelfCheckViewHolder
{
    TextView nameView;
    TextView valueView;
}
