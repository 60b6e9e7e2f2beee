/*
 * Describes a filter preset and loads the preset list from the content/presets.json asset.
 * readPresetsJson reads the whole asset into a JSON array, fromJson turns each object into a
 * Preset, and loadPresets appends the presets to the caller's list. filterKey combines the filter
 * name and the black-and-white flag into a lookup key.
 */
package com.ralrarex.splitcam2;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter preset loaded from the presets asset.
 */
public class Preset {

    // preset name
    String name;
    /**
     * Position in the list passed to loadPresets, counting any entries that were already in it.
     */
    int index;
    // filter name, accompanied by black and white flag to
    // form key
    String filter = "";
    boolean blackAndWhite = false;
    // whether preset is available to free users
    boolean free = false;

    Preset() {}

    /**
     * Needs the keys name, filter, bw and free; if any is missing or has the wrong type, it logs
     * the error and returns null.
     */
    static Preset fromJson(JSONObject json) {
        Preset preset = new Preset();
        try {
            preset.name = json.getString("name");
            preset.filter = json.getString("filter");
            preset.blackAndWhite = json.getBoolean("bw");
            preset.free = json.getBoolean("free");
        }
        catch (Exception ex) {
            Log.e("Params", "fromJson", ex);
            preset = null;
        }
        return preset;
    }

    static void loadPresets(List<Preset> result) {
        // Indices continue after the existing entries: with 3 already in the list, the first
        // loaded preset gets index 3.
        int shift = result.size();
        JSONArray presets = readPresetsJson();
        if (presets != null) {
            // An exception stops the loop, and presets added before it stay in the list.
            try {
                for (int i = 0; i < presets.length(); i++) {
                    Preset p = Preset.fromJson(presets.getJSONObject(i));
                    p.index = shift + i;
                    result.add(p);
                }
            }
            catch (Exception ex) {
                Log.e("Params", "getPresets", ex);
            }
        }
    }

    static JSONArray readPresetsJson() {
        CamApplication app = CamApplication.getInstance();
        AssetManager assets = app.getAssets();
        JSONArray json = null;
        InputStream is;
        try {
            is = assets.open("content/presets.json",
                    AssetManager.ACCESS_BUFFER);
            // The \A delimiter matches only the start of the input, so next returns the whole
            // stream as one string.
            String content =
                    new Scanner(is).useDelimiter("\\A").next();
            is.close();
            json = new JSONArray(content);
        }
        catch (Exception ex) {
            Log.e("Params", "load", ex);
        }
        return json;
    }

    /**
     * For example, filter "warm" with blackAndWhite true gives "warm1;", and with false it gives
     * "warm0;".
     */
    String filterKey() {
        return (filter == null) ? null :
                new StringBuffer(filter)
                        .append((blackAndWhite) ? 1 : 0)
                        .append(";").toString();
    }

}
