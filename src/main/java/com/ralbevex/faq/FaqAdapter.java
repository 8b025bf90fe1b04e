/*
 * Feeds a list of FaqItem entries into a ListView. getCount and getItem read straight from the
 * list passed in, which is held by reference. getView inflates one row layout for each new row,
 * caches its three text views in a FaqViewHolder stored as the view's tag, and fills them from the
 * item at that position.
 */
package com.ralbevex.faq;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralbevex.util.TextSizeSetter;
import com.jalbenor.buddy2.R;

import java.util.ArrayList;

public class FaqAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<FaqItem> items;
	private LayoutInflater inflater = null;

	public FaqAdapter(ArrayList<FaqItem> items, Context context) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to a row only while the list order
		// is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FaqViewHolder viewHolder;
		View view = convertView;

		// Only a fresh row pays for inflation, view lookups and text sizing; a recycled row reuses
		// the holder kept in its tag.
		if (convertView == null) {
			viewHolder = new FaqViewHolder();
			view = inflater.inflate(R.layout.faq_show_item, null);
			viewHolder.typeView = (TextView) view.findViewById(R.id.faq_type);
			viewHolder.questionView = (TextView) view.findViewById(R.id.faq_q);
			viewHolder.answerView = (TextView) view.findViewById(R.id.faq_a);
			TextSizeSetter.setSizeLevel1(viewHolder.typeView);
			TextSizeSetter.setSizeLevel1(viewHolder.questionView);
			TextSizeSetter.setSizeLevel1(viewHolder.answerView);
			view.setTag(viewHolder);
		} else {
			viewHolder = (FaqViewHolder) convertView.getTag();
		}

		viewHolder.typeView.setText(items.get(position).getType());
		// The number is put in front of the question, e.g. number "2.1" and question "Q" show as
		// "2.1 Q".
		viewHolder.questionView.setText(items.get(position).getNumber() + " "+ items.get(position).getQuestion());
		viewHolder.answerView.setText(items.get(position).getAnswer());

		return view;
	}
}
