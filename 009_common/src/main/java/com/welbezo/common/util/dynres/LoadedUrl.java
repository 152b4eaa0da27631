/*
 * A URL-backed resource with no change detection. Every refresh reopens the URL and reads it again
 * through the StreamReader.
 */
package com.welbezo.common.util.dynres;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/* package */class LoadedUrl
		extends LoadedResource
{
	private final URL url;

	public LoadedUrl(StreamReader streamReader, URL url)
	{
		super(streamReader);
		this.url = url;
	}

	/*
	 * @see com.welbezo.common.util.dynres.LoadedResource#getInputStream()
	 */
	@Override
	protected InputStream getInputStream()
			throws IOException
	{
		// A new stream is opened on each load, and LoadedResource.load closes it.
		return url.openStream();
	}

	/*
	 * @see com.welbezo.common.util.dynres.LoadedResource#shouldReload()
	 */
	@Override
	protected boolean shouldReload()
	{
		// always reload
		return true;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return url.toString();
	}

}
