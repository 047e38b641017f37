/*
 * Plain getters and setters over six strings. Which getters return non-null tells the entry's
 * kind, e.g. an item filled from a "CONN" row returns null from getBoxId and getLanguageId.
 */
package com.norvalia.models;

/** A box type, connection type or language of a DTH operator; only the pair of its kind is set. */
public class BclItem {

    /**
     * A reader should use the pair matching the list it took the item from, since getBoxName on a
     * language item returns null.
     */
    private String boxId;
    private String boxName;
    private String connectionId;
    private String connectionName;
    private String languageId;
    private String languageName;

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }
}
