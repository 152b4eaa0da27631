/*
 * Reads a resource through a StreamReader. Subclasses supply the stream and the reload test. load
 * opens, reads and closes the stream, then calls onSuccess or onFailure. refresh calls load only
 * when shouldReload says so.
 */
package com.welbezo.common.util.dynres;

import com.welbezo.common.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* package */abstract class LoadedResource
{
	private static final Logger logger = LoggerFactory.getLogger(LoadedResource.class);

	private final StreamReader streamReader;

	protected LoadedResource(StreamReader streamReader)
	{
		this.streamReader = streamReader;
	}

	protected abstract InputStream getInputStream()
			throws IOException;

	protected abstract boolean shouldReload();

	public boolean load()
	{
		InputStream is = null;
		try
		{
			is = getInputStream();
			// A false return from the reader counts as a failure, the same as an exception, and
			// falls through to onFailure.
			if (streamReader.read(is))
			{
				onSuccess();
				return true;
			}
		}
		catch (Exception e)
		{
			logger.error("Error loading " + this, e);
		}
		finally
		{
			// Runs on every path, so the stream is closed after success, a false read or an
			// exception.
			IOUtil.closeQuietly(is);
		}
		onFailure();
		return false;
	}

	public boolean refresh()
	{
		if (shouldReload())
		{
			return load();
		}
		// resource does not need to be reloaded
		return true;
	}

	protected void onSuccess()
	{
	}

	protected void onFailure()
	{
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public abstract String toString();
}
