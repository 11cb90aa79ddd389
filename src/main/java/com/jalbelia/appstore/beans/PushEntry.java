/*
 * A push item built on BannerEntry. It adds an action code, a preview type, a description, a
 * download URL, two MD5 strings, version data and a calendar for when to show the item. The
 * ACTION_ and PREVIEW_ constants name the values meant for mAction and mPreviewType, but the
 * setters store any int without checking it. The fields have package access, so other classes in
 * this package can read or write them without going through the accessors.
 */
package com.jalbelia.appstore.beans;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class PushEntry extends BannerEntry implements Serializable
{
   private static final long serialVersionUID = -8028604758314650868L;
   /**
    * Values for setAction/getAction. As numbers, ACTION_INSTALLDETAIL (3) equals ACTION_INSTALL |
    * ACTION_DETAIL (1 | 2).
    */
   public static final int ACTION_INSTALL = 1;
   public static final int ACTION_DETAIL = 2;
   public static final int ACTION_INSTALLDETAIL = 3;

   /**
    * Values for setPreviewType/getPreviewType.
    */
   public static final int PREVIEW_S = 1;
   public static final int PREVIEW_L = 2;
   int mId;
   int mQueryCount;
   int mAction;
   int mPreviewType;

   String mDesc;
   String mDownUrl;
   String mAppMd5;
   String mSigMd5;
   int mMinVersion;
   int mVersionCode;
   String mVersionName;
   /**
    * GregorianCalendar is Serializable, so the show time is kept when the entry is serialized. The
    * getter hands out this same mutable calendar, so a caller who changes it changes this entry
    * too.
    */
   GregorianCalendar mShowCalendar;

   
   public int getId()
   {
      return mId;
   }

   
   public void setId(int id)
   {
      mId = id;
   }

   
   public int getPreviewType()
   {
      return mPreviewType;
   }

   
   public void setPreviewType(int previewType)
   {
      mPreviewType = previewType;
   }

   
   public int getAction()
   {
      return mAction;
   }

   
   public void setAction(int action)
   {
      mAction = action;
   }

   
   public int getQueryCount()
   {
      return mQueryCount;
   }

   
   public void setQueryCount(int queryCount)
   {
      mQueryCount = queryCount;
   }


   public String getDesc()
   {
      return mDesc;
   }

   
   public void setDesc(String desc)
   {
      mDesc = desc;
   }

   
   public String getDownUrl()
   {
      return mDownUrl;
   }

   
   public void setDownUrl(String downUrl)
   {
      mDownUrl = downUrl;
   }

   
   public String getAppMd5()
   {
      return mAppMd5;
   }

   
   public void setAppMd5(String appMd5)
   {
      mAppMd5 = appMd5;
   }

   
   public String getSigMd5()
   {
      return mSigMd5;
   }

   
   public void setSigMd5(String sigMd5)
   {
      mSigMd5 = sigMd5;
   }

   
   public int getMinVersion()
   {
      return mMinVersion;
   }

   
   public void setMinVersion(int minVersion)
   {
      mMinVersion = minVersion;
   }

   
   public int getVersionCode()
   {
      return mVersionCode;
   }

   
   public void setVersionCode(int versionCode)
   {
      mVersionCode = versionCode;
   }

   
   public String getVersionName()
   {
      return mVersionName;
   }

   
   public void setVersionName(String versionName)
   {
      mVersionName = versionName;
   }

   
   public GregorianCalendar getShowCalendar()
   {
      return mShowCalendar;
   }

   
   public void setShowCalendar(GregorianCalendar showCalendar)
   {
      mShowCalendar = showCalendar;
   }

}
