// Stand-in for kotlin.jvm.functions.Function2 under the R8 name flow/ uses: g is invoke.
package g9;

public interface p_2 {
    Object g(Object p1, Object p2);
}
