// Stand-in for kotlin.Unit under the R8 name flow/ uses: a is the one instance.
package t8;

public final class t_2 {
    public static final t_2 a = new t_2();

    private t_2() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
