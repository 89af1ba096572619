/**
 * One stored chat message; elapsedTime holds the seconds since createdOn as text, computed by the
 * database at query time.
 */
public class Message {
    private int messageId;

    private String chatEnvironment;

    private String username;

    private String message;

    private String createdOn;

    private String elapsedTime;

    /**
     * Values arrive as read from the messages table, with createdOn and elapsedTime kept as
     * strings rather than parsed.
     */
    public Message(int messageId, String chatEnvironment, String username, String message, String createdOn, String elapsedTime) {
        this.messageId = messageId;
        this.chatEnvironment = chatEnvironment;
        this.username = username;
        this.message = message;
        this.createdOn = createdOn;
        this.elapsedTime = elapsedTime;
    }

    

    public int getMessageId() {
        return messageId;
    }
    /**
     * Set only as text, so callers comparing ages must parse it first.
     */
    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
    public String getElapsedTime() {
        return elapsedTime;
    }
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getChatEnvironment() {
        return chatEnvironment;
    }

    public void setChatEnvironment(String chatEnvironment) {
        this.chatEnvironment = chatEnvironment;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }
}
