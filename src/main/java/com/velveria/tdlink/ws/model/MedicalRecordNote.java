/*
 * Mutable holder for a note: a category code, text content, its own id and the id of the record it
 * belongs to. Each field is read and written through accessors declared final, so subclasses
 * cannot override them.
 */
package com.velveria.tdlink.ws.model;

public class MedicalRecordNote {
    
    private int mCategory;
    private String mContent;
    private int mId;
    /**
     * A plain int link that reads as 0 until set. Nothing here checks that it matches the id of an
     * existing record.
     */
    private int mMedicalRecordId;
    private int mIsDemo;

	public final int getCategory() {
        return mCategory;
    }

    public final String getContent() {
        return mContent;
    }

    public final int getId() {
        return mId;
    }

    public final int getMedicalRecordId() {
        return mMedicalRecordId;
    }

    public final int getIsDemo() {
        return mIsDemo;
    }

    public final void setCategory(int category) {
        mCategory = category;
    }

    public final void setContent(String content) {
        mContent = content;
    }

    public final void setId(int id) {
        mId = id;
    }

    public final void setMedicalRecordId(int medicalRecordId) {
        mMedicalRecordId = medicalRecordId;
    }

    public final void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }
    
}
