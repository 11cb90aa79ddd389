/*
 * Holds the store's HTTP protocol and turns reply JSON into beans. The server address, version
 * name and user account are static, process-wide values; the first two are read lazily from
 * PackageManager and cached. Parsing works by reflection: parseRows picks a bean class per row
 * from "kind", and parseBean walks the JSON keys and calls the matching one-argument public
 * setter. toValue converts each value to the setter's declared parameter type, recursing into
 * lists and nested beans.
 */
package com.jalbelia.appstore.factory;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.beans.WelfareEntry;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store protocol: the server's base address (manifest meta-data "store_server"), the paths and
 * parameter names of every call, and the reply format. A reply is {"code":0,"msg":"ok","data":...};
 * an object's keys are its bean's field names without the m prefix, rows of mixed lists carry
 * "kind" (BaseEntry type: 1 app, 2 welfare, 3 explore).
 */
public class NetProtocol {
	public static final String META_SERVER = "store_server";
	public static final String CHARSET = "UTF-8";

	public static final String PATH_LAUNCH = "launch";
	public static final String PATH_LIST = "list";
	public static final String PATH_NECESSARY = "necessary";
	public static final String PATH_BANNERS = "banners";
	public static final String PATH_PUSH = "push";
	public static final String PATH_CATEGORIES = "categories";
	public static final String PATH_CATEGORY = "category";
	public static final String PATH_CATEGORY_APPS = "category/apps";
	public static final String PATH_EXPLORES = "explores";
	public static final String PATH_EXPLORES_GAME = "explores/game";
	public static final String PATH_EXPLORE_APPS = "explore/apps";
	public static final String PATH_WELFARES = "welfares";
	public static final String PATH_WELFARE = "welfare";
	public static final String PATH_SEARCH_HOT = "search/hot";
	public static final String PATH_SEARCH_SUGGEST = "search/suggest";
	public static final String PATH_SEARCH = "search";
	public static final String PATH_APP = "app";
	public static final String PATH_APP_NEWEST = "app/newest";
	public static final String PATH_STORE_NEWEST = "store/newest";
	public static final String PATH_REPORT = "report";
	public static final String PATH_FEEDBACK = "feedback";
	public static final String PATH_STATS = "stats";

	public static final String PARAM_UID = "uid";
	public static final String PARAM_VER = "ver";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_ID = "id";
	public static final String PARAM_OFFSET = "offset";
	public static final String PARAM_SIZE = "size";
	public static final String PARAM_ORDER = "order";
	public static final String PARAM_KEYWORD = "kw";
	public static final String PARAM_SOURCE = "source";
	public static final String PARAM_PACKAGE = "pkg";
	public static final String PARAM_VERSIONCODE = "versionCode";
	public static final String PARAM_APPID = "appId";
	public static final String PARAM_CONTENT = "content";
	public static final String PARAM_CONTACT = "contact";
	public static final String PARAM_IMAGES = "images";

	public static final String KEY_CODE = "code";
	public static final String KEY_MSG = "msg";
	public static final String KEY_DATA = "data";
	public static final String KEY_LIST = "list";
	public static final String KEY_KIND = "kind";

	/**
	 * Cached on first use and never reread while the process lives.
	 */
	private static String mServerAddr;
	/**
	 * Never null, because setUserAccount stores an empty string for null; query strings then get
	 * an empty uid rather than the text null.
	 */
	private static String mUserAccount = "";
	private static String mVersionName;

	/** The base address, ending with '/', e.g. http://127.0.0.1:18080/ */
	public static synchronized String getServerAddr(Context ctx) {
		if (mServerAddr == null) {
			try {
				// Read from the application's meta-data entry; a failed package lookup leaves an
				// empty address, which the next step turns into a lone slash.
				mServerAddr = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
						PackageManager.GET_META_DATA).metaData.getString(META_SERVER);
			} catch (PackageManager.NameNotFoundException e) {
				mServerAddr = "";
			}
			if (!mServerAddr.endsWith("/")) {
				mServerAddr += "/";
			}
		}
		return mServerAddr;
	}

	public static String getUrl(Context ctx, String path) {
		return getServerAddr(ctx) + path;
	}

	public static synchronized String getAppVersionName(Context ctx) {
		if (mVersionName == null) {
			PackageInfo info = getPackageInfo(ctx);
			// A missing version name falls back to "1.0"; it is cached like the address.
			mVersionName = (info != null && info.versionName != null) ? info.versionName : "1.0";
		}
		return mVersionName;
	}

	/**
	 * Not cached, so it is read on each call; 0 when the package info cannot be read.
	 */
	public static int getAppVersionCode(Context ctx) {
		PackageInfo info = getPackageInfo(ctx);
		return info != null ? info.versionCode : 0;
	}

	private static PackageInfo getPackageInfo(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static void setUserAccount(String actid) {
		mUserAccount = actid != null ? actid : "";
	}

	public static String getUserAccount() {
		return mUserAccount;
	}

	/** Rows of a list reply: data is either {"total":N,"list":[...]} or a plain array. */
	static ArrayList<BaseEntry> parseRows(Object data) throws Exception {
		// Takes either reply shape, the object's "list" array or the array itself; any other type
		// fails the cast, and the caller treats that as a parse error.
		JSONArray rows = data instanceof JSONObject ? ((JSONObject) data).getJSONArray(KEY_LIST) : (JSONArray) data;
		ArrayList<BaseEntry> lst = new ArrayList<BaseEntry>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// Rows without "kind" are apps; for example, kind 2 builds a WelfareEntry, kind 3 an
			// ExploreEntry and any other value an AppEntry.
			int kind = row.optInt(KEY_KIND, BaseEntry.TYPE_APP);
			Class<?> cls = kind == BaseEntry.TYPE_WELFARE ? WelfareEntry.class
					: kind == BaseEntry.TYPE_EXPLORE ? ExploreEntry.class : AppEntry.class;
			lst.add((BaseEntry) parseBean(row, cls));
		}
		return lst;
	}

	@SuppressWarnings("unchecked")
	static <T> ArrayList<T> parseList(Object data, Class<T> cls) throws Exception {
		JSONArray rows = data instanceof JSONObject ? ((JSONObject) data).getJSONArray(KEY_LIST) : (JSONArray) data;
		ArrayList<T> lst = new ArrayList<T>();
		for (int i = 0; i < rows.length(); i++) {
			// Each element is converted to cls by toValue: a String for word lists, a bean for
			// JSON objects.
			lst.add((T) toValue(rows.get(i), cls));
		}
		return lst;
	}

	/**
	 * Fills a bean through its setters: key "name" goes to setName, converted to the setter's
	 * parameter type. A BaseEntry gets its type from its class, as every caller reads it.
	 */
	@SuppressWarnings("unchecked")
	static <T> T parseBean(JSONObject obj, Class<T> cls) throws Exception {
		// The bean class needs a public no-argument constructor.
		T bean = cls.newInstance();
		if (bean instanceof BaseEntry) {
			((BaseEntry) bean).setType(cls == WelfareEntry.class ? BaseEntry.TYPE_WELFARE
					: cls == ExploreEntry.class ? BaseEntry.TYPE_EXPLORE : BaseEntry.TYPE_APP);
		}
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// JSON nulls leave the bean's default in place; a BaseEntry's "type" key is skipped so
			// the class-based type set above is kept.
			if (obj.isNull(key) || (bean instanceof BaseEntry && key.equals(PARAM_TYPE))) {
				continue;
			}
			// Two JSON keys differ from the field names: "children" fills
			// setSecondClassifyEntryList and "apps" fills setAppLst.
			String name = key.equals("children") ? "secondClassifyEntryList" : key.equals("apps") ? "appLst" : key;
			// For example, key "showImageUrl" gives setShowImageUrl; keys with no matching setter
			// are ignored.
			Method setter = findSetter(cls, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
			if (setter != null) {
				setter.invoke(bean, toValue(obj.get(key), setter.getGenericParameterTypes()[0]));
			}
		}
		return bean;
	}

	private static Method findSetter(Class<?> cls, String name) {
		for (Method m : cls.getMethods()) {
			// The first public method with that name and one parameter wins, inherited ones
			// included; overloads are not told apart.
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
				return m;
			}
		}
		return null;
	}

	/**
	 * t is the setter's generic parameter type; numbers may come as JSON numbers or strings, so 12
	 * and "12" both give int 12 for an int setter.
	 */
	private static Object toValue(Object v, Type t) throws Exception {
		if (t == int.class) {
			return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
		} else if (t == long.class) {
			return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
		} else if (t == double.class) {
			return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
		} else if (t == boolean.class) {
			// Booleans accept numbers, with 0 as false and any other number as true; a string is
			// true only when it reads "true", ignoring case.
			return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.parseBoolean(v.toString());
		} else if (t == String.class) {
			return v.toString();
		} else if (t == GregorianCalendar.class) {
			GregorianCalendar cal = new GregorianCalendar();
			// A calendar is built from epoch milliseconds and needs a numeric value.
			cal.setTimeInMillis(((Number) v).longValue());
			return cal;
		} else if (t instanceof ParameterizedType) {
			// Only the first type argument is used, so a setter taking ArrayList<AppEntry> gets
			// each array element converted to an AppEntry.
			Type item = ((ParameterizedType) t).getActualTypeArguments()[0];
			JSONArray arr = (JSONArray) v;
			ArrayList<Object> lst = new ArrayList<Object>();
			for (int i = 0; i < arr.length(); i++) {
				lst.add(toValue(arr.get(i), item));
			}
			return lst;
		}
		// Any other type is taken as a bean class and needs a JSON object; a mismatch throws a
		// ClassCastException up to the caller.
		return parseBean((JSONObject) v, (Class<?>) t);
	}
}
