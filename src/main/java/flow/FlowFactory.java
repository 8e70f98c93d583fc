/*
 * Builds a Flow whose collection invokes the given block through BlockFlow.
 */
package flow;

import kotlin.jvm.functions.Function2;

abstract class FlowFactory {
    public static final Flow create(Function2 block) {
        return new BlockFlow(block);
    }
}
