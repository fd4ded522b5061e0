/*
 * Holds one note's id, its category and its text, with no checks. Category and content stay null
 * until they are set.
 */
package com.velveria.tdlink.ws.vo;

import com.velveria.tdlink.ws.constant.TDLinkEnum.NoteCategory;

/**
 * One note on a record.
 */
public class MedicalRecordNoteVO {
	/**
	 * Being an int, the id reads 0 until it is set.
	 */
	private int mMedicalRecordNoteId;
	private NoteCategory mNoteCategory;
	private String mContent;

	public int getMedicalRecordNoteId() {
		return mMedicalRecordNoteId;
	}

	public void setMedicalRecordNoteId(int medicalRecordNoteId) {
		mMedicalRecordNoteId = medicalRecordNoteId;
	}

	public NoteCategory getNoteCategory() {
		return mNoteCategory;
	}

	public void setNoteCategory(NoteCategory noteCategory) {
		mNoteCategory = noteCategory;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}
}
