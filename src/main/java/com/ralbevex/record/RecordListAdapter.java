/*
 * Feeds a ListView of saved records, each row drawn with a catalog header, an icon and a title.
 * The first eight characters of an item's name act as its section key. getView hides the header
 * when the row above has the same key, so each group of rows shows one header. Titles join the
 * sort letter with the name rendered through DateUtil.toDashedDateTime, and the icon shows the
 * sort letter.
 */
package com.ralbevex.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralbevex.diag.util.DateUtil;
import com.ralbevex.record.sortlist.ContactItem;
import com.jalbenor.buddy2.R;

import java.util.List;

public class RecordListAdapter extends BaseAdapter implements SectionIndexer {
	private List<ContactItem>items = null;

	private Context context;

	
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static final class ViewHolder{
		TextView catalogView;
		ImageTextView iconView;
		TextView titleView;
	}
	
	public RecordListAdapter(Context context,List<ContactItem>items) {
		this.context = context;

		this.items = items;
	}

	/**
	 * The new list is kept by reference and the view is redrawn at once.
	 */
	public void setItems(List<ContactItem> persons) {
		items = persons;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int i) {
		return items.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	/**
	 * This is a linear scan comparing the upper-cased first character of each vehicle name with
	 * the section value. It returns -1 when no item matches.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			char sortLetter = items.get(i).getSortLetter().toUpperCase().charAt(0);
			if (sortLetter == section) {
				return i;
			}
		}

		return -1;
	}

	public int getSectionForPosition(int position) {
		if(items.get(position).getName().length()!=0){
			// The first eight characters of the name are parsed as a number, so a name starting
			// '12345678' yields section 12345678; an empty name falls into section 0.
			return Integer.parseInt(items.get(position).getName().substring(0, 8));
		}else{
			return 0;
		}
	}

	public Object[] getSections() {
		return null;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ContactItem mContent = items.get(position);
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(R.layout.record_item, null);
			holder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
			holder.iconView = (ImageTextView) convertView.findViewById(R.id.icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int section = getSectionForPosition(position);

		// Row 0 always shows its header; later rows show it only when their section differs from
		// the row above, so consecutive rows sharing a key form one group.
		if (position > 0 && getSectionForPosition(position - 1) == section) {
			holder.catalogView.setVisibility(View.GONE);
		} else {
			holder.catalogView.setVisibility(View.VISIBLE);
			// The header text is the same eight-character prefix used as the section key.
			holder.catalogView.setText(mContent.getName().substring(0, 8));
		}
		holder.titleView.setText(items.get(position).getSortLetter()+"  "+ DateUtil.toDashedDateTime(items.get(position).getName()));
		holder.iconView.setText(items.get(position).getSortLetter());
		holder.iconView.setIconText(context,items.get(position).getSortLetter());

		return convertView;
	}


	
}
