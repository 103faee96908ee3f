/*
 * Wraps the private "uclass_prefer" SharedPreferences file with typed getters and setters for
 * login tokens, user identity, cookies, organization id and per-book or per-user settings. Each
 * write calls commit at once. Per-book and per-user keys are built from the stored user id, so
 * storedUserId must run first for values to stay per user; otherwise the id reads as null and keys
 * contain "null".
 */
package com.midero.uclass.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PrefereStore {
    private SharedPreferences mSharedPref;
    /**
     * One Editor is created in the constructor and reused for every write.
     */
    private SharedPreferences.Editor mEditor;

    public PrefereStore(Context context) {
        mSharedPref = context.getSharedPreferences("uclass_prefer", Context.MODE_PRIVATE);
        mEditor = mSharedPref.edit();
    }
    
    public void storeCasTgc(String casTgc) {
        mEditor.putString("CASTGC", casTgc);
        mEditor.commit();
    }
    
    public String getCasTgc() {
        // Returns null when nothing was stored.
        return mSharedPref.getString("CASTGC", null);
    }
    
    
    public void storeCasPrivacy(String casPrivacy) {
        mEditor.putString("CASPRIVACY", casPrivacy);
        mEditor.commit();
    }
    
    public String getCasPrivacy() {
        return mSharedPref.getString("CASPRIVACY", null);
    }
    
    public void storedUserId(String userId){
    	// Null or empty ids are ignored, so an earlier id stays stored.
    	if(!TextUtils.isEmpty(userId)){
    		mEditor.putString("userId", userId);
    		mEditor.commit();
    	}
    } 
    
    public void storedUserName(String userName){
    	if(!TextUtils.isEmpty(userName)){
    		mEditor.putString("userName", userName);
    		mEditor.commit();
    	}
    }
    
    public void saveUserAccount(String account){
    	// Unlike the id and name, the account is written without an emptiness check.
    	mEditor.putString("userAccount", account);
    	mEditor.commit();
    }
    public String getUserAccount(){
    	return mSharedPref.getString("userAccount", null);
    }
    
    public String getUserId(){
    	return mSharedPref.getString("userId", null);
    }
    
    public String getUserName(){
    	return mSharedPref.getString("userName", null);
    }
    
    
    
    public void saveBookEntityInfo(String bookId, String entityInfo){
    	String user_id = this.getUserId();
    	// The key is bookId first, e.g. "b1_u7". With no stored user id the concatenation gives
    	// "b1_null".
    	String key = bookId + "_" + user_id;
    	mEditor.putString(key, entityInfo).commit();
    }
    
    public void saveDestory(String isDestory){
    	mEditor.putString("isDestory", isDestory).commit();
    }
    
    public String getDestory(){
    	// The default is the string "false", not a boolean.
    	return mSharedPref.getString("isDestory", "false");
    }
    
    public String getBookPackageId(String bookId){
    	String key = bookId + "_" + this.getUserId();
    	String address = mSharedPref.getString(key, null);
    	if(address != null){
    		// The value holds '&'-separated fields and the package id is the first, e.g.
    		// "p9&pdf&Math" gives "p9"; with no '&' the whole value is returned.
    		String[] split = address.split("&");
    		return split[0];
    	} else {
    		return null;
    	}
    }
    public String[] getBookEntityTypeAndName(String bookId) {
    	String key = bookId + "_" + this.getUserId();
    	String address = mSharedPref.getString(key, null);
    	if(address != null){
    		String[] split = address.split("&");
    		// Only a value of exactly three fields is returned, e.g. "p9&pdf&Math" gives
    		// {"p9","pdf","Math"}, while "p9&pdf" gives null.
    		if(split.length == 3){
    			return split;
    		}
    	}
    	return null;
	}
    
    /**
     * 保存当前账户cookie
     * @param cookie
     */
    public void saveCurrentAccountCookies(String cookie){
    	this.mEditor.putString("cookies", cookie).commit();
    }
    /**
     * 获取当前账户cookie
     */
    public String getCurrentAccountCookies(){
    	return this.mSharedPref.getString("cookies",null);
    }
    
    /**
     * 保存机构id
     * @param orgId
     */
    public void storeOrgId(String orgId) {
    	mEditor.putString("org_id", orgId).commit();
    }
    
    /**
     * 获取机构id
     */
    public String getOrgId() {
    	return mSharedPref.getString("org_id", null);
    }
    
    /**
     * 保存当前书籍的浏览页码
     * @param bookId
     * @param pageNo
     */
    public void saveHistoryPage(String bookId,int pageNo) {
    	String user_id = this.getUserId();
    	// This key puts the user id first, e.g. "u7_b1", the reverse of the book entity key, so
    	// the two never collide.
    	mEditor.putInt(user_id+"_"+bookId, pageNo).commit(); 
    }
    
    /**
     * 获取本地保存的页码
     * @param bookId
     */
    public int getHistoryPage(String bookId) {
    	// -1 means no page was saved for this book and user.
    	return this.mSharedPref.getInt(this.getUserId()+"_"+bookId, -1); 
    }
    
    /**
     * 本地保持画笔颜色
     * @param color
     */
    public void savePenColor(int color) {
    	String user_id = this.getUserId();
    	mEditor.putInt(user_id+"_pen_color", color).commit(); 
    }
    
    /**
     * 获取本地保存的画笔颜色
     */
    public int getPenColor() {
    	// When no color was saved the default is fully opaque, with alpha 0xff.
    	return this.mSharedPref.getInt(this.getUserId()+"_pen_color", 0xfff86e6e); 
    }
    
    /**
     * 本地保持书籍uid
     * @param bookId
     * @param uid
     */
    public void saveBookUid(String bookId,String uid) {
    	String user_id = this.getUserId();
    	// Appending "_uid" keeps this key apart from the history-page key for the same user and
    	// book.
    	mEditor.putString(user_id+"_"+bookId+"_uid", uid).commit(); 
    }
    
    /**
     * 获取记录的书籍uid
     */
    public String getBookUid(String bookId) {
    	return this.mSharedPref.getString(this.getUserId()+"_"+bookId+"_uid", null); 
    }
    
    public void removeHistoryPage(String bookId) {
    	// Removes the same user-first key saveHistoryPage writes, so getHistoryPage returns -1
    	// afterwards.
    	this.mEditor.remove(this.getUserId()+"_"+bookId).commit();
    }
    
    /**
     * 设置draft保存成功提示tip的显示标记
     * @param flag
     */
    public void setDraftSaveTipFlag(boolean flag) {
    	mEditor.putBoolean(this.getUserId()+"_"+"draftSaveTipFlag", flag).commit();
    }
    
    /**
     * 获取draft保存成功提示tip的显示标记
     */
    public boolean getDraftSaveTipFlag() {
		// Each user's flag reads false until it is set.
		return mSharedPref.getBoolean(this.getUserId()+"_"+"draftSaveTipFlag", false);
	} 
    
}
