/*
 * A single shared StreamListener whose every callback does nothing, for use wherever a listener is
 * required but stream events should be ignored.
 */
package com.drabenix.tlapi.handler;

final class NullStreamListener implements StreamListener
{
    private static final NullStreamListener INSTANCE = new NullStreamListener();
    private NullStreamListener() {}
    public void onNext() {}
    public final void onStreamBegin() {}
    public final void onStreamAdvanced(final byte[] array,
        final int addedOffset, final int movedLength) {}
    public final void onNodeOnStreamEdge(final long nodeIndex,
        final int startOffset, final int endOffset) {}
    public final void onStoreNode(final long nodeIndex,
        final int startOffset, final int endOffset,
        final int level, final int uniqueID) {}
    public final void onStreamEnd() {}

    /**
     * Always returns the same instance, since the private constructor prevents others from being
     * made.
     */
    public static final NullStreamListener getInstance()
    {
        return INSTANCE;
    }

}
