/*
 * Spinner adapter over ProfilePlace items. It shows each Name both in the closed spinner and in
 * its drop-down, while Helper.putFilters reads the Code at the selected position.
 */
package com.obvevo.frenchlovedatingsite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ProfilePlaceAdapter extends ArrayAdapter<ProfilePlace> {

    public ProfilePlaceAdapter(Context context, List<ProfilePlace> profilePlaceList) {
        super(context, android.R.layout.simple_spinner_item, profilePlaceList);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter's own view would show toString(), so the text is replaced by Name; the cast
        // holds because simple_spinner_item is a bare TextView.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setText(getItem(position).Name);
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down view needs the same replacement, or the open list would show toString().
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        textView.setText(getItem(position).Name);
        return textView;
    }
}
