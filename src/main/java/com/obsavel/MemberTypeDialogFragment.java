/*
 * Shows a dialog listing member types and, when one is tapped, writes that type's numeric id and
 * label into static members of Enquiry before closing. onCreateView inflates the list layout and
 * binds memberTypeList. onActivityCreated then attaches the adapter and this class as the click
 * listener. Only subMemberTypes feeds the list, so list positions index that array.
 */
package com.obsavel;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MemberTypeDialogFragment extends android.app.DialogFragment implements AdapterView.OnItemClickListener {

    ListView memberTypeList;
    String[] memberTypes = {"Master Distributor", "Super Distributor", "Distributor", "Retailer", "End User"};
    String[] subMemberTypes = {"Super Distributor", "Distributor", "Retailer", "End User"};
    String[] lowestMemberTypes = {"Distributor", "Retailer"};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

            // The adapter is backed by subMemberTypes, the same array onItemClick indexes, so the
            // list and the id mapping must change together.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, subMemberTypes);
            memberTypeList.setAdapter(adapter);

        memberTypeList.setOnItemClickListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.customdialoglayout, null, false);
        memberTypeList = (ListView) v.findViewById(R.id.dialoglist);
        getDialog().setTitle("Memebr Type");

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Maps the tapped label to an id string. For example, position 2 is "Retailer", which
        // gives memberTypeId "3".
        switch (subMemberTypes[position]) {
            case "Super Distributor":
                Enquiry.memberTypeId = "1";
                break;
            case "Distributor":
                Enquiry.memberTypeId = "2";
                break;
            case "Retailer":
                Enquiry.memberTypeId = "3";
                break;
            case "End User":
                Enquiry.memberTypeId = "4";
                break;
        }
        // Enquiry.memberTypeText is a static view reference that Enquiry must have set before this
        // dialog is used, or this line throws.
        Enquiry.memberTypeText.setText(subMemberTypes[position]);
        getDialog().dismiss();
    }

}
