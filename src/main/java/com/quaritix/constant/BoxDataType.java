/*
 * Two box data kinds, with get mapping a constant name back to its value, or null if none matches.
 */
package com.quaritix.constant;

public enum BoxDataType {

	USERMESSAGE,
	USERMESSAGE_RECEIPT;

	public static BoxDataType get(String name)
    {
        for (BoxDataType type : values())
        {
            if (type.toString().equals(name))
            {
                return type;
            }
        }
        return null;
    }
}
