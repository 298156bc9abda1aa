// Stand-in for the Zendesk SDK's CreateRequest (the Zendesk SDK is not served): a support ticket; the id is set when it is created.
package com.zendesk.sdk.model.request;

import java.util.List;

public class CreateRequest {
    private String id;
    private String description;
    private String email;
    private String subject;
    private List<String> tags;
    private List<String> attachments;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }
    public List<String> getAttachments() { return attachments; }
    public void setAttachments(List<String> attachments) { this.attachments = attachments; }
}
