// Stand-in for kotlin.coroutines.Continuation under the R8 name flow/ uses: b(result) is resumeWith.
package x8;

public interface d_2 {
    void b(Object result);
}
