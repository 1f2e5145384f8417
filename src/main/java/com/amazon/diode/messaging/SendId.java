/*
 * Answers identify requests: for each intent it builds an IdentifyResponse from the directed id
 * and device serial number supplied by Utilities and the request id from the intent. It serializes
 * the response to UTF-8 JSON and sends it through a new ODOTMessageHandler to the topic named in
 * the intent, under the IDENTIFICATION trigger type. As an IntentService it handles intents one at
 * a time off the main thread.
 */
package com.amazon.diode.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.ResponseType;
import com.amazon.diode.response.IdentifyResponse;
import com.amazon.diode.utils.Utilities;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.charset.StandardCharsets;

/**
 * Responds to identify requests with the device's identifiers.
 */
public class SendId extends IntentService {

    public static final String TAG = SendId.class.getCanonicalName();

    public SendId() {
        super("SendId");
    }

    private IdentifyResponse getIdResponse(final String requestId) {
        final ResponseType responseType = ResponseType.IDENTIFY;
        final String directedId = Utilities.getDirectedId(this);
        final String dsn = Utilities.getDeviceSerialNumber(getApplicationContext());
        return IdentifyResponse.builder()
                .directedId(directedId)
                .dsn(dsn)
                .requestId(requestId)
                .responseType(responseType)
                .build();
    }

    public ODOTMessageHandler getMessageHandler() {
        return new ODOTMessageHandler(this);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // These keys match CommandHandler's REQUEST_ID and RESPONSE_TOPIC extras; a missing extra
        // yields null.
        final String requestId = intent.getStringExtra("request-id");
        final IdentifyResponse response = getIdResponse(requestId);
        final String odotTopic = intent.getStringExtra("response-topic");
        try {
            final String responseStr = response.toJson();
            final byte[] payload = responseStr.getBytes(StandardCharsets.UTF_8);
            Log.d(TAG, "Sending Identify response: " + responseStr);
            getMessageHandler().sendResponseForTopic(
                    AnalyzerTriggerType.IDENTIFICATION,
                    payload,
                    odotTopic);
        } catch (JsonProcessingException e) {
            // On serialization failure nothing is sent and no metric is recorded.
            Log.e(TAG, "Exception turning command into JSON", e);
        }
    }


}
