/*
 * Holds one app as the store sees it: identity and version, download and install progress,
 * signature checksums, store page details and update flags. It extends BaseEntry, which adds the
 * type and menu position fields, and is Serializable so a whole entry can travel as an intent
 * extra, as startApplicationDetailActivity does. Almost every member is a plain getter or setter
 * with no checks. The STATUS_ constants name codes 0 to 12, though setStatus accepts any int.
 * clone returns a shallow copy that shares lists and drawables with the original.
 */
package com.jalbelia.appstore.beans;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;

public class AppEntry extends BaseEntry implements Serializable, Cloneable {

    /**
     * Fixed so the serialized form stays readable across builds; changing it makes earlier
     * serialized AppEntry data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 7689812295908916832L;

    /**
     * Codes run 1 to 12 in order with STATUS_UNKNOWN = 0 at the end; since an int field starts at
     * 0, a new AppEntry reports STATUS_UNKNOWN until setStatus is called.
     */
    public static final int STATUS_DISPLAY = 1;
    public static final int STATUS_NEWVERSION = 2;
    public static final int STATUS_WAITDOWNLOAD = 3;
    public static final int STATUS_DOWNLOADING = 4;
    public static final int STATUS_PAUSE = 5;
    public static final int STATUS_DOWNLOADED = 6;
    public static final int STATUS_DOWNLOAD_FAIL = 7;
    public static final int STATUS_WAITINSTALL = 8;
    public static final int STATUS_INSTALLING = 9;
    public static final int STATUS_INSTALLED = 10;
    public static final int STATUS_CANCEL = 11;
    public static final int STATUS_INSTALL_FAIL = 12;
    public static final int STATUS_UNKNOWN = 0;
    private int mId; // 唯一标示
    private String mPackageName; // 包名
    private String mName; // 应用名
    private String mShowName; // 显示应用名
    private long mSize; // 文件大小
    private String mVersionName; // 版本名
    private int mVersionCode; // 版本号
    private int mMinVersionCode; // 最小版本号
    private int mSource; // 应用市场类型
    private Drawable mIconDrawable;// 应用图标
    private String mIconUrl; // 下载图标链接地址
    private String mShowImageUrl; // 下载应用推广图标地址
    private String mDownloadUrl; // 下载地址链接
    private String mLocalPath; // 下载后本地路径
    private String mBrief; // 一句话说明
    private String mExtraIconUrl; // 角标图片链接地址
    private String mExtraIconName; // 角标图片保存名
    private long mProcess; // 下载进程
    private int mStatus; // 状态
    private String mFileMd5; // MD5值

    /**
     * Price, ad, safety and official info come as one string and one boolean per pair, stored as
     * given; unset they read as null and false.
     */
    private String mPriceInfo;
    private boolean mAdInfo;

    private String mSafeInfo;
    private boolean mOfficalInfo;

    private double mScore; // 评分
    /**
     * Update time is kept twice, as this long and as the String mUpdateTime; their setters are
     * independent, so nothing here keeps the two consistent.
     */
    private long mLastUpdateTime;// 上次更新时间
    private String mUpdateTime;// 更新日期
    private String mUpdateInfo;// 更新日志
    private String mIntroduction; // 应用介绍

    /**
     * The setter stores the caller's list itself, not a copy, and clone shares it too, so edits to
     * the list show up in every entry holding it.
     */
    private ArrayList<String> mPreviewList; // 预览图链接地址列表

    private int mDownloadNum;
    private String mAuthor;
    private String mDate;
    /**
     * Signature checksums are stored as given; this class neither computes nor compares them, so
     * it sets no rule on their format or letter case.
     */
    private String mSignatureQqMd5;
    private String mSignature360Md5;
    private String mSignatureDoovMd5;
    private String mSignatureMd5;

    private int mLocalType; // 应用来源（商店/web）

    private int mCategoryId; // 应用分类

    private int mDownloadType; // 应用下载类型(wifi下载类型)

    private boolean mIgnoreUpdate; // 升级的时候是否忽略

    private boolean mForceUpdate; // 是否强制更新

    private String mCategoryName; // 展示应用的分类

    private String mCategoryPageName;

	/**
	 * isAutoUpdate and isAppointementWifi lack the m prefix but work like the other fields, and
	 * clone copies both.
	 */
	private boolean isAutoUpdate;
    private boolean mHasLaunch;

    /**
     * Carries no meaning inside this class; clone copies it through setPauseReturnVal rather than
     * direct assignment, with the same effect.
     */
    private int mPauseReturnVal;

	private boolean isAppointementWifi;

    public boolean isAutoUpdate() {
		return isAutoUpdate;
	}

	public void setAutoUpdate(boolean isAutoUpdate) {
		this.isAutoUpdate = isAutoUpdate;
	}

	public void setLastUpdateTime(long mLastUpdateTime) {
        this.mLastUpdateTime = mLastUpdateTime;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String mAuthor) {
        this.mAuthor = mAuthor;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long mSize) {
        this.mSize = mSize;
    }

    public String getIntroduction() {
        return mIntroduction;
    }

    public void setIntroduction(String mIntroduction) {
        this.mIntroduction = mIntroduction;
    }

    public String getPriceInfo() {
        return mPriceInfo;
    }

    public void setPriceInfo(String mPriceInfo) {
        this.mPriceInfo = mPriceInfo;
    }

    public boolean isAdInfo() {
        return mAdInfo;
    }

    public void setAdInfo(boolean mAdInfo) {
        this.mAdInfo = mAdInfo;
    }

    public boolean isOfficalInfo() {
        return mOfficalInfo;
    }

    public void setOfficalInfo(boolean mOfficalInfo) {
        this.mOfficalInfo = mOfficalInfo;
    }

    public String getSafeInfo() {
        return mSafeInfo;
    }

    public void setSafeInfo(String mSafeInfo) {
        this.mSafeInfo = mSafeInfo;
    }

    public String getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(String mUpdateTime) {
        this.mUpdateTime = mUpdateTime;
    }

    public String getUpdateInfo() {
        return mUpdateInfo;
    }

    public void setUpdateInfo(String mUpdateInfo) {
        this.mUpdateInfo = mUpdateInfo;
    }

    public double getScore() {
        return mScore;
    }

    public void setScore(double mScore) {
        this.mScore = mScore;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String mDownloadUrl) {
        this.mDownloadUrl = mDownloadUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public ArrayList<String> getPreviewList() {
        return mPreviewList;
    }

    public void setPreviewList(ArrayList<String> mPreviewList) {
        this.mPreviewList = mPreviewList;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String mLocalPath) {
        this.mLocalPath = mLocalPath;
    }

    public int getLocalType() {
        return mLocalType;
    }

    public void setLocalType(int localType) {
        this.mLocalType = localType;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public String getExtraIconUrl() {
        return mExtraIconUrl;
    }

    public void setExtraIconUrl(String extraIconUrl) {
        this.mExtraIconUrl = extraIconUrl;
    }

    public String getBrief() {
        return mBrief;
    }

    public void setBrief(String brief) {
        this.mBrief = brief;
    }

    public String getCategoryPageName() {
        return mCategoryPageName;
    }

    public void setCategoryPageName(String categoryPageName) {
        this.mCategoryPageName = categoryPageName;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * Parameter typeName ends up in mCategoryName, and typeId below in mCategoryId; neither
     * touches the inherited mType.
     */
    public void setCategoryName(String typeName) {
        this.mCategoryName = typeName;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int typeId) {
        this.mCategoryId = typeId;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public int getDownloadNum() {
        return mDownloadNum;
    }

    public void setDownloadNum(int downloadNum) {
        this.mDownloadNum = downloadNum;
    }

    public int getSource() {
        return mSource;
    }

    /**
     * Despite the parameter name type, this sets mSource; the inherited getType and setType handle
     * mType.
     */
    public void setSource(int type) {
        this.mSource = type;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String mVersionName) {
        this.mVersionName = mVersionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int mVersionCode) {
        this.mVersionCode = mVersionCode;
    }

    public String getExtraIconName() {
        return mExtraIconName;
    }

    public void setExtraIconName(String extraIconName) {
        this.mExtraIconName = extraIconName;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public long getProcess() {
        return mProcess;
    }

    public void setProcess(long process) {
        this.mProcess = process;
    }

    public int getMinVersionCode() {
        return mMinVersionCode;
    }

    public void setMinVersionCode(int mMinVersionCode) {
        this.mMinVersionCode = mMinVersionCode;
    }

    public String getShowName() {
        return mShowName;
    }

    public void setShowName(String mShowName) {
        this.mShowName = mShowName;
    }

    public String getShowImageUrl() {
        return mShowImageUrl;
    }

    public void setShowImageUrl(String mShowImageUrl) {
        this.mShowImageUrl = mShowImageUrl;
    }

    public String getFileMd5() {
        return mFileMd5;
    }

    public void setFileMd5(String mFileMd5) {
        this.mFileMd5 = mFileMd5;
    }

    public String getSignatureQqMd5() {
        return mSignatureQqMd5;
    }

    public void setSignatureQqMd5(String mSignatureQqMd5) {
        this.mSignatureQqMd5 = mSignatureQqMd5;
    }

    public String getSignature360Md5() {
        return mSignature360Md5;
    }

    public void setSignature360Md5(String mSignature360Md5) {
        this.mSignature360Md5 = mSignature360Md5;
    }

    public String getSignatureDoovMd5() {
        return mSignatureDoovMd5;
    }

    public void setSignatureDoovMd5(String mSignatureDoovMd5) {
        this.mSignatureDoovMd5 = mSignatureDoovMd5;
    }

    public String getSignatureMd5() {
        return mSignatureMd5;
    }

    public void setSignatureMd5(String mSignatureMd5) {
        this.mSignatureMd5 = mSignatureMd5;
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    /**
     * Stores the caller's Drawable object itself, which clone later shares.
     */
    public void setIconDrawable(Drawable iconDrawable) {
        this.mIconDrawable = iconDrawable;
    }

    /**
     * Static accessor for the class constant, not anything per instance.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public int getDownloadType() {
        return mDownloadType;
    }

    public void setDownloadType(int downloadType) {
        this.mDownloadType = downloadType;
    }

    public boolean isIgnoreUpdate() {
        return mIgnoreUpdate;
    }

    public void setIgnoreUpdate(boolean bIgnoreUpdate) {
        this.mIgnoreUpdate = bIgnoreUpdate;
    }

    public boolean isForceUpdate() {
        return mForceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.mForceUpdate = forceUpdate;
    }

    public boolean isHasLaunch() {
        return mHasLaunch;
    }

    public void setHasLaunch(boolean mHasLaunch) {
        this.mHasLaunch = mHasLaunch;
    }

    public int getPauseReturnVal() {
        return mPauseReturnVal;
    }

    public void setPauseReturnVal(int mPauseReturnVal) {
        this.mPauseReturnVal = mPauseReturnVal;
    }

    /**
     * Overrides BaseEntry.clone with no throws clause, so callers need no try/catch; the result is
     * an AppEntry because Object.clone, reached through BaseEntry.clone, creates an instance of
     * the runtime class.
     */
    @Override
    public Object clone() {
        // super.clone already copies every field of both classes as a shallow copy, so the
        // assignments that follow store the same values again; BaseEntry.clone cannot return null
        // here because the class is Cloneable.
        AppEntry cloneEntry = (AppEntry) super.clone();
        cloneEntry.setPauseReturnVal(mPauseReturnVal);
        cloneEntry.mLastUpdateTime = mLastUpdateTime;
        cloneEntry.mAuthor = mAuthor;
        cloneEntry.mBrief = mBrief;
        cloneEntry.mCategoryId = mCategoryId;
        cloneEntry.mCategoryName = mCategoryName;
        cloneEntry.mDate = mDate;
        cloneEntry.mDownloadNum = mDownloadNum;
        cloneEntry.mDownloadUrl = mDownloadUrl;
        cloneEntry.mExtraIconName = mExtraIconName;
        cloneEntry.mExtraIconUrl = mExtraIconUrl;
        cloneEntry.mFileMd5 = mFileMd5;
        cloneEntry.mSignatureQqMd5 = mSignatureQqMd5;
        cloneEntry.mSignature360Md5 = mSignature360Md5;
        cloneEntry.mSignatureDoovMd5 = mSignatureDoovMd5;
        cloneEntry.mSignatureMd5 = mSignatureMd5;
        // Reference fields are shared, not duplicated: Strings are immutable, but this drawable
        // and the preview list below are mutable and seen by both copies.
        cloneEntry.mIconDrawable = mIconDrawable;
        cloneEntry.mIconUrl = mIconUrl;
        cloneEntry.mId = mId;
        cloneEntry.mIntroduction = mIntroduction;
        cloneEntry.mLocalPath = mLocalPath;
        cloneEntry.mMinVersionCode = mMinVersionCode;
        cloneEntry.mName = mName;
        cloneEntry.mPackageName = mPackageName;
        cloneEntry.mPreviewList = mPreviewList;
        cloneEntry.mProcess = mProcess;
        cloneEntry.mScore = mScore;
        cloneEntry.mShowImageUrl = mShowImageUrl;
        cloneEntry.mShowName = mShowName;
        cloneEntry.mSize = mSize;
        cloneEntry.mSource = mSource;
        cloneEntry.mStatus = mStatus;
        // mType is BaseEntry's package-private field, reachable here because both classes share a
        // package; the other BaseEntry fields are not reassigned but still arrive through
        // super.clone.
        cloneEntry.mType = mType;
        cloneEntry.mVersionCode = mVersionCode;
        cloneEntry.mVersionName = mVersionName;
        cloneEntry.mPriceInfo = mPriceInfo;
        cloneEntry.mAdInfo = mAdInfo;
        cloneEntry.mSafeInfo = mSafeInfo;
        cloneEntry.mUpdateInfo = mUpdateInfo;
        cloneEntry.mUpdateTime = mUpdateTime;
        cloneEntry.mDownloadType = mDownloadType;
        cloneEntry.mIgnoreUpdate = mIgnoreUpdate;
        cloneEntry.mForceUpdate = mForceUpdate;
        cloneEntry.mHasLaunch = mHasLaunch;
        cloneEntry.mCategoryPageName = mCategoryPageName;
        cloneEntry.isAutoUpdate = isAutoUpdate;
		cloneEntry.isAppointementWifi = isAppointementWifi;
        return cloneEntry;
    }

	public void setAppointementWifi(boolean isAppointementWifi) {
		this.isAppointementWifi = isAppointementWifi;
	}

	public boolean isAppointementWifi() {
		return isAppointementWifi;
	}
}
