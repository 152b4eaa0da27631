/*
 * Base for patches that inject code into one method: createPatch supplies the emitter, and a null
 * emitter makes transform return null, so the method stays unpatched.
 */
package com.welbezo.bugtale.agent.instrument2;

public abstract class BytecodePatch extends MethodProvider {

	@Override
	public final MethodContext transform(MethodContext mi) {
		ArgEmitter emitter;
		if ((emitter = createPatch(mi.getIndexTable())) == null)
			return null;

		InjectorAdapter adapter = new InjectorAdapter(mi.setFrameSource(emitter).setFrameStateKind(9));
		return mi.setWrappedVisitor(adapter);
	}

	protected abstract ArgEmitter createPatch(SlotIndexRegistry indexTable);
}
