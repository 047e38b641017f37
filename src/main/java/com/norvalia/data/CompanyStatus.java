/*
 * Holds one company status row: name, code, status, date, amount and remark, all kept as strings
 * exactly as set, so amount and date are never parsed or checked here. Each field has a plain
 * getter and setter and stays null until it is set.
 */
package com.norvalia.data;

public class CompanyStatus {

    private String name;
    private String code;
    private String status;
    private String date;
    private String amount;
    private String remark;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
