package com.ralrarex.splitcam2;

/**
 * mOri holds HORIZONTAL or VERTICAL, and mValue starts at 50.
 */
public class SplitSettings {

    static final int HORIZONTAL = 0;
    static final int VERTICAL = 1;
    public int mOri = HORIZONTAL;

    static final int DEFAULT_VALUE = 50;
    public int mValue = DEFAULT_VALUE;
    public int mBlend = 0;

    SplitSettings() {}

}
