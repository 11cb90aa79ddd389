package com.jalbelia.appstore.factory;

/**
 * Holds the protocol result, the communication result and the server return of a request.
 */
public class ResultCode {
	/**
	 * The final result of the request; compare it with the constants below, SUCC_REQUEST_RETURN
	 * meaning success.
	 */
	public int    mProtocolResult;
	public int    mCommResult;
	public String mServerReturn;
	
	//Result Code
	public static final int SUCC_REQUEST_RETURN          = 0;
	
	public static final int ERR_REQUEST_COMMTOOL         = 100;
	
	//server errors
	public static final int    ERR_SERVER_PARAM_LENGTH   = 101;
	public static final int    ERR_SERVER_DB_OPERATER    = 102;
	public static final int    ERR_SERVER_PARAM_LESS     = 103;
	public static final int    ERR_SERVER_RETURN_NO_RECORD = 104;
	public static final int    ERR_SERVER_RETURN_OTHER   = 105; 
	
	//local errors
	public static final int ERR_PARSE_RETURN_DATA        = 106;
	public static final int ERR_NONET_OR_RESTRICTNET     = 107;
	
	/**
	 * Refusal codes use the 10 to 18 range so they never collide with the 0 and 100 to 107 codes
	 * above.
	 */
	public static final int ERR_REQUEST_REFUSE_INIT      = 10;
	public static final int ERR_REQUEST_REFUSE_NET       = 11;
	public static final int ERR_REQUEST_REFUSE_STOP      = 12;
	public static final int ERR_REQUEST_REFUSE_PARAM     = 13;
	public static final int ERR_REQUEST_REFUSE_COMM      = 14;
	public static final int ERR_REQUEST_REFUSE_EXIST_PAY = 15;
	public static final int ERR_REQUEST_REFUSE_IMAGE_FREQUENTLY = 16;
	public static final int ERR_REQUEST_REFUSE_SAVE_NET         = 17;
	/**
	 *  The request was refused because the protocol may only return once
	 *  within a minimum interval; the caller should try again later.
	 */
	public static final int ERR_REQUEST_LATER_RETURN     = 18;
	
	/**
	 * @param protocolR the final result of processing the protocol
	 * @param commR the result of transport communication
	 * @param serverR the result of server return
	 */
	public ResultCode(int protocolR, int commR, String serverR) {
		mProtocolResult = protocolR;
		mCommResult = commR;
		mServerReturn = serverR;
	}
	
	@Override
	public String toString(){
		return " final: "+mProtocolResult+" comm: "+mCommResult+" server: "+mServerReturn;
	}
	
	/**
	 * Maps a server error string to a local code. The four known strings map to 101 to 104 and
	 * anything else to ERR_SERVER_RETURN_OTHER. error must not be null, since equals is called on
	 * it.
	 */
	public static int serverErrorCodeMap(String error) {
		if (error.equals("10003")) {
			return ResultCode.ERR_SERVER_PARAM_LESS;
		} else if (error.equals("10004")) {
			return ResultCode.ERR_SERVER_RETURN_NO_RECORD;
		} else if (error.equals("10001")) {
			return ResultCode.ERR_SERVER_PARAM_LENGTH;
		} else if (error.equals("10002")) {
			return ResultCode.ERR_SERVER_DB_OPERATER;
		}
		return ResultCode.ERR_SERVER_RETURN_OTHER;
	}
}
