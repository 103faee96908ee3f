/*
 * Holds one shared attachment as a mutable bean. Its fields cover download progress (state, saved
 * path, total and downloaded size, time) and where to fetch the file (a remote URL, server info as
 * JSON text and as a list, a download mode). A block of catalog metadata is kept as strings. There
 * is no logic beyond getters and setters, so no field is checked or derived from another.
 */
package com.midero.uclass.shareatt;

import com.midero.uclass.util.ServerInfo;

import java.util.List;

/**
 * 共享附件
 */
public class SharedAttachment {

	private String attId;
	private String attTitle;
	/**
	 * attSize and downloadSize are separate longs, both 0 until set; nothing in this class keeps
	 * them consistent.
	 */
	private long attSize;
	private String userId;
	private int downLoadState;
	private String savedPath;
	private long downLoadTime;
	private long downloadSize; 
	private String mimeType;
	/**
	 * This JSON text and the public serverList are independent fields; setting one does not change
	 * the other.
	 */
	private String serverInfoJson;
	/**
	 * A text flag rather than a boolean, defaulting to "false", so callers must compare strings;
	 * its accessors drop the "is" prefix of the field name.
	 */
	private String isFromClassShare ="false";
	public String getFromClassShare() {
		return isFromClassShare;
	}
	public void setFromClassShare(String isFromClassShare) {
		this.isFromClassShare = isFromClassShare;
	}


	/**
	 * Catalog metadata, all stored as strings, including every id field and s_create_time, so no
	 * parsing or type check happens here.
	 */
	private String down_numb;
	private String mediatype_name;
	private String type_content;
	private String res_type;
	private String fascicule;
	private String fascicule_id;
	private String format;
	private String format_name;
	private String grade_level;
	private String grade_level_id;
	private String knowlede;
	private String konwlede_id;
	private String mediatype;
	private String phase;
	private String phase_id;
	private String publicsher;
	private String publicsher_id;
	private String s_create_time;
	private String s_creator;
	private String s_creator_name;
	private String shiper;
	private String shiper_id;
	private String subject;
	private String subject_id;
	private String type_content_id;
	/**
	 * The adapter in this package asks DbHelper for attachment lists by chapter id.
	 */
	private String chapter_id;
	
	
	/**
	 * Public and also wrapped by accessors, so direct writes and setRemoteUrl change the same
	 * value.
	 */
	public String remoteUrl;
	
	
	
	public String getRemoteUrl() {
		return remoteUrl;
	}
	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}
	
	/**
	 * mimeType has no default and stays null until set.
	 */
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public long getDownloadSize() {
		return downloadSize;
	}
	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}
	
	/**
	 * Public and wrapped by accessors; the setter stores the given list reference, so later
	 * changes to that list show through here.
	 */
	public List<ServerInfo> serverList;
	
	/**
	 * Public with no accessors; it is 0 until assigned.
	 */
	public int downloadMode;
	
	
	
	
	public String getAttId() {
		return attId;
	}
	public void setAttId(String attId) {
		this.attId = attId;
	}
	public String getAttTitle() {
		return attTitle;
	}
	public void setAttTitle(String attTitle) {
		this.attTitle = attTitle;
	}
	public long getAttSize() {
		return attSize;
	}
	public void setAttSize(long attSize) {
		this.attSize = attSize;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getDownLoadState() {
		return downLoadState;
	}
	public void setDownLoadState(int downLoadState) {
		this.downLoadState = downLoadState;
	}
	public String getSavedPath() {
		return savedPath;
	}
	public void setSavedPath(String savedPath) {
		this.savedPath = savedPath;
	}
	public long getDownLoadTime() {
		return downLoadTime;
	}
	public void setDownLoadTime(long downLoadTime) {
		this.downLoadTime = downLoadTime;
	}
	
	
	public String getServerInfoJson() {
		return serverInfoJson;
	}
	public void setServerInfoJson(String serverInfoJson) {
		this.serverInfoJson = serverInfoJson;
	}
	public List<ServerInfo> getServerList() {
		return serverList;
	}
	public void setServerList(List<ServerInfo> serverList) {
		this.serverList = serverList;
	}


	public String getDown_numb() {
		return down_numb;
	}
	public void setDown_numb(String down_numb) {
		this.down_numb = down_numb;
	}
	public String getMediatype_name() {
		return mediatype_name;
	}
	public void setMediatype_name(String mediatype_name) {
		this.mediatype_name = mediatype_name;
	}
	public String getType_content() {
		return type_content;
	}
	public void setType_content(String type_content) {
		this.type_content = type_content;
	}
	public String getRes_type() {
		return res_type;
	}
	public void setRes_type(String res_type) {
		this.res_type = res_type;
	}
	public String getFascicule() {
		return fascicule;
	}
	public void setFascicule(String fascicule) {
		this.fascicule = fascicule;
	}
	public String getFascicule_id() {
		return fascicule_id;
	}
	public void setFascicule_id(String fascicule_id) {
		this.fascicule_id = fascicule_id;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getFormat_name() {
		return format_name;
	}
	public void setFormat_name(String format_name) {
		this.format_name = format_name;
	}
	public String getGrade_level() {
		return grade_level;
	}
	public void setGrade_level(String grade_level) {
		this.grade_level = grade_level;
	}
	public String getGrade_level_id() {
		return grade_level_id;
	}
	public void setGrade_level_id(String grade_level_id) {
		this.grade_level_id = grade_level_id;
	}
	public String getKnowlede() {
		return knowlede;
	}
	public void setKnowlede(String knowlede) {
		this.knowlede = knowlede;
	}
	public String getKonwlede_id() {
		return konwlede_id;
	}
	public void setKonwlede_id(String konwlede_id) {
		this.konwlede_id = konwlede_id;
	}
	public String getMediatype() {
		return mediatype;
	}
	public void setMediatype(String mediatype) {
		this.mediatype = mediatype;
	}
	public String getPhase() {
		return phase;
	}
	public void setPhase(String phase) {
		this.phase = phase;
	}
	public String getPhase_id() {
		return phase_id;
	}
	public void setPhase_id(String phase_id) {
		this.phase_id = phase_id;
	}
	public String getPublicsher() {
		return publicsher;
	}
	public void setPublicsher(String publicsher) {
		this.publicsher = publicsher;
	}
	public String getPublicsher_id() {
		return publicsher_id;
	}
	public void setPublicsher_id(String publicsher_id) {
		this.publicsher_id = publicsher_id;
	}
	public String getS_create_time() {
		return s_create_time;
	}
	public void setS_create_time(String s_create_time) {
		this.s_create_time = s_create_time;
	}
	public String getS_creator() {
		return s_creator;
	}
	public void setS_creator(String s_creator) {
		this.s_creator = s_creator;
	}
	public String getS_creator_name() {
		return s_creator_name;
	}
	public void setS_creator_name(String s_creator_name) {
		this.s_creator_name = s_creator_name;
	}
	public String getShiper() {
		return shiper;
	}
	
	public void setShiper(String shiper) {
		this.shiper = shiper;
	}
	public String getShiper_id() {
		return shiper_id;
	}
	public void setShiper_id(String shiper_id) {
		this.shiper_id = shiper_id;
	}
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getSubject_id() {
		return subject_id;
	}
	public void setSubject_id(String subject_id) {
		this.subject_id = subject_id;
	}
	public String getType_content_id() {
		return type_content_id;
	}
	public void setType_content_id(String type_content_id) {
		this.type_content_id = type_content_id;
	}
	public String getChapter_id() {
		return chapter_id;
	}
	public void setChapter_id(String chapter_id) {
		this.chapter_id = chapter_id;
	}
	
}
