/*
 * ContactList compares contact types with TEL's name to separate phone numbers from the rest.
 */
package com.melvetra.pushcard.entities;

public enum ContactType {
    URL,
    EMAIL,
    TEL,
    SKYPE,
    FACEBOOK,
    VK,
    LINKEDIN,
    OK,
    ICQ
}
