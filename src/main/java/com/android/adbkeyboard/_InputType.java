/*
 * Enumerates eight named input kinds, NULL through TEXT, in fixed order.
 */
package com.android.adbkeyboard;

public enum _InputType {
    NULL, PHONE, POSTAL_ADDRESS, PERSON_NAME, EMAIL_ADDRESS, DATETIME, NUMBER, TEXT
}
