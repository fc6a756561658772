/*
 * Holds one shared creation's metadata, such as its counts, ratings, size, privacy, times, name,
 * key and optional owning User, and moves it to and from JSON. The JSON-only constructor also
 * builds the User from the embedded object. The JSON-plus-User constructor keeps the User it is
 * given, and the key-only constructor leaves every other field at its default. Image and thumbnail
 * URLs point to a local file when CreationFileUtils finds one and to an HttpAsync URL otherwise.
 * Whether the creation's zip is on the device is checked once and cached until recalculateOnDevice
 * clears the flag.
 */
package com.lormebex.creationsharefree;

import android.content.Context;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Creation
{
	/**
	 * Passed as the type argument to the image-path and image-URL helpers to choose the full image
	 * or the thumbnail.
	 */
	public static final String IMAGE_NORMAL = "image";
	public static final String IMAGE_THUMBNAIL = "thumb";
	
	/**
	 * Each privacy id is paired with a string resource id, and the _NAME constants hold those
	 * resource ids rather than text.
	 */
	public static final int PRIVACY_PUBLIC = 0;
	public static final int PRIVACY_PUBLIC_NAME = R.string.privacy_public;
	
	public static final int PRIVACY_UNLISTED = 1;
	public static final int PRIVACY_UNLISTED_NAME = R.string.privacy_unlisted;
	
	public static final int PRIVACY_PRIVATE = 2;
	public static final int PRIVACY_PRIVATE_NAME = R.string.privacy_private;
	
	public static final int[] PRIVACY_NAMES = new int[] { PRIVACY_PUBLIC_NAME, PRIVACY_UNLISTED_NAME, PRIVACY_PRIVATE_NAME };
	/**
	 * Each row is {id, name resource}. getPrivacyIds reads column 0 and getPrivacyNames reads
	 * column 1, so the row order sets the order of both returned arrays.
	 */
	public static final int[][] PRIVACIES = { { PRIVACY_PUBLIC, PRIVACY_PUBLIC_NAME }, { PRIVACY_UNLISTED, PRIVACY_UNLISTED_NAME }, {PRIVACY_PRIVATE, PRIVACY_PRIVATE_NAME} };
	
	public static final int NAME_MAX_CHARS = 80;
	public static final int DESCRIPTION_MAX_CHARS = 2000;
	
	public static final int MAX_WIDTH = 480;
	public static final int MAX_HEIGHT = 128;
	public static final int MAX_LENGTH = 480;
	
	private String key = "";
	private String name = "";
	private String description = "";
	
	private User user;
	
	/**
	 * Stays -1 until the JSON supplies a category.
	 */
	private int category = -1;
	
	private int numDownloads;
	private float avgRating;
	/**
	 * loadFromJSON forces this into 1 to 4. getThumbnailURL(Context) uses it as the direction to
	 * show.
	 */
	private int defaultDirection = 1;
	
	private int dimX = 0;
	private int dimY = 0;
	private int dimZ = 0;
	private int volume = 0;
	
	private int privacy = 0;
	
	private String uploadTime = "";
	private String convertedTime = "";
	
	private int likes = 0;
	
	/**
	 * Set by isOnDevice after its first file check so later calls reuse onDevice.
	 */
	private boolean onDeviceCalculated = false;
	private boolean onDevice = false;
	
	/**
	 * Starts with no user and passes loadUser true, so a "u" or "user_info" object in the JSON
	 * becomes this creation's User.
	 */
	public Creation(JSONObject creationJSON)
	{
		user = null;
		loadFromJSON(creationJSON, true);
	}
	
	public Creation(String key)
	{
		this.key = key;
	}
	
	/**
	 * Passes loadUser false, so user_info in the JSON cannot replace the User given here.
	 */
	public Creation(JSONObject creationJSON, User user)
	{
		this.user = user;
		loadFromJSON(creationJSON, false);
	}
	
	/**
	 * Tries each short key before its long form. An absent key leaves the field's current value,
	 * so the method can also refresh an existing object. Numbers are read as strings and parsed. A
	 * non-numeric value throws NumberFormatException, which the JSONException catch does not
	 * handle. A JSONException stops parsing, so fields assigned before it keep their new values
	 * and later ones stay unchanged.
	 */
	public void loadFromJSON(JSONObject creationJSON, boolean loadUser)
	{
		try
		{
			// Possible names for each field.
			
			// [nd, num_downloads]
			if(creationJSON.has("nd"))
				numDownloads = Integer.parseInt(creationJSON.getString("nd"));
			else if(creationJSON.has("num_downloads"))
				numDownloads = Integer.parseInt(creationJSON.getString("num_downloads"));
			
			// [ar, avg_rating]
			if(creationJSON.has("ar"))
				avgRating = Float.parseFloat(creationJSON.getString("ar"));
			else if(creationJSON.has("avg_rating"))
				avgRating = Float.parseFloat(creationJSON.getString("avg_rating"));
			
			// [dd, default_direction]
			if(creationJSON.has("dd"))
				defaultDirection = Integer.parseInt(creationJSON.getString("dd"));
			else if(creationJSON.has("default_direction"))
				defaultDirection = Integer.parseInt(creationJSON.getString("default_direction"));
			
			// [sx, size_x]
			if(creationJSON.has("sx"))
				dimX = Integer.parseInt(creationJSON.getString("sx"));
			else if(creationJSON.has("size_x"))
				dimX = Integer.parseInt(creationJSON.getString("size_x"));
			
			// [sy, size_y]
			if(creationJSON.has("sy"))
				dimY = Integer.parseInt(creationJSON.getString("sy"));
			else if(creationJSON.has("size_y"))
				dimY = Integer.parseInt(creationJSON.getString("size_y"));
			
			// [sz, size_z]
			if(creationJSON.has("sz"))
				dimZ = Integer.parseInt(creationJSON.getString("sz"));
			else if(creationJSON.has("size_z"))
				dimZ = Integer.parseInt(creationJSON.getString("size_z"));
			
			// [vol, volume]
			if(creationJSON.has("vol"))
				volume = Integer.parseInt(creationJSON.getString("vol"));
			else if(creationJSON.has("volume"))
				volume = Integer.parseInt(creationJSON.getString("volume"));
			
			// Fall back to direction 1 if the direction is outside 1-4
			if(defaultDirection < 1 || defaultDirection > 4)
				defaultDirection = 1;
			
			// [c, category]
			if(creationJSON.has("c"))
				category = Integer.parseInt(creationJSON.getString("c"));
			else if(creationJSON.has("category"))
				category = Integer.parseInt(creationJSON.getString("category"));
			
			// [l, likes]
			if(creationJSON.has("l"))
				likes = Integer.parseInt(creationJSON.getString("l"));
			else if(creationJSON.has("likes"))
				likes = Integer.parseInt(creationJSON.getString("likes"));
			
			// [p, privacy]
			if(creationJSON.has("p"))
				privacy = Integer.parseInt(creationJSON.getString("p"));
			else if(creationJSON.has("privacy"))
				privacy = Integer.parseInt(creationJSON.getString("privacy"));
			
			// [upload_time]
			if(creationJSON.has("upload_time"))
				uploadTime = creationJSON.getString("upload_time");
			
			// [converted_time]
			if(creationJSON.has("converted_time"))
				convertedTime = creationJSON.getString("converted_time");
			
			// [n, name]
			if(creationJSON.has("n"))
				name = creationJSON.getString("n");
			else if(creationJSON.has("name"))
				name = creationJSON.getString("name");
			
			// [description]
			if(creationJSON.has("description"))
				description = creationJSON.getString("description");
			
			// [k, key]
			if(creationJSON.has("k"))
				key = creationJSON.getString("k");
			else if(creationJSON.has("key"))
				key = creationJSON.getString("key");
			
			// [u, user_info]
			if(creationJSON.has("u") && loadUser)
			{
				// getJSONObject throws JSONException when "u" is not an object. The catch below
				// then leaves user as it was.
				JSONObject userJSON = creationJSON.getJSONObject("u");
				user = new User(userJSON);
			}
			else if(creationJSON.has("user_info") && loadUser)
			{
				JSONObject userJSON = creationJSON.getJSONObject("user_info");
				user = new User(userJSON);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mixes short and long key names, and loadFromJSON accepts either form, so the output reads
	 * back into the same fields. For example, "nd":"42" sets numDownloads to 42. likes and privacy
	 * are stored as numbers and the rest as strings.
	 */
	public JSONObject toJSON()
	{
		JSONObject creationJSON = new JSONObject();
		
		try
		{
			creationJSON.put("nd", "" + numDownloads);
			creationJSON.put("category", "" + category);
			creationJSON.put("likes", likes);
			creationJSON.put("privacy", privacy);
			
			creationJSON.put("ar", "" + avgRating);
			creationJSON.put("dd", "" + defaultDirection);
			
			creationJSON.put("size_x", "" + dimX);
			creationJSON.put("size_y", "" + dimY);
			creationJSON.put("size_z", "" + dimZ);
			creationJSON.put("volume", "" + volume);
			
			creationJSON.put("upload_time", "" + uploadTime);
			creationJSON.put("converted_time", "" + convertedTime);
			
			creationJSON.put("n", "" + name);
			creationJSON.put("description", "" + description);
			
			creationJSON.put("k", "" + key);
			
			// The user is written under "user_info" only when one is attached. Otherwise the key
			// is left out.
			if(user != null)
				creationJSON.put("user_info", user.toJSON());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return creationJSON;
	}
	
	public String toJSONString()
	{
		return toJSON().toString();
	}
	
	/**
	 * Copies description and convertedTime only when the other creation's value is non-empty. If
	 * the other description is "", this one keeps its own. Downloads, rating, sizes, volume and
	 * category are always overwritten, even with 0 or -1. Name, key, likes, privacy, user, upload
	 * time and direction are left untouched.
	 */
	public void mergeWith(Creation otherCreation)
	{
		if(!otherCreation.getDescription().equals(""))
			description = otherCreation.getDescription();
		
		if(!otherCreation.getConvertedTime().equals(""))
			convertedTime = otherCreation.getConvertedTime();
		
		numDownloads = otherCreation.getNumDownloads();
		avgRating = otherCreation.getRating();
		
		dimX = otherCreation.getDimX();
		dimY = otherCreation.getDimY();
		dimZ = otherCreation.getDimZ();
		
		volume = otherCreation.getVolume();
		category = otherCreation.getCategory();
	}
	
	/**
	 * Returns false when either user is missing or the creation's user key is empty. Without the
	 * empty-key check, two users with empty keys would count as a match.
	 */
	public boolean ownedBy(User possibleUser)
	{
		if(possibleUser == null)
			return false;
		
		User creationUser = getUser();
		
		if(creationUser == null || creationUser.getKey().equals(""))
			return false;
		
		return creationUser.getKey().equals(possibleUser.getKey());
	}
	
	/**
	 * Fills index i with direction i + 1, so the array holds directions 1 to 4 in order.
	 */
	public String[] getImageURLs(Context context)
	{
		String[] urls = new String[4];
		
		for(int i = 0; i < urls.length; i++)
			urls[i] = getImageURL(i + 1, context);
		
		return urls;
	}
	
	public static String getImageURL(String key, String type, int direction, Context context)
	{
		String path = CreationFileUtils.getCreationImagePath(context, key, type, direction);
		if(path != null)
			return "file://" + path;
		else
			return HttpAsync.getImageURL(key, type, direction);
	}
	
	public String getImageURL(int direction, Context context)
	{
		return getImageURL(key, IMAGE_NORMAL, direction, context);
	}
	
	public String getThumbnailURL(int direction, Context context)
	{
		return getImageURL(key, IMAGE_THUMBNAIL, direction, context);
	}
	
	public String getThumbnailURL(Context context)
	{
		return getImageURL(key, IMAGE_THUMBNAIL, getDefaultDirection(), context);
	}
	
	/**
	 * Does the same lookup as getImageURL with the thumbnail type, for callers that have only a
	 * key and no Creation.
	 */
	public static String getThumbnailURL(String creationKey, int direction, Context context)
	{
		String path = CreationFileUtils.getCreationImagePath(context, creationKey, IMAGE_THUMBNAIL, direction);
		if(path != null)
			return "file://" + path;
		else
			return HttpAsync.getImageURL(creationKey, IMAGE_THUMBNAIL, direction);
	}
	
	/**
	 * Only the first call after construction or after recalculateOnDevice touches the file system.
	 * Later calls return the cached answer even if the zip has since appeared or been removed.
	 */
	public boolean isOnDevice(Context context)
	{
		if(!onDeviceCalculated)
		{
			onDevice = CreationFileUtils.doesCreationZipExist(context, this);
			onDeviceCalculated = true;
		}
		
		return onDevice;
	}
	
	/**
	 * Call after saving or deleting the creation's zip so the next isOnDevice call checks again.
	 */
	public void recalculateOnDevice()
	{
		onDeviceCalculated = false;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getCreatorNickname()
	{
		if(user == null)
			return "";
		else
			return user.getNickname();
	}
	
	public String getKey()
	{
		return key;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public int getCategory()
	{
		return category;
	}
	
	public int getNumDownloads()
	{
		return numDownloads;
	}
	
	/**
	 * Uses the default locale's digit grouping. For example, 12345 becomes "12,345" under an
	 * English locale.
	 */
	public String getNumDownloadsString()
	{
		return NumberFormat.getIntegerInstance().format(getNumDownloads());
	}
	
	public float getRating()
	{
		return avgRating;
	}
	
	public int getLikes()
	{
		return likes;
	}
	
	public int getPrivacy()
	{
		return privacy;
	}
	
	public int getDefaultDirection()
	{
		return defaultDirection;
	}
	
	public int getDimX()
	{
		return dimX;
	}
	
	public int getDimY()
	{
		return dimY;
	}
	
	public int getDimZ()
	{
		return dimZ;
	}
	
	/**
	 * Returns "" unless all three sizes are positive. For sizes 10, 5 and 20 it gives "10 <wide>,
	 * 5 <high>, 20 <long>", with each label taken from string resources.
	 */
	public String getDimensionsString(Context context)
	{
		String dimString = "";
		if(getDimX() > 0 && getDimY() > 0 && getDimZ() > 0)
			dimString = getDimX() + " " + context.getString(R.string.dim_wide) + ", " + getDimY() + " " + context.getString(R.string.dim_high) + ", " + getDimZ() + " " + context.getString(R.string.dim_long);
		
		return dimString;
	}
	
	public int getVolume()
	{
		return volume;
	}
	
	public String getUploadTime()
	{
		return uploadTime;
	}
	
	public String getConvertedTime()
	{
		return convertedTime;
	}
	
	public User getUser()
	{
		return user;
	}
	
	/**
	 * Resolves each name resource through the context in PRIVACIES row order, so index i matches
	 * getPrivacyIds()[i].
	 */
	public static String[] getPrivacyNames(Context context)
	{
		String[] privacyNames = new String[PRIVACIES.length];
		
		for(int i = 0; i < PRIVACIES.length; i++)
			privacyNames[i] = context.getString(PRIVACIES[i][1]);
			
		
		return privacyNames;
	}
	
	public static int[] getPrivacyIds()
	{
		int[] privacyIds = new int[PRIVACIES.length];
		
		for(int i = 0; i < PRIVACIES.length; i++)
			privacyIds[i] = PRIVACIES[i][0];
		
		return privacyIds;
	}
	
	/**
	 * Returns the static array itself, so a caller that edits it changes PRIVACIES for every
	 * Creation.
	 */
	public static int[][] getPrivacies()
	{
		return PRIVACIES;
	}
	
	@Override
	public String toString()
	{
		return getAdminDetailsString();
	}
	
	/**
	 * Builds a bracketed multi-line listing. When a user is attached, that user's own details
	 * string is nested inside before the closing "};".
	 */
	public String getAdminDetailsString()
	{
		String returnString = "";
		
		returnString += "{\n";
		returnString += "  [Name = " + getName() + "],\n";
		returnString += "  [Key = " + getKey() + "],\n";
		returnString += "  [Upload Time = " + getUploadTime() + "],\n";
		returnString += "  [Converted Time = " + getConvertedTime() + "],\n";
		returnString += "  [Privacy = " + getPrivacy() + "],\n";
		returnString += "  [Default Direction = " + getDefaultDirection() + "],\n";
		returnString += "  [Category = " + getCategory() + "]";
		
		if(getUser() != null)
		{
			returnString += ",\n";
			returnString += "  [User =\n" + getUser().getAdminDetailsString() + "  \n]";
		}
		
		returnString += "};";
		
		return returnString;
	}
}
