// Stand-in for the Facebook SDK's game request content (not rebuilt).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only a title, message and recipient list, fewer fields than the SDK's content can carry.
 */
public final class GameRequestContent {
  private final String title;
  private final String message;
  private final List<String> recipients;

  private GameRequestContent(Builder b) {
    title = b.title;
    message = b.message;
    recipients = b.recipients;
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }

  public List<String> getRecipients() {
    return recipients;
  }

  public static final class Builder {
    private String title;
    private String message;
    private List<String> recipients = new ArrayList<>();

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setRecipients(List<String> recipients) {
      this.recipients = new ArrayList<>(recipients);
      return this;
    }

    public GameRequestContent build() {
      return new GameRequestContent(this);
    }
  }
}
