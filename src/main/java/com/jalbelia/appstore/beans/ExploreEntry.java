/*
 * A serializable bean for one explore item: its id, name, introduction text, preview URL, a list
 * of AppEntry items, a display name and a six-character word color, on top of whatever BaseEntry
 * holds. The accessors store and return the values as given. The exception is setWordColor, which
 * ignores values of the wrong length.
 */
package com.jalbelia.appstore.beans;

import java.io.Serializable;
import java.util.ArrayList;

public class ExploreEntry extends BaseEntry implements Serializable
{
   private static final long serialVersionUID = -4633641672773842802L;   
   private int mId;
   private String mPreviewUrl;
   private String mIntroduce;
   private String mName;
   /**
    * The getter returns this same list object, so any change a caller makes to it also changes
    * this entry.
    */
   private ArrayList<AppEntry> mAppLst;
   
   private String mDisplayName;
   // 显示时字体颜色，默认为蓝色
   private String mWordColor = "6EA8F1";


   
   public int getId()
   {
      return mId;
   }


   
   public void setId(int id)
   {
      this.mId = id;
   }


   
   public String getName()
   {
      return mName;
   }


   
   public void setName(String name)
   {
      this.mName = name;
   }


   
   public String getIntroduce()
   {
      return mIntroduce;
   }


   
   public void setIntroduce(String introduce)
   {
      this.mIntroduce = introduce;
   }


   
   public String getPreviewUrl()
   {
      return mPreviewUrl;
   }


   
   public void setPreviewUrl(String previewUrl)
   {
      this.mPreviewUrl = previewUrl;
   }


   
   public ArrayList<AppEntry> getAppLst()
   {
      return mAppLst;
   }


   
   public void setAppLst(ArrayList<AppEntry> appLst)
   {
      this.mAppLst = appLst;
   }


   
   public String getDisplayName()
   {
      return mDisplayName;
   }


 
   public void setDisplayName(String displayName)
   {
      this.mDisplayName = displayName;
   }


   
   public String getWordColor()
   {
      return mWordColor;
   }


   
   public void setWordColor(String wordColor)
   {
      // Only a non-null string of exactly six characters replaces the color, and only the length
      // is checked. For example, "FF0000" is stored, while null, "" or "FFF" leave the current
      // value in place, which starts as the default blue.
      if (wordColor != null && wordColor.length() > 0
            && wordColor.length() == 6)
      {
         this.mWordColor = wordColor;
      }
   }

}
