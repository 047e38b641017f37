/*
 * Inflates the shared list layout in onCreateView and fills it with the theme names in
 * onActivityCreated. A tap sets the name, writes it to the database and clears
 * AppConfig.currentTheme, then closes the dialog and shows the name in a toast.
 */
package com.obsavel;

import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.norvalia.AppConfig;
import com.norvalia.HelperLib.AppDatabaseHelper;

/**
 * Lists the themes. The chosen name goes into AppConfig.themeName and the theme table.
 */
public class ThemeDialogFragment extends android.app.DialogFragment implements AdapterView.OnItemClickListener {

    AppDatabaseHelper dbHelper;
    Cursor cursor;
    ListView themeList;
    String[] themeNames = {"Default Theme", "Theme Red", "Theme Blue", "Theme Yellow"};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, themeNames);
        themeList.setAdapter(adapter);
        themeList.setOnItemClickListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.customdialoglayout, null, false);
        themeList = (ListView) v.findViewById(R.id.dialoglist);
        getDialog().setTitle("Theme");

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //To update theme name, if not exists then insert theme else update theme
        AppConfig.themeName = themeNames[position];
        // A new helper is opened for each tap and closed before the dialog is dismissed.
        dbHelper = new AppDatabaseHelper(getActivity());
        cursor = dbHelper.queryTable(AppDatabaseHelper.themeInfoTable);
        // The existing row is updated only when the table holds exactly one row. Otherwise a row
        // is inserted: an empty table gets its first row, and a table with two rows gets a third.
        if (cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
                dbHelper.updateTheme(themeNames[position]);
            }

        } else {
            dbHelper.insertTheme(themeNames[position]);
        }
        // The cursor from queryTable and the helper are closed here.
        cursor.close();
        dbHelper.close();
        // Cleared after the database write, so the next reader of currentTheme does not see the
        // previous theme object.
        AppConfig.currentTheme = null;
        dismiss();
        Toast.makeText(getActivity(), themeNames[position], Toast.LENGTH_SHORT).show();
    }

}
