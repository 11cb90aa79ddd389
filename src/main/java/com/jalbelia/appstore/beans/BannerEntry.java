/*
 * Describes one banner: its name and image, a content id, package name and market source, explore
 * name, intro and thumbnail, a link address and an int type code. It is Serializable so a banner
 * can be passed whole. It does not extend BaseEntry, so it repeats BaseEntry's TYPE values and
 * declares its own mType and mUiFstId.
 */
package com.jalbelia.appstore.beans;

import java.io.Serializable;

public class BannerEntry implements Serializable {

    private static final long serialVersionUID = 4120024346567690761L;

    /**
     * Same values 1 to 4 as BaseEntry's TYPE constants, so a banner type compares equal with
     * either set; setType does not check the value.
     */
    public static final int TYPE_APP = 1;

    public static final int TYPE_WELFARE = 2;

    public static final int TYPE_EXPLORE = 3;

    public static final int TYPE_LINK = 4;

    private String mName; // 名字
    private String mPreviewUrl; // 推广图片
    private int mContentId; // 推广应用id或者推广包Id
    private String mLinkAddr; // Banner链接地址
    private String mPackageName;// 包名
    private String mExploreName; // 发现名称
    private String mExploreIntroduce;// 发现简介
    private String mExplorePreviewUrl; // 发现缩略图
    private int mSource; // 应用市场标识
    private int mType;// 类型，区分是现实应用明细，还是发现内容
    /**
     * Package-private, so classes in this package can read it directly; getUiFstId and setUiFstId
     * are the public route.
     */
    int mUiFstId;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getName() {
        return mName;
    }

    public void setName(String appName) {
        this.mName = appName;
    }

    public String getPreviewUrl() {
        return mPreviewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.mPreviewUrl = previewUrl;
    }

    public int getContentId() {
        return mContentId;
    }

    /**
     * Parameter appId is stored as the general content id.
     */
    public void setContentId(int appId) {
        this.mContentId = appId;
    }

    public String getLinkAddr() {
        return mLinkAddr;
    }

    public void setLinkAddr(String linkAddr) {
        this.mLinkAddr = linkAddr;
    }

    public int getSource() {
        return mSource;
    }

    public void setSource(int source) {
        this.mSource = source;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public String getExploreName() {
        return mExploreName;
    }

    public void setExploreName(String exploreName) {
        this.mExploreName = exploreName;
    }

    public String getExploreIntroduce() {
        return mExploreIntroduce;
    }

    public void setExploreIntroduce(String exploreIntroduce) {
        this.mExploreIntroduce = exploreIntroduce;
    }

    public String getExplorePreviewUrl() {
        return mExplorePreviewUrl;
    }

    public void setExplorePreviewUrl(String explorePreviewUrl) {
        this.mExplorePreviewUrl = explorePreviewUrl;
    }

    public int getUiFstId() {
        return mUiFstId;
    }

    public void setUiFstId(int mUiFstId) {
        this.mUiFstId = mUiFstId;
    }

}
