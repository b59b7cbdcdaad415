package com.dalsaro.st.util;

import com.dalsaro.util.StringUtil;

/**
 * Provides static methods for mantaining several audit
 * related contextual variables defined for a current thread.
 * Following information is contextual for a current thread:
 * <li>Name of the remote user logged into the system
 * <li>Remote address, such as IP address of the client
 * <li>User Agent
 * <li>Comment, backup, or other reason for the operation
 */
public final class AuditInformationProvider
{
   
   /**
    * Only static access; no instances.
    */
   private AuditInformationProvider()
   {
   }

   /**
    * Each value belongs to the calling thread and stays until that thread sets it again. Setting
    * null clears it.
    */
   private final static ThreadLocal<String> USER_NAME = new ThreadLocal<String>();
   private final static ThreadLocal<String> COMMENT = new ThreadLocal<String>();
   private final static ThreadLocal<String> REMOTE_ADDRESS = new ThreadLocal<String>();
   private final static ThreadLocal<String> USER_AGENT = new ThreadLocal<String>();
   
   /**
    * User agents are clipped to this many chars before being stored.
    */
   private static int USER_AGENT_MAX_SIZE = 200;
   /**
    * Returns the user associated with the current thread.
    * User may be the name of the person logged into the system.
    * 
    * @return User associated with current thread.
    */
   public static String getUserName()
   {
      return USER_NAME.get();
   }
   
   /**
    * Set user as the user associated with current thread.
    * User may be the name of the person logged into the system.
    * @param userName
    */
   public static void setUserName(String userName)
   {
      USER_NAME.set(userName);
   }
   
   /**
    * Returns the address associated with the current thread.
    * It may be the IP address, DNS name, or another address
    * or URL by which the remote user is identifiable.
    * 
    * @return
    */
   public static String getRemoteAddress()
   {
      return REMOTE_ADDRESS.get();
   }
   
   /**
    * Sets the address associated with the current thread.
    * It may be the IP address, DNS name, or another address
    * or URL by which the remote user is identifiable.
    * 
    * @param remoteAddress
    */
   public static void setRemoteAddress(String remoteAddress)
   {
      REMOTE_ADDRESS.set(remoteAddress);
   }
   
   /**
    * Gets the User Agent associated with the current thread
    * 
    * @return User Agent
    */
   public static String getUserAgent()
   {
      return USER_AGENT.get();
   }
   
   /**
    * Sets the User Agent associated with the current thread.
    *
    * @param userAgent
    */
   public static void setUserAgent(String userAgent)
   {
      // clip the USER_AGENT if it is longer than max allowed
      if (!StringUtil.isNullOrEmpty(userAgent) && userAgent.length() > USER_AGENT_MAX_SIZE)
      {
         // Example: a 250-char user agent is stored as its first 200 chars, counted in UTF-16 code
         // units.
         userAgent = userAgent.substring(0, USER_AGENT_MAX_SIZE);
      }
      USER_AGENT.set(userAgent);
   }
   
   /**
    * Returns the comment associated with the current thread.
    * The comment may not be needed if it is a regular operation.
    * In exeptional cases it may be needed to provide a comment,
    * such as when a backup/restore operation is performed.
    * 
    * @return
    */
   public static String getComment()
   {
      return COMMENT.get();
   }
   
   /**
    * Sets the comment associated with the current thread.
    * The comment may not be needed if it is a regular operation.
    * In exeptional cases it may be needed to provide a comment,
    * such as when a backup/restore operation is performed.
    * 
    * @param comment
    */
   public static void setComment(String comment)
   {
      COMMENT.set(comment);
   }
}
