package com.ralbevex.diag.vehicles;

import java.io.Serializable;

/**
 * バージョン情報クラス
 */
public class VersionInfo implements Serializable {
	/** 名前 */
	private String name;
	/** 注釈 */
	private String notice;
	/**
	 * 名前の取得
	 * 
	 * @return 名前
	 */
	public String getName() {
		// Both fields are null until set. Being Serializable, an instance can be put in an Intent
		// extra or Bundle.
		return name;
	}
    /**
     *名前の設定
     * 
     * @param [in] name	: 名前
     */
	public void setName(String name) {
		this.name = name;
	}
    /**
     *注釈の取得
     * 
     * @return 注釈
     */
	public String getNotice() {
		return notice;
	}
    /**
     *注釈の設定
     * 
     * @param [in] notice	: 注釈
     */
	public void setNotice(String notice) {
		this.notice = notice;
	}
}
