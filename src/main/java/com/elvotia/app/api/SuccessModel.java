package com.elvotia.app.api;

/**
 * JSON body of the upload response: {"status": ..., "message": ..., "messageId": ...}.
 * messageId is read as text, so a JSON number 200 and a string "200" both give "200".
 */
public class SuccessModel {
    private String status;
    private String message;
    private String messageId;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageId() {
        return messageId;
    }
}
