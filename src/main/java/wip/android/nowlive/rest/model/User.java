/*
 * Describes a user account read from JSON: the id and email have only getters, the name, phone and
 * address fields also have setters so a profile can be changed in place, and events lists the ids
 * the user owns.
 */
package wip.android.nowlive.rest.model;

import java.util.List;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON user; also stored as JSON in the preferences.
 */
@SuppressWarnings("UnusedDeclaration")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class User {
    /**
     * The field name keeps its leading underscore; getId reads it under a plain name.
     */
    private String _id;
    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String country;
    /**
     * Ids of the events this user owns (bought or redeemed).
     */
    private List<String> events;

    public String getId() {
        return _id;
    }

    /**
     * Id and email have no setters, so editing a profile through this class can't change them.
     */
    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Each setter replaces the field as given, null included; nothing here checks the value.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes show up in this user;
     * null unless filled.
     */
    public List<String> getEvents() {
        return events;
    }
}
