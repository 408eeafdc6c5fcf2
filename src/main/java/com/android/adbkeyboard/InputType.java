/*
 * Maps an Android inputType bit field to one coarse name. It checks the phone class first, then
 * the postal address, person name and email text variations, then the datetime and number classes,
 * and falls back to TEXT; below KitKat every field reports NULL.
 */
package com.android.adbkeyboard;

import static android.text.InputType.*;

import android.os.Build;

public class InputType {
    public static String toName(int inputType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return _InputType.NULL.name();
        }

        if (inputType == TYPE_NULL) {
            return _InputType.NULL.name();
        }
        if (_hasType(inputType, TYPE_CLASS_PHONE))
            return _InputType.PHONE.name();

        if (_hasType(inputType, TYPE_TEXT_VARIATION_POSTAL_ADDRESS))
            return _InputType.POSTAL_ADDRESS.name();

        if (_hasType(inputType, TYPE_TEXT_VARIATION_PERSON_NAME))
            return _InputType.PERSON_NAME.name();

        if (_hasType(inputType, TYPE_TEXT_VARIATION_EMAIL_ADDRESS) || _hasType(inputType, TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS))
            return _InputType.EMAIL_ADDRESS.name();

        if (_hasType(inputType, TYPE_CLASS_DATETIME))
            return _InputType.DATETIME.name();
        if (_hasType(inputType, TYPE_CLASS_NUMBER))
            return _InputType.NUMBER.name();
        else {
            return _InputType.TEXT.name();
        }
    }

    /**
     * Class constants such as TYPE_CLASS_NUMBER are larger than nothing but fit in
     * TYPE_MASK_CLASS, so only the class bits are compared; variation constants exceed it, so
     * class and variation bits must together equal text plus that variation.
     */
    private static boolean _hasType(int value, int type) {
        // The variations asked for are those of the text class
        return type <= TYPE_MASK_CLASS ? (value & TYPE_MASK_CLASS) == type
                : (value & (TYPE_MASK_CLASS | TYPE_MASK_VARIATION)) == (TYPE_CLASS_TEXT | type);
    }
}
