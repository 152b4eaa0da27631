/*
 * Periodically re-reads registered config files on one daemon thread and pushes changed values
 * into their Config objects. Callers register each Config with its ordered loader list through
 * addConfigLoaderList, and then call startThread. run then alternates a check of every list with a
 * sleep until the thread is interrupted. Only keys that the Config already holds receive new
 * values.
 */
package com.welbezo.common.config.loaders;

import com.google.common.collect.Maps;
import com.welbezo.common.config.Config;
import com.welbezo.common.util.LangUtil;
import com.welbezo.common.util.string.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigReloader implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(ConfigReloader.class);

	/**
	 * Interval between config file checks, overridable through an environment variable.
	 */
	private static int UPDATE_CONFIG_MILLIS;

	private static final String CONFIG_RELOADER_THREAD_NAME = "Config Reloader Thread";

	/**
	 * A concurrent map lets addConfigLoaderList register configs while the reloader thread is
	 * iterating.
	 */
	private final Map<Config, List<ConfigLoader>> configLoaders = Maps.newConcurrentMap();
	private final Object lock = new Object();

	private Thread reloaderThread = null;

	static {
		UPDATE_CONFIG_MILLIS = 60000;
		final String UPDATE_MILLIS_ENVIRONMENT_KEY = "TAKIPI_CONFIG_RELOADER_UPDATE_MILLIS";
		String updateMillis = System.getenv(UPDATE_MILLIS_ENVIRONMENT_KEY);

		if (StringUtil.isSafe(updateMillis)) {
			try {
				UPDATE_CONFIG_MILLIS = Integer.parseInt(updateMillis);
			}
			catch (Exception e) {
				logger.error("Unable to parse {} as an Integer", updateMillis, e);
				// Used when the environment value is not an integer, for example "1m".
				UPDATE_CONFIG_MILLIS = 60 * 1000; //One minute default
			}
		} else UPDATE_CONFIG_MILLIS = 60 * 1000; //One minute default

		logger.info("Config reloader update millis is {}ms", UPDATE_CONFIG_MILLIS);
	}

	@Override
	public void run() {
		try {
			while (true) {
				try {
					// Exceptions from one pass are logged and the loop carries on, so a single bad
					// file does not stop later checks.
					safeMonitorConfigLoaders();
				} catch (Exception e) {
					logger.error("Error monitoring config loaders", e);
				}

				try {
					Thread.sleep(UPDATE_CONFIG_MILLIS);
				} catch (InterruptedException e) {
					logger.info("Config reloader interrupted.");

					// An interrupt during the sleep is the only way out of the loop.
					break;
				}
			}
		} finally {
			logger.info("Config reloader dead.");
		}
	}

	private void safeMonitorConfigLoaders() {
		for (Map.Entry<Config, List<ConfigLoader>> entry : configLoaders.entrySet()) {
			Config config = entry.getKey();
			List<ConfigLoader> loaders = entry.getValue();
			// Once one loader in the list has changed, every later existing loader is reloaded
			// too. For loaders [base, my], a change to base is applied and then my is re-applied
			// on top, so my's values still win.
			boolean parentLoaderChanged = false;

			for (ConfigLoader loader : loaders)
				if (loader.isExists() && (loader.isChanged() || parentLoaderChanged)) {
					parentLoaderChanged = true;
					Properties newProps = new Properties();
					// parentLoaderChanged stays true after a failed reload, so later loaders are
					// still reloaded.
					if (!loader.load(newProps)) {
						logger.warn("Unable to update configuration file {}", loader);
						continue;
					}

					Properties delta = createPropertiesDelta(config.getProperties(), newProps);
					config.update(delta);

					logger.info("Configuration file is updated successfully {}", loader);
				}
		}
	}

	public void addConfigLoaderList(Config config, List<ConfigLoader> loaders) {
		// Registering the same key again replaces its earlier loader list.
		configLoaders.put(config, loaders);
	}

	public void startThread() {
		// The unlocked check skips locking once a thread exists, and the second check inside the
		// lock keeps concurrent callers from starting a second thread.
		if (reloaderThread != null) return;

		synchronized (lock) {
			if (reloaderThread == null) {
				reloaderThread = new Thread(this, CONFIG_RELOADER_THREAD_NAME);
				// A daemon thread does not keep the JVM running.
				reloaderThread.setDaemon(true);
				reloaderThread.start();
			}
		}
	}

	private Properties createPropertiesDelta(Properties props, Properties newProps) {
		Properties delta = new Properties();

		// Only keys already present are compared, so new keys are ignored and removed keys keep
		// their old values. For example, current {a=1, b=2} and new {a=1, b=3, c=4} give the delta
		// {b=3}.
		for (Object key : props.keySet()) {
			Object value1 = props.get(key);
			Object value2 = newProps.get(key);

			if (value2 == null || LangUtil.equals(value1, value2)) continue;
			delta.put(key, value2);
		}

		return delta;
	}
}
