package com.welbezo.bugtale.agent.instrument2;

/**
 * Base of the bridges that read one buffered log call of a logging framework back from its frame
 * slots. resolveTarget gives the event object the read methods take, or null when the slots can't
 * be reported.
 */
public abstract class EventWriter
{
	/**
	 * A non-null target for bridges that read everything from the slots and build no event.
	 */
	protected static final Object sentinel = new Object();

	/**
	 * The LogAdviceSet kind whose buffered calls this bridge reads.
	 */
	protected final byte kind;

	protected EventWriter(byte kind)
	{
		this.kind = kind;
	}

	protected abstract Object resolveTarget(FrameSlots frameSlots) throws ReflectiveOperationException;

	protected abstract long readThreadId(Object event, FrameSlots frameSlots) throws ReflectiveOperationException;

	protected abstract int readLevel(Object event, FrameSlots frameSlots) throws ReflectiveOperationException;

	protected abstract String readName(Object event, FrameSlots frameSlots) throws ReflectiveOperationException;

	protected abstract String readDescriptor(Object event, FrameSlots frameSlots) throws ReflectiveOperationException;
}
