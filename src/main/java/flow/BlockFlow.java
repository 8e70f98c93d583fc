package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

final class BlockFlow extends u9.a_2 {
    private final Function2 block;

    public BlockFlow(Function2 block) {
        this.block = block;
    }

    @Override
    public Object b(FlowCollector collector, Continuation continuation) {
        // Runs the block once per collect; only a COROUTINE_SUSPENDED result is returned as is.
        Object result = this.block.invoke(collector, continuation);
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

}
