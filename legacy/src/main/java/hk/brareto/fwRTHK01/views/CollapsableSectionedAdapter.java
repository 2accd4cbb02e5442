/*
 * Wraps a list of sections so that any section can be collapsed to just its header row, and
 * remembers the collapsed sections as a set of section indices. getCount, getItem, getItemViewType
 * and getView all walk the sections in order. For each one they subtract one row if it is
 * collapsed, or its item count plus one if it is open, until the position falls inside a section.
 */
package hk.brareto.fwRTHK01.views;

import android.view.View;
import android.view.ViewGroup;

import hk.com.braviza.controls.SectionedAdapter;

import java.util.HashSet;
import java.util.Set;

public abstract class CollapsableSectionedAdapter extends SectionedAdapter {
	private Set<Integer> collapsedSection = new HashSet<Integer>();

	public CollapsableSectionedAdapter() {
		super();
	}
	
	/**
	 * Replaces rather than merges: earlier collapsed indices are cleared first, and duplicates in
	 * the array are stored once.
	 */
	public void setCollapsedList(int[] list){
		resetCollapsed();
		for(int i=0;i<list.length; i++){
			setCollapsed(list[i], true);
		}
	}
	/**
	 * The order follows HashSet iteration, so it need not match the order given to
	 * setCollapsedList.
	 */
	public int[] collapsedList(){
		int[] rtn = new int[collapsedSection.size()];
		int i =0;
		for(Integer n: collapsedSection){
			rtn[i++] = n;
		}
		return rtn;
	}
	/**
	 * Expects comma-separated integers such as "0,2". An empty string splits to one empty token,
	 * and that token or any non-number makes parseInt throw NumberFormatException after the set
	 * has already been cleared.
	 */
	public void setCollapsedListByString(String collapsedListString){
		resetCollapsed();
		String[] s = collapsedListString.split(",");
		for(String str: s){
			int v = Integer.parseInt(str);
			setCollapsed(v,true);
		}
	}
	/**
	 * Returns null, not an empty string, when nothing is collapsed; otherwise something like "0,2"
	 * in set iteration order.
	 */
	public String collapsedListString(){
		String rtn = null;
		for(Integer n: collapsedSection){
			if(rtn == null)
				rtn = n.toString();
			else
				rtn = rtn+","+n.toString();
		}
		return rtn;
	}
	public boolean isCollapsed(int sectionIndex){
		return collapsedSection.contains(sectionIndex);
	}
	public void setCollapsed(int sectionIndex, boolean isCollapsed){
		if(isCollapsed){
			collapsedSection.add(sectionIndex);
		}else{
			collapsedSection.remove(sectionIndex);
		}
	}
	public void resetCollapsed(){
		collapsedSection.clear();
	}
	@Override
	protected abstract View getHeaderView(final String caption, int index, View convertView, final ViewGroup parent);

	/**
	 * Example: sections of 3 items, collapsed, and 2 items give rows 0 header, 1-3 items, 4
	 * header, 5 header, 6-7 items. Position 5 drops 4 in the first section and 1 for the collapsed
	 * one, reaching 0 at the third, so that Section is returned.
	 */
	public Object getItem(int position) {
		int i = 0;
		for (final Section section : this.sections) {
			if (position == 0)
				return (section);

			if(isCollapsed(i)) position--;
			else{
				final int size = section.adapter.getCount() + 1;

				if (position < size)
					return (section.adapter.getItem(position - 1));

				position -= size;
			}
			i++;
		}

		return (null);
	}

	/**
	 * For the example above this gives 4 + 1 + 3 = 8 rows.
	 */
	public int getCount() {
		int total = 0;
		int i = 0;
		for (final Section section : this.sections){
			if(isCollapsed(i)) total++;
			else	total += section.adapter.getCount() + 1;
			i++;
		}

		return (total);
	}

	public int getViewTypeCount() {
		int total = 1;

		for (final Section section : this.sections)
			total += section.adapter.getViewTypeCount();

		return (total);
	}

	public int getItemViewType(int position) {
		int typeOffset = SectionedAdapter.TYPE_SECTION_HEADER + 1;
		int i = 0;
		for (final Section section : this.sections) {
			if (position == 0) {
				return (SectionedAdapter.TYPE_SECTION_HEADER);
			}

			if(isCollapsed(i)) position--;
			else{
				final int size = section.adapter.getCount() + 1;
	
				if (position < size) {
					return (typeOffset + section.adapter.getItemViewType(position - 1));
				}
	
				position -= size;
			}

			// Advanced for collapsed sections too, matching getViewTypeCount, so each section
			// keeps the same type numbers as sections open and close.
			typeOffset += section.adapter.getViewTypeCount();
			i++;
		}

		// Reached when position is past the last row.
		return (-1);
	}

	@Override
	public boolean areAllItemsSelectable() {
		return (false);
	}

	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != SectionedAdapter.TYPE_SECTION_HEADER);
	}

	public View getView(int position, final View convertView, final ViewGroup parent) {
		int i = 0;
		for (final Section section : this.sections) {
			if (position == 0) {
				// The section index lets the subclass draw the header according to isCollapsed.
				return getHeaderView(section.caption, i, convertView, parent);
			}

			if(isCollapsed(i)) position--;
			else{
				final int size = section.adapter.getCount() + 1;
				if (position < size)
					return (section.adapter.getView(position - 1, convertView, parent));

				position -= size;
			}
			i++;
		}

		return (null);
	}

}
