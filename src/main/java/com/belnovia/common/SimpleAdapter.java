package com.belnovia.common;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The app's own list adapter over a list of maps, one map per row: each key in "from" fills the
 * view with the matching id in "to" of the row layout. It binds like android.widget.SimpleAdapter
 * and takes the same ViewBinder. A key missing from a row shows as empty text, and an id the
 * layout lacks is skipped.
 */
public class SimpleAdapter extends BaseAdapter {

	private final List<? extends Map<String, ?>> mData;
	private final int mResource;
	private final String[] mFrom;
	private final int[] mTo;
	private final LayoutInflater mInflater;
	private android.widget.SimpleAdapter.ViewBinder mViewBinder = null;

	public SimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The binder sees every view first; when it returns false the default binding runs.
	 */
	public void setViewBinder(android.widget.SimpleAdapter.ViewBinder viewBinder) {
		mViewBinder = viewBinder;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	/**
	 * The row's map.
	 */
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(mResource, parent, false);
		}
		bindView(position, row);
		return row;
	}

	private void bindView(int position, View row) {
		Map<String, ?> data = mData.get(position);
		if (data == null || mFrom == null || mTo == null) {
			return;
		}
		int count = Math.min(mFrom.length, mTo.length);
		for (int i = 0; i < count; i++) {
			View v = row.findViewById(mTo[i]);
			if (v == null) {
				continue;
			}
			Object value = data.get(mFrom[i]);
			String text = value == null ? "" : value.toString();

			boolean bound = false;
			if (mViewBinder != null) {
				bound = mViewBinder.setViewValue(v, value, text);
			}
			if (bound) {
				continue;
			}

			if (v instanceof Checkable) {
				if (value instanceof Boolean) {
					((Checkable) v).setChecked((Boolean) value);
				} else if (v instanceof TextView) {
					((TextView) v).setText(text);
				} else {
					((Checkable) v).setChecked(Boolean.parseBoolean(text));
				}
			} else if (v instanceof TextView) {
				((TextView) v).setText(text);
			} else if (v instanceof ImageView) {
				setViewImage((ImageView) v, value, text);
			}
		}
	}

	/**
	 * An Integer or a numeric string is a drawable resource id; any other non-empty text is an
	 * image URI. Empty text clears the image, since row views are reused.
	 */
	private void setViewImage(ImageView v, Object value, String text) {
		if (value instanceof Integer) {
			v.setImageResource((Integer) value);
			return;
		}
		if (text.equals("")) {
			v.setImageDrawable(null);
			return;
		}
		try {
			v.setImageResource(Integer.parseInt(text));
		} catch (NumberFormatException e) {
			v.setImageURI(Uri.parse(text));
		}
	}
}
