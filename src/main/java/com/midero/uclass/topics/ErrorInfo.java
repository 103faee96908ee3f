/*
 * Holds per-subject error records in a list that starts empty, ready for adding.
 */
package com.midero.uclass.topics;

import java.util.ArrayList;
import java.util.List;

public class ErrorInfo {
	
	public List<SubjectErrorInfo> subjects;
	
	public ErrorInfo() {
		subjects = new ArrayList<SubjectErrorInfo>();
	}
	
}
