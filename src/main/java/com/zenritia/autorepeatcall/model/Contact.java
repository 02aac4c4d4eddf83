package com.zenritia.autorepeatcall.model;

/**
 * A number to redial, with the name of the contact it was picked from (empty when typed).
 */
public class Contact {
    private final String name;
    private final String phoneNumber;

    public Contact(String name, String phoneNumber) {
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
