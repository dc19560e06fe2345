/*
 * Lists transcription states, each tied to one of four coarse groups through its constructor.
 */
package com.telterel.cardreader.data;

public enum TranscriptionStatus {
	PREPARING (Group.PENDING),
	QUEUED (Group.PENDING),
    QUEUED_LIMIT_REACHED (Group.PENDING),
	PROCESSING (Group.PROCESSING),
	
	CALLBACK_MADE (Group.ADDED),
	CALLBACK_MADE_NOT_PROCESSABLE (Group.NOT_ADDED),
	CALLBACK_FAILED_NOT_PROCESSABLE (Group.NOT_ADDED),
	CALLBACK_MADE_SOURCE_UNPROCESSABLE (Group.NOT_ADDED);
	
	public enum Group {
		PENDING,
		PROCESSING,
		ADDED,
		NOT_ADDED
	};
	private Group m_group;
	
	public Group getGroup() { 
		return m_group;
	}
	
	/**
	 * For example, QUEUED_LIMIT_REACHED.getGroup() returns PENDING, and every CALLBACK_ status
	 * other than CALLBACK_MADE maps to NOT_ADDED.
	 */
	TranscriptionStatus(Group group) {
		this.m_group = group;
	}	
}
