/*
 * Keeps three fixed integer identifiers as public static constants on an abstract class with no
 * other members.
 */
package app.ids;

/** Raw resource identifiers. */
public abstract class ResourceIds {

    public static final int FIRST_RES_ID = 2130968623;

    public static final int SECOND_RES_ID = 2130969188;

    public static final int THIRD_RES_ID = 2130969409;

}
