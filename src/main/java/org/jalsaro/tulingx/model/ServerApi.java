/*
 * Builds request bodies with json, sends them with post to the api_server value followed by
 * "/api/" and the name, and reads answers with successOf, which AccountService also uses. These
 * package-private helpers need AccountService.init to have run. signIn stores the user id and
 * token that later calls send as "token", and logout removes them.
 */
package org.jalsaro.tulingx.model;

import android.content.Context;

import go.tulingx.Tulingx;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalsaro.tulingx.R;

/**
 * Calls of the account server. Each call is a JSON POST through the network core to the address
 * of the api_server setting. The signed-in account is kept in the app's preferences.
 */
public class ServerApi {

    static Tulingx.PostResult post(String name, JSONObject body) {
        Context context = AccountService.getContext();
        // Example: post("signin", body) goes to the api_server value followed by "/api/signin". A
        // trailing slash in the setting would give a doubled slash in the path.
        return Tulingx.post(context.getString(R.string.api_server) + "/api/" + name, body.toString());
    }

    /**
     * The answer as JSON when its status is "200", else null.
     */
    static JSONObject successOf(Tulingx.PostResult result) {
        if (result == null) {
            return null;
        }
        try {
            // A missing or unreadable JSON answer, or a missing status key, throws JSONException,
            // and the result is null, the same as a failed status.
            JSONObject response = new JSONObject(new String(result.getResult()));
            // Compares the status as a string; any other value, such as "500", gives null.
            return response.getString("status").equals("200") ? response : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Builds a JSON object from key and value pairs; a null value leaves its key out.
     */
    static JSONObject json(String... keysAndValues) {
        JSONObject body = new JSONObject();
        try {
            // Arguments come in pairs, key then value: json("email", e, "password", p) gives two
            // keys, and json() gives an empty object. An odd count throws
            // ArrayIndexOutOfBoundsException on the last key's missing value.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A null key makes put throw JSONException. It is rethrown unchecked, so callers need
            // no try block.
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    public static Tulingx.PostResult signUp(String email, String password) {
        return post("signup", json("email", email, "password", password));
    }

    /**
     * A successful sign-in keeps the account's user id and token.
     */
    public static Tulingx.PostResult signIn(String email, String password) {
        // The raw result is returned either way, so the caller can still read the server's answer
        // on failure.
        Tulingx.PostResult result = post("signin", json("email", email, "password", password));
        JSONObject response = successOf(result);
        if (response != null) {
            // Missing userId or token keys are stored as "", the same value getUserId and
            // getUserToken return when signed out.
            JSONObject info = response.optJSONObject("info");
            AccountService.prefs().edit()
                    .putString("user_id", info.optString("userId"))
                    .putString("token", info.optString("token"))
                    .apply();
        }
        return result;
    }

    public static Tulingx.PostResult forgotPassword(String email) {
        return post("forgot", json("email", email));
    }

    public static Tulingx.PostResult changePassword(String oldPassword, String newPassword) {
        return post("change_password", json("token", AccountService.getUserToken(AccountService.getContext()), "old_pwd", oldPassword, "new_pwd", newPassword));
    }

    /**
     * Ends the session on the server and forgets the account here.
     */
    public static void logout(Context context) {
        post("logout", json("token", AccountService.getUserToken(context)));
        // The local account is cleared even when the logout call fails, and the post result is
        // ignored.
        AccountService.prefs().edit().remove("email").remove("user_id").remove("token").apply();
    }

    public static void saveEmail(Context context, String email) {
        // Stored in the same "account" file that logout clears.
        AccountService.prefs().edit().putString("email", email).apply();
    }

    public static String getEmail(Context context) {
        return AccountService.prefs().getString("email", "");
    }

    /**
     * The signed-in account's own invite code, or "" when it can't be had.
     */
    public static String getInviteCode() {
        JSONObject response = successOf(post("invite_code", json("token", AccountService.getUserToken(AccountService.getContext()))));
        // A failed call gives "" instead of null.
        return response == null ? "" : response.optJSONObject("info").optString("code");
    }

    public static Tulingx.PostResult submitInviteCode(String code) {
        return post("submit_invite", json("token", AccountService.getUserToken(AccountService.getContext()), "code", code));
    }
}
