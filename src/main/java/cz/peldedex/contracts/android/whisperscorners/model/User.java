/*
 * Plain mutable record of a user's nick, id and email; the empty constructor plus setters fill it
 * field by field, and only the nick can be read back.
 */
package cz.peldedex.contracts.android.whisperscorners.model;

/**
 * An author of whisps, or the sponsor of a corner.
 */
public class User {

    private String nick;
    private int id;
    private String email;

    public User() {  }

    public User(String nick, int id, String email) {
        this.nick = nick;
        this.id = id;
        this.email = email;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
