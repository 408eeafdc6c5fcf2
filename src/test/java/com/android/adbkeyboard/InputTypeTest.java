/*
 * Checks that InputType.toName maps an editor input type, made of class bits combined with
 * variation and flag bits, to the expected name.
 */
package com.android.adbkeyboard;

import static android.text.InputType.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTypeTest {
    @Test
    public void namesEachClassAndVariation() {
        assertEquals("NULL", InputType.toName(TYPE_NULL));
        assertEquals("PHONE", InputType.toName(TYPE_CLASS_PHONE));
        assertEquals("POSTAL_ADDRESS", InputType.toName(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_POSTAL_ADDRESS));
        assertEquals("PERSON_NAME", InputType.toName(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PERSON_NAME));
        assertEquals("EMAIL_ADDRESS", InputType.toName(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
        // The web email variation collapses onto the same name as plain email.
        assertEquals("EMAIL_ADDRESS", InputType.toName(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS));
        assertEquals("DATETIME", InputType.toName(TYPE_CLASS_DATETIME));
        // Variation bits of the datetime class leave the name at DATETIME.
        assertEquals("DATETIME", InputType.toName(TYPE_CLASS_DATETIME | TYPE_DATETIME_VARIATION_TIME));
        assertEquals("TEXT", InputType.toName(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_EDIT_TEXT));
        // A password variation under the text class gets no name of its own and reads as TEXT.
        assertEquals("TEXT", InputType.toName(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_PASSWORD));
        assertEquals("NUMBER", InputType.toName(TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL));
        // Flag bits such as capitalisation do not change the name.
        assertEquals("TEXT", InputType.toName(TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_SENTENCES));
    }
}
