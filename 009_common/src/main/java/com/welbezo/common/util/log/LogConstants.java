package com.welbezo.common.util.log;

/**
 * Short tags naming the servlet, task, job, daemon or message type that a log line comes from,
 * plus a few lower-case key names at the end. Every tag value is distinct, so a tag found in a log
 * maps back to exactly one constant. Keep any new value distinct from all the others.
 */
public class LogConstants
{
    /**
     * A hyphen splits a parent tag from a step within it. "AJ-PJ" and "AJ-CA" are steps of "AJ",
     * and "QDM-D" and "QDM-W" are steps of the delayed-queue daemon. Any search for "AJ" therefore
     * matches all three jar-analysis tags.
     */
    public static final String ANALYZE_JAR        = "AJ";     // Analyze Jar
    public static final String ANALYZE_JAR_PREPROCESS        = "AJ-PJ";     // Analyze Jar - Preprocess Jar Completed
    public static final String ANALYZE_JAR_CODE_ANALYSIS     = "AJ-CA";     // Analyze Jar - Code Analysis Starting
    public static final String ANALYZE_APPLICATION= "AA";     // Analyze Application
    public static final String UDF_SUBTASK        = "UDF";    // UDF Installation subtask
    public static final String APP_BACKEND_VERSION_SERVLET = "ABVS"; // App Backend Version
    public static final String APP_CONFIGURATION_SERVLET = "ACNS";    // App Configuration
    public static final String ADD_CEREBRO_SNAPSHOTS_MESSAGE = "ACSM"; // Add Cerebro Snapshots
    public static final String ATTEST_DOMAIN_REDIRECT_SERVLET = "ADRS";//  Attest Domain Redirection
    public static final String ADD_FLASH_HIT      = "AFH";    // Add Flash Hit
    public static final String ADD_FLASH_HIT_SERVLET = "AFHS";// Add Flash Hit Servlet
    public static final String ADMIN_GRAPHS_SERVLET = "AGS";  // Admin Graphs
    /**
     * Many tags are leading parts of longer ones. "AH" starts "AHS", "AHSS" and "AHM", and "AFH"
     * starts "AFHS" and "AFHATKS". Matching logs by prefix or substring mixes these sources, so
     * match the whole tag.
     */
    public static final String ADD_HIT            = "AH";     // Add Hit
    public static final String ADD_HIT_SERVLET    = "AHS";    // Add Hit Servlet
    public static final String APP_HAS_SESSION_SERVLET = "AHSS"; // Has Session
    public static final String ADD_HIT_BATCH_MESSAGE = "AHM"; // Add Hit Message
    public static final String ACCOUNT_UPGRADE_MAIL_TASK = "AMAT"; // AccountUpgradeMailtask
    public static final String ADD_NOTE_SERVLET   = "ANS"; // Add Note Servlet
    public static final String ADD_OVERMIND_SNAPSHOTS_MESSAGE = "AOSM";// Add Overmind Snapshots
    public static final String APP_POLL_SERVLET   = "APLS";   // App Poll
    public static final String APP_PERIODIC_PUSH  = "APSH";   // App Periodic Push
    public static final String APP_PUSH_SERVLET   = "APSS";   // App Push
    public static final String AGENT_REPORT_SERVLET = "ARS";  // Agent Report (Client Date)
    public static final String AGENT_REPORT_TASK  = "ART";    // Agent Report
    public static final String ATTACHED_SOURCE_FOUND = "ASF"; // Attached Source Found
    public static final String ATTACHED_SOURCE_FOUND_SERVLET = "ASFS"; // Attached Source Found
    public static final String ALERTS_THRESHOLD_CHECK_JOB = "ATCJ"; // Open Alerts Threshold Check
    public static final String ALERTS_THRESHOLD_CLEANUP_JOB = "ATLJ"; // Close Alerts Threshold Cleanup
    public static final String ADD_TINY_KEY_SERVLET = "ATKS"; // Add Tiny Key Servlet
    /**
     * Tags are not a fixed width. They run from two characters ("AA", "Q-") up to seven (this one
     * and "PTKDRPJ"), so nothing here keeps log columns aligned.
     */
    public static final String ADD_FLASH_HIT_AND_TINY_KEY_SERVLET = "AFHATKS"; // Add Flash Hit And Tiny Key Servlet
    public static final String ADD_WHITE_TIGERS_MESSAGE = "AWTM"; // Add White Tigers Message

    public static final String BUFFERED_AA_SENDER_TASK = "BAAST"; // Buffered App Analytics Sender Task
    public static final String BILLING_ADMIN_SERVLET = "BAS"; // Billing Admin Servlet
    public static final String BACKEND_REQUEST_TAILOR = "BRT"; // Backend Request Tailor
    public static final String BATCH_SIGNED_URL_SERVLET = "BSUS"; // Get Batch Signed Url Servlet

    public static final String CUSTOMER_ANALYTICS_JOB = "CAJ"; // Customer Analytics Job
    public static final String CONFIRM_ACCOUNT_SERVLET = "CAS"; // Confirm Account Servlet
    public static final String CREATE_ACCOUNT_SIMPLE_SERVLET = "CASS";  // Create Account Simple
    public static final String CLEAR_DISK_CACHE   = "CDC";    // Clear Disk Cache
    public static final String CUSTOMERS_DASHBOARD_DATA_SERVLET = "CDDS"; // Customers Dashboard Data Servlet
    public static final String CUSTOMERS_DASHBOARD_HTML_SERVLET = "CDHS"; // Customers Dashboard Html Servlet
    /**
     * The value does not follow the constant name's initials, so search logs for "CHM", not a tag
     * guessed from the name.
     */
    public static final String CLEAR_USER_MAILS_SENT_TODAY = "CHM"; // Clear User Mails Sent Today
    public static final String CUSTOMERS_HEALTH_SCORE_GET_CUSTOMERS_SERVLET = "CHSGCS"; // Customers Health Score Get Customers Servlet
    public static final String CUSTOMERS_HEALTH_SCORE_GET_DATA_SERVLET = "CHSGDS"; // Customers Health Score Get Data Servlet
    public static final String CUSTOMERS_HEALTH_SCORE_HTML_SERVLET = "CHSHS"; // Customers Health Score Html Servlet
    public static final String CUSTOMERS_HEALTH_SCORE_SEND_DATA_SERVLET = "CHSSDS"; // Customers Health Score Send Data Servlet
    public static final String CHECK_UPDATES_SERVLET = "CHU"; // Check Update Servlet
    public static final String CLEAN_IDENTIFIER_LOG_JOB = "CILJ"; // Clean Identifier Logs Job
    public static final String CREATE_JIRA_ISSUE_SERVLET = "CJIS";// Create JIRA Issue 
    public static final String CREATE_LABEL_SERVLET = "CLS";  // Create Label Servlet
    public static final String CAN_PERFORM_DAEMON_TASK_RESPONSE_SERVLET = "CPDTS"; // Can perform my tasks
    public static final String CLEAR_PROTOBUFFER_ELEMENTS = "CPE"; // Clear Protobuffer Elements
    public static final String CLASSES_PROCESSED_SERVLET = "CPS"; // Classes Processed Servlet
    public static final String CLEAR_STATISTICS_FIELD_SERVLET = "CSFS"; // Clear Statistics Field Servlet
    public static final String CSRF_TOKENS_SERVLET = "CSRF"; // Get tokens for public pages
    public static final String CONNECT_SERVICE_SERVLET = "CSS"; // Connect Service to User Account
    public static final String CONNECT_SERVICE_TOKEN_SERVLET = "CSTS"; // Connect Service Token Servlet

    public static final String DASHBOARD_ANALYTICS_SERVLET = "DAS"; // Dashboard Analytics
    public static final String DASHBOARD_CACHE_WARMUP_TASK = "DCWT"; // Dashboard Cache Warmup Task

    public static final String DB_MAINTENANCE_JOB = "DMJ";    // DB Maintenance Job
    public static final String DYNAMO_DB_INITIALIZATION = "DDBI";// DynamoDB Initialization
    public static final String DECOMPILER_INTERFACE = "DIFC";    // Decompiler interface
    public static final String DELAYED_HIT_DATA_RETENTION_POLICY_JOB = "DHDRPJ"; // Delayed Hit Data Retrention Policy Job
    public static final String DASHBOARD_GRAPHS_SERVLET = "DGS"; // Dashboard Graph Servlet
    public static final String DELETE_NOTE_SERVLET = "DNS"; // Delete Note Servlet
    public static final String DELETE_OLD_FLASH_HITS_JOB = "DOFHJ"; // Delete Old Flash Hits Job
    public static final String DOWNLOAD_SERVLET   = "DOWN";   // Download Servlet
    public static final String DISCONNECT_PRESET_SERVLET = "DPS"; // Disconnect Preset Servlet
    public static final String DASHBOARD_SERVLETV2 = "DSH2"; // Dashboard Servlet V2
    public static final String DOMAIN_USER_LOGIN_ENDPOINT = "DULE"; // Domain User Login Endpoint
    public static final String DISMISS_UPDATE_NOTIFICATION_SERVLET = "DUNS"; // Dismiss Update Notification Servlet
    public static final String DUPLICATE_PRESET_SERVLET = "DUPS"; // Duplicate Preset Servlet

    public static final String ENFORCE_HIT_DATA_RETENTION_POLICY_JOB = "EHDRPJ"; // Enforce Hit Data Retrention Policy Job
    public static final String EXTEND_TRIAL_SERVLET = "ETS"; // Extend Trial Servlet

    /**
     * This value reverses the order of the name's words. The servlet counterpart, "RFPS", keeps
     * the name's order.
     */
    public static final String REPORT_FACELESS_PROCESSES = "FPRC";  // Send faceless processes
    public static final String FORGOT_PASSWORD_SERVLET = "FPS"; // Forgot Passsword Servlet
    public static final String FORWARDED_TASK_MESSAGE = "FTM"; // Forwarded Task Message
    public static final String FORCE_TALE_REBUILD_SERVLET = "FTRS"; // Force Tale Rebuild Servlet

    public static final String GET_ALL_CHRONOS_SERVLET = "GACS"; // Get All Chronos Servlet
    public static final String GET_ALERTS_INTEGRATIONS_SETTINGS_SERVLET = "GAIS"; // Get Alert Integrations Settings Servlet
    public static final String GET_ALL_NOTES_SERVLET = "GANS"; // Get All Notes Servlet
    public static final String GET_ALERTS_ONLY_INFO_SERVLET = "GAOI"; // Get Alerts Only Info Servlet
    public static final String GET_AVAILABLE_PRESETS_SERVLET = "GAPS"; // Get Available Presets for User
    public static final String GET_AVAILABLE_BADGES_SERVLET = "GABS"; // Get Available Badges Servlet
    public static final String GET_ADJACENT_RELEVANT_HIT_SERVLET = "GARHS"; // Get Adjacent Relevant Hit Servlet
    public static final String GET_ALERTS_SETTINGS_SERVLET = "GASS"; // Get Alert Settings for Service
    public static final String GET_ALL_SERVICENOW_TABLES_SERVLET = "GATS"; // Get All Servicenow tables Servlet
    public static final String GET_AVAILABLE_UDFS_SERVLET = "GAUS"; // Get Available UDFs
    public static final String GET_BILLING_PLANS_SERVLET = "GBPS"; // Get Billing Plans
    public static final String GET_CATEGORIES_SERVLET = "GCAT"; // Get categories
    public static final String GET_CLIENT_NAMES   = "GCN";    // Get Client Name
    public static final String GET_CUSTOMER_PLAN_SERVLET = "GCPS"; // GetCustomerPlan Servlet
    public static final String GET_CEREBRO_SNAPSHOT_SERVLET = "GCSS"; // Get Cerebro Servlet Snapshots
    public static final String GRAFANA_CACHE_WARMUP_JOB = "GCWJ"; // Grafana Cache Warmup Job
    public static final String GET_DOMINO_SETTINGS_SERVLET = "GDSS"; // Get Domino Settings
    public static final String GITHUB_LOGIN_SERVLET = "GILS"; //  Github Login Servlet
    public static final String GET_JIRA_CREATE_META = "GJCM"; // Get JIRA Create Meta
    public static final String GET_JIRA_PROJECTS_SERVLET = "GJPS"; // Get JIRA Projects Servlet
    public static final String GET_JIRA_ISSUE_SERVLET = "GJIS"; // Get JIRA Issue Servlet
    public static final String GET_JIRA_SETTINGS_SERVLET = "GJSS"; // Get JIRA Settings Servlet
    public static final String GET_LOCAL_FILE_SERVLET = "GLFS"; // Get Local File Servlet
    public static final String GET_LINK_FOR_HIT_SERVLET = "GLHS"; //  Get Link for Hit Servlet
    public static final String GET_LIVE_PROCESSES_SERVLET = "GLPS"; // Get Live Processes Servlet
    public static final String GET_LABELS_SERVLET = "GLS"; // Get Labels Servlet
    public static final String GENERATE_MIXPANEL_EVENT_ORDER_EVENT = "GMEOE";//  Generate Mixpanel Event Order
    public static final String GET_MINI_TALE_SERVLET = "GMTS";// Get Mini Tale
    public static final String GOLDEN_NAMER_CREATED_SERVLET = "GNCS";// Golden Namer Created Servlet
    public static final String GET_NEAREST_RELEVANT_HIT_SERVLET = "GNRHS"; //  Get Nearest Relevant Hit Servlet
    public static final String GET_NOTE_SERVLET = "GNS"; // Get Note Servlet
    public static final String GOOGLE_LOGIN_SERVLET = "GOLS"; // Google Login Servlet
    public static final String GET_OVERMIND_SNAPSHOT_SERVLET = "GOSS"; // Get Overmind Snapshots Servlet
    public static final String GET_PUBLIC_BLACKLIST_SERVLET = "GPBS"; // Get public blacklist part for website. 
    public static final String GET_PRESETS_SERVLET = "GPS";   // Get Presets Servlet
    public static final String GET_PLUTO_SETTINGS_SERVLET = "GPSS";//  Get Pluto Settings Servlet
    public static final String GET_SOURCE_ATTACH_CREDENTIALS_SERVLET = "GSACS"; // Get Source Attach Crededentials
    public static final String GRAFANA_PROXY_SERVLET = "GRFN"; // Grafana Proxy
    public static final String GRAFANA_CUSTOM_PROXY_SERVLET = "GRFNC"; // Grafana Proxy Custom Servlet
    public static final String GRAFANA_SETTINGS_SERVLET = "GRFSS"; // Grafana Settings for User Servlet
    public static final String GET_REQUEST_DATAS_FOR_PLUTO_SERVLET = "GRP"; // Get Request for Service for Pluto
    public static final String GET_REQUEST_SERVLET = "GRS";   // Get Request Servlet
    public static final String GET_RESOURCE_URL_SERVLET = "GRUS";//  Get Resource URL Servlet
    public static final String GET_SOURCE_CODE_SERVLET = "GSCS"; // Get Source Code Servlet
    public static final String GET_SOURCE_CODE_SIGNED_URL_SERVLET = "GSCUS"; // Get Source Code Signed URL Servlet
    public static final String GET_SERVICE_FILTERS_SERVLET = "GSFS"; //  Get Service Filters Servlet
    public static final String GENERATE_SERVICE_SERVLET = "GSS";// Generate Service Servlet
    /**
     * This constant sits among the "G" tags, but its value is "SURJ" and drops the leading G of
     * the name.
     */
    public static final String GENERATE_SERVICE_USER_REPORT_JOB = "SURJ";// Generate Service User Report Job 
    public static final String GET_SHARED_SERVICE_INVITE_LINK_SERVLET = "GSSILS"; //  Get Shared Service Invite Link Servlet
    public static final String GET_SERVER_STATISTICS_SERVLET = "GSSS"; // Get Server Statistics Servlet
    public static final String GET_TALE_HEADER_SERVLET = "GTHS"; // Get Tale Header Servlet
    public static final String GET_USER_BILLING_SERVLET = "GUBS"; // Get User Billing Servlet
    public static final String GET_USER_SERVLET = "GUS";      // Get User Servlet
    public static final String GET_USER_SERVICES_SERVLET = "GUSS";// Get User Services Servlet
    public static final String GET_WHITE_TIGER_SERVLET = "GWTS"; //  Get White Tiger Servlet


    public static final String HITS_BRANCH        = "HB";     // Hits Branch
    public static final String HEALH_CHECK        = "HC";     // Health Check
    public static final String HANDLE_DAEMON_LIMIT_BREACH = "HDLB"; // Handle Daemon Limit Breach

    public static final String INTERCOM_EVENT     = "IE";     // Intercom Event
    public static final String INVITE_MULTI_USERS_SERVLET = "IMU"; // Invite Multi Users Servlet
    public static final String INSTALLER_REPORT   = "IR";     // Installer Report
    public static final String INTERCOM_SYNC      = "IS";     // Intercom Sync
    public static final String INSTALL_UDF_TASK   = "IUT";     // Install UDF Task

    public static final String JAR_ANALYSIS_ANALYTICS = "JAA"; // Jar Analysis Analytics
    public static final String JARS_UPLOADED_SERVLET = "JUS"; // Jars Uploaded Servlet
    public static final String JARS_UPLOADED_TASK = "JUT";//  Jars Uploaded Task

    public static final String KEYGEN_GENERATE_SERVLET = "KGS";// Keygen Generate Servlet

    public static final String LDAP_LOGIN_SERVLET = "LDAP"; // LDAP Login Servlet
    public static final String LOG_DOWNLOADER_DOWNLOAD_SERVLET = "LDDLS"; // Log Downloader Download Servlet
    public static final String LOG_DOWNLOADER_DATA_SERVLET = "LDDS"; // Log Downloader Data Servlet
    public static final String LOG_DOWNLOADER_HTML_SERVLET = "LDHS"; // Log Downloader Html Servlet
    public static final String LOGIN_HUB_SERVLET = "LGHS"; // Login hub servlet
    public static final String LOGIN_SERVLET      = "LGNS";   // Login Servlet
    public static final String LOGOUT_SERVLET     = "LGTS";   // Logout Servlet
    public static final String LOCAL_QUEUES_DAEMON = "LQD";   // Local Queues Daemon
    /**
     * The value begins with "L", not with the "S" of the constant name, so it is grouped here by
     * value.
     */
    public static final String STORAGE_SIGN_URL_UPLOAD_SERVLET = "LSUS"; //  Get Upload Links for diaggnostics
    public static final String LOG_TO_BACKEND = "LTB"; // Log to Backend Task
    public static final String LOG_TO_BACKEND_SERVLET = "LTBS"; //  Log to Backend Servlet

    public static final String MAIL_TASK          = "MAIL";   // Mail Task
    public static final String MULTI_GET_REQUEST_DATAS_FOR_PLUTO_SERVLET = "MGRP"; // Multi get request for servcie for pluto
    public static final String MARK_INACTIVE_SERVICES_JOB = "MISJ"; // Mark Inactive Services
    public static final String MONITORING_JOB     = "MJ";     // Monitoring Job
    public static final String MARK_SERVICE_NAMERLESS_SERVLET = "MKSNS"; // Mark Service Namerless Servlet
    public static final String MARKETO_API_TASK   = "MKTO";   // Marketo API Task
    public static final String MIXPANEL_DAEMON    = "MPD";    // Mixpanel Database Daemon
    public static final String MAGIC_PIXEL_TASK   = "MPX";    // Magic Pixel Task
    public static final String MULTI_REPORT_CYCLOPS_BATCH_SERVLET = "MRCB"; //  Multi Report Cyclops Batch Servlet 
    public static final String MARKETO_REPORT_DATA_SERVLET_SERVLET = "MRDS"; // Marketo Report Data Servlet Servlet
    public static final String MARK_SEEN_CLASSES = "MSC"; // Mark Seen Classess
    public static final String MULTI_SERVICE_STATS_SERVLET = "MSSS"; // Multi Service Stats Servlet
    public static final String MONITORING_SENDER_TASK = "MST"; // Monitoring Sender Task.
    public static final String MODIFY_USER_GROUP_SERVLET = "MUGS";// Modify User Group Servlet 

    public static final String NAMERLESS_MIGRATION_SERVLET = "NMS";// Namerless Migration Servlet
    public static final String NEW_RELIC_REQUEST  = "NRR";    // New Relic Request
    public static final String NOTIFICATIONS_DAEMON = "NTFD"; // Notifications Daemon
    public static final String NEW_USERS_SERVLET = "NUS"; //  New Users Servlet

    public static final String PUSH_CLIENT_NAME_TASK = "PCNT"; // Push Client Name Task
    public static final String PUSH_DEPLOYMENT_TASK = "PDT"; //  Push Deployment Task
    public static final String PERFORM_DAEMON_TASK_RESPONSES_SERVLET = "PDTS"; // Perform Daemon Task Responses Servlet
    public static final String PUSH_NOTIFICATIONS_DAEMON = "PND"; //  Push Notifications Daemon
    public static final String PUBLISH_PLUTO_GRAPHS_SERVLET = "PPGS"; //  Publish Pluto Grpahs Servlet
    public static final String POSTPROCESS_HIT    = "PPH";    // Postprocess Hit
    public static final String PUSH_PING_TASK     = "PPT";    // Push Ping Task
    public static final String PUSH_REQUEST_CHANGED_TASK = "PRCT"; // Push Request Changed Task
    /**
     * Like "FPRC" above, this value does not use the initials of the constant name. Its servlet
     * counterpart is "RPS".
     */
    public static final String REPORT_PROCESSES   = "PROC";   // Send all processes list
    public static final String PUT_SOURCE_CODE_SERVLET = "PSCS"; // Put Source Code Servlet
    public static final String PUT_SOURCE_REPOSITORY_SERVLET = "PSRS"; // Put Source Repository Servlet
    public static final String PUSH_SERVICE_TASK  = "PST";    // Push Service Task
    public static final String PLUTO_SHORT_URL_SERVLET = "PSUS"; //  Pluto Short URL Servlet
    public static final String PENDING_TINY_KEY_DATA_RETENTION_POLICY_JOB = "PTKDRPJ"; // Pending Tiny keys Data Retention Policy Job
    public static final String PUSH_USER_TASK     = "PUT";    // Push User Task

    public static final String QUALITY_REPORT     = "QLTY";   // Quality Report
    /**
     * This is the only value that ends in a hyphen, the same separator that splits parent tags
     * from steps elsewhere in this class. Matching on "Q-" therefore also catches any value built
     * by appending to it. The delayed-queue tags begin with "QDM-" and do not match it.
     */
    public static final String QUEUE_MESSAGES_DAEMON = "Q-";  // Queue Messages Daemon
    /**
     * "-D" and "-W" tell apart the two steps of the delayed-queue daemon under the shared "QDM"
     * tag.
     */
    public static final String QUEUE_DELAYED_MESSAGES_DELAY = "QDM-D"; // Queue Delayed Messages Daemon - Delay
    public static final String QUEUE_DELAYED_MESSAGES_WORK = "QDM-W"; // Queue Delayed Messages Daemon - Work

    public static final String REST_API_KEY_GEN_SERVLET = "RAKGS"; // Rest API Key Generation Servlet
    public static final String REPORT_CYCLOPS_BATCH_SERVLET = "RCBS"; //  Report Cyclops Batch Servlet
    public static final String REPORT_CONTEXT_STACKS = "RCS"; //  Report Context Stacks
    public static final String REQUEST_DEMO_SERVLET = "RDS"; //  Request Demo Servlet
    public static final String RESET_DOMINO_SETTINGS_SERVLET = "RDSS"; //  Reset Domino Settings Servlet
    public static final String REPORT_DASHBOARD_TIMES_SERVLET = "RDTS"; //  Report Dashboard Times Servlet
    public static final String REPORT_EXTEND_TRIAL = "RET"; //  Report Extend Trial
    public static final String REPORT_FATALITY    = "RF";     // Report Fatality
    public static final String REFRESH_FACES_SERVLET = "RFAS"; //  Refresh Faces Servlet
    public static final String REMOVE_FLASH_HITS = "RFH"; // Remove Flash Hit
    public static final String REPORT_FATALITY_SERVLET = "RFS"; // Report Fatality Servlet
    public static final String REPORT_FACELESS_PROCESSES_SERVLET = "RFPS"; // Report Faceless Processes Servlet
    public static final String REGISTER_FACELESS_SERVICE_SERVLET = "RFSS"; // Register Faceless Service Servlet
    public static final String REPORT_INVALID_SIGN_ATTEMPT = "RISA"; // Report Invalid Sign Attempt
    public static final String REMOVE_LABELS_SERVLET = "RLS"; // Remove Labels Servlet
    public static final String RUN_LOCAL_UDF_TASK = "RLUT"; // Run local UDF Task

    public static final String PDS_MIGRATION_UTIL = "PMU"; // PDS Migration Util

    public static final String REMOVE_OBJECTS_FROM_DB = "ROFDB"; // Remove Objects from DB
    public static final String REQUEST_PREVIEW_COMPLETE_TASK = "RPCT"; // Complete Request Preview task from server.
    public static final String REMOVE_PLUTO_GRAPHS_SERVLET = "RPGS"; //  Remove Pluto Grpahs Servlet
    public static final String REQUEST_PUSH_NOW_SERVLET = "RPNS"; //  Request Push Now Servlet
    public static final String REPORT_PROCESSES_SERVLET = "RPS"; // Report Processes Servlet
    public static final String RESET_PASSWORD_SERVLET = "RPSS"; // Reset Password Servlet
    public static final String REQUEST_SOURCE_CODE_TASK = "RSCT"; // Request Source Code By Name
    public static final String REPORT_STORAGE_DIAGNOSTICS = "RSD";  // Report Storage Diagnostics
    public static final String REPORT_STORAGE_DIAGNOSTICS_SERVLET = "RSDS"; // Report Storage Diagnostics Servlet
    public static final String REPORT_SYSTEM_INFO_SERVLET = "RSIS"; // Report System Information Servlet
    public static final String RESET_SNAPSHOTS_TASK = "RSNP"; // Reset Snaphots Task
    public static final String RESET_SNAPSHOT_SERVLET = "RSNS";// Reset Snapshot Servlet
    public static final String REGISTER_SERVICE_SERVLET = "RSS";// Register Service Servlet
    public static final String REPORT_SAVE_SILVER_NAMER_TIMES_SERVLET = "RSSNTS";  //Report Save Silver Namer Times Servlett
    public static final String REPORT_TALE_TIMES_SERVLET = "RTTS";// Report Tale Times Servlet
    public static final String REQUEST_UNLOCK_SERVLET = "RUS"; // Request  Unlock Servlet 

    public static final String SAML_AUTH_CONSUMER_SERVLET = "SAML"; // Saml Auth COnsumer Servlet
    public static final String SAML_AUTH_ERROR_SERVLET = "SAES";// Saml Auth Error Servlet
    public static final String SAVE_ALERTS_SETTINGS = "SAS";  // Save Alerts Settings
    /**
     * The value "SB" comes from the comment's wording ("Source Batch"), not from the constant
     * name. It is also a leading part of "SBAS" and "SBFS".
     */
    public static final String ATTACHED_SOURCE_BATCH = "SB";  // Get Source Batch
    public static final String SAVE_BASE_ACCOUNT_SERVLET = "SBAS";// Save Base Account Servlet
    public static final String SANITIZED_BLACKLIST_SERVLET = "SBFS";  // Sanitized Blacklist Servlet
    public static final String SEND_CONFIRMATION_EMAIL_SERVLET = "SCES";  // Send Confirmation Email Servlet
    /**
     * The constant name starts with "SCM", but the value starts "SSC". This keeps it apart from
     * "SCPS", "SCPT" and "SCRM" in the lines around it.
     */
    public static final String SCM_SOURCE_CODE_TASK = "SSCT";  // SCM Source Code Task
    public static final String SERVICE_CLOSE_PUSH_SERVLET = "SCPS";  // Service Close Push Servlet
    public static final String SOURCE_CODE_PUSHER_SERVLET = "SCPT"; //  Source Code Pusher Servlet
    public static final String SOURCE_CODE_REQUEST_MESSAGE = "SCRM"; // Source Code Request Message
    public static final String SEQUENCE           = "SEQ";    // Sequence
    public static final String STORAGE_DATA_CLEANUP = "SDC";  // Storage Data Cleanup
    public static final String STRICT_ENFORCE_TASK = "SET";  // Strict Enforce Task
    public static final String SAVE_FULL_ACCOUNT_SERVLET = "SFAS";  // Save Full Account Servlet
    public static final String SERVICE_FIRST_USAGE = "SFU";  // Service First Usage
    public static final String SERVICE_HAS_SESSION_SERVLET = "SHSS";  // Service Has Session
    public static final String SET_JIRA_SETTINGS_SERVLET = "SJSS"; //  Set JIRA Settings
    public static final String STRICT_LIMIT_USERS = "SLU"; // Strict Limits for User Daemon
    public static final String SERVICE_MULTI_POLL_SERVLET = "SMPL"; // Service Mult Poll
    public static final String SERVICE_POLL_SERVLET = "SPLS";  // Service Poll Servlet
    public static final String SERVICE_PUSH_SERVLET = "SPS"; //  Service Push servlet
    public static final String SAVE_PLUTO_SETTINGS_SERVLET = "SPSS";  // Save Pluto Settings
    public static final String  SAVE_PLUTO_SETTINGS_TASK = "SPST";  //Save Pluto Settings task
    public static final String SQL_INSERTION_MESSAGE_AGGREGATOR_AUTO_FLUSHER = "SQLAF";//  SQL Insertion Message Aggregator - Auto Flusher
    public static final String SQL_ACTION_MESSAGE = "SQLAM";  // SQL Action Message
    public static final String SQL_CLEANUP_JOB = "SQLCJ";//  SQL Cleanup Job
    public static final String SQL_INSERTION_MESSAGE  = "SQLIM";
    public static final String SQL_PARTITIONS_JOB = "SQLPJ";//  SQL Partitions Job
    public static final String SERVICE_DETAILS_SERVLET = "SRDS";   // Service Dets Servlet
    public static final String SERVICES_SERVLET   = "SRVS";  // Services Servlet
    public static final String SALESFORCE_SYNC_JOB = "SSJ";       // Salesforce Sync Job
    public static final String SERVICE_STATS_MESSAGE   = "SSM";  // Service Stats Message
    public static final String SET_SERVICE_PROXY_SERVLET = "SSPS"; //  Set Service Proxay Servlet
    public static final String SSO_REDIRECT_LOGIN_SERVLET = "SSRL";
    public static final String SHARE_SERVICE_SERVLET = "SSS"; // Share Service Servlet
    public static final String SERVER_STATS_HTML_SERVLET = "SSTHS";// Server Stats HTML Servlet
    public static final String SERVICE_STATS_SERVLET = "SSTS";   // Service Stats Servlet
    public static final String SERVICE_SHARED_USERS_SERVLET = "SSUS";     //  Get Shared Users Servlet
    public static final String SERVICE_TASK_SERVLET = "STS"; //  Service Task Servlet
    public static final String SHORT_URL_SERVLET = "SURL";
    public static final String SIMPLE_SIGNED_URL_SERVLET = "SUS";  // Simple Signed URL Servlet
    public static final String SIGN_UDF_UPLOAD_SERVLET = "SUU";  // SIgn UDF Upload Servlet


    public static final String TAILOR_CLASS_PROCESSING = "TCP"; // Tailor Class Processing
    public static final String TAILOR_COMPLETE_SERVLET     = "TCS"; // Tailor Complete Servlet
    public static final String TIMELY_DIGEST_JOB  = "TDJ";    // Timely Digest Job
    public static final String TOGGLE_DOMINO_SERVLET = "TDS"; // Toggle Domino Servlet 
    public static final String TALE_FAIL_REPORT_SERVLET = "TFRS"; // Tale Fail Report Servlet
    public static final String TEST_HIPCHAT_INTEGRATION_SERVLET = "THCI"; // Test Hipchat Integration
    public static final String TINY_KEY_DATA_RETENTION_POLICY_JOB = "TKDRPJ"; // Tiny Key Data Retrention Policy Job

    public static final String TANDEM_LATEST_SERVLET = "TLBS";// Tandem Latest Backend Servlet
    public static final String TANDEM_LOGGER_SERVLET = "TLOG";// Tandem Logger Servlet
    public static final String TALE_MAIL_ACTION_SERVLET = "TMAS"; // Tale Mail Action Servlet
    public static final String TAKIPI_MANAGER_HTML_SERVLET = "TMHS"; // Takipi Manager HTML Servlet
    public static final String TAKIPI_MANAGER_SERVLET = "TMS";// Takipi Manager Servlet
    public static final String TEST_PAGERDUTY_SERVICE_SERVLET = "TPDSS";// Test Pagerduty Service Servlet
    public static final String TALE_SERVLET       = "TS";     // Tale Servlet
    public static final String TEST_SLACK_INTEGRATION_SERVLET = "TSLKI"; // Send Test Slack Message
    public static final String TEST_SERVICENOW_INTEGRATION_SERVLET = "TSNI";// Create ServiceNow Test Integration
    public static final String TEST_UDF_INTEGRATION_SERVLET = "TUNI"; // Test UDF Integration
    public static final String TEST_WEBHOOK_INTEGRATION_SERVLET = "TWIS"; // Test Webhook Integration Servlet
    public static final String TIMEZONE_JOB = "TZJ";         // Timezone Job

    public static final String UPDATE_ACCOUNT_SERVLET = "UAS";  // Update Account Servlet
    public static final String USER_BILLING_ADMIN_SERVLET   = "UBAS";   // User Billing Admin Servlet
    public static final String UNSANITIZED_BYTECODE_ENRICHMENT_SERVLET  = "UBES";// Unsanitied Bytecode Enrichment Servlet
    public static final String UNSANITIZED_BYTECODE_ENRICHMENT_TASK  = "UBET";// Unsanitied Bytecode Enrichment Task
    public static final String UPDATE_CLASSPATH_SERVLET = "UCS"; //  Update Classpath Servlet
    public static final String UPDATE_CHRONOS_SERVLET = "UCHS"; //  Update Chronoss Servlet
    public static final String UPDATE_DOMINO_SETTINGS_SERVLET = "UDSS"; // Update Domino Settings Servlet
    public static final String USER_FEEDBACK = "UFB";// User Feedback
    public static final String UPDATE_FLASH_HIT = "UFH"; // Updare Flash Hit
    public static final String USER_FEEDBACK_SERVLET  = "UFS";  // User Feedback Servlet
    public static final String UPDATE_HYBRID_SETTINGS_SERVLET = "UHSS";  // Update Hybrid Settings Servlet
    public static final String UPDATE_JAR_SEGMENTS_SERVLET = "UJSS"; //  Update Jar Segments Servlet
    public static final String UNSANITIZED_LIST_SERVLET = "ULS";  // Unsanitized List Servlet
    public static final String USER_MAYDAY = "UMD";// User Mayday
    public static final String UPDATE_MAIL_PREFERENCES = "UMP";// Update Mail Preferences
    public static final String USER_MAYDAY_SERVLET = "UMS";// User Mayday Servlet
    public static final String UPDATE_NOTE_SERVLET = "UNS"; // Update Note Servlet
    public static final String UPDATE_PACK_INFO_TASK = "UPIT"; // Update Pack Info Task
    public static final String UPDATE_PRESET_SERVLET = "UPS"; // Update Presets
    public static final String UPDATE_REQUEST     = "UR";     // Update Request
    public static final String UPDATE_RUNNING_APPS_SERVLET = "URAS"; // Update Running App Servlet 
    public static final String UPDATE_RUNNING_APPS_TASK = "URAT"; // Update Running App Task 
    public static final String UPDATE_REQUEST_INFO_SERVLET = "URIS";// Update Request Info Servlet
    public static final String UPDATE_SERVICE     = "US";     // Update Service 
    public static final String UPDATE_SERVICE_FILTERS_SERVLET = "USFS";//  Update Service Filters Servlet
    public static final String UPDATE_SERVICE_PRESETS_TO_PLUTO = "USPTP";   // Update Service Presets to Pluto
    public static final String UPDATE_SERVICES    = "USS";    // Update Services
    public static final String UNSHARE_SERVICE_SERVLET = "USSS"; // Unshare Service Servlet
    public static final String URL_TOKEN_LOGIN_SERVLET = "UTLS"; // URL Token Login Servlet
    public static final String UPDATE_USER_APP_FLAGS_SERVLET = "UUFS";  // Update User App Flags
    public static final String UDF_UPLOADED_SERVLET = "UUS";//  UDF Uploaded Servlet
    public static final String UPDATE_USER_SERVICE_SETTINGS_SERVLET = "UUSS"; // Update User Service Settings
    public static final String UPLOAD_UDF_TASK    = "UUT";    // Upload UDF Task


    public static final String VALIDATE_NEW_EMAIL_SERVLET = "VES"; // Validate New Email Servlet 

    public static final String ZEUSON_MESSAGE     = "ZM";     // Zeuson Message
    public static final String ZENDESK_NOTIFICATION_SERVLET = "ZNS";// Zendesk Notification Servlet

    /**
     * The letters here run in a different order from the "QDM-" tags above, so a search for "QDM"
     * does not find this identifier.
     */
    public static final String QUEUE_DELAYED_MESSAGES_IDENTIFIER = "DMQ"; // Identifier for all delayed message queues

    // Keys
    public static final String JOB_KEY = "job";
    /**
     * Unlike the tags, these values are lower case, like "job" above. Every tag uses only
     * upper-case letters, digits or hyphens, so none of these keys can equal a tag.
     */
    public static final String INDEX_KEY = "index";
    public static final String IDENTIFIER_KEY = "identifier";
    public static final String IDENTIFIER_FILE_KEY = "identifier-file";
}
