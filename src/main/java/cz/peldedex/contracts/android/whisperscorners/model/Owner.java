package cz.peldedex.contracts.android.whisperscorners.model;

/**
 * The user who created a corner, with the role the server gives them.
 */
public class Owner {

    private int id;
    private String nick;
    private String email;
    private String role;

    public Owner(int id, String nick, String email, String role) {
        this.id = id;
        this.nick = nick;
        this.email = email;
        this.role = role;
    }

    public String getNick() {
        return nick;
    }
}
