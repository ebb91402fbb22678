/*
 * Downloads a JSON document by GET and turns its "Topbackgrounds" array into a map from each
 * entry's type to a list of TopBackground objects. fetchTopBackgrounds makes the request through
 * ServiceHandler and hands a non-null body to parseTopBackgrounds. Both methods return an empty
 * map rather than null when nothing could be read.
 */
package com.km.gallerylibrary.topbackground.network;

import android.util.Log;

import com.km.gallerylibrary.topbackground.bean.TopBackground;
import com.km.gallerylibrary.topbackground.bean.TopBackgroundImage;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopBackgroundParser {

    public static HashMap<String, ArrayList<TopBackground>> parseTopBackgrounds(String json) {
        HashMap<String, ArrayList<TopBackground>> topBackgroundHashMap = new HashMap<>();
        try {

            // A missing array, a non-object element or malformed JSON throws into the catch below,
            // so the caller gets whatever entries were added before the failure, possibly none.
            JSONArray topBackgroundArray = new JSONObject(json).getJSONArray("Topbackgrounds");

            for (int i = 0; i < topBackgroundArray.length(); i++) {

                // Each entry gets a new one-element list, and put replaces any earlier list under
                // the same type. For two entries of type "a", only the second survives; an entry
                // without "type" is stored under the null key.
                ArrayList<TopBackground> topBackgroundArrayList = new ArrayList<>();
                JSONObject topBackgroundObj = topBackgroundArray.getJSONObject(i);
                TopBackground topBackground = new TopBackground();

                if (topBackgroundObj.has("baseUrl"))
                    topBackground.baseUrl = topBackgroundObj.getString("baseUrl");
                if (topBackgroundObj.has("type"))
                    topBackground.type = topBackgroundObj.getString("type");
                // Without "images", the images field stays null rather than holding an empty list.
                if (topBackgroundObj.has("images")) {
                    JSONArray imageJSONArray = topBackgroundObj.getJSONArray("images");
                    ArrayList<TopBackgroundImage> imageArrayList = new ArrayList<>();
                    for (int j = 0; j < imageJSONArray.length(); j++) {
                        JSONObject imageJSONObj = imageJSONArray.getJSONObject(j);
                        TopBackgroundImage tImage = new TopBackgroundImage();

                        if (imageJSONObj.has("thumbnail"))
                            tImage.thumbnail = imageJSONObj.getString("thumbnail");
                        if (imageJSONObj.has("image"))
                            tImage.image = imageJSONObj.getString("image");

                        imageArrayList.add(tImage);
                    }
                    topBackground.images = imageArrayList;
                }

                topBackgroundArrayList.add(topBackground);
                topBackgroundHashMap.put(topBackground.type, topBackgroundArrayList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return topBackgroundHashMap;
    }

    public static HashMap<String, ArrayList<TopBackground>> fetchTopBackgrounds(String url) {

        String jsonStr = new ServiceHandler().request(url, ServiceHandler.GET);

        HashMap<String, ArrayList<TopBackground>> topBackgrounds = new HashMap<>();

        // ServiceHandler returns null when the request fails, which leaves the empty map in place.
        if (jsonStr != null) {
            topBackgrounds = parseTopBackgrounds(jsonStr);
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }

        return topBackgrounds;
    }


}
