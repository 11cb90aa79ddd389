/*
 * A response listener whose handlers for TCP text, TCP file, HTTP text and HTTP file results, and
 * for network changes, all do nothing here. An instance is passed to
 * ICommClientRequest.setRespondListen, and a subclass overrides only the handlers it cares about.
 */
package com.jalbelia.appstore.comm.client;

import com.jalbelia.appstore.comm.data.business.http.CommDataRespondFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondTextHttp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRespondFileTcp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRespondTextTcp;

public class CommClientRespond
{
   public void respondTcpTextRequest(CommDataRespondTextTcp respondData)
   {
      
   }


   
   public void respondTcpFileRequest(CommDataRespondFileTcp respondData)
   {
      
   }


   public void respondHttpTextRequest(CommDataRespondTextHttp respondData)
   {
   }


   
   public void respondHttpFileRequest(CommDataRespondFileHttp respondData)
   {
     
   }
   
   
   public void respondNetChange()
   {}

}
