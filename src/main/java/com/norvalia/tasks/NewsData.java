package com.norvalia.tasks;

import java.util.ArrayList;

/** The news items NewsListTask received last; NewsTickerActivity lists them. */
public class NewsData {
    public static ArrayList<String> newsItems = new ArrayList<>();
}
