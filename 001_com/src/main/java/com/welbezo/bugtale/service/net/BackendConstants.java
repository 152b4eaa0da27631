/*
 * Builds the full endpoint URLs for the backend service by joining a base URL, a servlet path
 * segment and a short per-endpoint name. The base comes from the takipi.base.url system property,
 * falls back to a local default, and gets a trailing slash if needed before the servlet segment is
 * added. Every public URL constant is computed once, when the class initializes, from the shared
 * SERVICE_URL_PREFIX. The short names stay private, so callers only ever see complete URLs.
 */
package com.welbezo.bugtale.service.net;

public class BackendConstants {

	/**
	 * This is set by a method call during class initialization, so the system property is read
	 * only once here; setting takipi.base.url after this class loads changes getBaseUrl() but none
	 * of the URL constants below. The call works even though it reads constants declared further
	 * down, because those are compile-time constant strings; making them non-constant expressions
	 * would leave them still null at this point.
	 */
	private static final String SERVICE_URL_PREFIX = getBaseServiceUrl();

	private static final String SERVICES_SERVLETS = "service/";

	private static final String DEFAULT_SERVICE_BASE_URL = "http://localhost:8080/";

	public static String getBaseUrl() {
		String taktkipi = System.getProperty("takipi.base.url");
		return taktkipi != null ? taktkipi : DEFAULT_SERVICE_BASE_URL;
	}

	private static String getBaseServiceUrl() {
		String baseUrl = getBaseUrl();
		// Without this, the servlet segment would be glued onto the port or the last path part of
		// the base URL.
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}

		return baseUrl + SERVICES_SERVLETS;
	}

	/**
	 * Short endpoint names; each one is appended directly to SERVICE_URL_PREFIX by the matching
	 * public constant below, so changing a name moves that endpoint's address.
	 */
	private static final String REGISTER_FACELESS_SERVICE = "rfs";
	private static final String REFRESH_FACES = "rfa";

	private static final String MULTI_POLL = "mpl";
	private static final String MULTI_SERVICE_STATS = "msst";
	private static final String REPORT_FACELESS_PROCESSES = "rfp";
	private static final String MULTI_GET_REQUEST_DATA_FOR_PLUTO = "mgrp";
	private static final String MULTI_REPORT_CYCLOPS_BATCH = "mrcb";

	private static final String REGISTER_SERVICE = "rs";

	private static final String POLL = "pl";
	private static final String SERVICE_STATS = "sst";
	private static final String REPORT_PROCESSES = "rp";
	private static final String GET_REQUEST_DATA_FOR_PLUTO = "grp";
	private static final String REPORT_CYCLOPS_BATCH = "rcb";
	private static final String UPDATE_CLASSPATH = "ucp";
	private static final String BATCH_SIGNED_URLS = "bsu";
	private static final String GET_RESOURCE_URLS = "gru";
	private static final String JARS_UPLOADED = "ju";
	private static final String ATTACHED_SOURCE_FOUND = "asf";

	private static final String GET_LINK_FOR_HIT = "lh";

	private static final String ADD_HIT = "ah";
	private static final String ADD_FLASH_HIT = "afh";
	private static final String ADD_TINY_KEY = "atk";
	private static final String ADD_FLASH_HIT_AND_TINY_KEY = "afhtk";

	private static final String PUSH = "p";
	private static final String CLOSE_PUSH = "cp";

	private static final String UPDATE_RUNNING_APPS = "ura";

	private static final String SOURCE_CODE = "sc";
	private static final String SOURCE_REPOSITORY = "sr";
	private static final String SOURCE_ATTACH_CREDENTIALS = "sac";

	private static final String UNSANITIZED_BYTECODE_ENRICHMENT = "ube";

	private static final String CLASSES_PROCESSED = "clp";

	private static final String SERVICE_UNSANITIZED = "su";

	private static final String SERVICE_BLACKLIST_FILTERS = "sbf";

	private static final String LOG_TO_BACKEND = "ltb";

	private static final String DASHBOARD_DIGEST = "dd";

	private static final String REPORT_FATALITY = "rf";

	private static final String ACQUIRE_SEQUENCE = "seq";

	private static final String PING_CONNECTION = "png";

	private static final String CHECK_SESSION = "ssn";
	private static final String REPORT_SYSTEM_INFO = "rsi";

	private static final String REPORT_STORAGE_DIAGNOSTICS = "rsd";

	private static final String CAN_PERFORM_DAEMON_TASK_RESPONSE = "cpdtr";
	private static final String PERFORM_DAEMON_TASK_RESPONSES = "pdtr";

	public static final String REGISTER_FACELESS_SERVICE_URL = SERVICE_URL_PREFIX + REGISTER_FACELESS_SERVICE;
	public static final String REFRESH_FACES_SERVICE_URL = SERVICE_URL_PREFIX + REFRESH_FACES;

	public static final String MULTI_POLL_URL = SERVICE_URL_PREFIX + MULTI_POLL;
	public static final String MULTI_SERVICE_STATS_URL = SERVICE_URL_PREFIX + MULTI_SERVICE_STATS;
	public static final String REPORT_FACELESS_PROCESSES_URL = SERVICE_URL_PREFIX + REPORT_FACELESS_PROCESSES;
	public static final String MULTI_GET_REQUEST_DATA_FOR_PLUTO_URL = SERVICE_URL_PREFIX + MULTI_GET_REQUEST_DATA_FOR_PLUTO;
	public static final String MULTI_REPORT_CYCLOPS_BATCH_URL = SERVICE_URL_PREFIX + MULTI_REPORT_CYCLOPS_BATCH;

	public static final String REGISTER_SERVICE_URL = SERVICE_URL_PREFIX + REGISTER_SERVICE;
	public static final String POLL_URL = SERVICE_URL_PREFIX + POLL;
	public static final String SERVICE_STATS_URL = SERVICE_URL_PREFIX + SERVICE_STATS;
	public static final String REPORT_PROCESSES_URL = SERVICE_URL_PREFIX + REPORT_PROCESSES;
	public static final String GET_REQUEST_DATA_FOR_PLUTO_URL = SERVICE_URL_PREFIX + GET_REQUEST_DATA_FOR_PLUTO;
	public static final String REPORT_CYCLOPS_BATCH_URL = SERVICE_URL_PREFIX + REPORT_CYCLOPS_BATCH;
	public static final String UPDATE_CLASSPATH_URL = SERVICE_URL_PREFIX + UPDATE_CLASSPATH;
	public static final String BATCH_SIGNED_URLS_URL = SERVICE_URL_PREFIX + BATCH_SIGNED_URLS;
	public static final String GET_RESOURCE_URLS_URL = SERVICE_URL_PREFIX + GET_RESOURCE_URLS;
	public static final String JARS_UPLOADED_URL = SERVICE_URL_PREFIX + JARS_UPLOADED;
	public static final String ATTACHED_SOURCE_FOUND_URL = SERVICE_URL_PREFIX + ATTACHED_SOURCE_FOUND;

	public static final String GET_LINK_FOR_HIT_URL = SERVICE_URL_PREFIX + GET_LINK_FOR_HIT;

	public static final String ADD_HIT_URL = SERVICE_URL_PREFIX + ADD_HIT;
	public static final String ADD_FLASH_HIT_URL = SERVICE_URL_PREFIX + ADD_FLASH_HIT;
	public static final String ADD_TINY_KEY_URL = SERVICE_URL_PREFIX + ADD_TINY_KEY;
	public static final String ADD_FLASH_HIT_AND_TINY_KEY_URL = SERVICE_URL_PREFIX + ADD_FLASH_HIT_AND_TINY_KEY;

	public static final String PUSH_URL = SERVICE_URL_PREFIX + PUSH;
	public static final String CLOSE_PUSH_URL = SERVICE_URL_PREFIX + CLOSE_PUSH;

	public static final String UPDATE_RUNNING_APPS_URL = SERVICE_URL_PREFIX + UPDATE_RUNNING_APPS;

	public static final String SOURCE_CODE_URL = SERVICE_URL_PREFIX + SOURCE_CODE;
	public static final String SOURCE_REPOSITORY_URL = SERVICE_URL_PREFIX + SOURCE_REPOSITORY;

	public static final String SOURCE_ATTACH_CREDENTIALS_URL = SERVICE_URL_PREFIX + SOURCE_ATTACH_CREDENTIALS;

	public static final String UNSANITIZED_BYTECODE_ENRICHMENT_URL = SERVICE_URL_PREFIX + UNSANITIZED_BYTECODE_ENRICHMENT;
	public static final String CLASSES_PROCESSED_URL = SERVICE_URL_PREFIX + CLASSES_PROCESSED;

	public static final String SERVICE_UNSANITIZED_URL = SERVICE_URL_PREFIX + SERVICE_UNSANITIZED;

	public static final String SERVICE_BLACKLIST_FILTERS_URL = SERVICE_URL_PREFIX + SERVICE_BLACKLIST_FILTERS;

	public static final String LOG_TO_BACKEND_URL = SERVICE_URL_PREFIX + LOG_TO_BACKEND;
	public static final String DASHBOARD_DIGEST_URL = SERVICE_URL_PREFIX + DASHBOARD_DIGEST;

	public static final String REPORT_FATALITY_URL = SERVICE_URL_PREFIX + REPORT_FATALITY;

	public static final String ACQUIRE_SEQUENCE_URL = SERVICE_URL_PREFIX + ACQUIRE_SEQUENCE;

	public static final String PING_CONNECTION_URL = SERVICE_URL_PREFIX + PING_CONNECTION;

	public static final String CHECK_SESSION_URL = SERVICE_URL_PREFIX + CHECK_SESSION;

	public static final String REPORT_SYSTEM_INFO_URL = SERVICE_URL_PREFIX + REPORT_SYSTEM_INFO;

	public static final String REPORT_STORAGE_DIAGNOSTICS_URL = SERVICE_URL_PREFIX + REPORT_STORAGE_DIAGNOSTICS;

	public static final String CAN_PERFORM_DAEMON_TASK_RESPONSE_URL = SERVICE_URL_PREFIX + CAN_PERFORM_DAEMON_TASK_RESPONSE;

	public static final String PERFORM_DAEMON_TASK_RESPONSES_URL = SERVICE_URL_PREFIX + PERFORM_DAEMON_TASK_RESPONSES;
}
