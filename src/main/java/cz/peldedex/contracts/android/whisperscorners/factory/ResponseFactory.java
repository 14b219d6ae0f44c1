/*
 * Turns backend JSON responses into the app's model objects. parseCorners walks a corners array
 * through parseCorner, which uses parseOwner for the owner. parseCornerDetail reads one corner
 * plus its whisps through parseWhisps. Each method catches JSONException itself and returns what
 * it has instead of throwing, such as an empty or partial list, a Corner without its fields set,
 * or a null Owner. parseWhisps flattens threaded replies into one list, with each reply placed
 * after its parent.
 */
package cz.peldedex.contracts.android.whisperscorners.factory;

import com.google.android.gms.maps.model.LatLng;

import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.model.Owner;
import cz.peldedex.contracts.android.whisperscorners.model.User;
import cz.peldedex.contracts.android.whisperscorners.model.Whisp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseFactory {

    /**
     * A missing or non-array corners key yields an empty list. A non-object element stops the loop
     * and returns the corners read so far; for example, if element 2 fails, elements 0 and 1 are
     * returned.
     */
    public static ArrayList<Corner> parseCorners(JSONObject response) {
        ArrayList<Corner> corners = new ArrayList<Corner>();
        try {
            int numOfCorners = response.getJSONArray("corners").length();
            for (int c = 0; c < numOfCorners; c++) {
                // The array is looked up again on each pass, but it is the same array that was
                // measured above.
                JSONArray jsonCorners = response.getJSONArray("corners");
                JSONObject jsonCorner = jsonCorners.getJSONObject(c);
                Corner corner = parseCorner(jsonCorner);
                corners.add(corner);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return corners;
    }

    /**
     * Returns null when id, nick, email or role is missing or not convertible, because the
     * constructor call is then skipped.
     */
    public static Owner parseOwner(JSONObject input) {
        Owner owner = null;

        try {
            int id = input.getInt("id");
            String nick = input.getString("nick");
            String email = input.getString("email");
            String role = input.getString("role");

            owner = new Owner(id, nick, email, role);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return owner;
    }

    /**
     * Every field is read into a local before any setter runs. So a missing field returns a Corner
     * that no setter has touched. A JSON null in sponsor_text or sponsor_url comes back from
     * getString as the text "null".
     */
    public static Corner parseCorner(JSONObject corner) {
        Corner outputCorner = new Corner();

        try {
            int id = corner.getInt("id");
            String name = corner.getString("name");
            int state = corner.getInt("state");
            double latitude = corner.getDouble("latitude");
            double longitude = corner.getDouble("longitude");
            LatLng location = new LatLng(latitude, longitude);
            boolean favorite = corner.getBoolean("favorite");
            boolean unlocked = corner.getBoolean("unlocked");
            String sponsorText = corner.getString("sponsor_text");
            String sponsorUrl = corner.getString("sponsor_url");
            boolean newContent = corner.getBoolean("new_content");
            // A missing owner key throws and abandons the whole corner. An owner object that lacks
            // fields instead gives a null owner, while the other fields are still set.
            Owner owner = parseOwner(corner.getJSONObject("owner"));

            outputCorner.setId(id);
            outputCorner.setName(name);
            outputCorner.setState(state);
            outputCorner.setLocation(location);
            outputCorner.setFavorite(favorite);
            outputCorner.setUnlocked(unlocked);
            outputCorner.setSponsorLink(sponsorUrl);
            outputCorner.setSponsorText(sponsorText);
            outputCorner.setNewContent(newContent);
            outputCorner.setOwner(owner);

            // isNull is true both for an absent key and for JSON null, so either case leaves the
            // sponsor unset. A sponsor object missing a field throws here, after the setters above
            // have run, so the corner keeps its other fields.
            if (!corner.isNull("sponsor")) {
                int sponsorId = corner.getJSONObject("sponsor").getInt("id");
                String sponsorNick = corner.getJSONObject("sponsor").getString("nick");
                String sponsorEmail = corner.getJSONObject("sponsor").getString("email");

                outputCorner.setSponsor(new User(sponsorNick, sponsorId, sponsorEmail));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return outputCorner;
    }

    /**
     * Unlike parseCorner, this reads neither new_content nor owner, and it attaches the whisps
     * list.
     */
    public static Corner parseCornerDetail(JSONObject corner) {
        Corner outputCorner = new Corner();
        // Starts as an empty array, so that if a field before whisps fails, the corner still gets
        // an empty whisps list.
        JSONArray jsonWhisps = new JSONArray();

        try {
            int id = corner.getInt("id");
            String name = corner.getString("name");
            int state = corner.getInt("state");
            double latitude = corner.getDouble("latitude");
            double longitude = corner.getDouble("longitude");
            LatLng location = new LatLng(latitude, longitude);
            String sponsorText = corner.getString("sponsor_text");
            String sponsorUrl = corner.getString("sponsor_url");
            boolean favorite = corner.getBoolean("favorite");
            boolean unlocked = corner.getBoolean("unlocked");

            jsonWhisps = corner.getJSONArray("whisps");

            outputCorner.setId(id);
            outputCorner.setName(name);
            outputCorner.setState(state);
            outputCorner.setLocation(location);
            outputCorner.setFavorite(favorite);
            outputCorner.setUnlocked(unlocked);
            outputCorner.setSponsorLink(sponsorUrl);
            outputCorner.setSponsorText(sponsorText);
            if (!corner.isNull("sponsor")) {
                int sponsorId = corner.getJSONObject("sponsor").getInt("id");
                String sponsorNick = corner.getJSONObject("sponsor").getString("nick");
                String sponsorEmail = corner.getJSONObject("sponsor").getString("email");

                outputCorner.setSponsor(new User(sponsorNick, sponsorId, sponsorEmail));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs outside the try block; parseWhisps catches its own JSONException, so nothing
        // escapes here.
        ArrayList<Whisp> whisps = parseWhisps(jsonWhisps);
        outputCorner.setWhisps(whisps);

        return outputCorner;
    }

    /**
     * Each entry is added only after all its fields are set. A failing entry is therefore dropped
     * together with every later entry at its level. A failure inside a reply list cuts short only
     * that list, because the recursive call catches it.
     */
    public static ArrayList<Whisp> parseWhisps(JSONArray whisps) {

        ArrayList<Whisp> outputWhisps = new ArrayList<>();
        try {
            for (int c = 0; c < whisps.length(); c++) {
                Whisp whisp = new Whisp();
                User user = new User();

                user.setEmail(whisps.getJSONObject(c).getJSONObject("owner").getString("email"));
                user.setId(whisps.getJSONObject(c).getJSONObject("owner").getInt("id"));
                user.setNick(whisps.getJSONObject(c).getJSONObject("owner").getString("nick"));

                String imageLink = null;
                // image is left null both when the key is absent and when it is JSON null.
                if (!whisps.getJSONObject(c).isNull("image")) {
                    imageLink = whisps.getJSONObject(c).getString("image");
                }

                whisp.setUser(user);
                whisp.setContent(whisps.getJSONObject(c).getString("content"));
                whisp.setId(whisps.getJSONObject(c).getInt("id"));
                whisp.setHashtags(whisps.getJSONObject(c).getString("hashtags"));
                whisp.setTime(whisps.getJSONObject(c).getString("created_at"));
                whisp.setImageLink(imageLink);

                outputWhisps.add(whisp);

                // nested replies, flattened right after their parent

                if (whisps.getJSONObject(c).has("replies")) {
                    // For example, A with replies B and C, followed by D, gives A, B, C, D.
                    // Replies of replies are flattened into the same run. A JSON null replies
                    // value throws here and ends the loop at this level.
                    JSONArray repliesJson = whisps.getJSONObject(c).getJSONArray("replies");
                    ArrayList<Whisp> replies = parseWhisps(repliesJson);

                    for (int i = 0; i < replies.size(); i++) {
                        Whisp reply = replies.get(i);
                        // Deeper replies were already marked by the inner call, so marking them
                        // again leaves them marked.
                        reply.setReply(true);
                        outputWhisps.add(reply);
                    }
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return outputWhisps;
    }


}
