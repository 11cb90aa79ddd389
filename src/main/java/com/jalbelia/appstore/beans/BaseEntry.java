/*
 * Base for list entries, holding a type code plus menu and banner position fields as plain ints
 * and one string. Fields are package-private so subclasses in this package, such as AppEntry, read
 * and copy them directly. clone returns a shallow copy whose class is the runtime subclass.
 */
package com.jalbelia.appstore.beans;

import java.io.Serializable;

public class BaseEntry implements Serializable, Cloneable {
    
    private static final long serialVersionUID = 8337309001300008602L;
    
    public static final int TYPE_APP = 1;
    
    public static final int TYPE_WELFARE = 2;
    
    public static final int TYPE_EXPLORE = 3;
    
    public static final int TYPE_LINK = 4;

    /**
     * A new entry has mType 0, which matches none of the TYPE constants 1 to 4 until setType is
     * called.
     */
    int mType;// 类型，区分是现实应用明细，还是发现内容

    int mUiFstId;// 一级菜单

    int mUiFstNetId;// 网络二级Id

    int mUiSndType;// 二级类型

    String mUiSndName;// 二级名字

    int mUiSndId;// 三级Id

    int mUiBannerPos;// Banner位置

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getUiFstId() {
        return mUiFstId;
    }


    public void setUiFstId(int mUiFstId) {
        this.mUiFstId = mUiFstId;
    }

    public int getUiFstNetId() {
        return mUiFstNetId;
    }

    public void setUiFstNetId(int uiFstNetId) {
        this.mUiFstNetId = uiFstNetId;
    }

    public int getUiSndType() {
        return mUiSndType;
    }

    public void setUiSndType(int uiSndType) {
        this.mUiSndType = uiSndType;
    }

    public String getUiSndName() {
        return mUiSndName;
    }

    public void setUiSndName(String uiSndName) {
        this.mUiSndName = uiSndName;
    }

    public int getUiSndId() {
        return mUiSndId;
    }

    /**
     * Parameter uiCollectId is stored in mUiSndId.
     */
    public void setUiSndId(int uiCollectId) {
        this.mUiSndId = uiCollectId;
    }

    public int getUiBannerPos() {
        return mUiBannerPos;
    }

    public void setUiBannerPos(int position) {
        this.mUiBannerPos = position;
    }

    /**
     * Object.clone on this Cloneable class copies every field and keeps the subclass type, so the
     * setter calls write the same values again; the catch branch would return null, but it cannot
     * be reached while the class implements Cloneable.
     */
    @Override
    public Object clone() {
        BaseEntry cloneEntry = null;
        try {
            cloneEntry = (BaseEntry)super.clone();
            cloneEntry.setType(mType);
            cloneEntry.setUiFstId(mUiFstId);
            cloneEntry.setUiFstNetId(mUiFstNetId);
            cloneEntry.setUiSndId(mUiSndId);
            cloneEntry.setUiSndName(mUiSndName);
            cloneEntry.setUiSndType(mUiSndType);
            cloneEntry.setUiBannerPos(mUiBannerPos);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return cloneEntry;
    }

}
