package com.welbezo.common.util.dbg;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Deque;
import java.util.Map;

/**
 * Adds nested context strings to the current thread's name and restores earlier names in reverse
 * order. The state is per thread, so pops must run on the thread that pushed.
 */
public class ThreadNameDebugging
{
	// stack for thread names
	private static final ThreadLocal<Deque<String>> threadNameStacks;

	static
	{
		threadNameStacks = new ThreadLocal<Deque<String>>();
	}

	private static final String CONTEXTUAL_THREAD_NAME_FORMAT = "%s [%s]";

	/**
	 * Push a new key/value context on the current thread name.
	 */
	public static boolean push(Object key, Object value)
	{
		return push(Collections.singletonMap(key, value));
	}

	/**
	 * Push a new context as a string representation of a map on the current thread name
	 */
	public static boolean push(Map<?, ?> context)
	{
		StringBuilder sb = new StringBuilder();
		// Entries are joined in the map's iteration order, e.g. {a=1, b=2} gives "a: 1; b: 2". An
		// empty map pushes an empty context.
		for (Map.Entry<?, ?> entry : context.entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append("; ");
			}
			sb.append(entry.getKey()).append(": ").append(entry.getValue());
		}
		return push(sb.toString());
	}

	/**
	 * Push a new context on the current thread name.
	 * 
	 * To remove the thread name context, call {@link #pop()}.
	 */
	public static boolean push(String context)
	{
		String curThreadName = Thread.currentThread().getName();
		String newThreadName = appendContextToThreadName(curThreadName, context);
		// The name from before this push is saved. For example, "main" becomes "main [job]", and
		// pop restores "main" exactly.
		getThreadNameStack().push(curThreadName);
		Thread.currentThread().setName(newThreadName);
		return true;
	}

	/**
	 * Pop the last string off the thread name stack and set it as the new thread name.
	 * 
	 * @return <code>true</code> if the thread name was successfully updated; <code>false</code> if the stack is empty.
	 */
	public static boolean pop()
	{
		String prevThreadName = getThreadNameStack().poll();
		if (prevThreadName == null) return false;
		Thread.currentThread().setName(prevThreadName);
		return true;
	}

	/**
	 * Pop all the strings off the thread name stack and reset the thread name to the one it had before the first
	 * push.
	 */
	public static void clear()
	{
		// Empties the stack, which leaves the name as it was before the first push.
		while (pop())
		{
		}
	}

	/**
	 * Calls {@link #pop()} until the stack depth is reduced to a desired level.
	 */
	public static void clearToDepth(int depth)
	{
		// A depth at or above the current size pops nothing; zero or below empties the stack.
		while ((getNameStackDepth() > depth) && pop())
		{
		}
	}

	/**
	 * @return the size of the name stack for the current thread.
	 */
	public static int getNameStackDepth()
	{
		return getThreadNameStack().size();
	}

	private static String appendContextToThreadName(String threadName, String context)
	{
		return String.format(CONTEXTUAL_THREAD_NAME_FORMAT, threadName, context);
	}

	private static Deque<String> getThreadNameStack()
	{
		Deque<String> threadNameStack = threadNameStacks.get();
		if (threadNameStack == null)
		{
			// The stack is created lazily per thread and stays in the ThreadLocal even when empty.
			threadNameStack = Lists.newLinkedList();
			threadNameStacks.set(threadNameStack);
		}
		return threadNameStack;
	}

}
