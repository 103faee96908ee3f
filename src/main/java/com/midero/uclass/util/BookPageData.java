package com.midero.uclass.util;

/**
 * Per-page user data of a book: bookmark, notes and graffiti.
 */
public class BookPageData {
	public String bookId; // 书籍的Id
	public int pageNum; // 记录该页面的页码
	public int bookMark; // 书籍书签,0表示不存在,1表示存在
	public String bookmarkTittle; // 书签标题
	public String notesId; // 笔记的id
	public String graffiti; // 涂鸦
	public String notes; // 笔记
	public long savedTime; // 记录保存的时间
}
