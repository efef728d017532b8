package com.belnovia.fragments.help;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The help screens' variant of android.widget.SimpleExpandableListAdapter. Questions are groups
 * and answers their children. A group whose first mapped value is "header" is a section heading:
 * it is drawn with the header layout as it stands, without binding, and has no children. Text
 * that contains HTML tags (links, line breaks) is shown as HTML with working links; other text is
 * shown as it is, line breaks included.
 */
public class SimpleExpandableListAdapter extends BaseExpandableListAdapter {
	private static final String HEADER = "header";
	private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z/][^>]*>");

	private static final int GROUP_TYPE_HEADER = 0;
	private static final int GROUP_TYPE_QUESTION = 1;

	private List<? extends Map<String, ?>> mGroupData;
	private int mHeaderGroupLayout;
	private int mExpandedGroupLayout;
	private int mCollapsedGroupLayout;
	private String[] mGroupFrom;
	private int[] mGroupTo;

	private List<? extends List<? extends Map<String, ?>>> mChildData;
	private int mChildLayout;
	private String[] mChildFrom;
	private int[] mChildTo;

	private LayoutInflater mInflater;

	/**
	 * Same arguments as the framework adapter's expanded/collapsed constructor, with the layout
	 * for section headings in front of the two group layouts.
	 */
	public SimpleExpandableListAdapter(Context context,
			List<? extends Map<String, ?>> groupData, int headerGroupLayout,
			int expandedGroupLayout, int collapsedGroupLayout,
			String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		mGroupData = groupData;
		mHeaderGroupLayout = headerGroupLayout;
		mExpandedGroupLayout = expandedGroupLayout;
		mCollapsedGroupLayout = collapsedGroupLayout;
		mGroupFrom = groupFrom;
		mGroupTo = groupTo;

		mChildData = childData;
		mChildLayout = childLayout;
		mChildFrom = childFrom;
		mChildTo = childTo;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected boolean isHeader(int groupPosition) {
		Object value = mGroupData.get(groupPosition).get(mGroupFrom[0]);
		return HEADER.equals(value);
	}

	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return isHeader(groupPosition) ? GROUP_TYPE_HEADER : GROUP_TYPE_QUESTION;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = mInflater.inflate(mChildLayout, parent, false);
		} else {
			v = convertView;
		}
		bindView(v, mChildData.get(groupPosition).get(childPosition), mChildFrom, mChildTo);
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (isHeader(groupPosition)) {
			return 0;
		}
		return mChildData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		if (isHeader(groupPosition)) {
			if (convertView == null) {
				convertView = mInflater.inflate(mHeaderGroupLayout, parent, false);
			}
			return convertView;
		}

		View v;
		if (convertView == null) {
			v = mInflater.inflate(isExpanded ? mExpandedGroupLayout : mCollapsedGroupLayout, parent, false);
		} else {
			v = convertView;
		}
		bindView(v, mGroupData.get(groupPosition), mGroupFrom, mGroupTo);
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Puts the value of from[i] into the text view to[i]. A missing view or value is skipped, as
	 * the framework adapter does.
	 */
	private void bindView(View view, Map<String, ?> data, String[] from, int[] to) {
		int len = to.length;

		for (int i = 0; i < len; i++) {
			TextView v = (TextView) view.findViewById(to[i]);
			if (v != null) {
				Object value = data.get(from[i]);
				String text = value == null ? "" : value.toString();
				if (HTML_TAG.matcher(text).find()) {
					v.setText(Html.fromHtml(text));
					v.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					v.setText(text);
					v.setMovementMethod(null);
				}
			}
		}
	}
}
