/*
 * Parses a JSON command and acts on it: identify commands are rebroadcast locally, action commands
 * go out as a broadcast limited to this app, and analyze commands start the orchestrator and run
 * the requested analyzers. Fast analyzer results go to one AnalyzerResultSerializer that answers
 * once on completion, and slow ones go to another that answers per result. Both build
 * AnalyzerResponse objects that sendODOTResponse serializes and queues through ODOTMessageHandler.
 * requestId, requestedResources and odotTopic are written while a command is handled and read
 * later, when responses are built, so they are set before analysis starts. Unknown or malformed
 * commands get an UNKNOWN_COMMAND error response.
 */
package com.amazon.diode.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.diode.analysis.AnalysisUtils;
import com.amazon.diode.api.Orchestrator;
import com.amazon.diode.command.ActionCommand;
import com.amazon.diode.command.AnalyzerCommand;
import com.amazon.diode.command.CommandFactory;
import com.amazon.diode.command.DeviceIDCommand;
import com.amazon.diode.command.ICommand;
import com.amazon.diode.exceptions.CommandUnknownException;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.ErrorCode;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.ResponseType;
import com.amazon.diode.response.AnalyzerResponse;
import com.amazon.diode.scheduling.JobThrottleUtil;
import com.amazon.diode.scheduling.PeriodicJobsHandler;
import com.amazon.diode.serializable.JsonSerializable;
import com.amazon.diode.utils.Utilities;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.Pair;
import com.amazon.reactive.ValueSubscriber;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The command object is in charge of parsing and executing the different handlers on the data.
 * 1. Parse command into JAVA object
 * 2. Run the corresponding analyzers requested
 * 3. Get results from the analyzes and combine them together.
 * 4. Serialize data into JSON.
 * 5. Hand off response through ODOT.
 */
public class CommandHandler {
    public static final String TAG = CommandHandler.class.getCanonicalName();

    /**
     * Action and extra keys of the local identify broadcast; SendId reads the same "request-id"
     * and "response-topic" keys from its intent.
     */
    public static final String IDENTIFY_ACTION = "com.amazon.diode.intent.IDENTIFY";
    public static final String TITLE_TEXT = "title-text";
    public static final String CONTENT_TEXT = "content-text";
    public static final String REQUEST_ID = "request-id";
    public static final String RESPONSE_TOPIC = "response-topic";

    public final Context context;
    /**
     * completeResultSerializer answers once when its analysis completes, while
     * partialResultSerializer answers for each result; each keeps its own list of pending results
     * and is reused by every analyze command this handler runs.
     */
    public final AnalyzerResultSerializer completeResultSerializer;
    public final AnalyzerResultSerializer partialResultSerializer;
    public final MetricsRecorder metrics;
    /**
     * Captured once at construction and sent as rxTimestamp in every response from this handler,
     * so all commands run through one instance report the same receive time.
     */
    public final long startTimestamp;

    // The fields below are only relevant for on-demand requests, they can/should be initialized right beforehand if needed.
    public Orchestrator orchestrator;
    /**
     * Read by both serializers and by sendError when a response is built, possibly on another
     * thread after executeCommand returns; a later command on this handler overwrites it.
     */
    public String requestId;
    /**
     * Set by runAnalyzers and included in every analysis response; sendError sends an empty map
     * instead.
     */
    public Map<String, List<String>> requestedResources;
    /**
     * Null means ODOTMessageHandler picks the topic from the device marketplace; otherwise
     * responses go to exactly this topic.
     */
    public String odotTopic;

    public CommandHandler(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        this.startTimestamp = System.currentTimeMillis();
        this.context = context;
        metrics = new MetricsRecorder(context);
        // Held in a non-final field, so assigning another orchestrator before executeCommand
        // changes which one runs the analyses.
        orchestrator = Orchestrator.getInstance();

        completeResultSerializer = new AnalyzerResultSerializer(false);
        partialResultSerializer = new AnalyzerResultSerializer(true);
    }

    /**
     * Serializes the response to UTF-8 JSON and queues it with a fresh ODOTMessageHandler. When
     * odotTopic is null, sendResponse derives the on-demand topic from the marketplace; otherwise
     * the given topic is used with the ON_DEMAND trigger type, which there only affects metric
     * names.
     */
    private void sendODOTResponse(
            final JsonSerializable response) {
        try {
            final String responseStr = response.toJson();
            Log.d(TAG, "Results for on-demand analysis sent out through ODOT: " + responseStr);

            final byte[] payload = responseStr.getBytes(StandardCharsets.UTF_8);

            ODOTMessageHandler sender = new ODOTMessageHandler(context);

            if(odotTopic == null){
                sender.sendResponse(payload);
            } else {
                sender.sendResponseForTopic(AnalyzerTriggerType.ON_DEMAND, payload, odotTopic);
            }
        } catch (JsonProcessingException e) {
            // A serialization failure is logged and counted, and nothing is sent, so the requester
            // gets no response.
            Log.e(TAG, "JsonProcessingException while serializing AnalyzerResponse ", e);
            metrics.recordCount(TAG, "ErrorJsonProcessingException");
        }
    }

    /**
     * Executes the given serialized command.
     * @param serializedCommand The serialized form of the commands.
     */
    public void executeCommand(String serializedCommand) {
        if (serializedCommand == null) {
            throw new IllegalArgumentException("requestStr is null");
        }
        try {
            // Any CommandUnknownException or IllegalArgumentException thrown in this try ends in
            // the catch below, which answers with an UNKNOWN_COMMAND error.
            final ICommand command = CommandFactory.getCommandFromJson(serializedCommand);
            Log.d(TAG, "Received command: " + command.toString());
            switch (command.command()) {
                case IDENTIFY:
                    DeviceIDCommand deviceIDCommand = (DeviceIDCommand) command;
                    // The extras copy the command's fields under the keys declared above; no ODOT
                    // reply is sent from here.
                    Intent intent = new Intent(IDENTIFY_ACTION);
                    intent.putExtra(TITLE_TEXT, deviceIDCommand.getTitleText());
                    intent.putExtra(CONTENT_TEXT, deviceIDCommand.getContentText());
                    intent.putExtra(REQUEST_ID, deviceIDCommand.getRequestId());
                    intent.putExtra(RESPONSE_TOPIC, deviceIDCommand.getResponseDestination());

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                case ACTION:
                    // Handed to this app's ActionReceiver as its documented intent; no reply.
                    Intent actionIntent = new Intent("com.amazon.diode.intent.ACTION");
                    actionIntent.putExtra("action-type", ((ActionCommand) command).getActionType());
                    actionIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(actionIntent);
                    break;
                case ANALYZE:
                    final AnalyzerCommand analyzerCommand = (AnalyzerCommand)command;
                    final PeriodicJobsHandler jobsHandler = new PeriodicJobsHandler(context);
                    // requestId and odotTopic are stored before the orchestrator starts because
                    // the error and analysis responses sent from the subscriber read them from
                    // these fields.
                    requestId = analyzerCommand.getRequestId();
                    odotTopic = getOdotTopic(analyzerCommand);

                    // The start call emits a config JSONObject. On error, or when the device is
                    // not supported, a NO_ANALYZERS error response goes out and no analyzer runs.
                    orchestrator.start(context).subscribe(new ValueSubscriber<JSONObject>() {
                        @Override
                        public void onError(Exception exception) {
                            metrics.recordCount(TAG, "OnDemandLoadRegistryError");
                            sendError(ErrorCode.NO_ANALYZERS);
                        }

                        @Override
                        public void onNext(ISubscription sub, JSONObject arcusConfig) {
                            if (!Utilities.isDiodeSupported(context, arcusConfig)) {
                                sendError(ErrorCode.NO_ANALYZERS);
                                return;
                            }
                            // Periodic analysis is cancelled before the on-demand analyzers are
                            // started and then scheduled again JOB_DELAY_MINUTES from now, so each
                            // on-demand request pushes the next periodic run back by that delay.
                            jobsHandler.cancelPeriodicAnalysis();
                            runAnalyzers(analyzerCommand);
                            // reset the periodic analysis schedule.
                            JobThrottleUtil.delayedSchedulePeriodicAnalysis(context, PeriodicJobsHandler.JOB_DELAY_MINUTES, TimeUnit.MINUTES);
                        }
                    });
                    break;
                default:
                    Log.e(TAG, "Unknown Command in request");
                    throw new CommandUnknownException();
            }
        } catch (CommandUnknownException | IllegalArgumentException e) {
            Log.e(TAG, "Unknown Command Exception ", e);
            // requestId is overwritten so the error response carries the marker UNKNOWN_COMMAND
            // instead of whatever an earlier command left there.
            requestId = "UNKNOWN_COMMAND";
            sendError(ErrorCode.UNKNOWN_COMMAND);
            metrics.recordCount(TAG, "ErrorCommandUnknownException");
        }
    }

    /**
     * Fast analyzers run through analyze and feed completeResultSerializer, which answers once at
     * completion; slow ones run through analyzeConcurrently and feed partialResultSerializer,
     * which answers per result. requestedResources is stored first so every response, including
     * the NO_ANALYZERS one, carries it. Example: 2 fast and 3 slow analyzers give analyzersSize 5,
     * and if each yields one result, four responses go out: one holding both fast results and
     * three holding one slow result each.
     */
    private void runAnalyzers(final AnalyzerCommand command) {
        // Null args mean all analyzers; the orchestrator still needs a map.
        final Map<String, List<String>> args = command.getArgs() != null
                ? command.getArgs() : Collections.<String, List<String>>emptyMap();
        final AnalysisUtils.GetAnalyzersResults results
                = AnalysisUtils.getAnalyzers(command, AnalysisUtils.SupportedAnalyzerFilter.ALL);
        // Save a reference to the requested resources.
        requestedResources = results.getSupportedResources();
        final int numFastAnalyzers = results.getFastAnalyzerIds().size();
        final int numSlowAnalyzers = results.getSlowAnalyzerIds().size();
        final int analyzersSize = numFastAnalyzers + numSlowAnalyzers;
        if (analyzersSize > 0) {
            
            if(!results.getFastAnalyzerIds().isEmpty()){
                orchestrator.analyze(
                        this.context,
                        results.getFastAnalyzerIds(),
                        AnalyzerTriggerType.ON_DEMAND,
                        args)
                        .subscribe(completeResultSerializer);
            }
            if(!results.getSlowAnalyzerIds().isEmpty()){
                // Each call creates a new executor of at most one thread, which ends when no result
                // is waiting. Slow results then reach onNext one at a time; the serializer's
                // methods are synchronized, as overlapping commands share it.
                orchestrator.analyzeConcurrently(
                        this.context,
                        results.getSlowAnalyzerIds(),
                        AnalyzerTriggerType.ON_DEMAND,
                        args)
                        .observeOn(new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue<Runnable>()))
                        .subscribe(partialResultSerializer);
            }
            Log.d(TAG, "Analyzers in the command : " + analyzersSize);
            return;
        }
        Log.e(TAG, "Analyzer list empty, No analyzers in command");
        metrics.recordCount(TAG, "ErrorEmptyAnalyzerList");
        // Sent through the complete serializer, so it carries requestedResources and whatever that
        // serializer's list holds, with responseType ERROR.
        completeResultSerializer.sendResponse(ErrorCode.NO_ANALYZERS);
    }

    /**
     * Turns analyzer results into ON_DEMAND responses. The collected list is cleared once it is
     * sent.
     */
    public class AnalyzerResultSerializer implements ISubscriber<Pair<String, InferenceDetails>> {
        /**
         * Pending results, guarded by the synchronized methods; sendResponse empties it after
         * every send.
         */
        public final List<Pair<String, InferenceDetails>> inferenceResults;
        /**
         * If true, each result is sent out as soon as it is received.
         * If this is false, then results are sent only once, after the complete analysis has run.
         */
        public final boolean doSendPartialResults;

        public AnalyzerResultSerializer(final boolean doSendPartialResults) {
            inferenceResults = new ArrayList<>();
            this.doSendPartialResults = doSendPartialResults;
        }

        public Map<String, List<InferenceDetails>> getInferenceResults() {
            return AnalysisUtils.collectInferences(inferenceResults);
        }

        /**
         * The complete serializer sends everything gathered so far as one ANALYSIS response. The
         * partial serializer has already sent each result, so it only records the metric.
         */
        @Override
        public synchronized void onCompleted() {
            if(doSendPartialResults == false) {
                sendResponse(ErrorCode.NO_ERROR);
            }
            metrics.recordCountAndTime(TAG, "AnalysisCompletedSuccessfully");
        }

        /**
         * The exception is turned into inference pairs and appended, then everything pending goes
         * out with NO_ERROR, so a failure reaches the requester as error inferences inside an
         * ANALYSIS response rather than as an ERROR response. For the complete serializer, results
         * already collected travel in the same response.
         */
        @Override
        public synchronized void onError(final Exception e) {
            final List<Pair<String, InferenceDetails>> errorResult = AnalysisUtils.translateErrorToInferences(metrics, e);
            inferenceResults.addAll(errorResult);
            sendResponse(ErrorCode.NO_ERROR);
            metrics.recordCountAndTime(TAG, "ErrorOccurredAnalysisFailed");
        }

        /**
         * NO_ERROR maps to ANALYSIS and any other code to ERROR. requestId and requestedResources
         * are read from the outer handler at send time, so they reflect its latest command. The
         * list is cleared after sendODOTResponse returns, even when serialization failed, so those
         * results are dropped rather than resent.
         */
        public synchronized void sendResponse(final ErrorCode errorCode) {
            ResponseType responseType = null;
            if (errorCode == ErrorCode.NO_ERROR) {
                responseType = ResponseType.ANALYSIS;
            } else {
                responseType = ResponseType.ERROR;
            }
            final AnalyzerResponse response = AnalyzerResponse.builder()
                    .requestId(CommandHandler.this.requestId)
                    .supportedResources(CommandHandler.this.requestedResources)
                    .triggerType(AnalyzerTriggerType.ON_DEMAND)
                    .inferenceResults(getInferenceResults())
                    .directedId(Utilities.getDirectedId(CommandHandler.this.context))
                    .dsn(Utilities.getDeviceSerialNumber(CommandHandler.this.context))
                    .responseType(responseType)
                    .errorCode(errorCode.getValue())
                    .rxTimestamp(startTimestamp)
                    .txTimestamp(System.currentTimeMillis())
                    .build();
            sendODOTResponse(response);
            inferenceResults.clear();
        }

        @Override
        public synchronized void onNext(final ISubscription sub, final Pair<String, InferenceDetails> result) {
            inferenceResults.add(result);
            // sendResponse clears what it sent, so each partial response holds exactly the one
            // result just added.
            if (doSendPartialResults) {
                sendResponse(ErrorCode.NO_ERROR);
            }
        }
    }

    public AnalyzerResultSerializer getCompleteResultSerializer() {
        return completeResultSerializer;
    }

    public AnalyzerResultSerializer getPartialResultSerializer() {
        return partialResultSerializer;
    }

    /**
     * Unlike sendResponse, this maps NO_ERROR to ACKNOWLEDGMENT, and the response carries no
     * inferences and an empty resource map; requestId and the target topic still come from the
     * handler fields.
     */
    public void sendError(final ErrorCode errorCode) {
        ResponseType responseType = null;
        if (errorCode == ErrorCode.NO_ERROR) {
            responseType = ResponseType.ACKNOWLEDGMENT;
        } else {
            responseType = ResponseType.ERROR;
        }
        // Send out error.
        final AnalyzerResponse response = AnalyzerResponse.builder()
                .requestId(CommandHandler.this.requestId)
                .supportedResources(Collections.<String, List<String>>emptyMap())
                .triggerType(AnalyzerTriggerType.ON_DEMAND)
                .inferenceResults(null)
                .directedId(Utilities.getDirectedId(CommandHandler.this.context))
                .dsn(Utilities.getDeviceSerialNumber(CommandHandler.this.context))
                .responseType(responseType)
                .errorCode(errorCode.getValue())
                .rxTimestamp(startTimestamp)
                .txTimestamp(System.currentTimeMillis())
                .build();
        sendODOTResponse(response);
        metrics.recordCountAndTime(TAG, "OnDemand_ErrorSent");
    }

    public static String getOdotTopic(final AnalyzerCommand analyzerCommand) {
        // Only the first "odot_topic" value is used. Missing args or a missing or empty list
        // return null, which selects the marketplace topic.
        if (analyzerCommand.getArgs() == null) {
            return null;
        }
        List<String> topicList = analyzerCommand.getArgs().get("odot_topic");
        if (topicList == null || topicList.isEmpty()) {
            return null;
        }
        // Example: args {"odot_topic": ["t1", "t2"]} return "t1".
        return topicList.get(0);
    }

}
