/*
 * Holds three consecutive dimension resource ids as int constants.
 */
package resourceids;

public abstract class DimenIds {
    public static final int firstDimenId = 2131165337;
    public static final int secondDimenId = 2131165338;
    public static final int thirdDimenId = 2131165339;
}
