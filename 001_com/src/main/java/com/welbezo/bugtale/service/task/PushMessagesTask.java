/*
 * Keeps an HTTP connection open to the backend push endpoint, reads length-delimited push messages
 * from it, and passes each new service message to one background worker that hands it to
 * ServiceBridge. doRun reconnects in a loop, pausing 5 seconds after each failure, and
 * readMessagesLoop reads messages until the stream ends or throws. poll() fetches the same kind of
 * messages in one request, and shouldPoll turns true once two minutes pass without a push read.
 * Both paths go through handlePushMessage. It drops ids already seen in a static bounded map,
 * filters by service id and puts messages on a static queue that the worker drains. shutdown
 * cancels, tells the backend, closes the stream and stops the executor.
 */
package com.welbezo.bugtale.service.task;

import com.google.common.base.Strings;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.intf.bridge.ServiceBridge;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.net.BackendConstants;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.net.NetUtils;
import com.welbezo.bugtale.service.net.ServiceNotConnectedException;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.concurrent.TakipiThreadFactory;
import com.welbezo.common.util.concurrent.tasks.cancelable.CancelableTask;
import com.welbezo.common.util.date.DateUtil;
import com.welbezo.common.util.timing.TimingUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushMessagesTask extends CancelableTask {
    private static final String PUSH_WORKER_EXECUTOR_NAME = "PW";

    protected static final Logger logger = LoggerFactory.getLogger(PushMessagesTask.class);

    /**
     * Capacity of the seen-ids map; past 100 entries the map evicts older ids, so a much older
     * duplicate could be handled again.
     */
    private static final int MAX_SEEN_MESSAGES_CACHE = 100;
    /**
     * Also used by the worker as its queue wait, so it rechecks cancellation at least every 5
     * seconds.
     */
    private static final long WAIT_ON_CONNECTION_ERROR_MILLIS = 5000L;
    private static final long POLL_THRESHOLD_MILLIS = 120 * 1000L;
    private static final long POLL_BLOCK_MAX_MILLIS = 5000L;

    private enum PushSource {
        PUSH, POLL
    }

    /**
     * Static, so duplicates are caught across the push and poll paths and across instances.
     */
    private static final ConcurrentMap<String,String> alreadySeenMessages =
            new ConcurrentLinkedHashMap.Builder<String, String>().maximumWeightedCapacity(MAX_SEEN_MESSAGES_CACHE).build();

    /**
     * Static and handed to every new worker, so queued messages survive when a worker is replaced.
     */
    private final static BlockingQueue<ServicePushProto.PServicePushMessage> messagesQueue =
            new LinkedBlockingQueue<ServicePushProto.PServicePushMessage>();

    private final PollMessagesTask poller;
    private final ThreadPoolExecutor executor;
    private volatile PushMessagesWorker worker;
    /**
     * Set after the first logged poll connection failure so that later failures go unlogged; reset
     * by any non-null poll response.
     */
    private boolean errorLogged;

    @SuppressWarnings("InstanceVariableMayNotBeInitialized")
    private volatile long lastSuccessfulPush;

    private volatile PushSource lastSuccessfulSource;

    public PushMessagesTask(PollMessagesTask poller) {
        this.poller = poller;
        // One thread and an unbounded queue, so at most one worker runs at a time.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                TakipiThreadFactory.getThreadFactory(PUSH_WORKER_EXECUTOR_NAME, "T"));
        errorLogged = false;
        is = null;
        conn = null;
        // Starting at now keeps shouldPoll false for the first two minutes.
        lastSuccessfulPush = DateUtil.nowMillis();
        lastSuccessfulSource = null;
    }

    @Override
    public void doRun() {
        while(!isCancelled()) {

            conn = (HttpURLConnection) NetUtils.tryGetOpenConnection(BackendConstants.PUSH_URL);
            if(conn == null) {
                // A false result from safeSleep is logged as an interrupted wait; the loop then
                // retries the connection.
                if(!TimingUtil.safeSleep(WAIT_ON_CONNECTION_ERROR_MILLIS)) {
                    logger.warn("Push messages task wait interrupted.");
                }
                continue;
            }

            // Closes the stream from the previous connection before replacing it.
            IOUtil.closeQuietly(is);
            try {
                is = conn.getInputStream();
                // Returns once the stream ends or fails; the outer loop then opens a new
                // connection.
                readMessagesLoop();
            } catch (Throwable e) {
                NetUtils.handleIOError(conn);
                // Zero makes shouldPoll true at once, because now minus 0 is far above 120,000 ms.
                lastSuccessfulPush = 0L;

                if(!TimingUtil.safeSleep(WAIT_ON_CONNECTION_ERROR_MILLIS)) {
                    logger.warn("Push messages task wait interrupted (exception).");
                }
            }
        }
    }

    public boolean shouldPoll() {
        // Example: last push at 1,000,000 ms and now 1,120,000 ms gives 120,000, so it returns
        // true.
        return DateUtil.nowMillis() - lastSuccessfulPush >= POLL_THRESHOLD_MILLIS;
    }

    public void poll() {
        ServiceServletProto.PServicePollRequest request = ServiceServletProto.PServicePollRequest.newBuilder()
                .addAllServiceIds(ServiceManager.getInstance().allFaceIds())
                .build();
        try {
            final ServiceServletProto.PServicePollResponse response =
                    BackendInterface.get().poll(request);

            // A null response does nothing and leaves errorLogged as it was.
            if(response != null) {
                errorLogged = false;

                for(ServicePushProto.PPollMessageServiceView msg : response.getPollMessagesList()) {
                    // Once cancelled, the remaining messages are skipped, but the loop still runs
                    // to its end.
                    if(isCancelled()) {
                        continue;
                    }

                    handlePushMessage(msg.getPushMessage(), PushSource.POLL);
                }
            }
        } catch (ServiceNotConnectedException e) {
            // An expected case, no need to log an error
            logger.warn("Unable to poll for push messages: {}.", e.getMessage());
        } catch (Throwable e) {
            // Passing a null logger to connectionFailed keeps it from logging again after the
            // first failure.
            final Logger errorLogger = errorLogged ? null : logger;
            if(NetUtils.connectionFailed(e, BackendConstants.MULTI_POLL_URL, conn, errorLogger)) {
                errorLogged = true;

                // Throttles the next poll after a connection failure.
                if (!TimingUtil.safeSleep(POLL_BLOCK_MAX_MILLIS)) {
                    logger.warn("Push message poller wait interrupted.");
                }
            } else {
                logger.error("Push message poller error.", e);
            }
        }
    }

    @SuppressWarnings("InstanceVariableMayNotBeInitialized")
    private HttpURLConnection conn;
    private InputStream is;

    private void readMessagesLoop() {
        // Now we read as much messages as we can
        ServicePushProto.PPushMessageServiceView pushMessage = null;
        do {
            try {
                // Returns null at a clean end of stream, which ends the loop.
                pushMessage = ServicePushProto.PPushMessageServiceView.parseDelimitedFrom(is);
                if(isCancelled()) {
                    // In a do-while this jumps to the condition, so the message is skipped but
                    // reading goes on.
                    continue;
                }

                // Set before handling, so duplicate or skipped messages still count as a live push
                // stream.
                lastSuccessfulPush = DateUtil.nowMillis();
                handlePushMessage(pushMessage, PushSource.PUSH);
            } catch (Throwable e) {
                logger.error("Error handling push message.", e);
                // Null ends the loop and triggers the cleanup in finally.
                pushMessage = null;
            } finally {
                // Runs on both end of stream and error, closing the stream and its connection.
                if(pushMessage == null) {
                    // An error in the input stream
                    IOUtil.closeQuietly(is);
                    NetUtils.handleIOError(conn);
                }
            }
        } while (pushMessage != null);
    }

    private void handlePushMessage(ServicePushProto.PPushMessageServiceView pushMessage, PushSource source){
        if(pushMessage == null || !pushMessage.hasId()) {
            // Ignore
            return;
        }

        // Check if we haven't handled the notification already
        final String messageId = pushMessage.getId();
        // putIfAbsent claims the id atomically, so a second copy from either source returns here.
        if(alreadySeenMessages.putIfAbsent(messageId, messageId) != null){
            if(ServiceConfigHelper.isVerboseLogging()) {
                logger.info("Already handled notification ID: " + messageId + ".");
            }
            return;
        }

        alreadySeenMessages.put(messageId, messageId);

        ServicePushProto.PPushMessagePayloadServiceView  payload = pushMessage.getPayload();
        // The id stays recorded even when there is no service message to deliver.
        if (!payload.hasServicePushMessage()) {
            return;
        }

        // Only messages carrying a service message change the recorded source.
        updateLastSuccessfulSource(source);

        final ServicePushProto.PServicePushMessage servicePushMessage = payload.getServicePushMessage();
        final String serviceId = servicePushMessage.getServiceId();

        if(Strings.isNullOrEmpty(serviceId)){
            logger.info("Got push message without service id, skipping.");
            return;
        }

        if(!ServiceManager.getInstance().hasFace(serviceId)) {
            logger.warn("Got push message for unsupported service id {}.", serviceId);
            return;
        }

        aggregatePushMessageStats(servicePushMessage);

        // After cancellation the message is dropped, not queued.
        if (!isCancelled()) {
            messagesQueue.offer(servicePushMessage);
            // Makes sure a worker is running to drain the queue.
            prepareWorker();
        }
    }

    private static final int PUSH_MESSAGE_STATS_PRINT_INTERVAL = 20;
    private static final StringBuilder messagesStats = new StringBuilder();
    /**
     * Static counters shared by all instances; stats print once every 20 counted messages.
     */
    private static int messageCount = 0;

    private void aggregatePushMessageStats(ServicePushProto.PServicePushMessage payload){
        if(!ServiceConfigHelper.isVerboseMemoryUsage()){
            return;
        }

        try{
            // Each payload field that is set adds a short code, so one message can carry several
            // codes.
            StringBuilder pushMessageType = new StringBuilder();
            if(payload.hasPayload()){
                // Only messages with a payload are counted and recorded.
                messageCount++;

                ServicePushProto.PServiceMessagePayload payLoad = payload.getPayload();
                if(payLoad.hasUpdateFacelessSettings()){
                    pushMessageType.append("U");
                }
                if(payLoad.hasGetSourceCode()){
                    pushMessageType.append("G");
                }
                if(payLoad.hasForceUploadLogs()){
                    pushMessageType.append("FL");
                }
                if(payLoad.hasTandemUpdateAvailable()){
                    pushMessageType.append("T");
                }
                if(payLoad.hasReportDaemonDiagnostics()){
                    pushMessageType.append("R");
                }
                if(payLoad.hasStorageDeleteRequest()){
                    pushMessageType.append("D");
                }
                if(payLoad.hasClearSourceCacheRequest()){
                    pushMessageType.append("SC");
                }
                if(payLoad.hasCanPerformDaemonTaskRequest()){
                    pushMessageType.append("P");
                }
                if(payLoad.hasResetSnapshotsRequest()){
                    pushMessageType.append("RS");
                }
                // Adds an entry of the form "(codes: size in bytes) ", for example "(U: 42) ".
                messagesStats.append("(").append(pushMessageType.toString())
                        .append(": ")
                        .append(payload.toByteArray().length)
                        .append(") ");
            }

            // Also fires when messageCount is still 0 or has not changed since the last print,
            // since the check runs for every message.
            if(messageCount % PUSH_MESSAGE_STATS_PRINT_INTERVAL == 0){
                logger.warn("Push message stats: {}.", messagesStats);
                messagesStats.setLength(0);
            }

        }catch (Throwable e){
            // Errors are swallowed so that stats never stop message handling.
            try{
                logger.error("Error reporting push message stats.", e);
            }catch (Throwable t){
                // ignore
            }
        }
    }

    private void updateLastSuccessfulSource(PushSource source) {
        // Logs only when the source changes, for example PUSH -> POLL, or is first set.
        PushSource prevSource = lastSuccessfulSource;
        lastSuccessfulSource = source;

        if(prevSource == source) {
            return;
        }

        if(prevSource != null) {
            logger.info("Push message task approach switched: {} -> {}.", prevSource, source);
        } else {
            logger.info("Push message task approach set to: {}.",  source);
        }
    }

    private synchronized void prepareWorker() {
        // Makes a new worker if none exists, or if not cancelled and the executor has no active
        // thread, for example after the worker has exited. The old worker is cancelled so that
        // only one drains the queue.
        if (worker == null || (!isCancelled() && executor.getActiveCount() != 1)) {
            if (worker != null) {
                worker.cancel();
            }

            worker = new PushMessagesWorker(messagesQueue);
            executor.submit(worker);
        }
    }

    public void shutdown() {
        cancel();
        // Tells the backend before the local stream and connection are closed.
        sendPushClose();
        if (poller !=null) {
            poller.cancel();
        }
        if (conn != null && conn instanceof HttpURLConnection) {
            conn.disconnect();
        }
        if (is != null) {
            try {
                is.close();
            } catch (Throwable t) {
                // Nothing here
            }
        }
        if (worker !=null) {
            worker.cancel();
        }

        // shutdownNow interrupts the worker thread and discards tasks that have not started.
        executor.shutdownNow();
    }

    private void sendPushClose() {
        try {
            URLConnection closePushConn = NetUtils.tryGetOpenConnection(BackendConstants.CLOSE_PUSH_URL);
            // Reading the input stream sends the request. Any exception, including one from a null
            // connection, is suppressed.
            IOUtil.closeQuietly(closePushConn.getInputStream());
        } catch (Exception e) {
            // suppress
        }
    }

    private static class PushMessagesWorker extends CancelableTask {
        private final BlockingQueue<ServicePushProto.PServicePushMessage> pushMessageQueue;

        public PushMessagesWorker(BlockingQueue<ServicePushProto.PServicePushMessage> messageQueue) {
            pushMessageQueue = messageQueue;
        }

        @Override
        public void doRun() {
            while (!isCancelled()) {
                try {
                    ServicePushProto.PServicePushMessage msg =
                            pushMessageQueue.poll(WAIT_ON_CONNECTION_ERROR_MILLIS, TimeUnit.MILLISECONDS);
                    if (msg != null && !isCancelled()) {
                        // A message taken after cancellation is dropped.
                        ServiceBridge.handlePushMessage(msg);
                    }
                } catch (InterruptedException e) {
                    // Interruption alone does not end the loop; only cancellation does.
                    logger.warn("Push messages worker wait interrupted.");
                } catch (Throwable e) {
                    logger.error("Push messages worker error.", e);
                }
            }
        }
    }
}
