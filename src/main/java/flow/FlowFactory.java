package flow;

import g9.p_2;

abstract class FlowFactory {
    /**
     * Each call wraps the block in a new BlockFlow; nothing runs until it is collected.
     */
    public static final Flow create(p_2 block) {
        return new BlockFlow(block);
    }
}
