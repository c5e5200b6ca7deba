/*
 * Reads one JSON file from disk and keeps the parsed object in memory. JsonDataManager.jsonFile
 * turns the identifier into the file's path. getJsonObject parses the file on first access, and
 * updateCachedJson rereads and reparses it on demand. If the read or the parse fails, the cache
 * keeps whatever it held before.
 */
package com.galteria.olios.model;

import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonData {
    private String fileIdentifier;

    /**
     * Null until a parse succeeds, and never reset to null afterwards.
     */
    protected JSONObject jsonObject;

    public JsonData(String fileIdentifier){
        this.fileIdentifier = fileIdentifier;
    }

    public String getFileIdentifier() {
        return fileIdentifier;
    }

    public void setFileIdentifier(String fileIdentifier) {
        this.fileIdentifier = fileIdentifier;
    }

    public String fileIdentifier() {
        return this.fileIdentifier;
    }

    public JSONObject getJsonObject() {
        // A failed read leaves the cache null, so each call retries the file until one parse
        // succeeds.
        if(jsonObject == null){
            updateCachedJson();
        }
        return jsonObject;
    }

    public void updateCachedJson(){
        String jsonString = null;
        FileInputStream inputStream = null;
        try {
            File settingFile = JsonDataManager.getInstance().jsonFile(fileIdentifier());
            ALog.d("JsonData setting file directory: " + settingFile.toString());
            inputStream = new FileInputStream(settingFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder builder = new StringBuilder();
            String line = "";
            // readLine drops line terminators, so each line gets "\n" again to keep lines apart in
            // the text handed to the parser.
            while ((line = reader.readLine()) != null){
                builder.append(line + "\n");
            }

            jsonString = builder.toString();
        } catch (IOException e) {
            ALog.d("Couldn't open json file. This means it doesn't exist yet", e);
        } finally {
            try {
                if (inputStream != null) inputStream.close( );
            }
            catch (Exception ignored) {}
        }

        // When the file could not be read, jsonString is still null and the NullPointerException
        // branch logs it. On either failure the assignment is skipped and the previous object
        // stays.
        try {
            this.jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            ALog.e("Formatting error for the settings object", e);
        } catch (NullPointerException e) {
            ALog.d("Json doesn't exist yet");
        }
    }
}
