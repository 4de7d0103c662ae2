/*
 * Holds one inbox message as its id, optional title, text and arrival time, set once by the
 * constructor and only read afterwards. PushReceiver creates it with a random UUID id and a title
 * that may be null, and PushHistory serializes it to JSON and back.
 */
package pl.bramevex.myconf.push.model;

/**
 * One push message of the inbox, kept as JSON in the congress's message history.
 */
public class DetailedPushMessage
{
    private String id;
    private String title;
    private String message;
    /**
     * Arrival time in milliseconds since the epoch.
     */
    private Long timestamp;

    public DetailedPushMessage(String id, String title, String message, Long timestamp)
    {
        this.id = id;
        this.title = title;
        this.message = message;
        this.timestamp = timestamp;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    public Long getTimestamp()
    {
        return timestamp;
    }
}
