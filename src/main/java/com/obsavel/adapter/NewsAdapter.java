package com.obsavel.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** One line of text a row: news items and notifications. */
public class NewsAdapter extends ArrayAdapter<String> {

    public NewsAdapter(Context context, int rowLayout, List<String> items) {
        super(context, rowLayout, items);
    }
}
