/*
 * Holds the view-tag key under which a view's saved-state owner is stored.
 */
package app.savedstate;

public abstract class ViewTreeOwnerIds {

    public static final int viewTreeOwnerKey = 2131296868;
}
