/*
 * A serializable bean describing what to show at launch: a name, an image URL, a number of
 * seconds, and an optional decoded Bitmap that is not serialized.
 */
package com.jalbelia.appstore.beans;

import android.graphics.Bitmap;

import java.io.Serializable;

public class LaunchEntry implements Serializable
{
   private static final long serialVersionUID = 2281551147412249530L;
   private String showName;
   private String showImageUrl;
   private int showSeconds;
   /**
    * Because the field is transient, Java serialization skips the bitmap. After deserialization,
    * getShowBmp returns null until setShowBmp is called again.
    */
   private transient Bitmap showBmp;


   
   public String getShowName()
   {
      return showName;
   }



   public void setShowName(String showName)
   {
      this.showName = showName;
   }



   public String getShowImageUrl()
   {
      return showImageUrl;
   }



   public void setShowImageUrl(String showImageUrl)
   {
      this.showImageUrl = showImageUrl;
   }



   public int getShowSeconds()
   {
      return showSeconds;
   }



   public void setShowSeconds(int showSeconds)
   {
      this.showSeconds = showSeconds;
   }


   
   public Bitmap getShowBmp()
   {
      return showBmp;
   }


   
   public void setShowBmp(Bitmap bmp)
   {
      this.showBmp = bmp;
   }

}
