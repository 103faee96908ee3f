/*
 * Mutable record of one book: ids, name, category, local file, chapter, thumbnail and cover paths,
 * size, page count, offset and download date, plus entity and subject fields. Every field is
 * private, with a plain getter and setter, and nothing is validated or derived.
 * PdfUtils.getPageBitmap reads the file path and the book id; it uses the id both to decide
 * whether the open document can be reused and as the open password.
 */
package com.midero.uclass.pdf;

public class BookInfo {
	private String mBookId;
	private String mBookName;
	private String mFilePath;
	private String mCategory;
	/**
	 * Kept independently of entityTypeName; setting one never updates the other.
	 */
	private String entityType;
	public String getEntityTypeName() {
		return entityTypeName;
	}

	public void setEntityTypeName(String entityTypeName) {
		this.entityTypeName = entityTypeName;
	}

	private String entityTypeName;
	private String entityPath;
	private String subjectId;
	private String contentType;
	private String comType;
	
	

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public String getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(String entityPath) {
		this.entityPath = entityPath;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getComType() {
		return comType;
	}

	public void setComType(String comType) {
		this.comType = comType;
	}

	/**
	 * Leaves every string null and every number zero.
	 */
	public BookInfo() {
	}

	/**
	 * Stored exactly as given; zero until set.
	 */
	private long mDownloadDate;

	public long getDownloadDate() {
		return mDownloadDate;
	}

	public void setDownloadDate(long mDownloadDate) {
		this.mDownloadDate = mDownloadDate;
	}

	/**
	 * Only the id is set; all other fields keep their defaults.
	 */
	public BookInfo(String mBookId) {
		this.mBookId = mBookId;
	}

	public String getBookName() {
		return mBookName;
	}

	public void setBookName(String mBookName) {
		this.mBookName = mBookName;
	}

	/**
	 * Zero until set; it is not computed from the file.
	 */
	public long getBookSize() {
		return mBookSize;
	}

	public void setBookSize(long mBookSize) {
		this.mBookSize = mBookSize;
	}

	public int getTotalPage() {
		return mTotalPage;
	}

	public void setTotalPage(int mTotalPage) {
		this.mTotalPage = mTotalPage;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String mCategory) {
		this.mCategory = mCategory;
	}

	public String getBookId() {
		return mBookId;
	}

	public void setBookId(String mBookId) {
		this.mBookId = mBookId;
	}

	public String getChapterPath() {
		return mChapterPath;
	}

	public void setChapterPath(String mChapterPath) {
		this.mChapterPath = mChapterPath;
	}

	public String getThumbsPath() {
		return mThumbsPath;
	}

	public void setThumbsPath(String mThumbsPath) {
		this.mThumbsPath = mThumbsPath;
	}

	public String getCoverPath() {
		return mCoverPath;
	}

	public void setCoverPath(String mCoverPath) {
		this.mCoverPath = mCoverPath;
	}

	/**
	 * Stored as a raw string; nothing here parses or checks the JSON.
	 */
	public String getChapterListJson() {
		return mChapterListJson;
	}

	public void setChapterListJson(String mChapterListJson) {
		this.mChapterListJson = mChapterListJson;
	}

	/**
	 * These fields are declared after their accessors, which Java allows; declaration order has no
	 * effect.
	 */
	private long mBookSize;
	private int mTotalPage;
	private String mUserId;
	private String mChapterPath;
	private String mThumbsPath;
	private String mCoverPath;
	private String mChapterListJson;
	/**
	 * Zero by default and stored as given, with no range check.
	 */
	private int mOffset;

	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int mOffset) {
		this.mOffset = mOffset;
	}

}
