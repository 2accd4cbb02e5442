/*
 * Maps a flat list position to a section by walking the sections in order, where each section
 * spans one header row plus its adapter's count. getItem, getItemViewType and getView share this
 * walk, and getCount adds up the same spans. addSection and removeAllSections do not call
 * notifyDataSetChanged.
 */
package hk.com.braviza.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list, each under a caption row made by getHeaderView. Item
 * view types follow the header type, offset by the types of the sections before.
 */
public abstract class SectionedAdapter extends BaseAdapter {
	/**
	 * Header rows always report type 0, and item types start at 1.
	 */
	public static final int TYPE_SECTION_HEADER = 0;

	public static class Section {
		public String caption;
		public Adapter adapter;

		Section(String caption, Adapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}
	}

	protected List<Section> sections = new ArrayList<Section>();

	public SectionedAdapter() {
		super();
	}

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		sections.add(new Section(caption, adapter));
	}

	public void removeAllSections() {
		sections.clear();
	}

	/**
	 * Example with sections of 2 and 3 items: position 0 gives the first Section, 1 and 2 its
	 * items, 3 the second Section, and 4 that section's item 0. Positions past the end give null.
	 */
	public Object getItem(int position) {
		for (Section section : sections) {
			if (position == 0)
				return section;
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return section.adapter.getItem(position - 1);
			position -= size;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		for (Section section : sections)
			total += section.adapter.getCount() + 1;
		return total;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One slot for headers, plus each section's own type count.
		int total = 1;
		for (Section section : sections)
			total += section.adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// With section adapters of 2 and 1 types, the first section's items map to types 1 and 2
		// and the second section's to type 3, out of 4 in total.
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Section section : sections) {
			if (position == 0)
				return TYPE_SECTION_HEADER;
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return typeOffset + section.adapter.getItemViewType(position - 1);
			position -= size;
			typeOffset += section.adapter.getViewTypeCount();
		}
		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are never clickable; every item row is enabled, whatever its own adapter
		// says.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int index = 0;
		for (Section section : sections) {
			if (position == 0)
				return getHeaderView(section.caption, index, convertView, parent);
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return section.adapter.getView(position - 1, convertView, parent);
			position -= size;
			index++;
		}
		return null;
	}
}
