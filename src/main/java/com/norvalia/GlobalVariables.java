package com.norvalia;

import com.norvalia.models.BclItem;
import com.norvalia.models.OfferItem;

import java.util.ArrayList;

/**
 * The DTH activation choices made on DTHActivation_connection and read by DTHActivation_customer.
 * An empty id means nothing is chosen yet.
 */
public class GlobalVariables {
    public static String operatorCode = "";
    public static String boxTypeId = "";
    public static String connectionTypeId = "";
    public static String languageId = "";
    public static String offerId = "";
    public static String connectionCount = "";
    public static ArrayList<BclItem> boxTypeList;
    public static ArrayList<BclItem> connectionTypeList;
    public static ArrayList<BclItem> languageList;
    public static ArrayList<OfferItem> offerList;
}
