/*
 * Event describing a change to a printer or spool job. It carries an action code and a target
 * type, plus tree positions and ID strings that callers fill in through setters.
 */
package com.lh.spooler;

import java.util.EventObject;

public class JobChangeEvent extends EventObject {

	/**
	 * Action codes, returned by getAction.
	 */
	public static final byte UPDATE = 0;
	public static final byte REMOVE = 1;
	public static final byte CREATE = 2;
	public static final byte TIMERREMOVE = 3;
	public static final byte MOVE = 4;

	/**
	 * Target types, returned by getType. These reuse the values 0 and 1 of the action codes, so a
	 * byte's meaning depends on which getter produced it.
	 */
	public static final byte PRINTER = 0;
	public static final byte SPOOLJOB = 1;

	byte action = UPDATE;

	int infoJobCount = 0;
	int TreeIndex = 0;
	int oldTreeIndex = 0;
	String TreeIndexs = null;
	String IDs = null;
	byte type = SPOOLJOB;

	public JobChangeEvent(Object source, byte ACTION, byte TYPE) {
		super(source);
		this.action = ACTION;
		this.type = TYPE;
	}

	public byte getAction() {
		return action;
	}

	public void setAction(byte ACTION) {
		this.action = ACTION;
	}

	public byte getType() {
		return type;
	}

	public int getInfoJobCount() {
		return infoJobCount;
	}

	public void setInfoJobCount(int InfoJobCount) {
		this.infoJobCount = InfoJobCount;
	}

	public int getTreeIndex() {
		return TreeIndex;
	}

	public void setTreeIndex(int index) {
		this.TreeIndex = index;
	}
	public int getOldTreeIndex() {
		return oldTreeIndex;
	}

	public void setOldTreeIndex(int index) {
		this.oldTreeIndex = index;
	}

	public String getTreeIndexs() {
		return TreeIndexs;
	}

	public void setTreeIndexs(String indexs) {
		this.TreeIndexs = indexs;
	}

	public String getIDs() {
		return IDs;
	}

	public void setIDs(String ids) {
		this.IDs = ids;
	}
}
