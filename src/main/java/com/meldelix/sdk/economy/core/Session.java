package com.meldelix.sdk.economy.core;

import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialization uses custom writeObject and readObject methods with a version int written first.
 */
public class Session implements Serializable
{
   /**
    * Class logging tag.
    */
   private static final String LOG_TAG = "UserSession";
   /**
    * The SNID value of a player connected to the Facebook social network.
    */
   public static final int SOCIAL_NETWORK_ID_FACEBOOK = 1;
   /**
    * The SNID value of a player connected to the Twitter social network.
    */
   public static final int SOCIAL_NETWORK_ID_TWITTER = 17;
   /**
    * The SNID value of a player connected to the Meldelix network.
    */
   protected static final int SOCIAL_NETWORK_ID_MELDELIX = 18;
   /**
    * The SNID value of a player connected to the GWF network.
    */
   public static final int SOCIAL_NETWORK_ID_GWF = 22;
   /**
    * The SNID value of an anonymous player.
    */
   public static final int SOCIAL_NETWORK_ID_ANONYMOUS = 24;
   /**
    * The SNID value of a player connected to the OMGPOP network.
    */
   public static final int SOCIAL_NETWORK_ID_OMGPOP = 31;
   /**
    * The SNID value of a player connected to the With Friends Network.
    */
   public static final int SOCIAL_NETWORK_ID_WFN = 104;
   /**
    * The SNID value of a player connected to the Kakao network.
    */
   public static final int SOCIAL_NETWORK_ID_KAKAO = 105;
   
   /**
    * The SNID value of a player connected to the CN360 network.
    */
   
   public static final int SOCIAL_NETWORK_ID_CN360 = 106;

   /**
    * Version used in serialization.
    */
   private static final int SERIALIZE_VERSION_1 = 1;

   /**
    * User session serialized data UID.
    */
   private static final long serialVersionUID = -3820942243416295540L;
   /**
    * The SNID for this user. Only set by the constructor (and by deserialization).
    */
   private final int mSnid;
   /**
    * The ZID for this user. Only set by the constructor (and by deserialization).
    */
   private final String mZid;
   /**
    * The social network user ID for this user.
    */
   private final String mUserId;
   /**
    * The authentication token for this game user session. Can be null.
    */
   private String mAuthToken;

   /**
    * The expiration time of the auth token.
    */
   private long mExpires;
   /**
    * Indicates if the auth token has been verified.
    */
   private transient boolean mIsVerified = false;
   /**
    * Indicates if the user session object is valid. If false, the user session should not be used.
    */
   private transient boolean mIsValid = true;
   /**
    * The Meldelix API token generated from this session.
    */
   private ApiToken mApiToken;

   /**
    * The constructor used to create a user session object.
    * @param snid The SNID value of the authenticated user.
    * @param zid The ZID value of the authenticated user.
    * @param userId The social network user ID of the authenticated user.
    * @param authToken The authentication token.
    * @param expires The expiration time of the authentication token.
    */
   public Session(int snid, String zid, String userId, String authToken, long expires)
   {
      mSnid = snid;
      mZid = zid;
      mUserId = userId;

      mAuthToken = authToken;
      mExpires = expires;

      // The API token is null when the auth token is null, see generateApiToken.
      mApiToken = Session.generateApiToken(mSnid, mZid, mUserId, mAuthToken, mExpires);
   }

   /**
    * Set this if the current session is verified and the auth token is valid.
    * @param isVerified Boolean indicating if the current session is verified and the auth token is valid
    */
   public void setIsVerified(boolean isVerified)
   {
      mIsVerified = isVerified;
   }

   /**
    * Return if the current session has been verified as valid.
    * @return Boolean indicating if the current session is verified and the auth token is valid.
    */
   public boolean isVerified()
   {
      return mIsVerified;
   }

   /**
    * Sets whether the session object is valid.
    * @param isValid
    */
   public void setIsValid(boolean isValid)
   {
      mIsValid = isValid;
   }

   /**
    * Indicates if an existing session is valid.
    * @return True if the session is valid, false if it is invalid.
    */
   public boolean isValid()
   {
      return mIsValid;
   }

   /**
    * @return The SNID for the current user.
    */
   public int getSnid()
   {
      return mSnid;
   }

   /**
    * @return The ZID for the current user.
    */
   public String getZid()
   {
      return mZid;
   }

   /**
    * @return The social network user ID for the current user.
    */
   public String getUserId()
   {
      return mUserId;
   }

   /**
    * @return The authentication token for the current user.
    */
   public String getAuthToken()
   {
      return mAuthToken;
   }

   /**
    * @return The authentication token expiry time.
    */
   public long getExpires()
   {
      return mExpires;
   }

   public boolean isAnonymous()
   {
      return mSnid == SOCIAL_NETWORK_ID_ANONYMOUS;
   }

   /**
    * Session is a social network session on the With Friends Network.
    * 
    * @return isWithFriendsNetwork True if snid == 104
    */
   public boolean isWithFriendsNetwork()
   {
      // True only for the With Friends Network ID, 104.
      return mSnid == SOCIAL_NETWORK_ID_WFN;
   }

   public ApiToken getApiToken()
   {
      return mApiToken;
   }

   @Override
   public boolean equals(Object o)
   {
      // A session is equal to another session if all of the contents are equal
      boolean isEqual;

      if(o == this)
      {
         isEqual = true;
      }
      else if(o == null)
      {
         isEqual = false;
      }
      else if(!(o instanceof Session))
      {
         isEqual = false;
      }
      else
      {
         Session test = (Session) o;

         // Equality ignores the validity flag, the verified flag and the API token; the API token
         // is derived from the compared fields.
         if(((mZid == null ? test.mZid != null : !mZid.equals(test.mZid)) == true)
               || ((mUserId == null ? test.mUserId != null : !mUserId.equals(test.mUserId)) == true)
               || ((mAuthToken == null ? test.mAuthToken != null : !mAuthToken.equals(test.mAuthToken)) == true)
               || ((mSnid != test.mSnid) == true) || ((mExpires != test.mExpires) == true))
         {
            isEqual = false;
         }
         else
         {
            isEqual = true;
         }
      }
      return isEqual;
   }

   protected void updateAuthToken(String authToken, long expires)
   {
      if(authToken == null)
      {
         // A null auth token is rejected here because it would leave the session with no API
         // token.
         throw new NullPointerException("token == null");
      }
      
      mAuthToken = authToken;
      mExpires = expires;
      
      // The API token is rebuilt so it always matches the new auth token and expiry.
      mApiToken = Session.generateApiToken(mSnid, mZid, mUserId, mAuthToken, mExpires);
   }

   protected static ApiToken generateApiToken(int snid, String zid, String userId, String authToken, long expires)
   {
      // No API token is generated without an auth token
      ApiToken apiToken = null;
      if(authToken != null)
      {
         switch(snid)
         {
            case SOCIAL_NETWORK_ID_ANONYMOUS:
            // Anonymous and With Friends Network sessions use the auth token as the API token
            // directly.
            case SOCIAL_NETWORK_ID_WFN:
               // The auth token is used directly as the API token
               apiToken = new ApiToken(authToken);
               break;
            default:
               // Other networks get a JSON token wrapping the social network session
               JSONObject requestVersionToken = new JSONObject();

               try
               {
                  JSONObject session = new JSONObject();
                  session.put("user_id", userId);
                  session.put("access_token", authToken);
                  requestVersionToken.put("appId", EconomyConfiguration.sharedConfiguration().getGameId());
                  requestVersionToken.put("snId", snid);
                  // The user ID is prefixed with the network ID, e.g. snid 1 and user "42" give
                  // "1:42".
                  requestVersionToken.put("userId", snid + ":" + userId);
                  requestVersionToken.put("session", session);

                  apiToken = new ApiToken(requestVersionToken);
               }
               catch(JSONException e)
               {
                  EconomyLog.w(LOG_TAG, "Could not assemble a Meldelix API session token, an empty session token has been returned");
                  // A failed build still returns a token made from the object as it stood when the
                  // failure happened, which may be empty or partly filled.
                  apiToken = new ApiToken(requestVersionToken);
               }
         }
      }

      return apiToken;
   }

   /**
    * Serialize an object.
    * 
    * @param out the ObjectOutputStream containing the data to save to the persistent store.
    * @throws IOException thrown if the data cannot be serialized.
    */
   private void writeObject(ObjectOutputStream out) throws IOException
   {
      try
      {
         // The write order has to match the read order in readObject exactly.
         out.writeInt(SERIALIZE_VERSION_1);
         out.writeObject(mZid);
         out.writeObject(mUserId);
         out.writeObject(mAuthToken);
         out.writeLong(mExpires);
         out.writeInt(mSnid);
         // The API token is stored as it is, not rebuilt when the session is read back.
         out.writeObject(mApiToken);
      }
      catch(RuntimeException e)
      {
         throw new IOException("Unable to write ApiToken " + e.toString());
      }
   }

   /**
    * Serialize back an object. The read order must match the write order in writeObject.
    * 
    * @param in the ObjectInputStream containing the data serialized from the persistent store.
    * @throws IOException thrown if the object cannot be deserialized due to problems with reflection.
    */
   private void readObject(ObjectInputStream in) throws IOException
   {
      try
      {
         // Detects if a versioning change has been made
         int version = in.readInt();

         // Serialization/deserialization for version 1
         if(version == SERIALIZE_VERSION_1)
         {
            try
            {
               String zid = (String) in.readObject();
               // The final fields can only be set through reflection during deserialization.
               ReflectionUtils.setObjectField(this, "mZid", zid);
               String userId = (String) in.readObject();
               ReflectionUtils.setObjectField(this, "mUserId", userId);
               mAuthToken = (String) in.readObject();
               mExpires = in.readLong();
               int snid = in.readInt();
               ReflectionUtils.setIntField(this, "mSnid", snid);
               mApiToken = (ApiToken) in.readObject();

               // The object has been successfully read from the data input stream, the cached session can
               // therefore be assumed to be valid
               mIsValid = true;
               // Restored sessions start unverified even though they are marked valid.
               mIsVerified = false;
            }
            catch(IllegalAccessException e)
            {
               throw new IOException("Unable to read ApiToken " + e);
            }
            catch(NoSuchFieldException e)
            {
               throw new IOException("Unable to read ApiToken " + e);
            }
            catch(ClassNotFoundException e)
            {
               throw new IOException("Unable to read ApiToken " + e);
            }
         }
         else
         {
            // Any version other than 1 is rejected and the session is not loaded.
            throw new IOException("Unexpected object version " + version);
         }
      }
      catch(RuntimeException e)
      {
         throw new IOException("Unable to read ApiToken " + e.toString());
      }
   }
}
