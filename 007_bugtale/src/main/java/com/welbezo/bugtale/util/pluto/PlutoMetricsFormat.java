/*
 * Catalogues the output formats for exported metrics. Each constant holds a display name and six
 * line patterns (views, events, entry points, custom metrics, system and JVM) whose ${...}
 * placeholders this enum leaves unresolved. Constants are looked up by display name or by their
 * exact views pattern, and toApiProto turns a constant into an API message with one named metric
 * per pattern. CUSTOM supplies no patterns of its own, so every one of its patterns is an empty
 * string.
 */
package com.welbezo.bugtale.util.pluto;

import com.welbezo.common.messages.RestApiV1Proto.PApiMetric;
import com.welbezo.common.messages.RestApiV1Proto.PApiMetricFormat;

public enum PlutoMetricsFormat {
	/**
	 * Splunk patterns are comma-separated values led by a fixed record label. Its events line
	 * carries many more fields than the other formats, such as event link, labels and first-seen
	 * values.
	 */
	SPLUNK("Splunk",
			"melvelio_views,${viewname},${serviceid},${application},${server},${deployment}",
			"melvelio_events,${serviceid},${application},${server},${deployment},${class},${method},${eventlink},${eventid},${labels},${eventtype},${eventname},${introducedby},${entrypointclass},${entrypointmethod},${firstseen},${infra},${jiraissuekey}",
			"melvelio_entrypoints,${serviceid},${application},${server},${deployment},${entrypointclass},${entrypointmetrics}",
			"melvelio_metrics,${serviceid},${application},${server},${deployment},${metric}",
			"melvelio_system,${serviceid},${application},${server},${systemmetrics}",
			"melvelio_jvms,${serviceid},${application},${server},${applicationpid}"),
			
	/**
	 * Influx patterns put a measurement name first and then comma-separated key=value tags.
	 */
	INFLUX("Influx",
			"melvelio.views,serviceId=${serviceid},application=${application},server=${server},deployment=${deployment},viewname=${viewname}",
			"melvelio.events,serviceId=${serviceid},application=${application},server=${server},deployment=${deployment},class=${class},method=${method},eventtype=${eventtype},eventname=${eventname}",
			"melvelio.entrypoints,serviceId=${serviceid},application=${application},server=${server},deployment=${deployment},entrypointclass=${entrypointclass},entrypointmetrics=${entrypointmetrics}",
			"melvelio.metrics,serviceId=${serviceid},application=${application},server=${server},deployment=${deployment},metric=${metric}",
			"melvelio.system,serviceId=${serviceid},application=${application},server=${server},systemmetrics=${systemmetrics}",
			"melvelio.jvmcount,serviceId=${serviceid},application=${application},server=${server}"),

	/**
	 * Graphite patterns build one dotted path. As in every format, the system and JVM lines leave
	 * out the deployment.
	 */
	GRAPHITE("Graphite",
			"melvelio.${serviceid}.${application}.${server}.${deployment}.views.${viewname}",
			"melvelio.${serviceid}.${application}.${server}.${deployment}.events.${class}.${method}.${eventtype}.${eventname}",
			"melvelio.${serviceid}.${application}.${server}.${deployment}.entrypoints.${entrypointclass}.${entrypointmetrics}",
			"melvelio.${serviceid}.${application}.${server}.${deployment}.metrics.${metric}",
			"melvelio.${serviceid}.${application}.${server}.system.${systemmetrics}",
			"melvelio.${serviceid}.${application}.${server}.jvmcount"),
 
	/**
	 * OpenTSDB patterns place space-separated key=value tags inside braces after the metric name.
	 */
	OPEN_TSDB("Open TSDB",
			"melvelio.views{serviceId=${serviceid} application=${application} server=${server} deployment=${deployment} viewname=${viewname}}",
			"melvelio.events{serviceId=${serviceid} application=${application} server=${server} deployment=${deployment} class=${class} method=${method} eventtype=${eventtype} eventname=${eventname}}",
			"melvelio.entrypoints{serviceId=${serviceid} application=${application} server=${server} deployment=${deployment} entrypointclass=${entrypointclass} entrypointmetrics=${entrypointmetrics}}",
			"melvelio.metrics{serviceId=${serviceid} application=${application} server=${server} deployment=${deployment} metric=${metric}}",
			"melvelio.system{serviceId=${serviceid} application=${application} server=${server} systemmetrics=${systemmetrics}}",
			"melvelio.jvmcount{serviceId=${serviceid} application=${application} server=${server}}"),
	
	CUSTOM("Custom");

	/**
	 * Display name used by fromProto and as the API output format. It differs from the enum's
	 * name(): for example, OPEN_TSDB has "Open TSDB".
	 */
	private final String name;
	private final String views;
	private final String events;
	private final String entryPoints;
	private final String custom;
	private final String system;
	private final String jvm;

	/**
	 * Used only by CUSTOM, and it sets every pattern to an empty string so the getters never
	 * return null for that constant.
	 */
	private PlutoMetricsFormat(String name) {
		this.name = name;
		this.views = "";
		this.events = "";
		this.entryPoints = "";
		this.custom = "";
		this.system = "";
		this.jvm = "";
	}

	private PlutoMetricsFormat(String name,
			String views, String events, String entryPoints,
			String custom, String system, String jvm) {
		this.name = name;
		this.views = views;
		this.events = events;
		this.entryPoints = entryPoints;
		this.custom = custom;
		this.system = system;
		this.jvm = jvm;
	}


	public String getName() {
		return name;
	}

	public String getViews() {
		return views;
	}

	public String getEvents() {
		return events;
	}

	public String getEntryPoints() {
		return entryPoints;
	}

	public String getCustom() {
		return custom;
	}

	public String getSystem() {
		return system;
	}

	public String getJvm() {
		return jvm;
	}
	
	/**
	 * Matches the display name ignoring case, so "open tsdb" finds OPEN_TSDB while "OPEN_TSDB"
	 * finds nothing because of the space. Unmatched or null input returns null.
	 */
	public static PlutoMetricsFormat fromProto(String requestedFormat){
		for(PlutoMetricsFormat format : values()){
			if(format.name.equalsIgnoreCase(requestedFormat)){
				return format;
			}
		}
		return null;
	}

	/**
	 * Finds the format whose views pattern equals the given one exactly, with case and spacing
	 * significant, and returns null when none does. Only the views pattern is checked, so the
	 * other five play no part.
	 */
	public static PlutoMetricsFormat calculateCurrentFormat(String viewsPattern) {
		for(PlutoMetricsFormat format : PlutoMetricsFormat.values()){
			if(format.getViews().equals(viewsPattern)){
				return format;
			}
		}
		
		return null;
	}
	
	/**
	 * Emits the six patterns in a fixed order, with the JVM pattern labeled diagnostics. Anything
	 * that reads the list by position depends on this order.
	 */
	public static PApiMetricFormat toApiProto(PlutoMetricsFormat format){
		PApiMetricFormat.Builder apiFormat = PApiMetricFormat.newBuilder();
		apiFormat.setOutputFormat(format.getName());
		apiFormat.addDefaultMetrics(createViewsMetric(format.getViews()));
		apiFormat.addDefaultMetrics(createEventsMetric(format.getEvents()));
		apiFormat.addDefaultMetrics(createEntryPointsMetric(format.getEntryPoints()));
		apiFormat.addDefaultMetrics(createCustomMetric(format.getCustom()));
		apiFormat.addDefaultMetrics(createSystemMetric(format.getSystem()));
		apiFormat.addDefaultMetrics(createDiagnosticsMetric(format.getJvm()));
		return apiFormat.build();
	}
	
	public static PApiMetric createViewsMetric(String pattern){
		return createMetric("views", pattern);
	}

	public static PApiMetric createEventsMetric(String pattern){
		return createMetric("events", pattern);
	}

	public static PApiMetric createEntryPointsMetric(String pattern){
		return createMetric("entry points", pattern);
	}

	public static PApiMetric createCustomMetric(String pattern){
		return createMetric("custom metrics", pattern);
	}

	public static PApiMetric createSystemMetric(String pattern){
		return createMetric("system", pattern);
	}

	public static PApiMetric createDiagnosticsMetric(String pattern){
		return createMetric("diagnostics", pattern);
	}
	
	/**
	 * Shared by the six named helpers, which differ only in the label they pass.
	 */
	public static PApiMetric createMetric(String name, String pattern){
		PApiMetric.Builder metric =  PApiMetric.newBuilder();
		metric.setName(name);
		metric.setPattern(pattern);
		return metric.build();
	}
}
