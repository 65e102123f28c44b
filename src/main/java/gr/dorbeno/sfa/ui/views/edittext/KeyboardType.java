package gr.dorbeno.sfa.ui.views.edittext;

import android.text.InputType;

/**
 * The keyboard a text field asks for, named in definitions by its constant's name (any case).
 */
public enum KeyboardType {
    TEXT(InputType.TYPE_CLASS_TEXT),
    DECIMAL(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

    private final int mAndroidInputType;

    KeyboardType(int androidInputType) {
        mAndroidInputType = androidInputType;
    }

    public int getAndroidInputType() {
        return mAndroidInputType;
    }

    /** The type of that name, or null for a null or unknown name. */
    public static KeyboardType fromString(String value) {
        if (value == null) return null;
        for (KeyboardType type : values()) {
            if (type.name().equalsIgnoreCase(value.trim())) return type;
        }
        return null;
    }
}
