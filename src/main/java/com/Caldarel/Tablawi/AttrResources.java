package com.Caldarel.Tablawi;

/**
 * Attribute arrays for obtainStyledAttributes, in the order the views' constructors read them.
 */
public final class AttrResources
{

    private AttrResources()
    {
    }

    public static final class styleable
    {

        /**
         * AspectRatioImageView's attributes (res/values/attrs_aspect_ratio.xml): 0 which sides are
         * fixed, 1 the ancestor that caps the size, 2 and 3 the ancestor's width and height ratios.
         * The names sort in this order, so aapt gives them ascending ids, as obtainStyledAttributes
         * needs.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.fixSide,
                R.attr.limitAncestor,
                R.attr.limitHorizontalRatio,
                R.attr.limitVerticalRatio
        };

        private styleable()
        {
        }
    }
}
