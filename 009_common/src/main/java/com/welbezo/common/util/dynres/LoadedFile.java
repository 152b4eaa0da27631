/*
 * A file-backed resource that reloads only when the file's modification time differs from the time
 * recorded after the last successful load.
 */
package com.welbezo.common.util.dynres;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/* package */class LoadedFile
		extends LoadedResource
{
	private final File file;

	private long lastModified;

	public LoadedFile(StreamReader streamReader, File file)
	{
		super(streamReader);
		this.file = file;
		// -1 marks that no load has succeeded yet.
		this.lastModified = -1L;
	}

	/*
	 * @see com.welbezo.common.util.dynres.LoadedResource#getInputStream()
	 */
	@Override
	protected InputStream getInputStream()
			throws IOException
	{
		return new FileInputStream(file);
	}

	/*
	 * @see com.welbezo.common.util.dynres.LoadedResource#shouldReload()
	 */
	@Override
	protected boolean shouldReload()
	{
		return lastModified != file.lastModified();
	}

	/*
	 * @see com.welbezo.common.util.dynres.LoadedResource#onSuccess()
	 */
	@Override
	protected void onSuccess()
	{
		// This is recorded only after the reader accepts the stream. A failed read keeps the old
		// time, so the next refresh tries again.
		this.lastModified = file.lastModified();
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return file.toString();
	}

}
