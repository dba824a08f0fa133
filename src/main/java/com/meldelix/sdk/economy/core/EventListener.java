package com.meldelix.sdk.economy.core;

/**
 * Receives the events of the Events hub.
 */
public interface EventListener
{
   /**
    * The runtime type of data depends on the event type; listeners cast it.
    */
   void onEventReceived(Events.EventType type, Object data);
}
