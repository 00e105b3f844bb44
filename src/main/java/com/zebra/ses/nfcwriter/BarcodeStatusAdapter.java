/*
 * List adapter showing one row per scan slot: the slot number counted from 1 and an image that
 * shows scanned for a non-empty string and yet to scan for an empty one.
 */
package com.zebra.ses.nfcwriter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BarcodeStatusAdapter extends ArrayAdapter<String>
{
	public BarcodeStatusAdapter(Context context, List<String> strings)
	{
		super(context, R.layout.barcode_status, strings);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		String    item = getItem(position);
		ViewHolder h;

		// Rows are inflated once and their views cached in a ViewHolder tag, so recycled rows skip
		// the view lookups.
		if (convertView == null)
		{
			h = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.barcode_status, parent, false);

			h.scanNumberView = convertView.findViewById(R.id.scanNum);
			h.barcodeImageView = convertView.findViewById(R.id.imgBarcode);
			convertView.setTag(h);
		}
		else
			h = (ViewHolder) convertView.getTag();

		h.scanNumberView.setText(String.valueOf(position + 1));
		// Items must be non-null; an empty string marks a slot not yet scanned.
		h.barcodeImageView.setImageResource((item.isEmpty() ? R.drawable.barcode_yet_to_scan : R.drawable.barcode_scanned));

		return convertView;
	}

	private static class ViewHolder
	{
		TextView  scanNumberView;
		ImageView barcodeImageView;
	}
}
