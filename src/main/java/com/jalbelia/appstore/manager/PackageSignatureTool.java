/*
 * Produces and compares hex MD5 digests of app signing certificates, so that an app offered for
 * update can be checked against the installed one. Installed signatures come from PackageManager.
 * Three getters hash the first signature in three encodings: its raw bytes, its toCharsString
 * text, or an uppercase hex string of its bytes. isNewAppVersion requires a matching package name,
 * a signature check chosen by bLocal, and a higher version code. Both signature checks treat a
 * missing digest as a match.
 */
package com.jalbelia.appstore.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.factory.NetRequestFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageSignatureTool {
    
    /**
     * Only the first signature is hashed; null comes back when either argument is null, the
     * package is not installed, or it has no signatures.
     */
    public static String getSignatureMd5By360(Context context, String packageName){
    	Signature[] signs = getInstallAPKSignatures(context, packageName);
		String signatureMd5 = null;
		if(null != signs && signs.length != 0){
			Signature sign = signs[0];
	        signatureMd5 = countFileMd5(sign.toByteArray());
		}
		return signatureMd5;
    }
    
    public static String getSignatureMd5ByQq(Context context, String packageName){
    	Signature[] signs = getInstallAPKSignatures(context, packageName);
		String signatureMd5 = null;
		if(null != signs && signs.length != 0){
			Signature sign = signs[0];
	        // Hashes the bytes of the signature's text form in the platform default charset, so
	        // the digest differs from hashing the raw certificate bytes.
	        signatureMd5 = countFileMd5(sign.toCharsString().getBytes());
		}
		return signatureMd5;
    }
    
    public static String getSignatureMd5ByDoov(Context context, String packageName){
    	Signature[] signs = getInstallAPKSignatures(context, packageName);
		String signatureMd5 = null;
		if(null != signs && signs.length != 0){
			Signature sign = signs[0];
			// Hashes the ASCII bytes of an uppercase hex rendering, not the certificate bytes
			// themselves.
			byte[] signByteArray = byteToHexString(sign.toByteArray());
	        signatureMd5 = countFileMd5(signByteArray);
		}
		return signatureMd5;
    }
    
    
    //计算字节数组的MD5
    public static String countFileMd5(byte[] message) {
    	
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        
        MessageDigest mdTemp = null;
        
    	try {
			mdTemp = MessageDigest.getInstance("MD5");			
			mdTemp.update(message, 0, message.length);			
		} catch (NoSuchAlgorithmException e) {	
			e.printStackTrace();
		}
        
        byte[] md = mdTemp.digest();
        int j = md.length;
        char str[] = new char[j * 2];
        int k = 0;
        for (int i = 0; i < j; i++) {
            byte byte0 = md[i];
            // The byte is sign-extended to an int before the shift, and & 0xf strips the extra
            // bits: for 0xAB (-85), -85 >>> 4 & 0xf gives 10 ('a') and -85 & 0xf gives 11 ('b'). A
            // 16-byte digest yields 32 lowercase characters.
            str[k++] = hexDigits[byte0 >>> 4 & 0xf];
            str[k++] = hexDigits[byte0 & 0xf];
        }
        return new String(str);
    }
    
    public static Signature[] getInstallAPKSignatures(Context context, String packageName) {
    	Signature[] signatures = null;
    	if((packageName==null) || (context==null))
    		return null;
    	
    	try {
    		PackageManager pkgMgr = context.getPackageManager();
    		// GET_SIGNATURES is what makes the package manager fill in PackageInfo.signatures.
    		PackageInfo info=pkgMgr.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    		if(info!=null){
    			signatures = info.signatures;
    		}
    	}
    	catch(PackageManager.NameNotFoundException e ) {
    		e.printStackTrace();
    		return null;
    	}
    	return signatures;
	}
	
	public static byte[] byteToHexString(byte[] bArray){
		StringBuffer sb = new StringBuffer(bArray.length);
		String sTemp;
		for (int i = 0; i < bArray.length; i++) {
			// Masking with 0xFF maps a negative byte into 0 to 255: -1 becomes 255, shown as "ff"
			// and then "FF", while 10 becomes "a", which gets a leading 0 to make "0A".
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2){
				sb.append(0);
			}
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString().getBytes();
	}
	
	
	
	/**
	 * Reads signatures from an APK file that is not installed by driving the hidden PackageParser
	 * through reflection. It constructs the parser with the path, calls parsePackage and then
	 * collectCertificates, and reads the parsed package's mSignatures field. Any reflection or
	 * parsing failure is caught and yields null.
	 */
	private Signature[] showUninstallAPKSignatures(String apkPath) {  
		Signature[] signatures = null;
        String PATH_PackageParser = "android.content.pm.PackageParser";       
        try {  
        	//反射获取class
            Class pkgParserCls = Class.forName(PATH_PackageParser);  
            Class[] typeArgs = new Class[1];  
            typeArgs[0] = String.class;  
            
            //反射获取构造函数
            Constructor pkgParserCt = pkgParserCls.getConstructor(typeArgs);  
            Object[] valueArgs = new Object[1];  
            valueArgs[0] = apkPath;  
            Object pkgParser = pkgParserCt.newInstance(valueArgs);  
            DisplayMetrics metrics = new DisplayMetrics();  
            metrics.setToDefaults();  
            typeArgs = new Class[4];  
            typeArgs[0] = File.class;  
            typeArgs[1] = String.class;  
            typeArgs[2] = DisplayMetrics.class;  
            typeArgs[3] = int.class;  
            
            //反射parsePackage方式
            Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);  
            valueArgs = new Object[4];  
            valueArgs[0] = new File(apkPath);  
            valueArgs[1] = apkPath;  
            valueArgs[2] = metrics;  
            valueArgs[3] = PackageManager.GET_SIGNATURES;  
            Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);
            

            typeArgs = new Class[2];  
            typeArgs[0] = pkgParserPkg.getClass();  
            typeArgs[1] = int.class;  
            Method pkgParser_collectCertificatesMtd = pkgParserCls.getDeclaredMethod(  
                 "collectCertificates", typeArgs);  
            valueArgs = new Object[2];  
            valueArgs[0] = pkgParserPkg;  
            valueArgs[1] = PackageManager.GET_SIGNATURES;  
            pkgParser_collectCertificatesMtd.invoke(pkgParser, valueArgs);  

            //签名字段
            Field packageInfoFld = pkgParserPkg.getClass().getDeclaredField(  
	                "mSignatures");  
            signatures = (Signature[]) packageInfoFld.get(pkgParserPkg);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        
        //获取数字签名
		return signatures;
    }  
    
	//与本地应用的签名是否一致
	public static boolean isSignatureEqualWithLocal(AppEntry newApp, AppEntry localApp)
    {
		String signature2;
		// The offered app's source picks which of three stored local digests to compare against;
		// an unrecognised source is logged and counted as a match.
		if(newApp.getSource() == 1)
		{
			signature2 = localApp.getSignatureQqMd5();
		}
		else if(newApp.getSource() == 2)
		{
			signature2 = localApp.getSignature360Md5();
		}
		else if(newApp.getSource() == 3)
		{
			signature2 = localApp.getSignatureDoovMd5();
		}
		else{
			dumpELog("isSignatureEqualWithLocal source not known: " + newApp.getSource() + " packageName: " + newApp.getPackageName());
			return true;
		}
		
		String signature1 = newApp.getSignatureMd5();
		
	    if(signature1 == null || signature2 == null|| TextUtils.isEmpty(signature1) || TextUtils.isEmpty(signature2))
	    {
	    	dumpELog("isSignatureEqualWithLocal signature1 == null || signature2 == null: " + newApp.getPackageName());
	        return true;
	    }
		    
		// Only the offered digest is lowercased, so the stored local digest must already be
		// lowercase, which is what countFileMd5 produces.
		return signature1.toLowerCase().equals(signature2);
    }
	
	//source是否相等，并且签名是否一致
	public static boolean isSignatureEqualWithLine (AppEntry newApp, AppEntry newApp2)
	{
		// Different sources always fail. With the same source, an empty digest on either side
		// counts as a match, and otherwise the comparison ignores case.
		if(newApp.getSource() == newApp2.getSource())
		{
			String signature1 = newApp.getSignatureMd5();
			String signature2 = newApp2.getSignatureMd5();
			if(TextUtils.isEmpty(signature1) || TextUtils.isEmpty(signature2))
			{
				return true;
			}
			signature1 = signature1.toLowerCase();
			signature2 = signature2.toLowerCase();
			if(signature1.equalsIgnoreCase(signature2)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isNewAppVersion(AppEntry newApp, AppEntry oldApp, boolean bLocal)
	{
		// All conditions must hold and the version code must be strictly higher, so versions 5 and
		// 5 give false even when the signatures match.
		return (newApp.getPackageName().equals(oldApp.getPackageName())
				&& (bLocal ? isSignatureEqualWithLocal(newApp, oldApp): isSignatureEqualWithLine(newApp, oldApp)))
				&& newApp.getVersionCode() > oldApp.getVersionCode();
	}
	
	/**
	 * Both log helpers only forward to NetRequestFactory.
	 */
	public static void dumpELog(String log){
		NetRequestFactory.dumpELog(log);
	}
	
	public static void dumpLog(String log){
		NetRequestFactory.dumpLog(log);
	}
}
