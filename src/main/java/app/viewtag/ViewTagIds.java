/*
 * Holds the view-tag keys for the boolean flag and for the disposable holder of each view.
 */
package app.viewtag;

public abstract class ViewTagIds {

    public static final int flagTagId = 2131296531;

    public static final int disposableTagId = 2131296676;
}
