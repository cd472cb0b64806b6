// Stand-in for the Facebook SDK's GameRequestContent: the recipients, title and message of a game request.
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    private final List<String> recipients;
    private final String title;
    private final String message;

    private GameRequestContent(Builder builder) {
        recipients = builder.recipients;
        title = builder.title;
        message = builder.message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static class Builder {
        private List<String> recipients;
        private String title;
        private String message;

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
