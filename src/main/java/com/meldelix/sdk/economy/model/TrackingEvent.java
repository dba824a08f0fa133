package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrackingEvent implements JsonSerializable, JsonSerializingConstants {

    public interface EventName {
        /**
         * Implementations provide the string sent as event_type.
         */
        String toString();
    }

    // Enum of the different classes of event a tracking event can be associated with.
    public enum Classification {

        /**
         * Purchase tracking events.
         */
        PURCHASETRACKING;


        /**
         * Returns the full classification string.
         *
         * @return Returns the full classification string.
         */
        @Override
        public String toString() {
            String name;

            switch (this) {
                case PURCHASETRACKING:
                    name = "purchase_tracking";
                    break;
                default:
                    name = "null";
                    break;
            }

            return name;
        }
    }

    // Member variables
    //-----------------

    protected JSONObject mXData;
    protected String mEventIdentifier;
    protected EventName mEventName;
    protected Classification mClassification;

    // Internal methods
    //-----------------

    /**
     * There should be only one namespace for UUID generation throughout economy
     *
     * @return Returns a randomly generated UUID.
     */
    protected static String generateUUID() {
        // Random type 4 UUIDs are used for both event identifiers and purchase IDs.
        return UUID.randomUUID().toString();
    }

    // Getters and setters
    //--------------------

    public String getIdentifier() {
        return mEventIdentifier;
    }

    public EventName getEventName() {
        return mEventName;
    }

    public String getEventNameString() {
        return mEventName.toString();
    }

    public String getClassificationString() {
        return mClassification.toString();
    }

    public Classification getClassification() {
        return mClassification;
    }

    public JSONObject getXData() {
        return mXData;
    }

    /**
     * Constructor for this class.
     * Do not instantiate TrackingEvent directly, only subclasses.
     *
     * @param eventName       The human-readable event name.
     * @param classification  The event classification.
     * @param eventIdentifier The event identifier.
     */
    public TrackingEvent(EventName eventName, Classification classification, String eventIdentifier) {
        // a provided identifier is kept, otherwise a new one is generated
        if (eventIdentifier == null) {
            mEventIdentifier = generateUUID();
        } else {
            mEventIdentifier = eventIdentifier;
        }

        mEventName = eventName;
        mClassification = classification;
    }

    /**
     * Returns the JSONObject representation of the class
     *
     * @return Returns the json object.
     * @throws org.json.JSONException
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("event_id", this.mEventIdentifier);
        // Here the enums are placed as objects, while subclasses write their toString() names in
        // toJSONObject.
        json.put("event_type", this.mEventName);
        json.put("classification", this.mClassification);
        json.put("x_data", this.mXData);

        return json;
    }

    /**
     * Returns the string representation of the class
     *
     * @return Returns the string.
     * @throws org.json.JSONException
     */
    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    @Override
    public boolean equals(Object other) {
        boolean equals = true;

        if (this != other) {
            if (other instanceof TrackingEvent) {
                TrackingEvent event = (TrackingEvent) other;

                // Equality uses identifier, event name and classification; x_data and subclass
                // fields are ignored.
                equals = EqualsUtils.areEqual(this.getIdentifier(),
                        event.getIdentifier()) &&
                        EqualsUtils.areEqual(this.getEventName(),
                                event.getEventName()) &&
                        this.getClassification() ==
                                event.getClassification();

            } else {
                equals = false;
            }
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // The hash uses only the identifier, which stays consistent with equals because equal
        // events share an identifier.
        return HashCodeUtils.hash(23, getIdentifier());
    }

    /**
     * Returns a JSONObject representing all of the event data
     *
     * @return Returns the populated JSONObject
     * @throws JSONException Exception could occur while populating the JSONObject
     */
    public abstract JSONObject toJSONObject() throws JSONException;

    /**
     * Public convenience method to add any kind of event to the queue.
     *
     * @return True if the add or merge occurred, false otherwise.
     */
    public abstract boolean addToEventQueue();

    /**
     * Main public function to determine if two tracking events can be merged
     *
     * @param event The event object to be merged with this object.
     * @return True if the events were merged.
     */
    public abstract boolean mergeEvents(TrackingEvent event);
}
