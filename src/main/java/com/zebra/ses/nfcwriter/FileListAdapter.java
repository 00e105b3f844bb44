/*
 * Binds ScanItem entries to rows of the listview_fileitem layout, reusing recycled rows through a
 * holder kept in each row's tag, and picks each row's icon from the item's flags and bitmap.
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

public class FileListAdapter extends ArrayAdapter<ScanItem> {

    /**
     * Caches one inflated row's three child views so that a recycled row needs no findViewById
     * lookups.
     */
    private static class ViewHolder {
        TextView fileNameView;
        ImageView iconView;
        TextView descriptionView;
    }

    public FileListAdapter(Context context, List<ScanItem> users) {
        super(context, R.layout.listview_fileitem, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ScanItem item = getItem(position);
        ViewHolder viewHolder;

        final View result;

        // A null convertView means no recycled row is available, so a row is inflated with
        // attachToRoot false, leaving the ListView to attach it, and its holder is stored as the
        // tag; the else branch relies on every reused row having been built here.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listview_fileitem, parent, false);
            viewHolder.fileNameView = convertView.findViewById(R.id.filename);
            viewHolder.iconView = convertView.findViewById(R.id.fileicon);
            viewHolder.descriptionView = convertView.findViewById(R.id.description);
            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.fileNameView.setText(item.label);
        viewHolder.descriptionView.setText(item.hint);

        // A selected item shows the folder icon whatever its image or enabled flag; for example,
        // selected false, image null and enabled false gives ic_nfcfile.
        if (item.selected){
            viewHolder.iconView.setImageResource(R.drawable.ic_folder);
        }
        else {
            // A preview bitmap takes precedence over the file-type icon
            if (item.image != null){
                viewHolder.iconView.setImageBitmap(item.image);
            }
            else
            {
                if (item.enabled){
                    viewHolder.iconView.setImageResource(R.drawable.ic_xml);
                }
                else{
                    viewHolder.iconView.setImageResource(R.drawable.ic_nfcfile);
                }
            }
        }
        return result;
    }
}
