// Stands in for the old Aliyun Android OSS SDK's Range (a byte range; an empty end leaves it open).
package com.aliyun.android.oss.model;

public class Range<T> {

	private T start;
	private T end;

	public Range(T start, T end) {
		this.start = start;
		this.end = end;
	}

	public T getStart() {
		return start;
	}

	public T getEnd() {
		return end;
	}
}
