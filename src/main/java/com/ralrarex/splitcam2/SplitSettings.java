/*
 * Holds the split settings: orientation (HORIZONTAL 0 or VERTICAL 1), a value that defaults to 50,
 * and a blend value that starts at 0.
 */
package com.ralrarex.splitcam2;

public class SplitSettings {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public int mOri = HORIZONTAL;

    public static final int DEFAULT_VALUE = 50;
    public int mValue = DEFAULT_VALUE;
    public int mBlend = 0;

    SplitSettings() {}

}
