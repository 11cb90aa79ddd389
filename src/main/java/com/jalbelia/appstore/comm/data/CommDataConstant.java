/*
 * Shared constants and helpers for request and response data. The numeric codes cover file request
 * modes, request types, protocols, HTTP options, progress flags, data-check errors, return values
 * and download states. getId hands out request ids from one process-wide atomic counter and never
 * returns 0, the value reserved as invalid. The remaining static helpers convert between maps or
 * URL lists and &-joined strings, encoding and decoding with a caller-chosen charset. The decode
 * helpers return null rather than an empty result.
 */
package com.jalbelia.appstore.comm.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CommDataConstant
{
   
	public static final String VERSION = "V0.10";
   
   /**
    * File request modes 0 to 4. DEFAULT_REQUEST_MODE below is upload (0).
    */
   public static final int REQUEST_FILE_UPLOAD = 0; 
   public static final int REQUEST_FILE_DOWNLOAD = 1;
   public static final int REQUEST_FILE_DOWNLOAD_CHECK = 2;
   public static final int REQUEST_FILE_DOWNLOAD_PAUSE = 3;
   public static final int REQUEST_FILE_DOWNLOAD_CANCEL = 4;
   
   //request 个数的起始id，不能使用0
   public static final int INVALIDATE_ID = 0;
   
   // request 文件存储目标类型
   public static final int REQUEST_FILE_OUTPUT_FILE = 0;
   public static final int REQUEST_FILE_OUTPUT_BUFF = 1;
   
   //default charset of URL Encode
   public static final String DEFAULT_CHARSET_NAME = "GBK";
   /**
    * 00 is an octal literal, so its value is 0.
    */
   public static final int HTTP_INVALID_STATUSECODE = 00;
   
   // request type 
   public static final int REQUEST_TYPE_TEXT = 0;
   public static final int REQUEST_TYPE_FILE = 1;
   public static final int REQUEST_TYPE_CANCEL = 2;
   
   public static final int HTTP_METHOD_GET = 0;
   public static final int HTTP_METHOD_POST = 1;
   
   public static final int HTTP_TEXTTYPE_TEXT = 0;
   public static final int HTTP_TEXTTYPE_URLENCODE = 1;
   public static final int HTTP_TEXTTYPE_URLENCODE_NO = 2;
   
   public static final int HTTP_URLTYPE_SIG= 0;
   public static final int HTTP_URLTYPE_MUL = 1;
   
   // protocol type
   public static final int REQUEST_PROTOCOL_TCP = 0;
   public static final int REQUEST_PROTOCOL_HTTP = 1;
   
   
   //default request type and request mode
   public static final int DEFAULT_REQUEST_TYPE = REQUEST_TYPE_TEXT;
   public static final int DEFAULT_REQUEST_MODE = REQUEST_FILE_UPLOAD;
   /**
    * New responses default to RETURN_SUCC_COMPLETE (12). CommDataRespond.isRequestFinalResult
    * therefore treats a response as final unless its return value is changed.
    */
   public static final int DEFAULT_RETURN_VALUE = CommDataConstant.RETURN_SUCC_COMPLETE; 
   
   /**
    * Bit flags that are combined with OR: 0x03 asks for both launch and progress notices.
    * CommDataRequest.isNeedRespond tests each bit.
    */
   public static final int INTERMEDIATE_NEED_NONE = 0x00;
   public static final int INTERMEDIATE_LAUNCH_NEED = 0x01;
   public static final int INTERMEDIATE_PROGRESS_NEED = 0x02;
   
   //default request needs no intermediate info
   public static final int DEFAULT_INTERMEDIATE_NEED = INTERMEDIATE_NEED_NONE;
   
   public static final String SPLIT = ":";
   
   // aync Text receive data to return
   public static final int DATA_OK = 0;
   
   /**
    * These codes run from 1 to 11, and DATA_OK (0) means the data passed.
    */
   public static final int DATA_ERR_PROTOCOL = 1;
   public static final int DATA_ERR_REQUESTTYPE = 2;
   public static final int DATA_ERR_REQUESTCMD = 3;
   
   public static final int DATA_ERR_HTTPTEXTTYPE = 4;
   public static final int DATA_ERR_HTTPMETHOD = 5;
   public static final int DATA_ERR_HTTPMETHODCMD = 6;
   
   public static final int DATA_ERR_NO_URL = 7;
   public static final int DATA_ERR_NO_REQUEST = 8;
   
   public static final int DATA_ERR_FILE_NOTEXIST = 9;
   public static final int DATA_ERR_FILE_NOTPROVIDE = 10;
   public static final int DATA_ERR_DOWNLOAD_OUTPUT = 11;
   
   
   /**
    * Of these success codes, only LAUNCH (10) and PROCESS (11) are intermediate; COMPLETE, CANCEL
    * and PAUSE are final for isRequestFinalResult.
    */
   public static final int RETURN_SUCC_LAUNCH = 10;
   public static final int RETURN_SUCC_PROCESS = 11;
   public static final int RETURN_SUCC_COMPLETE = 12;
   public static final int RETURN_SUCC_CANCEL = 13;
   public static final int RETURN_SUCC_PAUSE = 14;
   
   /**
    * The error returns run from 20 to 31, separate from the 10–14 success block.
    */
   public static final int RETURN_ERR_BINDSERVICE = 20;
   
   public static final int RETURN_ERR_DATA = 21;
   
   
   public static final int RETURN_ERR_SERVE_NOTSUPPORT = 22;  
   public static final int RETURN_ERR_URL_FORMATE = 23;   
   public static final int RETURN_ERR_SERVE_NET = 24;   
   
   public static final int RETURN_ERR_SERVE_CONNECTPARAM_FAIL = 25;   
   public static final int RETURN_ERR_SERVE_CONNECTSERVE_FAIL = 26;   
   public static final int RETURN_ERR_SERVE_COMMUNICATION_FAIL = 27;   


   public static final int RETURN_ERR_CREATE_FILE_FAIL = 28;    
   public static final int RETURN_ERR_DISKSPACE_NOTENOUGH = 29;  
   
   public static final int RETURN_ERR_BUFF_TOOLARGE = 30;   
   public static final int RETURN_ERR_OTHER = 31; 
   
   
   // for respond statue
   public static final int STATE_FILEDOWNLOAD_NONE = 0; 
   /**
    * Download states run from NONE (0) to COMPLETE (3).
    */
   public static final int STATE_FILEDOWNLOAD_PROCESS = 1; 
   public static final int STATE_FILEDOWNLOAD_RECORD = 2;
   public static final int STATE_FILEDOWNLOAD_COMPLETE = 3; 
   
   /**
    * Increments the shared counter atomically, so concurrent callers get distinct values. The
    * counter starts at 0, so the first id is 1.
    */
   public static int getId()
   {
      // AtomicInteger wraps from Integer.MAX_VALUE to Integer.MIN_VALUE and eventually climbs back
      // to 0. That is the case the next check handles.
      int id = mStartId.incrementAndGet();
      // When the increment lands on 0, a second increment returns 1 (or higher if another thread
      // incremented in between), so 0 stays reserved as the invalid id.
      if (id == INVALIDATE_ID)
      {
         // 使用0以外的其它id
         id = mStartId.incrementAndGet();
      }

      return id;
   }
   
   
   /**
    * Despite the name, this overload does no URL encoding. Keys and values are appended as they
    * are, as key=value pairs joined by "&" in the map's iteration order. For example, {a=1, b=2}
    * gives "a=1&b=2". A null map gives null and an empty map gives "". A null value is appended by
    * StringBuffer as the text "null".
    */
   public static String changeMapToStringWithURLEncoder(Map<String, String> strMap)
   {
      String encodeStr = null;
      
      if (strMap != null)
      {
         StringBuffer strBuf = new StringBuffer();
         Iterator<Map.Entry<String, String>> it = strMap.entrySet()
               .iterator();

         Map.Entry<String, String> ent;
         while (it.hasNext())
         {
            ent = it.next();
            // Because the separator depends on the buffer length, it goes before every pair except
            // the first, so no leading or trailing "&" appears.
            if (strBuf.length() > 0)
            {
               strBuf.append("&");
            }
            
            strBuf.append(ent.getKey());
            
            strBuf.append("=");
            
            strBuf.append(ent.getValue());
            
         }
         encodeStr = strBuf.toString();
      }
      
      return encodeStr;
   }
   
   /**
    * Encodes each key and value with URLEncoder in the given charset before joining them with "="
    * and "&". For example, {"a b"="c&d"} gives "a+b=c%26d", so any "&" or "=" inside the data
    * cannot be confused with the separators.
    */
   public static String changeMapToStringWithURLEncoder(Map<String, String> strMap, String charsetName)
   {
      String encodeStr = null;
      
      if (strMap != null)
      {
         StringBuffer strBuf = new StringBuffer();
         Iterator<Map.Entry<String, String>> it = strMap.entrySet()
               .iterator();

         Map.Entry<String, String> ent;
         while (it.hasNext())
         {
            ent = it.next();
            if (strBuf.length() > 0)
            {
               strBuf.append("&");
            }
            try
            {
               strBuf.append(URLEncoder.encode(ent.getKey(), charsetName));
               
               strBuf.append("=");
               
               strBuf.append(URLEncoder.encode(ent.getValue(), charsetName));
            }
            catch(UnsupportedEncodingException e)
            {
               e.printStackTrace();
               // An unsupported charset makes the whole result null, and any pairs built so far
               // are discarded.
               return null;
            }
         }
         encodeStr = strBuf.toString();
      }
      
      return encodeStr;
   }
   
   /**
    * Reverses the encoded form by splitting on "&", then splitting each piece on "=". Only pieces
    * with exactly two parts are decoded and stored. For example, "a+b=c%26d&x" gives {"a
    * b"="c&d"}, and "x" is dropped.
    */
   public static Map<String,String> changeStringToMapWithURLDecoder(String mapStr , String charsetname)
   {
      Map<String,String> headMap = null;
      // A null or whitespace-only input skips parsing and returns null.
      if(mapStr != null && mapStr.trim().length() != 0)
      {
         headMap = new HashMap<String,String>();
         String[] heads = mapStr.split("&");
         for (String s : heads)
         {
            // String.split drops trailing empty parts, so "k=" yields one part and is skipped.
            // "=v" yields two parts and is stored under key "". "a=b=c" yields three parts and is
            // skipped.
            String[] ent = s.split("=");
            
            try
            {
               if (ent.length == 2)
               {
                  String key = URLDecoder.decode(ent[0], charsetname);
                  String value = URLDecoder.decode(ent[1], charsetname);
                  // For a duplicate key, the later pair overwrites the earlier one.
                  headMap.put(key, value);
               }
            }
            catch (UnsupportedEncodingException e)
            {
               e.printStackTrace();
               // An unsupported charset stops parsing; pairs already decoded are kept.
               break;
            }
         }

      }
       
      // A map with no entries becomes null, so callers only ever see null or a non-empty map.
      if(headMap != null && headMap.size() == 0)
      {
         headMap = null;
      }
      
      return headMap;
   }
   
   /**
    * URL-encodes each string and joins the results with "&". Any "&" inside a URL becomes "%26",
    * so changeUrlencodeStrToUrlLst can split on "&" and still recover each URL. A null list gives
    * null and an empty list gives "".
    */
   public static String changeUrlLstToUrlEncodeStr(ArrayList<String> urlLst, String charsetName)
   {
      
      String encodeStr = null;
      if (urlLst != null)
      {
         StringBuffer strBuf = new StringBuffer();
         for (int i=0; i<urlLst.size(); i++)
         {
            String url = urlLst.get(i);
            // The separator depends on the buffer length, so an empty string at the front adds
            // nothing: ["", "x"] gives "x".
            if (strBuf.length() > 0)
            {
               strBuf.append("&");
            }
            try
            {
               strBuf.append(URLEncoder.encode(url, charsetName));
            }
            catch(UnsupportedEncodingException e)
            {
               e.printStackTrace();
               // encodeStr is still null at this point, so an unsupported charset yields null.
               return encodeStr;
            }

         }

         encodeStr = strBuf.toString();
      }
     
      return encodeStr;
   }

   /**
    * Splits on "&" and URL-decodes each piece in the given charset. Empty pieces in the middle
    * survive as "" (for example, "a&&b" gives ["a", "", "b"]), but trailing ones are dropped by
    * split.
    */
   public static ArrayList<String> changeUrlencodeStrToUrlLst(String urlStr , String charsetName)
   {
      ArrayList<String> urlLst = null;
      if(urlStr != null && urlStr.trim().length() != 0)
      {
         urlLst = new ArrayList<String>();
         String[] heads = urlStr.split("&");
         for (String head : heads)
         {  
            try
            {
               String url = URLDecoder.decode(head, charsetName);
               urlLst.add(url);
            }
            catch (UnsupportedEncodingException e)
            {
               e.printStackTrace();
               // An unsupported charset stops decoding; URLs already decoded are kept.
               break;
            }
         }

      }
       
      // As with the map version, an empty list is returned as null.
      if(urlLst != null && urlLst.size() == 0)
      {
         urlLst = null;
      }
      
      return urlLst;
   }

   
   
   /**
    * The counter starts at INVALIDATE_ID (0), so getId's first value is 1. It is a static field,
    * so every request in the process draws from the same sequence.
    */
   public static AtomicInteger mStartId = new AtomicInteger(INVALIDATE_ID);
   
   /**
    * The cancel scope is either one request id (0) or all requests (1).
    */
   public static final int REQUEST_CANCEL_REQUESTID = 0;
   public static final int REQUEST_CANCEL_ALL = 1; 

}
