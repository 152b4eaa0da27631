package com.welbezo.common.util.dynres;

import com.welbezo.common.util.JavaUtil;

import java.io.File;
import java.net.URL;

/**
 * Holds at most one resource. After the first successful load, later calls only refresh it and
 * ignore the name or file passed in.
 */
public class DynamicallyLoadedResource
{
	private final StreamReader streamReader;

	/**
	 * @param streamReader callback object used to read data from a resource
	 */
	public DynamicallyLoadedResource(StreamReader streamReader)
	{
		this.streamReader = streamReader;
		this.loadedResource = null;
	}

	private volatile LoadedResource loadedResource;

	/**
	 * Loads a resource using an absolute resource name or a relative resource name via the classpath. Once loaded,
	 * later calls refresh the resource if it needs to be reloaded.
	 * 
	 * @param resourceName
	 * @return whether the resource was successfully loaded
	 */
	public boolean load(String resourceName)
	{
		if (loadedResource != null)
		{
			// synchronize access -- refresh and use since nothing can be set while in this context
			synchronized (loadedResource)
			{
				return loadedResource.refresh();
			}
		}
		URL resourceUrl = JavaUtil.getUrlFromClasspath(resourceName);
		if (resourceUrl == null)
		{
			return false;
		}
		LoadedResource newResource;
		try
		{
			// File URLs become LoadedFile so refresh can compare modification times. URLs that
			// File rejects, such as jar entries, fall back to LoadedUrl, which rereads on every
			// refresh.
			newResource = new LoadedFile(streamReader, new File(resourceUrl.toURI()));
		}
		catch (Exception e)
		{
			newResource = new LoadedUrl(streamReader, resourceUrl);
		}
		// A failed first load leaves loadedResource null, so the next call starts over.
		if (!newResource.load())
		{
			return false;
		}
		// The volatile write publishes the loaded resource to other threads.
		loadedResource = newResource;
		return true;
	}

	public boolean load(File file)
	{
		if (loadedResource != null)
		{
			// synchronize access -- refresh and use since nothing can be set while in this context
			synchronized (loadedResource)
			{
				return loadedResource.refresh();
			}
		}
		LoadedResource newResource = new LoadedFile(streamReader, file);
		if (!newResource.load())
		{
			return false;
		}
		loadedResource = newResource;
		return true;
	}
}
