/*
 * Mutable holder for one whisp, filled through setters; the author is a nested User, the time
 * stays raw text and the hashtags can be set but never read back.
 */
package cz.peldedex.contracts.android.whisperscorners.model;

/**
 * A post in a corner, or a reply to one; the time is the server's "created_at" text.
 */
public class Whisp {

    private int id;
    private String content;
    private String hashtags;
    private String time;
    /**
     * Stays null for a whisp posted without a picture.
     */
    private String imageLink;
    private User user;
    /**
     * True when this whisp is a reply to another whisp rather than a post in the corner.
     */
    private boolean reply;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHashtags(String hashtags) {
        this.hashtags = hashtags;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isReply() {
        return reply;
    }

    public void setReply(boolean reply) {
        this.reply = reply;
    }
}
