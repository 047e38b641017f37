package com.norvalia.tasks;

import com.norvalia.model.OutstandingItem;

import java.util.ArrayList;

/** The rows and the total of the last MemberOutstandingTask reply, read by the MemberOutstanding screen. */
public class OutstandingData {
    public static String totalOutstanding = "0.00";
    public static ArrayList<OutstandingItem> outstandingList = new ArrayList<>();
}
