/*
 * Extends BaseEntry with one link address string, which the setter stores and the getter returns
 * unchanged.
 */
package com.jalbelia.appstore.beans;

import java.io.Serializable;

public class LinkEntry extends BaseEntry implements Serializable
{
   private static final long serialVersionUID = -5158209423101469729L;   
   private String mLinkAddr;


   
   public String getLinkAddr()
   {
      return mLinkAddr;
   }


   
   public void setLinkAddr(String linkAddr)
   {
      this.mLinkAddr = linkAddr;
   }

}
