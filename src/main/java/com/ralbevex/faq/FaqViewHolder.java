package com.ralbevex.faq;

import android.widget.TextView;

/**
 * Views of one FAQ row, kept in the row's tag.
 */
public class FaqViewHolder {
	public TextView typeView;
	public TextView questionView;
	public TextView answerView;
}
