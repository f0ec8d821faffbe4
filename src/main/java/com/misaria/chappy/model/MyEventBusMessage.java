/*
 * Event object carrying an event_type plus optional conversation and message ids and a topic
 * string. The four constructors differ only in which of these they take. Ids left out become 0,
 * and a topic left out becomes an empty string.
 */
package com.misaria.chappy.model;

public class MyEventBusMessage {

  public enum event_type {
    TOOLBAR_CLICKED,
    INTERNET_CONNECTED, INTERNET_DISCONNECTED,
    XMPP_CONNECTED, XMPP_DISCONNECTED,
    SYNC_CONTACTS,
    SYNC_CONTACTS_OVER,
    CONTACTS_UPDATED,
    CONTACT_UPDATED,
    UPDATE_CONTACT,
    UPDATE_CONTACT_IMAGE,
    CONTACT_CONNECTION,
    MESSAGE_DELETED,
    NEW_MESSAGE,
    MESSAGE_SEND,
    MESSAGE_DELIVERED,
    MESSAGE_SEEN, MESSAGE_REVERTED,
    MESSAGE_REVERTED_RECEIVED,
    MESSAGE_MEDIA_DOWNLOADED,
    MESSAGES_LOADED,
    VISIBLE_CONVERSATION_USER_LOADED,
    RELOAD_CHAT_MESSAGE,
    FILE_DOWNLOADED,
    UPLOAD_IMAGE,
    SETTING_PREFERENCE_CHANGED
  }

  public final event_type type;
  public final String topic;

  /**
   * Both are 0 when built by a constructor that takes no ids.
   */
  public final long conversationId, messageId;

  /**
   * No constructor sets these fields, and they stay mutable; they start as null or 0.
   */
  public String error_msg, filename;
  public long uid;
  public double property;

  public MyEventBusMessage(event_type type) {
    this.conversationId = 0L;
    this.messageId = 0L;
    this.type = type;
    this.topic = "";
  }

 public MyEventBusMessage(event_type type, String topic) {
    this.conversationId = 0L;
    this.messageId = 0L;
    this.type = type;
    this.topic = topic;
  }


  public MyEventBusMessage(long conversationId, long messageId, event_type type) {
    this.conversationId = conversationId;
    this.messageId = messageId;
    this.type = type;
    this.topic = "";
  }

  public MyEventBusMessage(long conversationId, long messageId, event_type type, String topic) {
    this.conversationId = conversationId;
    this.messageId = messageId;
    this.type = type;
    this.topic = topic;
  }

}
