package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base of the transformers the host creates per class: reads classReader into classWriter
 * through the subclass's visitors. sites collects the records of what was injected, and
 * attachment is the subclass's own input (CMI, NPI, RII, MappingInfo, CRI...).
 */
public abstract class AbstractClassTransformer
{
	protected final ClassReader classReader;
	protected final ClassWriter classWriter;
	protected final List sites;
	protected final Object attachment;
	protected final boolean computeFrames;
	/**
	 * The ClassReader.accept flags.
	 */
	protected final int flags;
	/**
	 * Max locals per name+descriptor key of getTargetKeys, -1 for a key the class lacks. Null
	 * until transform collects it, and stays null without target keys or frame check.
	 */
	protected Map indexMap;

	protected AbstractClassTransformer(ClassReader classReader, ClassWriter classWriter, List sites, Object attachment, boolean computeFrames)
	{
		this(classReader, classWriter, sites, attachment, computeFrames, 0);
	}

	protected AbstractClassTransformer(ClassReader classReader, ClassWriter classWriter, List sites, Object attachment, boolean computeFrames, int flags)
	{
		this.classReader = classReader;
		this.classWriter = classWriter;
		this.sites = sites;
		this.attachment = attachment;
		this.computeFrames = computeFrames;
		this.flags = flags;
	}

	/**
	 * Returns whether the class was rewritten into classWriter. A disabled transformer returns
	 * false without reading the class.
	 */
	public final boolean transform()
	{
		if (!isEnabled())
		{
			return false;
		}
		Collection keys = getTargetKeys();
		if (usesFrameCheck() && keys != null && !keys.isEmpty())
		{
			this.indexMap = MaxStackCollector.collectMaxStacks(classReader, keys);
		}
		return applyTransform();
	}

	protected abstract boolean applyTransform();

	/**
	 * The name+descriptor keys of the methods this transformer rewrites; null for none known.
	 */
	protected Collection getTargetKeys()
	{
		return null;
	}

	protected boolean isEnabledByDefault()
	{
		return true;
	}

	protected boolean isEnabled()
	{
		return isEnabledByDefault();
	}

	protected boolean usesFrameCheck()
	{
		return true;
	}

	protected boolean isDeferred()
	{
		return true;
	}
}
