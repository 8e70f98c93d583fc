// Stand-in for kotlin.jvm.functions.Function3 under the R8 name flow/ uses.
package g9;

public interface q_2 {
    Object invoke(Object p1, Object p2, Object p3);
}
