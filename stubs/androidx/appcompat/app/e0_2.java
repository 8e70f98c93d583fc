// Stand-in for the R8-made helper app/viewtag's DisposableHolder calls on a pooling-container
// listener before releasing it (androidx.customview.poolingcontainer's PoolingContainerListener).
// The app has no such listener, so the holder's list stays empty and this is never reached.
package androidx.appcompat.app;

public final class e0_2 {
    private e0_2() {
    }

    public static void a(Object listener) {
    }
}
