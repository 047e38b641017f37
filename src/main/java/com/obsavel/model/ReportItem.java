package com.obsavel.model;

/** One entry of a menu list: its icon and its title. */
public class ReportItem {

    public int icon;
    public String title;

    public ReportItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }
}
