package com.jalbelia.appstore.beans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A category (type 1 apps, 0 games) with its second-level entries; the list is never null.
 * wordColor is six hex digits without '#'.
 */
public class ClassifyEntry implements Serializable {

    private static final long serialVersionUID = -2759311240467120357L;

    private int mId;
    private int mType;
    private int mPid;
    private String mName;
    private String mPidName;
    private String mIconUrl;
    private String mWordColor;
    private ArrayList<ClassifyEntry> mSecondClassifyEntryList = new ArrayList<ClassifyEntry>();

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getPid() {
        return mPid;
    }

    public void setPid(int pid) {
        this.mPid = pid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPidName() {
        return mPidName;
    }

    public void setPidName(String pidName) {
        this.mPidName = pidName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    public String getWordColor() {
        return mWordColor;
    }

    public void setWordColor(String wordColor) {
        this.mWordColor = wordColor;
    }

    public ArrayList<ClassifyEntry> getSecondClassifyEntryList() {
        return mSecondClassifyEntryList;
    }

    public void setSecondClassifyEntryList(ArrayList<ClassifyEntry> secondClassifyEntryList) {
        this.mSecondClassifyEntryList = secondClassifyEntryList;
    }
}
