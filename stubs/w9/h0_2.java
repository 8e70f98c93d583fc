// Stand-in for kotlinx.coroutines.internal.Symbol under the R8 name flow/ uses: a named marker,
// compared by identity.
package w9;

public final class h0_2 {
    private final String symbol;

    public h0_2(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return "<" + symbol + ">";
    }
}
