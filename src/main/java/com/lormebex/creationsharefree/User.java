/*
 * Holds one account's profile as sent by the server: upload and download counters, timestamps,
 * email, nickname, key and an admin level. loadFromJSON fills fields from a JSONObject, preferring
 * the short keys "al", "e", "n" and "k" over their long forms, and leaves absent fields unchanged.
 * toJSON writes long names for most fields but "n" and "k" for nickname and key, and every key it
 * writes is one loadFromJSON reads. Admin checks depend only on adminLevel, and isSameUser
 * compares keys alone.
 */
package com.lormebex.creationsharefree;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    
    /**
     * isAdmin accepts levels 1 and 2, isRoot only 2; any other parsed value grants no rights.
     */
    public static final int ADMIN_LEVEL_NONE = 0;
    public static final int ADMIN_LEVEL_ADMIN = 1;
    public static final int ADMIN_LEVEL_ROOT = 2;
    
    private int numDownloads;
    private int numUploads;
    
    public static final int NICKNAME_MIN_CHARS = 4;
    public static final int NICKNAME_MAX_CHARS = 32;
    
    /**
     * String fields default to "" so that a partly filled JSON object still leaves non-null values
     * for the getters.
     */
    private String key = "";
    private String nickname = "";
    private String createdTime = "";
    private String lastDownloadTime = "";
    private String lastUploadTime = "";
    private String email = "";
    
    private int adminLevel = ADMIN_LEVEL_NONE;
    
    public User(String aKey) {
        this.key = aKey;
    }
    
    /**
     * Fields absent from the JSON keep their defaults: 0 for counters, "" for strings and
     * ADMIN_LEVEL_NONE for the level.
     */
    public User(JSONObject jsonObj) {
        loadFromJSON(jsonObj);
    }
    
    /**
     * Numbers are read as strings and parsed; a JSONException is only logged, so fields set before
     * it stay set, while a NumberFormatException from parseInt is not caught here.
     */
    public void loadFromJSON(JSONObject jsonObj) {
        try {
            if (jsonObj.has("num_downloads"))
                this.numDownloads = Integer.parseInt(jsonObj.getString("num_downloads"));
            
            if (jsonObj.has("num_uploads"))
                this.numUploads = Integer.parseInt(jsonObj.getString("num_uploads"));
            
            // The short key wins when both are present; the same order applies to email, nickname
            // and key below.
            if (jsonObj.has("al"))
                this.adminLevel = Integer.parseInt(jsonObj.getString("al"));
            else if (jsonObj.has("admin_level")) 
                this.adminLevel = Integer.parseInt(jsonObj.getString("admin_level"));
            
            if (jsonObj.has("last_download_time"))
                this.lastDownloadTime = jsonObj.getString("last_download_time");
            
            if (jsonObj.has("last_upload_time"))
                this.lastUploadTime = jsonObj.getString("last_upload_time");
            
            if (jsonObj.has("created_time"))
                this.createdTime = jsonObj.getString("created_time");
            
            if (jsonObj.has("e"))
                this.email = jsonObj.getString("e");
            else if (jsonObj.has("email"))
                this.email = jsonObj.getString("email");
            
            if (jsonObj.has("n"))
                this.nickname = jsonObj.getString("n");
            else if (jsonObj.has("nickname"))
                this.nickname = jsonObj.getString("nickname");
            
            if (jsonObj.has("k"))
                this.key = jsonObj.getString("k");
            else if (jsonObj.has("key"))
                this.key = jsonObj.getString("key");
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public JSONObject toJSON() {
        JSONObject retV = new JSONObject();
        
        try {
            // Counters are written as strings, which matches how loadFromJSON reads them with
            // getString and parseInt.
            retV.put("num_downloads", "" + this.numDownloads);
            retV.put("num_uploads", "" + this.numUploads);
            retV.put("admin_level", this.adminLevel);
            
            // Concatenating with "" turns a null field into the text "null" instead of omitting
            // the key.
            retV.put("last_download_time", "" + this.lastDownloadTime);
            retV.put("last_upload_time", "" + this.lastUploadTime);
            retV.put("created_time", "" + this.createdTime);
            retV.put("email", "" + this.email);
            retV.put("n", "" + this.nickname);
            retV.put("k", "" + this.key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return retV;
    }
    
    public String toJSONString() {
        return this.toJSON().toString();
    }
    
    public int getNumDownloads() {
        return this.numDownloads;
    }
    
    public int getNumUploads() {
        return this.numUploads;
    }
    
    public String getCreatedTime() {
        return this.createdTime;
    }
    
    public String getLastDownloadTime() {
        return this.lastDownloadTime;
    }
    
    public String getLastUploadTime() {
        return this.lastUploadTime;
    }
    
    public String getNickname() {
        return this.nickname;
    }
    
    public String getEmail() {
        return this.email;
    }
    
    public String getKey() {
        return this.key;
    }
    
    public int getAdminLevel() {
        return this.adminLevel;
    }
    
    public boolean isAdmin() {
        return (this.getAdminLevel() == ADMIN_LEVEL_ADMIN || this.getAdminLevel() == ADMIN_LEVEL_ROOT);
    }
    
    public boolean isRoot() {
        return (this.getAdminLevel() == ADMIN_LEVEL_ROOT);
    }
    
    public boolean isSameUser(User user) {
        // Identity depends only on the key, so two objects with the same key match even if their
        // other fields differ.
        if (user == null) return false;
        else return (user.getKey().equals(this.getKey()));
    }
    
    @Override
    public String toString() {
        // String conversion produces the multi-line block from getAdminDetailsString, which
        // includes the email and key.
        return this.getAdminDetailsString();
    }
    
    public String getAdminDetailsString() {
        String retV = "";
        retV += "{\n";
        retV += "  [Nickname = " + this.getNickname() + "]," + "\n";
        retV += "  [Key = " + this.getKey() + "]," + "\n";
        retV += "  [Email = " + this.getEmail() + "], " + "\n";
        retV += "  [Created Time = " + this.getCreatedTime() + "]," + "\n";
        retV += "  [Last Download Time = " + this.getLastDownloadTime() + "]," + "\n";
        retV += "  [Last Upload Time = " + this.getLastUploadTime() + "]," + "\n";
        retV += "  [Num Downloads = " + this.getNumDownloads() + "]," + "\n";
        retV += "  [Num Uploads = " + this.getNumUploads() + "]," + "\n";
        retV += "  [Admin Level = " + this.getAdminLevel() + "]" + "\n";
        retV += "};";
        
        return retV;
    }
}
