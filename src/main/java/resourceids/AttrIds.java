/*
 * Holds one attribute resource id as a compile-time int constant.
 */
package resourceids;

public abstract class AttrIds {
    public static final int attrId = 2130969471;
}
