package com.fennodex.lagulawasindonesia;

/**
 * Attribute arrays of the app's custom views, declared in res/values/attrs.xml.
 */
public final class ViewAttrs {
    public static final class Styleable {
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
