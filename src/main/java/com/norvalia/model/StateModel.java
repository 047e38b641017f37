/*
 * Immutable pair of a member id and a state name: the constructor sets both and the two getters
 * only read them.
 */
package com.norvalia.model;

public class StateModel {

    private String memberId;
    private String stateName;

    public StateModel(String memberId, String stateName) {
        this.memberId = memberId;
        this.stateName = stateName;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getStateName() {
        return stateName;
    }
}
