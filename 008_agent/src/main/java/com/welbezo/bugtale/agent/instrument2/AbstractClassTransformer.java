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
	/**
	 * Set by the host to turn the transformer on or off; null leaves isEnabledByDefault in force.
	 */
	private Boolean enabled;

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

	public final AbstractClassTransformer setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		return this;
	}

	/**
	 * Returns whether the class was rewritten into classWriter. A disabled transformer, or one
	 * that targets none of the class's methods, returns false without reading the class.
	 */
	public final boolean transform()
	{
		Collection keys = getTargetKeys();
		if (!isEnabled() || keys != null && keys.isEmpty())
		{
			return false;
		}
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
		return enabled != null ? enabled : isEnabledByDefault();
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
