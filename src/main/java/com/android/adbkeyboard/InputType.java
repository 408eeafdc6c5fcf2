package com.android.adbkeyboard;

import android.os.Build;

public class InputType {
    public static String toName(int i) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return _InputType.NULL.name();
        }

        if (i == 0) {
            return _InputType.NULL.name();
        }
        if (_hasType(i, 3))
            return _InputType.PHONE.name();

        if (_hasType(i, 112))
            return _InputType.POSTAL_ADDRESS.name();

        if (_hasType(i, 96))
            return _InputType.PERSON_NAME.name();

        if (_hasType(i, 32) || _hasType(i, 208))
            return _InputType.EMAIL_ADDRESS.name();

        if (_hasType(i, 4))
            return _InputType.DATETIME.name();
        if (_hasType(i, 2))
            return _InputType.NUMBER.name();
        else {
            return _InputType.TEXT.name();
        }
    }

    private static boolean _hasType(int value, int type) {
        // The class is the low 4 bits; the variations asked for (32 and up) are those of text, class 1
        return type <= 0xF ? (value & 0xF) == type : (value & 0xFFF) == (1 | type);
    }
}
