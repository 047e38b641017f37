package com.norvalia.listeners;

/** A screen that BasePage.showPickerDialog tells which option was picked. */
public interface OptionListener {
    void onPickerOption(int which);
}
