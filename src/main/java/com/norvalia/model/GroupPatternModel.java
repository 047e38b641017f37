/*
 * Pairs a group with a pattern, each given as an id and a name, with all four values fixed by the
 * constructor. There are no setters, so a changed pairing needs a new object.
 */
package com.norvalia.model;

public class GroupPatternModel {

    private String groupId;
    private String groupName;
    private String patternId;
    private String patternName;

    public GroupPatternModel(String groupId, String groupName, String patternId, String patternName) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.patternId = patternId;
        this.patternName = patternName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getPatternId() {
        return patternId;
    }

    public String getPatternName() {
        return patternName;
    }
}
