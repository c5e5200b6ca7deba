/*
 * Holds one process-wide registry that maps file identifiers to JsonData caches, and resolves
 * identifiers to files in an olio/settings folder on external storage. data() and
 * dataUpdatedOnDisk() both create and register a JsonData the first time an identifier is seen.
 * dataUpdatedOnDisk() also forces that cache to reread its file. JsonData calls back into
 * jsonFile() to find its file.
 */
package com.galteria.olios.model;

import android.os.Environment;

import com.galteria.util.ALog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonDataManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static JsonDataManager ourInstance = new JsonDataManager();

    public static JsonDataManager getInstance() {
        return ourInstance;
    }

    //Identifiers
    public static final String ANDROID_NOTIFICATION_TO_STREAM_ITEM_MANAGER_SETTINGS = "android-notification-to-stream-item-mapper-settings.json";

    /**
     * Keyed by each JsonData's fileIdentifier() at the time it was added; changing an identifier
     * later does not re-key the entry.
     */
    private Map<String, JsonData> jsonData;

    private JsonDataManager(){
        jsonData = new HashMap<>();
    }

    public void addJsonDataToManager(JsonData jsonData){
        // A second JsonData with the same identifier replaces the first.
        this.jsonData.put(jsonData.fileIdentifier(), jsonData);
    }

    public void dataUpdatedOnDisk(String fileIdentifier){
        JsonData jsonData = this.jsonData.get(fileIdentifier);
        if(jsonData == null){
            jsonData = new JsonData(fileIdentifier);
            addJsonDataToManager(jsonData);
        }
        // A freshly created entry is read here at once, so the cache matches the file on disk.
        jsonData.updateCachedJson();
    }

    public JSONObject data(String fileIdentifier){
        JsonData jsonData = this.jsonData.get(fileIdentifier);
        if(jsonData == null){
            jsonData = new JsonData(fileIdentifier);
            addJsonDataToManager(jsonData);
        }
        // Can return null when the file is missing or malformed.
        return jsonData.getJsonObject();
    }

    public File jsonDirectory(){
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "olio" + File.separator + "settings" + File.separator);
        return file;
    }

    /**
     * The name is resolved inside the settings folder, so
     * ANDROID_NOTIFICATION_TO_STREAM_ITEM_MANAGER_SETTINGS maps to <external
     * storage>/olio/settings/android-notification-to-stream-item-mapper-settings.json; the folder
     * is not created here.
     */
    public File jsonFile(String fileName){
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "olio" + File.separator + "settings" + File.separator);
        File settingFile = new File(file, fileName);
        ALog.d("SettingsDirectory: " + settingFile.toString());
        return settingFile;
    }
}
