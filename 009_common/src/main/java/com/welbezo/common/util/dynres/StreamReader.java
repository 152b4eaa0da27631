/*
 * Callback that consumes a resource stream; returning false marks the load failed.
 */
package com.welbezo.common.util.dynres;

import java.io.InputStream;

public interface StreamReader
{
	public boolean read(InputStream inputStream);
}
