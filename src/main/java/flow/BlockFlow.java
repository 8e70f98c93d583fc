package flow;

import g9.p_2;

import t8.t_2;

final class BlockFlow extends u9.a_2 {
    private final p_2 block;

    public BlockFlow(p_2 block) {
        this.block = block;
    }

    @Override
    public Object b(FlowCollector collector, x8.d_2 continuation) {
        // Runs the block once per collect; only a y8.b_2.c() result is returned as is.
        Object result = this.block.g(collector, continuation);
        return result == y8.b_2.c() ? result : t_2.a;
    }

}
