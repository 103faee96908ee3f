/*
 * Describes a resource signature record that the org.codehaus Jackson library turns into JSON.
 * Each field carries its JSON name through @JsonProperty, and every getter and setter is marked
 * @JsonIgnore. serialize writes the current field values as UTF-8 JSON bytes with dates in a fixed
 * pattern.
 */
package com.midero.uclass.shareatt;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 获取资源签名信息 json解析bean
 * @ClassName: SignInfo
 *@Description: 获取资源签名信息 json解析bean
 */
public class SignInfo {

	/**
	 * The JSON name comes from this annotation, not from the Java name or accessors; ResMainTyp is
	 * written exactly as spelled here.
	 */
	@JsonProperty("BeginDateTime")
	private Date BeginDateTime;   //签名开始时间
	@JsonProperty("CryptoVersion")
	private String CryptoVersion;  // 签名加密算法
	@JsonProperty("EndDateTime")
	private Date EndDateTime;   //签名结束时间
	@JsonProperty("ID")
	private String ID;   
	@JsonProperty("Key")
	private String Key;  //签名key 
	/**
	 * Position and Length are ints, so they hold 0 when never set rather than being absent.
	 */
	@JsonProperty("Length")
	private int Length;  
	@JsonProperty("OrgName")
	private String OrgName;   //组织名称
	@JsonProperty("OrgPlatformID") 
	private String OrgPlatformID;  //组织ID
	@JsonProperty("Position")
	private int Position;
	@JsonProperty("RegionName")
	private String RegionName;
	@JsonProperty("RegionPlatformID")
	private String RegionPlatformID; 
	@JsonProperty("ResMainTyp")
	private String ResMainTyp;  //资源类型
	@JsonProperty("ResName")
	private String ResName;  //资源名称
	@JsonProperty("ResPlatformID")
	private String ResPlatformID;  //资源id 
	@JsonProperty("ResSubType")
	private String ResSubType;  //资源子类别名称
	@JsonProperty("ResVersion")
	private String ResVersion; //资源版本
	/**
	 * Tag is the only field given an initial value; setTag replaces it.
	 */
	@JsonProperty("Tag")
	private String Tag="http://vendor.example/"; //签名版本
	@JsonProperty("UserAccount")
	private String UserAccount; //用户帐号
	@JsonProperty("UserPlatformID")
	private String UserPlatformID;  //用户id
	
	
	
	/**
	 * A new ObjectMapper is built on each call, so the date format set here applies only to this
	 * call. The pattern has no zone or milliseconds, and SimpleDateFormat uses the device's
	 * default time zone, so a Date is written as local year-month-day, a literal T, then hours,
	 * minutes and seconds. Any failure is printed and the method returns null instead of throwing,
	 * so callers must check for null.
	 */
	public byte[] serialize() {  
        try {  
        	
            ObjectMapper objectMapper = new ObjectMapper();  
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");  
            // Set before writeValueAsString so the Date fields are formatted with this pattern.
            objectMapper.getSerializationConfig().setDateFormat(df); 
            String tmp=objectMapper.writeValueAsString(this);
            return tmp.getBytes("UTF-8");  
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
	}
	
	
	
	@JsonIgnore
	public String getID() {
		return ID;
	}
	@JsonIgnore
	public void setID(String iD) {
		ID = iD;
	}
	@JsonIgnore
	public String getUserAccount() {
		return UserAccount;
	}
	@JsonIgnore
	public void setUserAccount(String userAccount) {
		UserAccount = userAccount;
	}
	@JsonIgnore
	public String getRegionPlatformID() {
		return RegionPlatformID;
	}
	@JsonIgnore
	public void setRegionPlatformID(String regionPlatformID) {
		RegionPlatformID = regionPlatformID;
	}
	@JsonIgnore
	public String getOrgPlatformID() {
		return OrgPlatformID;
	}
	@JsonIgnore
	public void setOrgPlatformID(String orgPlatformID) {
		OrgPlatformID = orgPlatformID;
	}
	@JsonIgnore
	public String getOrgName() {
		return OrgName;
	}
	@JsonIgnore
	public void setOrgName(String orgName) {
		OrgName = orgName;
	}
	 
	@JsonIgnore
	public Date getBeginDateTime() {
		return BeginDateTime;
	}
	@JsonIgnore
	public void setBeginDateTime(Date beginDateTime) {
		BeginDateTime = beginDateTime;
	}
	@JsonIgnore
	public Date getEndDateTime() {
		return EndDateTime;
	}
	@JsonIgnore
	public void setEndDateTime(Date endDateTime) {
		EndDateTime = endDateTime;
	}
	@JsonIgnore
	public String getResPlatformID() {
		return ResPlatformID;
	}
	@JsonIgnore
	public void setResPlatformID(String resPlatformID) {
		ResPlatformID = resPlatformID;
	}
	@JsonIgnore
	public String getCryptoVersion() {
		return CryptoVersion;
	}
	@JsonIgnore
	public void setCryptoVersion(String cryptoVersion) {
		CryptoVersion = cryptoVersion;
	}
	@JsonIgnore
	public String getResMainTyp() {
		return ResMainTyp;
	}
	@JsonIgnore
	public void setResMainTyp(String resMainTyp) {
		ResMainTyp = resMainTyp;
	}
	@JsonIgnore
	public String getResName() {
		return ResName;
	}
	@JsonIgnore
	public void setResName(String resName) {
		ResName = resName;
	}
	@JsonIgnore
	public String getResVersion() {
		return ResVersion;
	}
	@JsonIgnore
	public void setResVersion(String resVersion) {
		ResVersion = resVersion;
	}
	@JsonIgnore
	public String getTag() {
		return Tag;
	}
	@JsonIgnore
	public void setTag(String tag) {
		Tag = tag;
	}
	@JsonIgnore
	public String getUserPlatformID() {
		return UserPlatformID;
	}
	@JsonIgnore
	public void setUserPlatformID(String userPlatformID) {
		UserPlatformID = userPlatformID;
	}
	@JsonIgnore
	public int getPosition() {
		return Position;
	}
	@JsonIgnore
	public void setPosition(int position) {
		Position = position;
	}
	@JsonIgnore
	public int getLength() {
		return Length;
	}
	@JsonIgnore
	public void setLength(int length) {
		Length = length;
	}
	@JsonIgnore
	public String getKey() {
		return Key;
	}
	@JsonIgnore
	public void setKey(String key) {
		Key = key;
	}
	@JsonIgnore
	public String getRegionName() {
		return RegionName;
	}
	@JsonIgnore
	public void setRegionName(String regionName) {
		RegionName = regionName;
	}
	@JsonIgnore
	public String getResSubType() {
		return ResSubType;
	}
	@JsonIgnore
	public void setResSubType(String resSubType) {
		ResSubType = resSubType;
	}
	
	
	

}
