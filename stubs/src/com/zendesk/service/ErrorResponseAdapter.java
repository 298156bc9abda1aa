// Stand-in for the Zendesk SDK's ErrorResponseAdapter (the Zendesk SDK is not served): an ErrorResponse made from a message.
package com.zendesk.service;

public class ErrorResponseAdapter implements ErrorResponse {
    private final String body;

    public ErrorResponseAdapter(String body) {
        this.body = body;
    }

    @Override
    public String getResponseBody() {
        return body;
    }
}
