// Stand-in for the Zendesk SDK's ErrorResponse (the Zendesk SDK is not served): what a failed call reports.
package com.zendesk.service;

public interface ErrorResponse {
    String getResponseBody();
}
