/*
 * Describes one operator: ids, display name, SMS code, service type and mode, a plans link and the
 * int ubServices, all fixed by the constructor. OperatorAdapter shows getServiceName in its
 * spinner rows.
 */
package com.norvalia.model;

public class OperatorModel {

    private String serviceId;
    private String serviceName;
    private String smsCode;
    private String serviceType;
    private String operatorId;
    private String serviceMode;
    private String plansLink;
    private int ubServices;

    /**
     * Takes seven strings and then one int, all positional, so arguments swapped among the strings
     * compile without error.
     */
    public OperatorModel(String serviceId, String serviceName, String smsCode, String serviceType, String operatorId, String serviceMode, String plansLink, int ubServices) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.smsCode = smsCode;
        this.serviceType = serviceType;
        this.operatorId = operatorId;
        this.serviceMode = serviceMode;
        this.plansLink = plansLink;
        this.ubServices = ubServices;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getServiceMode() {
        return serviceMode;
    }

    public String getPlansLink() {
        return plansLink;
    }

    public int getUbServices() {
        return ubServices;
    }
}
