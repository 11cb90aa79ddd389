package com.jalbelia.appstore.beans;

import java.io.Serializable;

/**
 * A gift event: its own texts and the app it is for (never null once parsed). Start and end times
 * are display strings; "null" or "" means absent.
 */
public class WelfareEntry extends BaseEntry implements Serializable {

    private static final long serialVersionUID = 5310642748852710633L;

    private int mId;
    private String mName;
    private String mPreviewUrl;
    private AppEntry mApp = new AppEntry();
    private int mRemainDays;
    private String mReward;
    private String mIntroduce;
    private String mRule;
    private String mContact;
    private String mStartTime;
    private String mEndTime;
    private String mH5Url;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPreviewUrl() {
        return mPreviewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.mPreviewUrl = previewUrl;
    }

    public AppEntry getApp() {
        return mApp;
    }

    public void setApp(AppEntry app) {
        this.mApp = app;
    }

    public int getRemainDays() {
        return mRemainDays;
    }

    public void setRemainDays(int remainDays) {
        this.mRemainDays = remainDays;
    }

    public String getReward() {
        return mReward;
    }

    public void setReward(String reward) {
        this.mReward = reward;
    }

    public String getIntroduce() {
        return mIntroduce;
    }

    public void setIntroduce(String introduce) {
        this.mIntroduce = introduce;
    }

    public String getRule() {
        return mRule;
    }

    public void setRule(String rule) {
        this.mRule = rule;
    }

    public String getContact() {
        return mContact;
    }

    public void setContact(String contact) {
        this.mContact = contact;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        this.mStartTime = startTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        this.mEndTime = endTime;
    }

    public String getH5Url() {
        return mH5Url;
    }

    public void setH5Url(String h5Url) {
        this.mH5Url = h5Url;
    }
}
