package com.welbezo.bugtale.service.dotnet;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * Writes what a process prints to a logger, a line per log entry, at the level it was made with.
 */
public class LoggerOutputStream extends OutputStream
{
	public enum LogLevel
	{
		INFO, ERROR
	}

	private final Logger logger;
	private final LogLevel level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggerOutputStream(Logger logger, LogLevel level)
	{
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b)
	{
		if (b == '\n')
		{
			flushLine();
		}
		else if (b != '\r')
		{
			line.write(b);
		}
	}

	@Override
	public synchronized void close()
	{
		flushLine();
	}

	private void flushLine()
	{
		if (line.size() == 0)
		{
			return;
		}

		String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
		line.reset();

		if (level == LogLevel.ERROR)
		{
			logger.error(text);
		}
		else
		{
			logger.info(text);
		}
	}
}
