/*
 * Declares an empty public class with no fields or methods.
 */
package com.quaritix.view;

public class InstantMessagePopupWindow {
}
