/*
 * Carries only the status field of a reply body; being an Integer, it stays null rather than zero
 * when unset.
 */
package com.telterel.addressbook.api.entity;

/**
 * A reply that only reports a status in its body, for example {"status":200}.
 */
public class ApiResponse {

    private Integer status;

    public Integer getStatus() {
        return status;
    }
}
