/*
 * Reads res/raw/settings.json once into a static JSON object and answers per-section questions
 * from it. load() must run before any getter, because every getter goes through section(), which
 * reads the loaded object. A section that is absent becomes an empty object, so each getter falls
 * back to its default.
 */
package com.obvizo.v2.data;

import android.content.Context;

import com.obvizo.lover2.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The per-section settings of res/raw/settings.json ("gbsettings" / "sections" / section id).
 * A section or key that the file does not hold reads as false, or as no type.
 */
public class Settings {

    /**
     * Null until load() succeeds, and then it is never replaced.
     */
    private static JSONObject sSections;

    /**
     * Reads the settings file once; later calls keep what was read.
     */
    public static void load(Context context) {
        if (sSections != null)
            return;
        try (InputStream in = context.getResources().openRawResource(R.raw.settings)) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
        } catch (IOException | JSONException e) {
            // A missing file, malformed JSON or a missing "gbsettings" or "sections" object fails
            // at load time, not later in a getter.
            throw new IllegalStateException("Unreadable settings", e);
        }
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        // optBoolean also accepts the strings "true" and "false", and gives false for any other
        // value.
        return section(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return section(sectionId).optBoolean("livenobufferwhenstopped");
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = section(sectionId).optString("type", null);
        // The stored text must match a constant name exactly, such as "LIVE"; any other text
        // throws IllegalArgumentException from valueOf.
        return type == null ? null : SettingsConstants.ModuleType.valueOf(type);
    }

    private static JSONObject section(String sectionId) {
        JSONObject section = sSections.optJSONObject(sectionId);
        // A new empty object for each miss, so the getters return false or null.
        return section != null ? section : new JSONObject();
    }
}
